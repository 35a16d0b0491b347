/*
 * Decrypts an OpenPGP encrypted message fed through a pull-style packet processor. Session key
 * packets are collected as they arrive. The ciphertext body of the encrypted data packet is
 * buffered until there are enough bytes to test candidate keys, then decrypted block by block into
 * the output. dataAvailable wires the processor's read, packet, write, packet-processed and finish
 * callbacks to this object on first use, and later calls just resume the processor. Key search
 * tries public-key session key packets against the keyring first, then passphrase-based packets,
 * and accepts a key only when the decrypted prefix passes its repeated-bytes check. For
 * integrity-protected data the newest 22 plaintext bytes are held back and, at finish, checked as
 * the modification detection packet against a running hash of everything decrypted.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * FState, kept by the base class, is 0 before the first dataAvailable, 1 once the processor is
 * wired, 3 while the encrypted data prefix is being collected, 2 while ciphertext is decrypted
 * straight through, and 255 after finish; processBlock acts only in states 3 and 2.
 */
public class TElPGPDecryptingStream extends TElPGPStream
{

    /**
     * Keyring searched for secret keys that match public-key session key packets; when it is null,
     * only passphrase-based packets are tried.
     */
    protected TElPGPKeyring FKeyring;

    /**
     * Entity created for the encrypted data packet and handed to the processor to fill; nFinalize
     * frees it.
     */
    protected TElPGPSymmetricallyEncrypted FSymEnc;

    /**
     * True for packet tag 18 and false for tag 9. It switches on hashing and the 22-byte hold-back
     * in writeDecryptedData, and the digest check in nFinalize.
     */
    protected boolean FIntegrityProtected;

    /**
     * Symmetric algorithm of the session key that passed the check; set only when findSuitableKey
     * succeeds.
     */
    protected int FAlgorithm;

    /**
     * Set by findSuitableKey: ptNormal for a public-key session key, otherwise derived from the
     * S2K type of the matching passphrase packet.
     */
    protected TSBPGPProtectionType FProtection;

    protected TElPGPStreamProcessor FStreamProcessor;

    /**
     * Owns the public-key session key packet entities in arrival order; clearESK frees them.
     */
    protected ArrayList FPKESKEntities;

    /**
     * Owns the passphrase-based session key packet entities, including a synthesized default one.
     */
    protected ArrayList FSKESKEntities;

    protected TSBPGPPassphraseEvent FOnPassphrase;

    protected TSBPGPKeyPassphraseEvent FOnKeyPassphrase;

    protected TSBPGPKeyIDsEvent FOnKeyIDs;

    protected TNotifyEvent FOnDecryptionStart;

    /**
     * Ciphertext collected in state 3 before a key is chosen. initializeDecryption removes its
     * first BlockSize + 2 bytes, and processBlock then decrypts and empties what remains.
     */
    protected byte[] FCFBPrefix;

    /**
     * Long-lived stream decryptor built by initializeDecryption and fed through decryptUpdate, so
     * cipher state carries across calls.
     */
    protected TElSymmetricCrypto FDecryptionCrypto;

    /**
     * Running hash over the decrypted prefix and all released plaintext; created only for
     * integrity-protected data.
     */
    protected TElHashFunction FHashFunction;

    /**
     * Newest plaintext bytes, at most 22, that have not yet been written or hashed.
     */
    protected byte[] FProtCache;

    /**
     * True when at least one passphrase-based session key packet existed when the encrypted data
     * packet arrived.
     */
    protected boolean FSymmetricallyEncrypted;

    /**
     * Tag of the last packet announced to onProcessorPacket; onProcessorPacketProcessed reads it.
     */
    protected byte FLastPacket;

    /**
     * Set once the encrypted data packet has been processed. It lets processBlock search for a key
     * with fewer than 18 prefix bytes and stops dataAvailable from resuming the processor.
     */
    protected boolean FNoMoreData;

    /**
     * Frees each session key entity before clearing its list, so neither list keeps freed objects;
     * passphrase packets are handled first, then public-key ones.
     */
    protected final void clearESK()
    {
        int I = 0;
        {
            I = 0;
            int stop_I = (FSKESKEntities.getCount() - 1);
            if(stop_I >= I)
            {
                I--;
                do
                {
                    I++;
                    (((TElPGPEntity) FSKESKEntities.getItem(I))).Free();
                }
                while(stop_I > I);
            }
        }
        ((java.util.ArrayList)FSKESKEntities).clear();
        {
            I = 0;
            int stop_I0 = (FPKESKEntities.getCount() - 1);
            if(stop_I0 >= I)
            {
                I--;
                do
                {
                    I++;
                    (((TElPGPEntity) FPKESKEntities.getItem(I))).Free();
                }
                while(stop_I0 > I);
            }
        }
        ((java.util.ArrayList)FPKESKEntities).clear();
    }

    /**
     * Resets the stream for a new message: state 0, no session key packets, and empty prefix and
     * hold-back buffers. The crypto and hash objects are left for initializeDecryption to replace.
     */
    @Override
    protected void initialize()
    {
        super.FState = 0;
        clearESK();
        FCFBPrefix = new byte[0];
        FProtCache = new byte[0];
        super.FProcessedLength = 0;
    }

