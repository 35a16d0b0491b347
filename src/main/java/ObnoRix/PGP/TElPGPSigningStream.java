/*
 * Turns plain input data into a cleartext-signed PGP message: a header naming the hash algorithms,
 * the dash-escaped text, and an armored signature block. initialize copies the signing keys out of
 * the keyring, builds one hash context per key in the hashing pool and writes the header. Each
 * dataAvailable call then feeds a chunk to processBlock, which canonicalizes the text, hashes it
 * and writes it out. On the last chunk nFinalize signs the hashes, places the signature packets in
 * FBuffer and lets the armoring stream read them back through callbacks. createHashContexts and
 * calculateSignatures must pick each key's hash algorithm the same way.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

// This stream is intended to produce a cleartext-signed PGP object
// from non-encoded data.
public class TElPGPSigningStream extends TElPGPStream
{

    /**
     * Requested PGP hash algorithm id; 0 means pick a default from FUseOldPackets, and keys of
     * public key algorithm 17 or 19 may raise it to their own key hash algorithm.
     */
    protected int FHashAlgorithm;
    /**
     * Source of the secret keys; it must be set before initialize runs or initialize throws.
     */
    protected TElPGPKeyring FKeyring;
    /**
     * Passphrase callback used by requestKeyPassphrase; a null method code counts as unassigned,
     * and protected keys are then skipped.
     */
    protected TSBPGPKeyPassphraseEvent FOnKeyPassphrase = new TSBPGPKeyPassphraseEvent();

    /**
     * Writes the signature block during nFinalize; it pulls its input from FBuffer through
     * onArmoringStreamRead.
     */
    protected TElPGPArmoringStream FArmoringStream;
    /**
     * Holds copies of the keyring's signing keys made by extractSigningKeys; this stream frees
     * them in destroySigningKeys.
     */
    protected ArrayList FSigningKeys;
    /**
     * One hash context per signing key, fed with the canonical text by processBlock and cloned per
     * key in calculateSignatures.
     */
    protected TElPGPHashingPool FHashingPool;
    /**
     * True when the next input byte starts a new line; it decides dash-escaping and carries over
     * between processBlock calls.
     */
    boolean FLineBeginning;
    /**
     * Set by onArmoringStreamFinish; nFinalize keeps pumping the armoring stream until this
     * becomes true.
     */
    boolean FArmoringFinished;
    /**
     * Callback for reading the signature data by the armoring stream.
     */
    final void onArmoringStreamRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
    {
        // Hands out at most MaxSize bytes from the front of FBuffer, e.g. 100 buffered bytes and
        // MaxSize 64 give 64 now and the other 36 on the next call.
        Written[0] = (int) SBUtils.min(MaxSize, FBuffer == null ? 0 : FBuffer.length);
        SBUtils.sbMove(FBuffer, 0, Buffer[0], 0, Written[0]);
        // Moves the unread tail to the start so the next read begins at index 0.
        SBUtils.sbMove(FBuffer, Written[0], FBuffer, 0, (FBuffer == null ? 0 : FBuffer.length) - Written[0]);
        FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FBuffer, new byte[(FBuffer == null ? 0 : FBuffer.length) - Written[0]], false, true);
        // Last turns true once FBuffer has been drained, which tells the armoring stream the
        // signature data is complete.
        TSBBoolean.assign(((FBuffer == null ? 0 : FBuffer.length) == 0)).fpcDeepCopy(Last);
    }
    /**
     * Callback for writing to output stream
     */
    final void onArmoringStreamWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
    {
        // Armored output goes into this stream's own output, right after the signed text.
        writeToOutput(Buffer, Index, Size);
    }
    /**
     * Callback for finish event
     */
    final void onArmoringStreamFinish(TObject Sender)
    {
        // Ends the pumping loop in nFinalize.
        FArmoringFinished = true;
    }
    /**
     * Retrieves signing keys from keyring, prepares the hash contexts and
     * writes the signed message header.
     */
    @Override
    protected void initialize()
    {
        String HashAlgStr = "";
        byte[] OutBuf = new byte[0];
        byte[] Tmp = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        byte[][] ArrayRef = new byte[1][];
        String[] StringRef = new String[1];
        int I = 0;

        // Drops contexts left from any earlier run before keys are checked.
        FHashingPool.clear();

        if (FKeyring == null)
        {
            throw new EElPGPSigningStreamException("Keyring property is not assigned");
        }

        // Needs FKeyring; it refills FSigningKeys with fresh copies, so a keyring without enabled
        // signing keys ends up at the next check.
        extractSigningKeys();

        if (FSigningKeys.getCount() == 0)
        {
            throw new EElPGPSigningStreamException("No secret keys");
        }

        try
        {
            // FBuffer doubles as the carry-over of partial lines between processBlock calls, so it
            // starts empty.
            FBuffer = new byte[0];

            OutBuf = SBUtils.bytesOfString(TByteArrayConst.assign(SBPGPStreams.HEADER));
            // Contexts must exist before the header is built, because the header's algorithm names
            // are read from the pool.
            createHashContexts();
            // The hash line is left out only when there is exactly one context, old packets are in
            // use and that context maps to PGP hash id 1; in every other case the names are
            // listed.
            if (!((FHashingPool.getCount() == 1) && FUseOldPackets && (SBPGPUtils.translateMDAlgorithmToPGP(FHashingPool.getHashFunctions(0).getAlgorithm()) == 1)))
            {
                Tmp = OutBuf;
                OutBuf = SBUtils.sbConcatArrays(Tmp, TByteArrayConst.assign(SBPGPStreams.HASHLINE));
                ArrayRef[0] = Tmp;
                SBUtils.releaseArray(ArrayRef);
                Tmp = ArrayRef[0];
                Tmp1 = SBUtils.bytesOfString(", ");
                Tmp2 = SBUtils.bytesOfString(HashAlgStr);
                // Comma-separated list of the hash algorithm names
                for (I = 0; I <= (FHashingPool.getCount() - 1); I++)
                {
                    HashAlgStr = SBPGPUtils.hashAlg2Str(SBPGPUtils.translateMDAlgorithmToPGP(FHashingPool.getHashFunctions(I).getAlgorithm()));
                    Tmp2 = SBUtils.bytesOfString(HashAlgStr);
                    if (I > 0)
                    {
                        Tmp = OutBuf;
                        OutBuf = SBUtils.sbConcatArrays(Tmp, Tmp1);
                        ArrayRef[0] = Tmp;
                        SBUtils.releaseArray(ArrayRef);
                        Tmp = ArrayRef[0];
                    }
                    Tmp = OutBuf;
                    OutBuf = SBUtils.sbConcatArrays(Tmp, Tmp2);
                    ArrayRef[0] = Tmp;
                    SBUtils.releaseArray(ArrayRef);
                    Tmp = ArrayRef[0];
                }
                ArrayRef[0] = Tmp1;
                SBUtils.releaseArray(ArrayRef);
                Tmp1 = ArrayRef[0];
                ArrayRef[0] = Tmp2;
                SBUtils.releaseArray(ArrayRef);
                Tmp2 = ArrayRef[0];
                Tmp = OutBuf;
                // A blank line ends the header block, so the signed text starts after it.
                OutBuf = SBUtils.sbConcatArrays(Tmp, TByteArrayConst.assign(SBConstants.CRLFCRLFByteArray));
                ArrayRef[0] = Tmp;
                SBUtils.releaseArray(ArrayRef);
                Tmp = ArrayRef[0];
            }

            writeToOutput(OutBuf, 0, OutBuf == null ? 0 : OutBuf.length);
            // The first input byte begins a line, so a leading dash gets escaped.
            FLineBeginning = true;
        }
       
        finally
        {
            // Releases the temporary buffers whether or not the header write succeeded.
            StringRef[0] = HashAlgStr;
            SBUtils.releaseString(StringRef);
            HashAlgStr = StringRef[0];
            ArrayRef[0] = OutBuf;
            SBUtils.releaseArray(ArrayRef);
            OutBuf = ArrayRef[0];
        }

    }

    /**
     * Processes a block of data: dash-escapes lines, strips trailing
     * whitespace, normalizes line endings, hashes and writes the result.
     */
    @Override
    protected void processBlock(byte[] Buffer, int Index, int Size)
    {
        byte[] OutBuf = new byte[0];
        int I = 0;
        int J = 0;
        int K = 0;
        int OutIndex = 0;
        int OutSize = 0;
        int BufLen = 0;

        // An empty read changes nothing, so the carried-over buffer is kept as it is.
        if (Size == 0)
        {
            return;
        }

        try
        {

            // New bytes are appended to any partial line left over from the last call, so lines
            // split across blocks are handled as whole lines.
            writeToInternalBuffer(Buffer, Index, Size);
            BufLen = FBuffer == null ? 0 : FBuffer.length;
            // Sizes the output with room for escapes and CRLFs, e.g. BufLen 64 gives 64 + 2 + 16 =
            // 82 bytes; single lines grow it further below.
            OutSize = (BufLen + (BufLen >>> 5)) +16;
            OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[OutSize], false, true);

            OutIndex = 0;
            I = 0;

            TOP:
            while (true)
            {
                K = I;
                while ((I < BufLen) && ((FBuffer[I] & 0xFF) != 10))
                {
                    I++;
                }
                // No line feed was found, so the rest is a partial line: its content is emitted
                // now and any trailing tabs, spaces and CRs are kept for the next call.
                if (BufLen == I)
                {
                    // Incomplete last line: trailing whitespace stays in the buffer
                    J = BufLen - 1;
                    while ((J >= K) && (((FBuffer[J] & 0xFF) == 9) || ((FBuffer[J] & 0xFF) == 32) || ((FBuffer[J] & 0xFF) == 13)))
                    {
                        J--;
                    }
                    // Needs room for the content plus a two-byte "- " escape.
                    if ((OutSize - OutIndex) < ((J + 3) - K))
                    {
                        OutSize = ((OutSize + 3) + J) - K;
                        OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[OutSize], false, true);
                    }
                    if (K <= J)
                    {
                        // A line starting with '-' gets a "- " prefix; OutIndex is moved past it
                        // before hashing, so the escape is written but not hashed.
                        if (FLineBeginning && ((FBuffer[K] & 0xFF) == 45))
                        {
                            OutBuf[OutIndex] = 45;
                            OutBuf[OutIndex + 1] = 32;
                            OutIndex += 2;
                        }
                        SBUtils.sbMove(FBuffer, K, OutBuf, OutIndex, (J - K) + 1);
                        FHashingPool.update(OutBuf, OutIndex, (J - K) + 1);
                        // The rest of this partial line continues a line that has already started,
                        // so it must not be escaped again.
                        FLineBeginning = false;
                        OutIndex += (J - K) + 1;
                    }
                    // Keeps only the held-back trailing whitespace; e.g. "abc  " leaves two spaces
                    // in FBuffer, and a later line feed then drops them as line-end whitespace.
                    if ((BufLen - J) - 1 > 0)
                    {
                        SBUtils.sbMove(FBuffer, J + 1, FBuffer, 0, (BufLen - J) - 1);
                    }
                    FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FBuffer, new byte[(BufLen - J) - 1], false, true);
                    writeToOutput(OutBuf, 0, OutIndex);
                    break TOP;
                }
                else
                {
                    I++;
                    J = I - 2;
                    // CRs directly before the line feed are removed first, then any mix of spaces,
                    // tabs and CRs, so "ab \r\n" becomes "ab".
                    while ((J >= K) && ((FBuffer[J] & 0xFF) == 13))
                    {
                        J--;
                    }
                    while (J >= K)
                    {
                        if (((FBuffer[J] & 0xFF) == 32) || ((FBuffer[J] & 0xFF) == 9) || ((FBuffer[J] & 0xFF) == 13))
                        {
                            J--;
                        }
                        else
                        {
                            break;
                        }
                    }
                    // Needs room for the content, the two-byte escape and the CRLF.
                    if ((OutSize - OutIndex) < ((J + 5) - K))
                    {
                        OutSize = ((OutSize + 5) + J) - K;
                        OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[OutSize], false, true);
                    }
                    // An empty or all-whitespace line writes no content but still gets a CRLF.
                    if (K <= J)
                    {
                        if (FLineBeginning && ((FBuffer[K] & 0xFF) == 45))
                        {
                            OutBuf[OutIndex] = 45;
                            OutBuf[OutIndex + 1] = 32;
                            OutIndex += 2;
                        }
                        // Write the current chunk to output
                        SBUtils.sbMove(FBuffer, K, OutBuf, OutIndex, (J - K) + 1);
                    }
                    // Update hash objects
                    OutBuf[OutIndex + (J - K) + 1] = 13;
                    // Every line ends with CRLF whatever the input used, and the CRLF is part of
                    // the hashed bytes.
                    OutBuf[OutIndex + (J - K) + 2] = 10;
                    // Hashing starts at OutIndex, after any escape, so the hash covers the trimmed
                    // content plus CRLF.
                    FHashingPool.update(OutBuf, OutIndex, ((J - K) + 1 + 1) + 1);
                    OutIndex += ((J - K) + 1 + 1) + 1;
                    // The next line starts fresh, so a leading dash on it will be escaped.
                    FLineBeginning = true;
                }
            }

        }
        
        finally
        {
            // Releases the working buffer even if hashing or output throws.
            byte[][] OutBufRef = new byte[][]{OutBuf};
            SBUtils.releaseArray(OutBufRef);
            OutBuf = OutBufRef[0];
        }

    }

    /**
     * Finishes the processing: calculates the signatures and writes them
     * as an armored block.
     */
    @Override
    protected void nFinalize()
    {
        // Ends the signed text with a line break before the armored block.
        writeToOutput(TByteArrayConst.assign(SBConstants.CRLFByteArray), 0, SBUtils.constLength(SBConstants.CRLFByteArray));
        // Any held-back trailing whitespace is dropped here; FBuffer is reused below to hold
        // signature packets.
        FBuffer = new byte[0];
        // Fills FBuffer with the signature packets, which must be there before the armoring stream
        // starts reading.
        calculateSignatures();
        FArmoringStream.setBoundary("PGP SIGNATURE");

        // Armoring reads from FBuffer, writes to this stream's output and reports completion
        // through the three callbacks below.
        FArmoringStream.setOnRead((TSBPGPReadEvent) new TSBPGPReadEvent(this, "onArmoringStreamRead", new Class[]{TObject.class, TObject.class, byte[][].class, int.class, int[].class, TSBBoolean.class}));
        
        FArmoringStream.setOnWrite((TSBPGPWriteEvent) new TSBPGPWriteEvent(this, "onArmoringStreamWrite", new Class[]{TObject.class, TObject.class, byte[].class, int.class, int.class}));
        
        FArmoringStream.setOnFinish((TNotifyEvent) new TNotifyEvent(this, "onArmoringStreamFinish", new Class[]{TObject.class}));
        
        // Reset before processing so the loop waits for this run's finish event.
        FArmoringFinished = false;

        ((TElPGPStream) FArmoringStream).process(null, null);
        // Pumps the armoring stream until onArmoringStreamFinish fires, which happens after
        // onArmoringStreamRead reports Last.
        while (!FArmoringFinished)
        {
            FArmoringStream.dataAvailable();
        }
        // Contexts are spent after signing; initialize rebuilds them for the next message.
        FHashingPool.clear();
    }

    /**
     * Destroys all signing keys
     */
    protected final void destroySigningKeys()
    {
        int I = 0;

        // Each entry is a copy this stream created, so freeing it does not touch the keyring's
        // keys.
        for (I = 0; I <= (FSigningKeys.getCount() - 1); I++)
        {
            ((TObject) ((TElPGPCustomSecretKey) FSigningKeys.getItem(I))).Free();
        }
        ((java.util.ArrayList) FSigningKeys).clear();
    }

    /**
     * Extracts all signing keys from keyring.
     */
    protected final void extractSigningKeys()
    {

        TElPGPSigningKeysFrame nestedVars = new TElPGPSigningKeysFrame();

        int I = 0;
        TElPGPCustomSecretKey SigningKey = null;
        TElPGPCustomSecretKey SigningKeyCopy = null;

        // Without a keyring the old key list is left as is; initialize rejects this case before
        // calling here.
        if (FKeyring == null)
        {
            return;
        }
        // Frees earlier copies so repeated runs don't build up keys.
        destroySigningKeys();

        for (I = 0; I <= (FKeyring.getSecretCount() - 1); I++)
        {
            // One signing key per secret key at most: the primary key or its first usable subkey.
            SigningKey = getSigningKey(nestedVars, FKeyring.getSecretKeys(I));
            if (SigningKey == null)
            {
                continue;
            }

            // Makes an empty key of the same concrete class so assignTo can fill it; any other
            // class is rejected.
            if (SigningKey instanceof TElPGPSecretKey)
            {
                SigningKeyCopy = new TElPGPSecretKey();
            }

            else if (SigningKey instanceof TElPGPSecretSubkey)
            {
                SigningKeyCopy = new TElPGPSecretSubkey();
            }
            else
            {
                throw new EElPGPInternalException("Internal exception [%d]");
            }
            SigningKey.assignTo(SigningKeyCopy);
            // The list owns the copy from here on.
            FSigningKeys.add(SigningKeyCopy);
        }

    }

    /**
     * Returns a signing key from a (sub)key chain of specified secret key.
     */
    public static final TElPGPCustomSecretKey getSigningKey(TElPGPSigningKeysFrame parentFp, TElPGPSecretKey Key)
    {
        TElPGPCustomSecretKey result = null;
        int J = 0;

        // The primary key wins when its public key algorithm can sign and it is enabled.
        if (SBPGPUtils.isPublicKeySigningAlgorithm(Key.getPublicKeyAlgorithm()) && Key.getEnabled())
        {
            return Key;
        }

        // Otherwise the first enabled subkey with a signing algorithm is used; later ones are
        // ignored.
        for (J = 0; J <= (Key.getSubkeyCount() - 1); J++)
        {
            if (SBPGPUtils.isPublicKeySigningAlgorithm(Key.getSubkey(J).getPublicKeyAlgorithm()) && Key.getSubkey(J).getEnabled())
            {
                return Key.getSubkey(J);
            }
        }
        // null tells extractSigningKeys to skip this secret key.
        result = null;
        return result;
    }

    /**
     * Prepares all hash object for calculating signatures for each signing key.
     */
    protected final void createHashContexts()
    {
        int I = 0;
        TElPGPCustomSecretKey Key = null;
        int HashAlg = 0;

        FHashingPool.clear();

        // Default choice when FHashAlgorithm is 0: 2 with new packets, 1 with old packets.
        HashAlg = FHashAlgorithm;
        if (HashAlg == 0)
        {
            if (!FUseOldPackets)
            {
                HashAlg = 2;
            }
            else
            {
                HashAlg = 1;
            }
        }

        for (I = 0; I <= (FSigningKeys.getCount() - 1); I++)
        {
            Key = (TElPGPCustomSecretKey) FSigningKeys.getItem(I);

            // For these two key algorithms the key's own hash algorithm is used when its digest is
            // larger, e.g. a 256-bit key hash beats a 160-bit requested one; calculateSignatures
            // repeats this test and must agree with it.
            if ((Key.getPublicKeyAlgorithm() == 17) || (Key.getPublicKeyAlgorithm() == 19))
            {
                if (SBUtils.getDigestSizeBits(SBPGPUtils.translateMDAlgorithmFromPGP(Key.getKeyHashAlgorithm())) > SBUtils.getDigestSizeBits(SBPGPUtils.translateMDAlgorithmFromPGP(HashAlg)))
                {
                    // The contexts are added in key order, one per key.
                    FHashingPool.add(Key.getKeyHashAlgorithm(), true);
                }
                else
                {
                    FHashingPool.add(HashAlg, true);
                }
            }
            else
            {
                FHashingPool.add(HashAlg, true);
            }
        }

        // Puts all contexts into their starting state before any text is hashed.
        FHashingPool.reset();
    }

    /**
     * Calculates the signatures for all signing keys and stores them
     * in the internal buffer.
     */
    protected final void calculateSignatures()
    {

        TElPGPSignaturesFrame nestedVars = new TElPGPSignaturesFrame();

        int I = 0;
        int J = 0;
        int HashAlg = 0;
        TElPGPCustomSecretKey Key = null;
        TElPGPSignature Sig = null;

        TElHashFunction HashFunc = null;

        // Gives requestKeyPassphrase access to this stream's passphrase event.
        nestedVars.self = this;

        // Old contents are discarded; the finished packets are copied in at the end.
        FBuffer = new byte[0];

        TElMemoryStream Strm = new TElMemoryStream();
        
        try
        {
            // Same default and per-key choice as createHashContexts, so the context lookup below
            // finds a match.
            HashAlg = FHashAlgorithm;
            if (HashAlg == 0)
            {
                if (!FUseOldPackets)
                {
                    HashAlg = 2;
                }
                else
                {
                    HashAlg = 1;
                }
            }

            for (I = 0; I <= (FSigningKeys.getCount() - 1); I++)
            {
                Key = (TElPGPCustomSecretKey) FSigningKeys.getItem(I);
                // Keys whose passphrase cannot be obtained are skipped, so fewer signatures than
                // keys may be written.
                if (!requestKeyPassphrase(nestedVars, Key))
                {
                    continue;
                }
                Sig = new TElPGPSignature();
                Sig.setUseOldPackets(FUseOldPackets);
                Sig.setVersion((byte) 3);
                if ((Key.getPublicKeyAlgorithm() == 17) || (Key.getPublicKeyAlgorithm() == 19))
                {
                    if (SBUtils.getDigestSizeBits(SBPGPUtils.translateMDAlgorithmFromPGP(Key.getKeyHashAlgorithm())) > SBUtils.getDigestSizeBits(SBPGPUtils.translateMDAlgorithmFromPGP(HashAlg)))
                    {
                        Sig.setHashAlgorithm(Key.getKeyHashAlgorithm());
                    }
                    else
                    {
                        Sig.setHashAlgorithm(HashAlg);
                    }
                }
                else
                {
                    Sig.setHashAlgorithm(HashAlg);
                }

                // A result below 0 means no context was created for this algorithm; the signature
                // is freed before throwing.
                J = FHashingPool.getContextByAlgorithm(Sig.getHashAlgorithm());
                if (J < 0)
                {
                    Object[] SigRef = new Object[]{Sig};
                    SBUtils.freeAndNil(SigRef);
                    Sig = (TElPGPSignature) SigRef[0];
                    throw new EElPGPNotImplementedException("Internal exception [%d]");
                }

                // Signing works on a clone, so the pool context stays untouched and can serve
                // other keys with the same algorithm.
                HashFunc = (TElHashFunction) FHashingPool.getHashFunctions(J).clone();
                Sig.setCreationTime(SBPGPUtils.utcTime());
               
                try
                {
                    try
                    {
                        // Signs the cloned hash and appends the packet to the memory stream; the
                        // signature object is freed in any case.
                        Key.sign(HashFunc, Sig, 1);
                        Sig.saveToStream(Strm);
                    }
                    finally
                    {
                        Object[] SigRef = new Object[]{Sig};
                        SBUtils.freeAndNil(SigRef);
                        Sig = (TElPGPSignature) SigRef[0];
                    }
                }
                catch(Exception Ee)
                {
                    // The default handler decides whether the error is rethrown; if not, this key
                    // is skipped and signing goes on with the next.
                    if(SBUtils.defaultExceptionHandler(Ee))
                    {
                        throw Ee;
                    }
                }
            }
            // Copies all packets into FBuffer, where onArmoringStreamRead picks them up.
            FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FBuffer, new byte[(int) Strm.getLength()], false, true);
            Strm.setPosition(0L);
            Strm.read(FBuffer, 0, FBuffer == null ? 0 : FBuffer.length);
        }
        
        finally
        {
            // The memory stream is freed on every path.
            Object[] StrmRef = new Object[]{Strm};
            SBUtils.freeAndNil(StrmRef);
            Strm = (TElMemoryStream) StrmRef[0];
        }

    }

    /**
     * Requests the key passphrase if it is not valid yet.
     */
    public static final boolean requestKeyPassphrase(TElPGPSignaturesFrame parentFp, TElPGPCustomSecretKey Key)
    {
        TSBBoolean Cancel = new TSBBoolean();
        TSBString Pass = new TSBString();
        boolean result = false;

        // Keys that are already usable need no prompt.
        if (Key.passphraseValid())
        {
            return true;
        }
        // No handler means a protected key cannot be unlocked and is skipped.
        if (parentFp.self.FOnKeyPassphrase.method.code == null)
        {
            return false;
        }

        // Asks again until the handler cancels or supplies a passphrase that makes the key valid.
        for (;;)
        {
            // Cancel is reset before each call so a handler that never sets it keeps being asked.
            TSBBoolean.assign(false).fpcDeepCopy(Cancel);
            parentFp.self.FOnKeyPassphrase.invoke(parentFp.self, Key, Pass, Cancel);
            Key.setPassphrase(TSBString.assign(Pass));
            if (TSBBoolean.or(Cancel, Key.passphraseValid()))
            {
                break;
            }
        }
        // After a cancel the key may still be invalid; its passphrase is then cleared.
        result = Key.passphraseValid();
        if (!result)
        {
            Key.setPassphrase("");
        }

        return result;
    }

    /**
     * A string list containing the header fields of the armored signature.
     */
    public final TElStringList getHeaders()
    {
        TElStringList result = null;

        // The headers come from the armoring stream, so they apply to the signature block and not
        // to the cleartext header.
        result = FArmoringStream.getHeaders();
        return result;
    }

    /**
     * Creates the TElPGPSigningStream component and initializes it.
     */
    public TElPGPSigningStream()
    {
        super();
        // Default hash id 2; the 0 fallback in createHashContexts applies only if a caller sets 0.
        FHashAlgorithm = 2;
        FHashingPool = new TElPGPHashingPool();
        // Created once here and reused for every message in nFinalize.
        FArmoringStream = new TElPGPArmoringStream();
        FSigningKeys = new ArrayList();

    }

    /**
     * Destroys the component and releases all allocated resources.
     */
    @Override
    public void Destroy()
    {
        // Frees the pool and armoring stream, then the key copies, and only then the list that
        // holds them.
        Object[] HashingPoolRef = new Object[]{FHashingPool};
        SBUtils.freeAndNil(HashingPoolRef);
        FHashingPool = (TElPGPHashingPool) HashingPoolRef[0];
        Object[] ArmoringStreamRef = new Object[]{FArmoringStream};
        SBUtils.freeAndNil(ArmoringStreamRef);
        FArmoringStream = (TElPGPArmoringStream) ArmoringStreamRef[0];
        // Keys are freed before the list so each copy is released.
        destroySigningKeys();
        Object[] SigningKeysRef = new Object[]{FSigningKeys};
        SBUtils.freeAndNil(SigningKeysRef);
        FSigningKeys = (ArrayList) SigningKeysRef[0];
        super.Destroy();
    }

    /**
     * Processes data available at the input, provides processed data available
     * at the output
     */
    @Override
    public void dataAvailable()
    {
        // Filled in by readFromInput; it marks the final chunk of input.
        TSBBoolean Last = new TSBBoolean();
        byte[] Buffer = new byte[0];
        int Written = 0;
       
        try
        {
            TSBBoolean.assign(false).fpcDeepCopy(Last);

            // Reads up to 65536 bytes at a time; processBlock carries partial lines over between
            // reads.
            Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[65536], false, true);
            byte[][] BufferContainer = new byte[][]{Buffer};

            Written = readFromInput(BufferContainer, 65536, Last);
            Buffer = BufferContainer[0];

            FLastChunk = false;
            // A zero Written count leaves processBlock with nothing to do.
            processBlock(Buffer, 0, Written);

            // On the final chunk the signature block is produced before OnFinish fires.
            if (TSBBoolean.assign(Last))
            {
                nFinalize();
                if (super.FOnFinish.method.code != null)
                {
                    super.FOnFinish.invoke(this);
                }
            }

        }
        
        finally
        {
            // Releases the read buffer even if processing throws.
            byte[][] BufferRef = new byte[][]{Buffer};
            SBUtils.releaseArray(BufferRef);
            Buffer = BufferRef[0];
        }

    }

    /**
     * Sets the hash algorithm that should be used for signing.
     */
    public int getHashAlgorithm()
    {
        int result = 0;

        // 0 stands for a default chosen from FUseOldPackets.
        result = FHashAlgorithm;
        return result;
    }
    public void setHashAlgorithm( int __fpc_newval__)
    {
        // Takes effect at the next initialize and nFinalize, where the hash contexts and
        // signatures are set up.
        FHashAlgorithm = __fpc_newval__;
    }

    /**
     * This property should be set to the keyring containing one or more signing
     * keys that should be used for data signing.
     */
    public TElPGPKeyring getKeyring()
    {
        TElPGPKeyring result = null;

        // Returns the assigned keyring, or null if none has been set.
        result = FKeyring;
        return result;
    }
    public void setKeyring( TElPGPKeyring __fpc_newval__)
    {
        // Keys are copied from the keyring at initialize, so changes made later don't affect a run
        // already underway.
        FKeyring = __fpc_newval__;
    }

    /**
     * If the secret key used for signing is passphrase-protected, use this
     * event handler to assign a value to the Passphrase parameter. If the
     * OnKeyPassphrase event handler is not assigned, all passphrase-protected
     * keys will be ignored in the signing operation.
     */
    public TSBPGPKeyPassphraseEvent getOnKeyPassphrase()
    {
        // Fills a new event object from the stored one using fpcDeepCopy.
        TSBPGPKeyPassphraseEvent result = new TSBPGPKeyPassphraseEvent();
        ((FpcBaseProcVarType) FOnKeyPassphrase).fpcDeepCopy(result);
        return result;
    }
    public void setOnKeyPassphrase( TSBPGPKeyPassphraseEvent __fpc_newval__)
    {
        ((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnKeyPassphrase);
    }

    /**
     * Runs the typed-constant initializer when the class loads.
     */
    static
    {
        fpc_init_typed_consts_helper();
    }

    /**
     * Has no statements, so class loading sets up no constants here.
     */
    public static void fpc_init_typed_consts_helper()
    {
    }

}