    /**
     * Receives ciphertext of the encrypted data packet from onProcessorWrite. In state 3 it
     * appends to FCFBPrefix until enoughInputAvailable or FNoMoreData holds, then finds a key
     * (which consumes the first BlockSize + 2 bytes), switches to state 2 and decrypts the
     * remaining prefix bytes. In state 2 each block is decrypted directly.
     */
    @Override
    protected void processBlock(byte[] Buffer, int Index, int Size)
    {
        // The frame carries this object into the static helpers, which reach all state through
        // nestedVars.self.
        final TElPGPDecryptingFrame nestedVars = new TElPGPDecryptingFrame();
        int OldSize = 0;
        int OutSize = 0;
        nestedVars.self = this;
        if(nestedVars.self.FState == 3)
        {
            OldSize = ((nestedVars.self.FCFBPrefix != null) ? nestedVars.self.FCFBPrefix.length : 0);
            nestedVars.self.FCFBPrefix = ((byte[]) system.fpc_setlength_dynarr_generic(nestedVars.self.FCFBPrefix, new byte[OldSize + Size], false, true));
            SBUtils.sbMove(Buffer, Index, nestedVars.self.FCFBPrefix, OldSize, Size);
            // Example: with 10 bytes already buffered and 12 arriving, 22 >= 18, so the key search
            // runs now; with only 12 in total it waits unless the packet has ended.
            if(enoughInputAvailable(nestedVars) || nestedVars.self.FNoMoreData)
            {
                // A false result without an exception means every candidate was rejected or
                // cancelled.
                if(!findSuitableKey(nestedVars))
                    throw new EElPGPDecryptionStreamException("No appropriate OpenPGP secret key for decryption found");
                // The state changes before decrypting, so later calls take the direct path below.
                nestedVars.self.FState = 2;
                OutSize = ((nestedVars.self.FCFBPrefix != null) ? nestedVars.self.FCFBPrefix.length : 0);
                // The temp buffer only grows; FTempBufferSize tracks its usable size.
                if(nestedVars.self.FTempBufferSize < OutSize)
                {
                    nestedVars.self.FTempBuffer = ((byte[]) system.fpc_setlength_dynarr_generic(nestedVars.self.FTempBuffer, new byte[OutSize], false, true));
                    nestedVars.self.FTempBufferSize = OutSize;
                };
                {
                    final byte[][] bufRef = new byte[1][];
                    system.fpc_initialize_array_dynarr(bufRef, 0);
                    {
                        bufRef[0] = nestedVars.self.FTempBuffer;
                        // The rest of the prefix, after initializeDecryption has taken the check
                        // bytes, goes through the same decryptor, so its CFB position stays
                        // continuous with the data that follows.
                        int res = nestedVars.self.FDecryptionCrypto.decryptUpdate(nestedVars.self.FCFBPrefix, 0, OutSize, bufRef, 0, OutSize);
                        nestedVars.self.FTempBuffer = bufRef[0];
                        OutSize = res;
                    }
                }
                writeDecryptedData(nestedVars.self.FTempBuffer, 0, OutSize);
                // The prefix is emptied so that nothing decrypted here is decrypted again.
                nestedVars.self.FCFBPrefix = new byte[0];
            };
            return;
        };
        // In any state other than 2 or 3 no key is ready, so the data is dropped.
        if(nestedVars.self.FState != 2)
            return;
        OutSize = Size;
        if(nestedVars.self.FTempBufferSize < OutSize)
        {
            nestedVars.self.FTempBuffer = ((byte[]) system.fpc_setlength_dynarr_generic(nestedVars.self.FTempBuffer, new byte[OutSize], false, true));
            nestedVars.self.FTempBufferSize = OutSize;
        };
        {
            final byte[][] bufRef = new byte[1][];
            system.fpc_initialize_array_dynarr(bufRef, 0);
            {
                bufRef[0] = nestedVars.self.FTempBuffer;
                // Only the byte count that decryptUpdate returns is passed on to
                // writeDecryptedData.
                int res = nestedVars.self.FDecryptionCrypto.decryptUpdate(Buffer, Index, OutSize, bufRef, 0, OutSize);
                nestedVars.self.FTempBuffer = bufRef[0];
                OutSize = res;
            }
        }
        writeDecryptedData(nestedVars.self.FTempBuffer, 0, OutSize);
    };

    /**
     * Tests a candidate key without touching FDecryptionCrypto. A throw-away cipher with a zero IV
     * decrypts the first BlockSize + 2 prefix bytes in one call, and the key is accepted when the
     * check bytes match. Example with block size 16: decrypted bytes 14 and 15 must equal bytes 16
     * and 17. Returns false when no cipher can be built for Alg.
     */
    public static final boolean trySymmetricKey(final TElPGPDecryptingFrame nestedVars, int Alg, byte[] Key)
    {
        byte[] IV = new byte[0];
        byte[] Src = new byte[0];
        boolean result = false;
        TElSymmetricCrypto Crypto = null;
        int BlockSize = 0;
        int OutSize = 0;
        result = false;
        try
        {
            BlockSize = SBPGPUtils.skGetBlockSize(Alg);
            // Fewer buffered bytes than BlockSize + 2 cannot hold the check bytes, so this is
            // raised as an internal error rather than treated as a wrong key.
            if(BlockSize + 2 > ((nestedVars.self.FCFBPrefix != null) ? nestedVars.self.FCFBPrefix.length : 0))
                throw new EElPGPInternalException(SBStrUtils.format("Internal exception [%d]", new Object[] {6}));
            IV = ((byte[]) system.fpc_setlength_dynarr_generic(IV, new byte[BlockSize], false, true));
            system.fillchar(IV, BlockSize, (byte)(0x00));
            {
                final TElSymmetricCrypto[] cryptoRef = new TElSymmetricCrypto[1];
                SBPGPUtils.symmetricInitialize(Alg, cryptoRef, Key, IV);
                Crypto = cryptoRef[0];
            }
            if(Crypto == null)
            {
                OutSize = 0;
                result = false;
            }
            else
            {
                // IV is reused as the output buffer for the decrypted prefix.
                Src = ((byte[]) system.fpc_setlength_dynarr_generic(Src, new byte[BlockSize + 2], false, true));
                IV = ((byte[]) system.fpc_setlength_dynarr_generic(IV, new byte[BlockSize + 2], false, true));
                SBUtils.sbMove(nestedVars.self.FCFBPrefix, 0, Src, 0, BlockSize + 2);
                OutSize = BlockSize + 2;
                {
                    final byte[][] bufRef = new byte[1][];
                    system.fpc_initialize_array_dynarr(bufRef, 0);
                    {
                        bufRef[0] = IV;
                        int res = Crypto.decrypt(Src, 0, BlockSize + 2, bufRef, 0, OutSize);
                        IV = bufRef[0];
                        OutSize = res;
                    }
                };
                {
                    final TElSymmetricCrypto[] cryptoRef = new TElSymmetricCrypto[1];
                    cryptoRef[0] = Crypto;
                    // The trial cipher is finalized before the comparison, so it is never kept.
                    SBPGPUtils.symmetricFinalize(cryptoRef);
                    Crypto = cryptoRef[0];
                };
                // The last two bytes of the decrypted prefix repeat the two bytes before them
                if((((int)0xff & ((int)(IV[BlockSize - 2]))) == ((int)0xff & ((int)(IV[BlockSize]))))
                    && (((int)0xff & ((int)(IV[BlockSize + 1]))) == ((int)0xff & ((int)(IV[BlockSize - 1])))))
                    result = true;
                else
                    result = false;
            }
        }
        finally
        {
            {
                // Both buffers are released even when building the cipher or decrypting throws.
                final byte[][] bufRef = new byte[1][];
                system.fpc_initialize_array_dynarr(bufRef, 0);
                final byte[][] bufRef2 = new byte[1][];
                system.fpc_initialize_array_dynarr(bufRef2, 0);
                {
                    bufRef[0] = IV;
                    bufRef2[0] = Src;
                    SBUtils.releaseArrays(bufRef, bufRef2);
                    IV = bufRef[0];
                    Src = bufRef2[0];
                }
            }
        };
        return result;
    }

    /**
     * Builds the real stream decryptor for the chosen key and consumes the prefix check bytes from
     * FCFBPrefix. It repeats the quick check on the same bytes, this time through decryptUpdate,
     * so the cipher state runs on into the data. If the check fails, the decryptor is finalized
     * and false is returned. findSuitableKey calls it only after trySymmetricKey has passed on the
     * same bytes.
     */
    public static final boolean initializeDecryption(final TElPGPDecryptingFrame nestedVars, int Alg, byte[] Key)
    {
        byte[] IV = new byte[0];
        boolean result = false;
        int BlockSize = 0;
        int OutSize = 0;
        try
        {
            result = false;
            BlockSize = SBPGPUtils.skGetBlockSize(Alg);
            IV = ((byte[]) system.fpc_setlength_dynarr_generic(IV, new byte[BlockSize], false, true));
            system.fillchar(IV, BlockSize, (byte)(0x00));
            // A decryptor left from an earlier message is finalized before it is replaced.
            if(nestedVars.self.FDecryptionCrypto != null)
            {
                final TElSymmetricCrypto[] cryptoRef = new TElSymmetricCrypto[1];
                cryptoRef[0] = nestedVars.self.FDecryptionCrypto;
                SBPGPUtils.symmetricFinalize(cryptoRef);
                nestedVars.self.FDecryptionCrypto = cryptoRef[0];
            };
            {
                final TElSymmetricCrypto[] cryptoRef = new TElSymmetricCrypto[1];
                SBPGPUtils.symmetricInitialize(Alg, cryptoRef, Key, IV);
                nestedVars.self.FDecryptionCrypto = cryptoRef[0];
            };
            nestedVars.self.FDecryptionCrypto.initializeDecryption();
            IV = ((byte[]) system.fpc_setlength_dynarr_generic(IV, new byte[BlockSize + 2], false, true));
            OutSize = BlockSize + 2;
            {
                final byte[][] bufRef = new byte[1][];
                system.fpc_initialize_array_dynarr(bufRef, 0);
                {
                    bufRef[0] = IV;
                    int res = nestedVars.self.FDecryptionCrypto.decryptUpdate(nestedVars.self.FCFBPrefix, 0, BlockSize + 2, bufRef, 0, OutSize);
                    IV = bufRef[0];
                    OutSize = res;
                }
            }
            if((((int)0xff & ((int)(IV[BlockSize - 2]))) == ((int)0xff & ((int)(IV[BlockSize]))))
                && (((int)0xff & ((int)(IV[BlockSize + 1]))) == ((int)0xff & ((int)(IV[BlockSize - 1])))))
            {
                result = true;
                // For integrity-protected data, the decrypted prefix, check bytes included, is the
                // first input to the digest that nFinalize compares.
                if(nestedVars.self.FIntegrityProtected)
                {
                    // Only version 1 of the integrity-protected packet is accepted.
                    if(nestedVars.self.FSymEnc.getVersion() != 1)
                        throw new EElPGPDecryptionStreamException("Unsupported version");
                    if(nestedVars.self.FHashFunction != null)
                    {
                        final TElHashFunction[] hashRef = new TElHashFunction[1];
                        hashRef[0] = nestedVars.self.FHashFunction;
                        SBPGPMD.mdFinalize(hashRef);
                        nestedVars.self.FHashFunction = hashRef[0];
                    };
                    {
                        final TElHashFunction[] hashRef = new TElHashFunction[1];
                        // Hash algorithm identifier 2; nFinalize requires its digest to be 20
                        // bytes.
                        SBPGPMD.mdInitialize(hashRef, 2);
                        nestedVars.self.FHashFunction = hashRef[0];
                    };
                    nestedVars.self.FHashFunction.update(IV, 0, BlockSize + 2);
                }
                else
                {
                    // Without integrity protection, decryption resyncs after the prefix
                    nestedVars.self.FDecryptionCrypto.getKeyMaterial().setIV(SBStrUtils.sbCopy(nestedVars.self.FCFBPrefix, 2, BlockSize));
                    nestedVars.self.FDecryptionCrypto.initializeDecryption();
                };
                // Shifts the unconsumed ciphertext to the front and shrinks the array by BlockSize
                // + 2; for example, 40 buffered bytes with block size 16 leave 22.
                SBUtils.sbMove(nestedVars.self.FCFBPrefix, BlockSize + 2, nestedVars.self.FCFBPrefix, 0, ((nestedVars.self.FCFBPrefix != null) ? nestedVars.self.FCFBPrefix.length : 0) - BlockSize - 2);
                nestedVars.self.FCFBPrefix = ((byte[]) system.fpc_setlength_dynarr_generic(nestedVars.self.FCFBPrefix, new byte[((nestedVars.self.FCFBPrefix != null) ? nestedVars.self.FCFBPrefix.length : 0) - BlockSize - 2], false, true));
            }
            else
            {
                // When the check fails the decryptor is finalized, so a later call starts over.
                final TElSymmetricCrypto[] cryptoRef = new TElSymmetricCrypto[1];
                cryptoRef[0] = nestedVars.self.FDecryptionCrypto;
                SBPGPUtils.symmetricFinalize(cryptoRef);
                nestedVars.self.FDecryptionCrypto = cryptoRef[0];
            }
        }
        finally
        {
            {
                final byte[][] bufRef = new byte[1][];
                system.fpc_initialize_array_dynarr(bufRef, 0);
                {
                    bufRef[0] = IV;
                    SBUtils.releaseArray(bufRef);
                    IV = bufRef[0];
                }
            }
        };
        return result;
    }

    /**
     * Decrypts the wrapped session key of a passphrase packet in one call on a fresh cipher, using
     * the S2K-derived Key and a zero IV. The result has the same length as EncryptedKey, or is
     * empty when no cipher can be built for Alg. findSuitableKey reads its first byte as the data
     * algorithm.
     */
    public static final byte[] decryptSymmetricKey(final TElPGPDecryptingFrame nestedVars, int Alg, byte[] EncryptedKey, byte[] Key)
    {
        byte[] result = new byte[0];
        byte[] IV = new byte[0];
        TElSymmetricCrypto Crypto = null;
        int OutSize = 0;
        try
        {
            IV = ((byte[]) system.fpc_setlength_dynarr_generic(IV, new byte[SBPGPUtils.skGetBlockSize(Alg)], false, true));
            SBUtils.fillByteArray(IV, (byte)0x00);
            {
                final TElSymmetricCrypto[] cryptoRef = new TElSymmetricCrypto[1];
                SBPGPUtils.symmetricInitialize(Alg, cryptoRef, Key, IV);
                Crypto = cryptoRef[0];
            }
            if(Crypto == null)
                result = SBUtils.emptyArray();
            else
            {
                // A null EncryptedKey gives length 0 and an empty result.
                OutSize = ((EncryptedKey != null) ? EncryptedKey.length : 0);
                result = ((byte[]) system.fpc_setlength_dynarr_generic(result, new byte[OutSize], false, true));
                {
                    final byte[][] bufRef = new byte[1][];
                    system.fpc_initialize_array_dynarr(bufRef, 0);
                    {
                        bufRef[0] = result;
                        int res = Crypto.decrypt(EncryptedKey, 0, OutSize, bufRef, 0, OutSize);
                        result = bufRef[0];
                        OutSize = res;
                    }
                }
                {
                    final TElSymmetricCrypto[] cryptoRef = new TElSymmetricCrypto[1];
                    cryptoRef[0] = Crypto;
                    SBPGPUtils.symmetricFinalize(cryptoRef);
                    Crypto = cryptoRef[0];
                }
            }
        }
        finally
        {
            {
                final byte[][] bufRef = new byte[1][];
                system.fpc_initialize_array_dynarr(bufRef, 0);
                {
                    bufRef[0] = IV;
                    SBUtils.releaseArray(bufRef);
                    IV = bufRef[0];
                }
            }
        };
        return result;
    }

    /**
     * Searches for the session key in two phases. Public-key packets are tried first, and only
     * when a keyring is set; passphrase packets follow only if that phase found nothing. On
     * success it sets FAlgorithm, calls initializeDecryption and fires FOnDecryptionStart. It
     * returns false when nothing worked, but throws instead if the public-key phase met an
     * unsupported algorithm.
     */
    public static final boolean findSuitableKey(final TElPGPDecryptingFrame nestedVars)
    {
        TSBBoolean Cancel = new TSBBoolean();
        TSBString Pass = new TSBString();
        byte[] TmpKeyID = new byte[8];
        TElFindSecretKeyByIDResult FindRes = new TElFindSecretKeyByIDResult();
        byte[] Key = new byte[0];
        byte[] TmpKey = new byte[0];
        boolean result = false;
        int I = 0;
        int J = 0;
        TElPGPSymmetricKeyEncryptedSessionKeyEntity Ent = null;
        TElPGPPublicKeyEncryptedSessionKeyEntity EntPK = null;
        int Alg = 0;
        int KeySize = 0;
        TElPGPCustomSecretKey SecretKey = null;
        boolean KeyAsked = false;
        boolean KeyFound = false;
        int Checksum = 0;
        boolean UnsupportedAlgErrorEncountered = false;
        int UnsupportedAlgValue = 0;
        result = false;
        try
        {
            KeyFound = false;
            UnsupportedAlgErrorEncountered = false;
            UnsupportedAlgValue = -1;
            TmpKey = new byte[0];
            // Alg starts at 0xff and keeps the last parsed value; the unsupported-algorithm
            // message reports whatever it holds when that exception occurs.
            Alg = 0xff;
            if(nestedVars.self.FKeyring != null)
            {
                {
                    I = 0;
                    int stop_I = (nestedVars.self.FPKESKEntities.getCount() - 1);
                    if(stop_I >= I)
                    {
                        I--;
                        do
                        {
                            I++;
                            EntPK = (TElPGPPublicKeyEncryptedSessionKeyEntity) nestedVars.self.FPKESKEntities.getItem(I);
                            // The key ID is copied into an 8-byte buffer for the keyring lookup.
                            system.fpc_copy_shallow_array(EntPK.getKeyID(), TmpKeyID, -1, -1);
                            {
                                nestedVars.self.FKeyring.findSecretKeyByID(TmpKeyID, 0).fpcDeepCopy(FindRes);
                                SecretKey = FindRes.Key;
                                // Total counts the matching secret keys; zero skips this packet
                                // without asking anything.
                                J = FindRes.Total;
                            }
                            KeyAsked = false;
                            if(J > 0)
                            {
                                // The secret key stays locked for the whole passphrase loop and is
                                // unlocked in finally, even when something throws.
                                SecretKey.acquireLock();
                                try
                                {
                                    // Each round asks for a passphrase at most once and tries the
                                    // session key; the loop ends on success or when Cancel is set.
                                    do
                                    {
                                        Pass.value = "";
                                        TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                                        if(!SecretKey.passphraseValid())
                                        {
                                            // Asks only when a handler is set and the key is
                                            // protected; otherwise Cancel ends the loop after this
                                            // round.
                                            if(nestedVars.self.FOnKeyPassphrase.method.code != null && SecretKey.getProtection().fpcOrdinal() != 0 && !SecretKey.passphraseValid())
                                            {
                                                nestedVars.self.FOnKeyPassphrase.invoke(nestedVars.self, SecretKey, Pass, Cancel);
                                                // An empty answer after an earlier answered prompt
                                                // counts as giving up, so an empty first answer
                                                // still gets one try.
                                                if(SBStrUtils.stringIsEmpty(TSBString.assign(Pass)))
                                                {
                                                    if(KeyAsked)
                                                        TSBBoolean.assign(true).fpcDeepCopy(Cancel);
                                                };
                                                if(TSBBoolean.not(Cancel))
                                                    KeyAsked = true;
                                            }
                                            else
                                                TSBBoolean.assign(true).fpcDeepCopy(Cancel);
                                            // The passphrase is applied even when empty, so
                                            // passphraseValid below reflects it.
                                            SecretKey.setPassphrase(TSBString.assign(Pass));
                                        };
                                        if(SecretKey.passphraseValid())
                                        {
                                            try
                                            {
                                                {
                                                    TSBPGPEncryptedSymmetricKey key = new TSBPGPEncryptedSymmetricKey();
                                                    EntPK.getEncryptedKey().fpcDeepCopy(key);
                                                    TmpKey = SecretKey.decrypt(key);
                                                };
                                                // Decrypted session key: algorithm byte, key, 16-bit checksum
                                                if(((TmpKey != null) ? TmpKey.length : 0) < 1)
                                                    throw new EElPGPException("Bad decrypted key");
                                                // Example: a 16-byte key arrives as 19 bytes: one
                                                // algorithm byte, 16 key bytes, then two checksum
                                                // bytes.
                                                Alg = (int)0xff & ((int)(TmpKey[0]));
                                                KeySize = SBPGPUtils.skGetKeySize(Alg);
                                                if(((TmpKey != null) ? TmpKey.length : 0) != KeySize + 3)
                                                    throw new EElPGPException("Bad decrypted key");
                                                // The checksum is the sum of the key bytes modulo
                                                // 65536, compared with the last two bytes read
                                                // big-endian; key bytes 01 02 03 sum to 6 and must
                                                // be followed by 00 06.
                                                Checksum = 0;
                                                {
                                                    J = 1;
                                                    int stop_J = KeySize;
                                                    if(stop_J >= J)
                                                    {
                                                        J--;
                                                        do
                                                        {
                                                            J++;
                                                            Checksum = (Checksum + ((int)0xff & ((int)(TmpKey[J])))) & 0xffff;
                                                        }
                                                        while(stop_J > J);
                                                    }
                                                };
                                                if((((int)0xff & ((int)(TmpKey[KeySize + 1]))) << 8 | ((int)0xff & ((int)(TmpKey[KeySize + 2])))) != Checksum)
                                                    throw new EElPGPException("Bad decrypted key");
                                                Key = ((byte[]) system.fpc_setlength_dynarr_generic(Key, new byte[KeySize], false, true));
                                                SBUtils.sbMove(TmpKey, 1, Key, 0, KeySize);
                                                // A key that parses correctly is accepted only if it
                                                // also decrypts the data prefix correctly.
                                                KeyFound = trySymmetricKey(nestedVars, Alg, Key);
                                            }
                                            catch(Exception e)
                                            {
                                                // defaultExceptionHandler decides which exceptions
                                                // escape; any others count as a failed key.
                                                if(SBUtils.defaultExceptionHandler(e))
                                                    throw e;
                                                // Another passphrase cannot change an unsupported
                                                // algorithm, so the loop for this key stops and the
                                                // algorithm is remembered for the final error.
                                                if(e instanceof EElPGPUnsupportedAlgorithmException)
                                                {
                                                    TSBBoolean.assign(true).fpcDeepCopy(Cancel);
                                                    UnsupportedAlgErrorEncountered = true;
                                                    UnsupportedAlgValue = Alg;
                                                }
                                                KeyFound = false;
                                            }
                                        };
                                        // The passphrase is cleared after each attempt;
                                        // passphraseValid with an empty passphrase then shows
                                        // whether the key opens without one.
                                        SecretKey.setPassphrase("");
                                        // If the key opens without a passphrase and still failed,
                                        // asking again cannot help.
                                        if(!KeyFound && SecretKey.passphraseValid())
                                            TSBBoolean.assign(true).fpcDeepCopy(Cancel);
                                    }
                                    while(!TSBBoolean.or(Cancel, KeyFound));
                                }
                                finally
                                {
                                    SecretKey.releaseLock();
                                };
                                // break leaves the packet loop at the first working key, so later
                                // packets are not tried.
                                if(KeyFound)
                                {
                                    nestedVars.self.FProtection = TSBPGPProtectionType.ptNormal;
                                    break;
                                }
                            }
                        }
                        while(stop_I > I);
                    }
                }
            };
            // Passphrase phase: each round asks FOnPassphrase once and tries the answer on every
            // passphrase packet.
            if(!KeyFound && nestedVars.self.FSKESKEntities.getCount() > 0)
                do
                {
                    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                    Pass.value = "";
                    // Without a handler Cancel is set, so one round runs with an empty passphrase.
                    if(nestedVars.self.FOnPassphrase.method.code != null)
                        nestedVars.self.FOnPassphrase.invoke(nestedVars.self, Pass, Cancel);
                    else
                        TSBBoolean.assign(true).fpcDeepCopy(Cancel);
                    {
                        I = 0;
                        int stop_I0 = (nestedVars.self.FSKESKEntities.getCount() - 1);
                        if(stop_I0 >= I)
                        {
                            I--;
                            do
                            {
                                I++;
                                Ent = (TElPGPSymmetricKeyEncryptedSessionKeyEntity) nestedVars.self.FSKESKEntities.getItem(I);
                                Alg = Ent.getSymmetricAlgorithm();
                                KeySize = SBPGPUtils.skGetKeySize(Alg);
                                // The key is derived from the passphrase by the packet's S2K and
                                // sized for the packet's algorithm.
                                TmpKey = Ent.getS2K().getSymmetricKey(TSBString.assign(Pass), KeySize);
                                // A packet that carries an encrypted key wraps the session key;
                                // without one, the derived key is the session key and Alg stays
                                // the packet's algorithm.
                                if(((Ent.getEncryptedKey() != null) ? Ent.getEncryptedKey().length : 0) != 0)
                                {
                                    try
                                    {
                                        Key = decryptSymmetricKey(nestedVars, Alg, Ent.getEncryptedKey(), TmpKey);
                                    }
                                    catch(Exception e)
                                    {
                                        if(SBUtils.defaultExceptionHandler(e))
                                            throw e;
                                        Key = new byte[0];
                                    }
                                    // The first decrypted byte names the data algorithm and the
                                    // rest shifts down to form the key; 17 decrypted bytes give
                                    // Alg from byte 0 and a 16-byte key. An empty result keeps the
                                    // packet's algorithm.
                                    if(((Key != null) ? Key.length : 0) >= 1)
                                    {
                                        Alg = (int)0xff & ((int)(Key[0]));
                                        SBUtils.sbMove(Key, 1, Key, 0, ((Key != null) ? Key.length : 0) - 1);
                                        Key = ((byte[]) system.fpc_setlength_dynarr_generic(Key, new byte[((Key != null) ? Key.length : 0) - 1], false, true));
                                    }
                                }
                                else
                                    Key = TmpKey;
                                try
                                {
                                    KeyFound = trySymmetricKey(nestedVars, Alg, Key);
                                }
                                catch(Exception e)
                                {
                                    if(SBUtils.defaultExceptionHandler(e))
                                        throw e;
                                    KeyFound = false;
                                }
                                if(KeyFound)
                                {
                                    // Protection follows the S2K type: 0 gives low, 1 normal, 2
                                    // and 3 high; any other type leaves FProtection unchanged.
                                    switch((int)0xff & ((int)(Ent.getS2K().getS2KType())))
                                    {
                                        case 1: 
                                            nestedVars.self.FProtection = TSBPGPProtectionType.ptNormal;
                                            break;
                                        case 2: 
                                        case 3:
                                            nestedVars.self.FProtection = TSBPGPProtectionType.ptHigh;
                                            break;
                                        case 0: 
                                            nestedVars.self.FProtection = TSBPGPProtectionType.ptLow;
                                            break;
                                    }
                                    break;
                                }
                            }
                            while(stop_I0 > I);
                        }
                    }
                }
                while(!TSBBoolean.or(Cancel, KeyFound));
            // When no key is found and no unsupported algorithm was met, false is returned and
            // processBlock raises its own exception.
            if(!KeyFound)
            {
                if(UnsupportedAlgErrorEncountered)
                    throw new EElPGPDecryptionStreamException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", new Object[] {UnsupportedAlgValue}));
            }
            else
            {
                nestedVars.self.FAlgorithm = Alg;
                // The check repeated here already passed in trySymmetricKey, so a failure is
                // reported as internal.
                if(!initializeDecryption(nestedVars, Alg, Key))
                    throw new EElPGPInternalException(SBStrUtils.format("Internal exception [%d]", new Object[] {7}));
                if(nestedVars.self.FOnDecryptionStart.method.code != null)
                    nestedVars.self.FOnDecryptionStart.invoke(nestedVars.self);
            };
            result = KeyFound;
        }
        finally
        {
            {
                // Both key buffers are released whether the search succeeds, fails or throws.
                final byte[][] bufRef = new byte[1][];
                system.fpc_initialize_array_dynarr(bufRef, 0);
                final byte[][] bufRef2 = new byte[1][];
                system.fpc_initialize_array_dynarr(bufRef2, 0);
                {
                    bufRef[0] = Key;
                    bufRef2[0] = TmpKey;
                    SBUtils.releaseArrays(bufRef, bufRef2);
                    Key = bufRef[0];
                    TmpKey = bufRef2[0];
                }
            }
        };
        return result;
    }

    /**
     * Waits for 18 buffered ciphertext bytes; trySymmetricKey needs BlockSize + 2 of them, which
     * this covers for block sizes up to 16.
     */
    public static final boolean enoughInputAvailable(final TElPGPDecryptingFrame nestedVars)
    {
        boolean result = false;
        if(((nestedVars.self.FCFBPrefix != null) ? nestedVars.self.FCFBPrefix.length : 0) < 18)
            result = false;
        else
            result = true;
        return result;
    }

    /**
     * For integrity-protected data, checks that the 22 held-back bytes form the modification
     * detection packet and that its digest equals the running hash; any mismatch throws. FSymEnc
     * is then freed.
     */
    @Override
    protected void nFinalize()
    {
        byte[] Digest = new byte[0];
        if(FIntegrityProtected)
        {
            try
            {
                Digest = new byte[0];
                // Fewer than 22 bytes means the data ended before a complete modification
                // detection packet.
                if(((FProtCache != null) ? FProtCache.length : 0) != 22)
                    throw new EElPGPIntegrityViolationException("Message was tampered");
                // The two header bytes must be 211 and 20, followed by the 20-byte digest.
                if(((int)0xff & ((int)(FProtCache[0]))) != 211 || ((int)0xff & ((int)(FProtCache[1]))) != 20)
                    throw new EElPGPIntegrityViolationException("Message was tampered");
                // The header is hashed as well, after all released plaintext, before the digest is
                // taken.
                FHashFunction.update(FProtCache, 0, 2);
                {
                    final TElHashFunction[] hashRef = new TElHashFunction[1];
                    hashRef[0] = FHashFunction;
                    Digest = SBPGPMD.mdFinalize(hashRef);
                    FHashFunction = hashRef[0];
                }
                if(((Digest != null) ? Digest.length : 0) != 20)
                    throw new EElPGPIntegrityViolationException("Message was tampered");
                // The digest is compared with cache bytes 2 to 21.
                if(!SBUtils.compareMem(Digest, 0, FProtCache, 2, 20))
                    throw new EElPGPIntegrityViolationException("Message was tampered");
            }
            finally
            {
                {
                    final byte[][] bufRef = new byte[1][];
                    system.fpc_initialize_array_dynarr(bufRef, 0);
                    {
                        bufRef[0] = Digest;
                        SBUtils.releaseArray(bufRef);
                        Digest = bufRef[0];
                    }
                }
            }
        };
        {
            final java.lang.Object[] objRef = new java.lang.Object[1];
            objRef[0] = FSymEnc;
            SBUtils.freeAndNil(objRef);
            FSymEnc = ((TElPGPSymmetricallyEncrypted) objRef[0]);
        }
    }

    /**
     * Supplies input to the processor by calling FInputFunc with the processor's buffer and
     * MaxSize; the byte count comes back through Written, and Last is passed through.
     * FProcessedLength rises by Written[0] either way, so with no input function it adds whatever
     * the caller left there.
     */
    protected final void onProcessorRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, final TSBBoolean Last)
    {
        if(FInputFunc.method.code != null)
            {
                final byte[][] bufRef = new byte[1][];
                system.fpc_initialize_array_dynarr(bufRef, 0);
                {
                    bufRef[0] = Buffer[0];
                    int res = FInputFunc.invoke(bufRef, MaxSize, Last);
                    Buffer[0] = bufRef[0];
                    Written[0] = res;
                }
            };
        FProcessedLength += Written[0];
    }

    /**
     * Ciphertext body bytes that the processor extracts from the encrypted data packet go to
     * processBlock.
     */
    protected final void onProcessorWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
    {
        processBlock(Buffer, Index, Size);
    }

    /**
     * Called for each packet header; it supplies the entity the processor fills, or throws for
     * tags it does not accept. Tags 1 and 3 collect session key packets, tag 10 is skipped with no
     * entity, and tags 9 and 18 start the encrypted data. At that point the key IDs of the
     * public-key packets are reported through FOnKeyIDs, before any decryption.
     */
    protected final void onProcessorPacket(TObject Sender, byte Tag, final TElPGPEntity[] Entity, final TSBBoolean Stop)
    {
        byte[] TmpKeyID = new byte[8];
        short PacketType = (short)((int)0xff & ((int)Tag));
        byte[][] KeyIDs = new byte[0][];
        byte[] Buf = new byte[0];
        int I = 0;
        TElMemoryStream MemStream = null;
        try
        {
            // Saved for onProcessorPacketProcessed, which treats tags 9 and 18 as the end of
            // input.
            FLastPacket = (byte)(PacketType);
            switch(PacketType)
            {
                case 1: 
                    Entity[0] = new TElPGPPublicKeyEncryptedSessionKeyEntity();
                    FPKESKEntities.add(Entity[0]);
                    break;
                case 3: 
                    Entity[0] = new TElPGPSymmetricKeyEncryptedSessionKeyEntity();
                    FSKESKEntities.add(Entity[0]);
                    break;
                case 10: 
                    break;
                case 9: 
                case 18: 
                    // When no session key packet came before the data, a passphrase packet is
                    // synthesized so the passphrase phase of findSuitableKey still runs.
                    if(FPKESKEntities.getCount() == 0 && FSKESKEntities.getCount() == 0)
                    {
                        // No session key packets: use a default SKESK packet (version 4, simple S2K)
                        Entity[0] = new TElPGPSymmetricKeyEncryptedSessionKeyEntity();
                        MemStream = new TElMemoryStream();
                        Buf = ((byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[6], false, true));
                        Buf[0] = (byte)(0x8C);
                        Buf[1] = 4;
                        Buf[2] = 4;
                        Buf[3] = 1;
                        Buf[4] = 0;
                        Buf[5] = 1;
                        MemStream.write(Buf, 0, 6);
                        MemStream.setPosition(0);
                        try
                        {
                            ((TElPGPSymmetricKeyEncryptedSessionKeyEntity) Entity[0]).loadFromStream(MemStream);
                        }
                        finally
                        {
                            {
                                final java.lang.Object[] objRef = new java.lang.Object[1];
                                objRef[0] = MemStream;
                                SBUtils.freeAndNil(objRef);
                                MemStream = ((TElMemoryStream) objRef[0]);
                            }
                        };
                        // The synthetic entity is owned by the list and freed by clearESK, like
                        // parsed ones.
                        FSKESKEntities.add(Entity[0]);
                    };
                    FSymEnc = new TElPGPSymmetricallyEncrypted();
                    // Passes the base stream's FIgnoreDataPacketLengthTag setting on to the
                    // entity.
                    FSymEnc.setForceUndefLenProcessing(super.FIgnoreDataPacketLengthTag);
                    Entity[0] = FSymEnc;
                    // State 3 makes processBlock collect the prefix instead of decrypting.
                    super.FState = 3;
                    if(PacketType != 18)
                        FIntegrityProtected = false;
                    else
                        FIntegrityProtected = true;
                    if(FSKESKEntities.getCount() <= 0)
                        FSymmetricallyEncrypted = false;
                    else
                        FSymmetricallyEncrypted = true;
                    {
                        I = 0;
                        int stop_I = (FPKESKEntities.getCount() - 1);
                        if(stop_I >= I)
                        {
                            I--;
                            do
                            {
                                I++;
                                // The array grows by one 8-byte row per public-key packet: two
                                // packets give two IDs, none gives an empty array.
                                KeyIDs = ((byte[][]) system.fpc_setlength_dynarr_multidim(KeyIDs, new byte[((KeyIDs != null) ? KeyIDs.length : 0) + 1][8], false, 2, (char)66));
                                system.fpc_copy_shallow_array(((TElPGPPublicKeyEncryptedSessionKeyEntity) FPKESKEntities.getItem(I)).getKeyID(), TmpKeyID, -1, -1);
                                system.fpc_copy_shallow_array(TmpKeyID, KeyIDs[((KeyIDs != null) ? KeyIDs.length : 0) - 1], -1, -1);
                            }
                            while(stop_I > I);
                        }
                    }
                    if(FOnKeyIDs.method.code != null)
                        FOnKeyIDs.invoke(this, KeyIDs);
                    // return leaves Entity set to FSymEnc; the finally block still releases Buf.
                    return;
                default: 
                    // Any tag not listed above is rejected, wherever it appears.
                    throw new EElPGPDecryptionStreamException("Unexpected packet");
            }
        }
        finally
        {
            {
                final byte[][] bufRef = new byte[1][];
                system.fpc_initialize_array_dynarr(bufRef, 0);
                {
                    bufRef[0] = Buf;
                    SBUtils.releaseArray(bufRef);
                    Buf = bufRef[0];
                }
            }
        }
    }

    /**
     * Stops the processor after the encrypted data packet by clearing Continue, and marks
     * FNoMoreData. If the prefix is still being collected, an empty processBlock call forces the
     * key search on the bytes gathered so far, which covers data shorter than 18 bytes.
     */
    protected final void onProcessorPacketProcessed(TObject Sender, TElPGPEntity Entity, final TSBBoolean Continue)
    {
        TSBBoolean.assign((((int)0xff & ((int)(FLastPacket))) != 9) && ((int)0xff & ((int)(FLastPacket))) != 18).fpcDeepCopy(Continue);
        if(((int)0xff & ((int)(FLastPacket))) == 9 || ((int)0xff & ((int)(FLastPacket))) == 18)
            FNoMoreData = true;
        else
            FNoMoreData = false;
        if(FNoMoreData && FState == 3)
            processBlock(SBUtils.emptyArray(), 0, 0);
    }

    protected final void onProcessorFinish(TObject Sender)
    {
        // The integrity check runs before finish is reported, so FOnFinish fires only when
        // nFinalize did not throw.
        nFinalize();
        super.FState = 255;
        if(FOnFinish.method.code != null)
            FOnFinish.invoke(this);
    }

    /**
     * Without integrity protection, plaintext goes straight out. With it, the newest 22 bytes stay
     * in FProtCache and only older bytes are written and hashed. Example: with 10 cached bytes and
     * Size 30, the first 12 input bytes fill the cache to 22, cache bytes 0 to 17 are released,
     * bytes 18 to 21 slide to the front, and the last 18 input bytes refill it, so 18 of 40 bytes
     * go out.
     */
    protected final void writeDecryptedData(byte[] Buffer, int Index, int Size)
    {
        int OldSize = 0;
        int P = 0;
        if(!FIntegrityProtected)
            writeToOutput(Buffer, Index, Size);
        else
        {
            // The last 22 bytes are held back, as they may be the modification detection code packet
            OldSize = ((FProtCache != null) ? FProtCache.length : 0);
            if(OldSize + Size >= 22)
            {
                P = Index;
                if(OldSize < 22)
                {
                    FProtCache = ((byte[]) system.fpc_setlength_dynarr_generic(FProtCache, new byte[22], false, true));
                    SBUtils.sbMove(Buffer, P, FProtCache, OldSize, 22 - OldSize);
                    P += 22 - OldSize;
                    Size -= 22 - OldSize;
                };
                // OldSize now counts the cache bytes still held after this call; when Size is at
                // least 22 it is zero and the whole cache is released.
                OldSize = (int) SBUtils.max(22 - Size, 0L);
                writeToOutput(FProtCache, 0, 22 - OldSize);
                FHashFunction.update(FProtCache, 0, 22 - OldSize);
                SBUtils.sbMove(FProtCache, 22 - OldSize, FProtCache, 0, OldSize);
                // Writes the input bytes that have at least 22 newer bytes after them; the count
                // is never negative, since OldSize is 22 - Size whenever Size < 22.
                writeToOutput(Buffer, P, OldSize + (Size - 22));
                FHashFunction.update(Buffer, P, OldSize + (Size - 22));
                P += OldSize + (Size - 22);
                // The newest 22 - OldSize input bytes refill the cache behind the kept ones.
                SBUtils.sbMove(Buffer, P, FProtCache, OldSize, 22 - OldSize);
            }
            else
            {
                // Below 22 bytes in total nothing is released; the cache just grows.
                FProtCache = ((byte[]) system.fpc_setlength_dynarr_generic(FProtCache, new byte[OldSize + Size], false, true));
                SBUtils.sbMove(Buffer, Index, FProtCache, OldSize, Size);
            }
        }
    }

    /**
     * Stores the reference only; Destroy does not free the keyring.
     */
    public final void setKeyring(TElPGPKeyring Value)
    {
        FKeyring = Value;
    }

    /**
     * Creates empty event handlers, the session key lists and the processor; the decryptor and
     * hash are created later by initializeDecryption.
     */
    public TElPGPDecryptingStream()
    {
        super();
        FOnPassphrase = new TSBPGPPassphraseEvent();
        FOnKeyPassphrase = new TSBPGPKeyPassphraseEvent();
        FOnKeyIDs = new TSBPGPKeyIDsEvent();
        FOnDecryptionStart = new TNotifyEvent();
        FStreamProcessor = new TElPGPStreamProcessor();
        // The processor runs in async mode, and dataAvailable drives it on each call.
        FStreamProcessor.setAsyncMode(true);
        FPKESKEntities = new ArrayList();
        FSKESKEntities = new ArrayList();
        FHashFunction = null;
        FDecryptionCrypto = null;
    }

    @Override
    public void Destroy()
    {
        clearESK();
        if(FDecryptionCrypto != null)
        {
            final TElSymmetricCrypto[] cryptoRef = new TElSymmetricCrypto[1];
            cryptoRef[0] = FDecryptionCrypto;
            SBPGPUtils.symmetricFinalize(cryptoRef);
            FDecryptionCrypto = cryptoRef[0];
        };
        if(FHashFunction != null)
        {
            final TElHashFunction[] hashRef = new TElHashFunction[1];
            hashRef[0] = FHashFunction;
            SBPGPMD.mdFinalize(hashRef);
            FHashFunction = hashRef[0];
        };
        {
            final java.lang.Object[] objRef = new java.lang.Object[1];
            objRef[0] = FPKESKEntities;
            SBUtils.freeAndNil(objRef);
            FPKESKEntities = ((ArrayList) objRef[0]);
        }
        {
            final java.lang.Object[] objRef = new java.lang.Object[1];
            objRef[0] = FSKESKEntities;
            SBUtils.freeAndNil(objRef);
            FSKESKEntities = ((ArrayList) objRef[0]);
        }
        {
            final java.lang.Object[] objRef = new java.lang.Object[1];
            objRef[0] = FStreamProcessor;
            SBUtils.freeAndNil(objRef);
            FStreamProcessor = ((TElPGPStreamProcessor) objRef[0]);
        }
        {
            final byte[][] bufRef = new byte[1][];
            system.fpc_initialize_array_dynarr(bufRef, 0);
            {
                bufRef[0] = FCFBPrefix;
                SBUtils.releaseArray(bufRef);
                FCFBPrefix = bufRef[0];
            }
        }
        {
            final byte[][] bufRef = new byte[1][];
            system.fpc_initialize_array_dynarr(bufRef, 0);
            {
                bufRef[0] = FProtCache;
                SBUtils.releaseArray(bufRef);
                FProtCache = bufRef[0];
            }
        };
        FKeyring = null;
        FSymEnc = null;
        super.Destroy();
    }

    @Override
    public void dataAvailable()
    {
        try
        {
            if(super.FState != 0)
            {
                if(!FNoMoreData)
                    FStreamProcessor.dataAvailable();
            }
            else
            {
                // These names and parameter classes must match the onProcessor signatures exactly;
                // a renamed method or a changed parameter fails only at run time.
                FStreamProcessor.setOnRead(new TSBPGPReadEvent(this, "onProcessorRead", new Class[]{TObject.class,TObject.class,java.lang.Class.forName("[[B"),java.lang.Integer.TYPE,java.lang.Class.forName("[I"),TSBBoolean.class}));
                FStreamProcessor.setOnPacket(new TSBPGPPacketEvent(this, "onProcessorPacket", new Class[]{TObject.class,java.lang.Byte.TYPE,java.lang.Class.forName("[LObnoRix.PGP.TElPGPEntity;"),TSBBoolean.class}));
                FStreamProcessor.setOnWrite(new TSBPGPWriteEvent(this, "onProcessorWrite", new Class[]{TObject.class,TObject.class,java.lang.Class.forName("[B"),java.lang.Integer.TYPE,java.lang.Integer.TYPE}));
                FStreamProcessor.setOnFinish(new TNotifyEvent(this, "onProcessorFinish", new Class[]{TObject.class}));
                FStreamProcessor.setOnPacketProcessed(new TSBPGPPacketProcessedEvent(this, "onProcessorPacketProcessed", new Class[]{TObject.class,TElPGPEntity.class,TSBBoolean.class}));
                super.FState = 1;
                FStreamProcessor.process(null, null);
            }
        }
        catch(Throwable thrown)
        {
            // rethrow passes checked exceptions out without wrapping them.
            throw rethrow(thrown);
        }
    }

    public TElPGPKeyring getKeyring()
    {
        TElPGPKeyring result = null;
        result = FKeyring;
        return result;
    }

    public boolean getIntegrityProtected()
    {
        boolean result = false;
        result = FIntegrityProtected;
        return result;
    }

    /**
     * Zero until a key has been found.
     */
    public int getAlgorithm()
    {
        int result = 0;
        result = FAlgorithm;
        return result;
    }

    /**
     * Meaningful only after findSuitableKey has found a key.
     */
    public TSBPGPProtectionType getProtection()
    {
        TSBPGPProtectionType result = TSBPGPProtectionType.ptNone;
        result = FProtection;
        return result;
    }

    /**
     * Also true when the passphrase packet was synthesized because no session key packet was
     * present.
     */
    public boolean getSymmetricallyEncrypted()
    {
        boolean result = false;
        result = FSymmetricallyEncrypted;
        return result;
    }

    /**
     * Returns a new event object filled from the stored handler, so changing it does not affect
     * this stream; use setOnPassphrase instead.
     */
    public TSBPGPPassphraseEvent getOnPassphrase()
    {
        TSBPGPPassphraseEvent result = new TSBPGPPassphraseEvent();
        FOnPassphrase.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies into the existing event object, which stays the one this class reads.
     */
    public void setOnPassphrase(final TSBPGPPassphraseEvent __fpc_newval__)
    {
        __fpc_newval__.fpcDeepCopy(FOnPassphrase);
    }

    /**
     * Returns a copy; set the handler through setOnKeyPassphrase.
     */
    public TSBPGPKeyPassphraseEvent getOnKeyPassphrase()
    {
        TSBPGPKeyPassphraseEvent result = new TSBPGPKeyPassphraseEvent();
        FOnKeyPassphrase.fpcDeepCopy(result);
        return result;
    }

    public void setOnKeyPassphrase(final TSBPGPKeyPassphraseEvent __fpc_newval__)
    {
        __fpc_newval__.fpcDeepCopy(FOnKeyPassphrase);
    }

    /**
     * Returns a copy; set the handler through setOnKeyIDs.
     */
    public TSBPGPKeyIDsEvent getOnKeyIDs()
    {
        TSBPGPKeyIDsEvent result = new TSBPGPKeyIDsEvent();
        FOnKeyIDs.fpcDeepCopy(result);
        return result;
    }

    public void setOnKeyIDs(final TSBPGPKeyIDsEvent __fpc_newval__)
    {
        __fpc_newval__.fpcDeepCopy(FOnKeyIDs);
    }

    /**
     * Returns a copy; set the handler through setOnDecryptionStart.
     */
    public TNotifyEvent getOnDecryptionStart()
    {
        TNotifyEvent result = new TNotifyEvent();
        FOnDecryptionStart.fpcDeepCopy(result);
        return result;
    }

    public void setOnDecryptionStart(final TNotifyEvent __fpc_newval__)
    {
        __fpc_newval__.fpcDeepCopy(FOnDecryptionStart);
    }

    /**
     * Empty helper run by the static initializer.
     */
    public static void fpc_init_typed_consts_helper()
    {
    }

    static
    {
        fpc_init_typed_consts_helper();
    };

    /**
     * Throws any Throwable, checked or not, as if it were unchecked: the cast to T is unchecked
     * and erased, so the original object is thrown. The RuntimeException return type lets callers
     * write throw rethrow(...); it never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }



    // ------------------------------------------------------------------
    // End of implementation for 'TElPGPDecryptingStream'
    // ------------------------------------------------------------------

};
