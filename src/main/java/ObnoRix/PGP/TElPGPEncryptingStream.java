/*
 * Encrypts a data stream into OpenPGP form. initialize first writes a session-key packet for each
 * passphrase and for each enabled, encryption-capable key or subkey in the keyring. It then sets
 * up the symmetric cipher with the session key, encrypts a random prefix, and saves the header of
 * a symmetrically encrypted entity that runs in asynchronous mode. Afterwards dataAvailable reads
 * input in chunks of up to 65536 bytes, and processBlock encrypts each chunk into FBuffer; the
 * entity pulls those bytes through onEntityRead and emits its output through onEntityWrite. With
 * integrity protection on, a running hash covers the prefix and the plaintext, and flushMDC
 * appends the detection packet after the last chunk.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPEncryptingStream extends TElPGPStream {

  /**
   * Only referenced, not owned: Destroy clears the field without freeing the keyring.
   */
  protected TElPGPKeyring FKeyring;

  /**
   * Owned by the stream: created in the constructor and freed in Destroy. Each entry yields its
   * own session-key packet.
   */
  protected TElStringList FPassphrases;

  /**
   * Entity that frames the encrypted data. It is created in initialize and freed once it reports
   * it has finished, which is why processBlock checks it for null while pumping.
   */
  protected TElPGPSymmetricallyEncrypted FSymEnc;

  /**
   * Receives each input chunk. Its 65536-byte size matches the maximum that dataAvailable asks
   * readFromInput for.
   */
  protected byte[] FReadBuffer;

  /**
   * Selects between two modes. When false, the prefix is encrypted in one shot and the IV is
   * reset. When true, encryption runs continuously and the hash in FHashFunction is maintained for
   * flushMDC.
   */
  protected boolean FIntegrityProtected;

  protected int FAlgorithm;

  /**
   * Cipher used only to wrap the session key under each passphrase-derived key, separate from
   * FAlgorithm, which encrypts the data.
   */
  protected int FPassphraseAlgorithm;

  protected TSBPGPProtectionType FProtection;

  /**
   * Cipher for the data, created in initialize with the session key and an all-zero IV.
   * processBlock and flushMDC continue to use it.
   */
  protected TElSymmetricCrypto FEncryptionCrypto;

  /**
   * Running hash for the modification detection code. It is non-null only after initialize has run
   * with integrity protection on.
   */
  protected TElHashFunction FHashFunction;

  static {
    fpc_init_typed_consts_helper();
  }

  /**
   * Must run before any data is processed: it writes the session-key packets and the entity
   * header, and leaves FEncryptionCrypto ready for processBlock.
   */
  @Override
  protected void initialize() {
    try {
      TElPGPEncryptingFrame nestedVars = new TElPGPEncryptingFrame();
      nestedVars.self = this;

      TElPGPCustomPublicKey pubKey;
      int index;
      int checksum;
      byte[] sessionKey;
      ArrayList keyList;
      TElPGPSymmetricKeyEncryptedSessionKeyEntity symKeyEsk;
      TElPGPPublicKeyEncryptedSessionKeyEntity pubKeyEsk;
      int keysUsed;
      boolean simpleESK;
      byte[] tmpSalt;
      int keyIndex;

      int outSize;
      sessionKey = new byte[0];
      byte[] PassphraseKey = new byte[0];
      tmpSalt = new byte[0];
      symKeyEsk = null;
      pubKey = null;
      keyList = null;
      pubKeyEsk = null;
      index = 0;
      keyIndex = 0;
      checksum = 0;
      simpleESK = false;

      keysUsed = 0;
      // With neither a keyring nor a passphrase there is nothing to encrypt the session key to, so
      // the stream fails early.
      if ((FKeyring == null) && (FPassphrases.getCount() == 0))
        throw new EElPGPEncryptionStreamException("No suitable OpenPGP public key for encryption found");
      try {
        // With a single passphrase and no keyring, the packet carries no encrypted key. The
        // session key is instead derived directly from that passphrase by the S2K.
        if ((FPassphrases.getCount() == 1) && (FKeyring == null))
          simpleESK = true;
        else
          simpleESK = false;


        SBRandom.sbRndSeedTime();

        // An ordinal of zero is replaced by ptLow before the switch, so the switch below always
        // receives a protection level it can act on.
        if (FProtection.fpcOrdinal() == 0)
          FProtection = TSBPGPProtectionType.ptLow;

        // The random session key is needed only when it must be wrapped, that is, for several
        // passphrases or for public keys.
        if (!simpleESK) {

          index = SBPGPUtils.skGetKeySize(FAlgorithm);
          sessionKey = (byte[]) system.fpc_setlength_dynarr_generic(sessionKey, new byte[index], false, true);
          SBRandom.sbRndGenerate(sessionKey,index);
        }

        // State 0 marks initialization in progress. State 1 is set once the header is saved, and
        // 255 once the entity finishes.
        FState = 0;


        // generate all ESKs
        for (index = 0; index <= (FPassphrases.getCount() - 1); index++)
        {
          // create new entity
          symKeyEsk = new TElPGPSymmetricKeyEncryptedSessionKeyEntity();
          symKeyEsk.setOldPacket(FUseOldPackets);

          symKeyEsk.setSymmetricAlgorithm(FAlgorithm);

          // Each packet gets its own fresh 8-byte salt. Ordinals other than 1, 2 and 3 leave the
          // S2K type as it was created.
          switch (FProtection.fpcOrdinal()) {
            case 1:
              // simple S2K
              symKeyEsk.getS2K().setS2KType((byte) 0);
              symKeyEsk.getS2K().setHashAlgorithm(2);
              break;
            case 2:
              // salted S2K
              symKeyEsk.getS2K().setS2KType((byte) 1);
              tmpSalt = (byte[]) system.fpc_setlength_dynarr_generic(tmpSalt, new byte[8], false, true);
              SBRandom.sbRndGenerate(tmpSalt,0,8);
              symKeyEsk.getS2K().setSalt(SBUtils.cloneArray(tmpSalt));
              break;
            case 3:
              // iterated and salted S2K
              symKeyEsk.getS2K().setS2KType((byte) 3);
              tmpSalt = (byte[]) system.fpc_setlength_dynarr_generic(tmpSalt, new byte[8], false, true);
              SBRandom.sbRndGenerate(tmpSalt,0,8);
              symKeyEsk.getS2K().setSalt(SBUtils.cloneArray(tmpSalt));
              symKeyEsk.getS2K().setCount((byte) 96);
              break;
          }

          symKeyEsk.getS2K().setHashAlgorithm(2);
          // In the normal case, each passphrase derives a key for FPassphraseAlgorithm that wraps
          // the shared session key. The derived key is then zeroed so it does not stay in memory.
          if (!simpleESK) {
            PassphraseKey = symKeyEsk.getS2K().getSymmetricKey(FPassphrases.getString(index),SBPGPUtils.skGetKeySize(FPassphraseAlgorithm));

            symKeyEsk.setEncryptedKey(encryptForPassphrase(nestedVars, sessionKey,PassphraseKey));

            system.fillchar(PassphraseKey,PassphraseKey != null ? PassphraseKey.length : 0,(byte)(0));
          } else {
            symKeyEsk.setEncryptedKey(SBUtils.emptyArray());
            // index is 0 here because simpleESK requires exactly one passphrase, so the session
            // key is the S2K output sized for FAlgorithm.
            sessionKey = symKeyEsk.getS2K().getSymmetricKey(FPassphrases.getString(0), SBPGPUtils.skGetKeySize(FAlgorithm));

          }

          // Session-key packets are written out immediately through onEntityWrite. They therefore
          // reach the output before the encrypted-data header saved further down.
          symKeyEsk.setOnWrite(new TSBPGPWriteEvent(nestedVars.self, "onEntityWrite", new Class[]{TObject.class, TObject.class, Class.forName("[B"), Integer.TYPE, Integer.TYPE }));
          // key ESKs are written synchronously
          symKeyEsk.setAsyncMode(false);
          try
          {
            // The entity is freed right after saving, whether or not saving succeeds. Only its
            // written bytes matter.
            symKeyEsk.save(null,null);
          }
          finally
          {
            Object[] vs = {symKeyEsk};
            SBUtils.freeAndNil(vs);
            symKeyEsk = (TElPGPSymmetricKeyEncryptedSessionKeyEntity)vs[0];
          }
          keysUsed++;
        }


        // generate keys ESKs
        if (!simpleESK && (FKeyring != null)) {
          // prepare data for encryption

          PassphraseKey = (byte[]) system.fpc_setlength_dynarr_generic(PassphraseKey, new byte[(sessionKey!= null? sessionKey.length : 0) + 3], false, true);
          // Layout for public-key wrapping: one byte holding the algorithm, the session key, then
          // a two-byte checksum. A 16-byte key therefore gives 19 bytes.
          PassphraseKey[0] = (byte)(FAlgorithm & 0xff);
          SBUtils.sbMove(sessionKey,0,PassphraseKey,1,sessionKey!= null? sessionKey.length : 0);
          checksum = 0;
          for (index = 0; index <= ((sessionKey!= null? sessionKey.length : 0) - 1); index++)
          {
            // The checksum is the sum of the key bytes modulo 65536, stored big-endian. For
            // example, key bytes 0xFF and 0x02 sum to 0x0101 and give trailer bytes 0x01 0x01.
            checksum = (checksum + ((int)sessionKey[index] & 0xff)) & 0xffff;
          }
          PassphraseKey[(PassphraseKey!= null? PassphraseKey.length : 0) - 2] = (byte)((checksum >>> 8) & 0xff);
          PassphraseKey[(PassphraseKey!= null? PassphraseKey.length : 0) - 1] = (byte)(checksum & 0xff);

          keyList = new ArrayList();
          try
          {
            for (index = 0; index <= (FKeyring.getPublicCount() - 1); index++)
            {
              // getEncryptingKeys clears keyList first, so each keyring entry only yields its own
              // primary key and subkeys.
              getEncryptingKeys(nestedVars,FKeyring.getPublicKeys(index),keyList);

              for (keyIndex = 0; keyIndex <= (keyList.getCount() - 1); keyIndex++)
              {
                pubKey = (TElPGPCustomPublicKey) keyList.getItem(keyIndex);
                pubKeyEsk = new TElPGPPublicKeyEncryptedSessionKeyEntity();

                pubKeyEsk.setOldPacket(FUseOldPackets);
                pubKeyEsk.setKeyID(pubKey.keyID());
                pubKeyEsk.setPublicKeyAlgorithm(pubKey.getPublicKeyAlgorithm());
                final TSBPGPEncryptedSymmetricKey k = new TSBPGPEncryptedSymmetricKey();
                // The encrypted key is deep-copied into a new record before being handed to the
                // packet.
                encryptForKey(nestedVars, PassphraseKey,pubKey).fpcDeepCopy(k);
                pubKeyEsk.setEncryptedKey(k);
                pubKeyEsk.setOnWrite(new TSBPGPWriteEvent(nestedVars.self, "onEntityWrite", new Class[]{TObject.class, TObject.class, Class.forName("[B"), Integer.TYPE, Integer.TYPE }));
                pubKeyEsk.setAsyncMode(false);
                try
                {
                  pubKeyEsk.save(null,null);
                }
                finally
                {
                  Object[] vs = {pubKeyEsk};
                  SBUtils.freeAndNil(vs);
                  pubKeyEsk = (TElPGPPublicKeyEncryptedSessionKeyEntity)vs[0];
                }
                keysUsed++;
              }
            }
          }
          finally
          {
            Object[] vs = {keyList};
            SBUtils.freeAndNil(vs);
            keyList = (ArrayList)vs[0];
          }
        }

        // Also reached when a keyring is set but none of its keys is enabled and
        // encryption-capable, and there are no passphrases.
        if (keysUsed == 0)
          throw new EElPGPEncryptionStreamException("No suitable OpenPGP public key for encryption found");
        // PassphraseKey is reused here as a zero IV whose size is the block size of the data
        // algorithm.
        index = SBPGPUtils.skGetBlockSize(FAlgorithm);
        PassphraseKey = (byte[]) system.fpc_setlength_dynarr_generic(PassphraseKey, new byte[index], false, true);
        system.fillchar(PassphraseKey,PassphraseKey != null ? PassphraseKey.length : 0,(byte)(0));
        // A cipher left from an earlier initialize call is finalized before a new one replaces it.
        if (FEncryptionCrypto != null) {
          TElSymmetricCrypto[] vs = {FEncryptionCrypto};
          SBPGPUtils.symmetricFinalize(vs);
          FEncryptionCrypto = vs[0];
        }
        {
        TElSymmetricCrypto[] vs = new TElSymmetricCrypto[1];
        SBPGPUtils.symmetricInitialize(FAlgorithm,vs,sessionKey,PassphraseKey);
        FEncryptionCrypto = vs[0];
        }
        // The session key is zeroed once the cipher holds it. The sessionKey array is then reused
        // as the output buffer for the prefix.
        system.fillchar(sessionKey,sessionKey!= null? sessionKey.length : 0,(byte)(0));
        SBRandom.sbRndGenerate(PassphraseKey,index);
        PassphraseKey = (byte[]) system.fpc_setlength_dynarr_generic(PassphraseKey, new byte[index + 2], false, true);
        // The prefix is block-size random bytes followed by copies of its last two bytes. With a
        // block size of 8, the prefix has 10 bytes, and bytes 8 and 9 repeat bytes 6 and 7.
        PassphraseKey[index] = (byte)(PassphraseKey[index - 2] & 0xff);
        PassphraseKey[index + 1] = (byte)(PassphraseKey[index - 1] & 0xff);

        // Without integrity protection, the prefix is encrypted in one call. The cipher is then
        // restarted with an IV taken from the encrypted prefix starting at offset 2, so the data
        // that follows uses that IV.
        if (!FIntegrityProtected)
        {
          outSize = index + 2;
          sessionKey = (byte[]) system.fpc_setlength_dynarr_generic(sessionKey, new byte[outSize], false, true);
          final byte[][] ref = {sessionKey};
          outSize = FEncryptionCrypto.encrypt(PassphraseKey,0,index + 2,ref,0,outSize);
          sessionKey = ref[0];


          FEncryptionCrypto.getKeyMaterial().setIV(SBStrUtils.sbCopy(sessionKey,2,index));
          FEncryptionCrypto.initializeEncryption();

        }
        else
        {

          // With integrity protection, the cipher runs continuously from the prefix into the data,
          // and the plaintext prefix is the first input to the detection hash.
          FEncryptionCrypto.initializeEncryption();
          outSize = index + 2;
          sessionKey = (byte[]) system.fpc_setlength_dynarr_generic(sessionKey, new byte[outSize], false, true);
          final byte[][] ref1 = {sessionKey};
          outSize = FEncryptionCrypto.encryptUpdate(PassphraseKey,0,index + 2,ref1,0,outSize);
          sessionKey = ref1[0];


          // start the hash for the modification detection code

          if (FHashFunction != null) {
            TElHashFunction[] vs = {FHashFunction};
            SBPGPMD.mdFinalize(vs);
            FHashFunction = vs[0];
          }
          final TElHashFunction[] hlp = new TElHashFunction[1];
          SBPGPMD.mdInitialize(hlp,2);
          FHashFunction = hlp[0];
          FHashFunction.update(PassphraseKey,0,index + 2);
        }


        // The encrypted prefix is queued in FBuffer so the entity picks it up as the start of its
        // body through onEntityRead.
        writeToInternalBuffer(sessionKey,0,outSize);
        Object[] vs = {FSymEnc};
        SBUtils.freeAndNil(vs);
        FSymEnc = (TElPGPSymmetricallyEncrypted)vs[0];
        FSymEnc = new TElPGPSymmetricallyEncrypted();

        FSymEnc.setOldPacket(FUseOldPackets);

        // The entity pulls body bytes through onEntityRead and pushes framed output through
        // onEntityWrite. It reports completion through onEntityFinish.
        FSymEnc.setOnRead(new TSBPGPReadEvent(nestedVars.self, "onEntityRead", new Class[]{TObject.class, TObject.class, Class.forName("[[B"), Integer.TYPE, Class.forName("[I"), TSBBoolean.class }));
        FSymEnc.setOnWrite(new TSBPGPWriteEvent(nestedVars.self, "onEntityWrite", new Class[]{TObject.class, TObject.class, Class.forName("[B"), Integer.TYPE, Integer.TYPE }));
        FSymEnc.setOnFinish(new TNotifyEvent(nestedVars.self, "onEntityFinish", new Class[]{TObject.class }));
        FSymEnc.setOnTemporaryStream(new TSBPGPTemporaryStreamEvent(nestedVars.self, "onEntityTempStream", new Class[]{TObject.class, TElPGPCreateStreamEventParams.class }));
        FSymEnc.setIntegrityProtected(FIntegrityProtected);
        FSymEnc.setAsyncMode(true);

        FSymEnc.setOldPacket(getUseOldPackets());
        FSymEnc.setWriteFixedLength(getUseOldPackets());
        // Saving in asynchronous mode only starts the entity. The body is delivered later,
        // whenever processBlock calls its dataAvailable.
        FSymEnc.save(null,null);


        FState = 1;
      }
      finally
      {
        // Runs on failure as well, so the session key and derived key arrays are released either
        // way.
        final byte[][] refs = {sessionKey};
        final byte[][] refs1 = {PassphraseKey};
        SBUtils.releaseArrays(refs,refs1);
        sessionKey = refs[0];
        PassphraseKey = refs1[0];
      }
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }


  /**
   * Wraps the session key under one passphrase-derived key. The input is the algorithm byte
   * followed by the session key, so a 16-byte key gives 17 bytes, encrypted with an all-zero IV.
   * If symmetricInitialize yields no cipher, the result is an empty array.
   */
  public static final byte[] encryptForPassphrase(final TElPGPEncryptingFrame nestedVars, byte[] SessionKey, byte[] PassphraseKey) {
    byte[] result = new byte[0];

    byte[] data = new byte[0];
    byte[] iv = new byte[0];
    TElSymmetricCrypto crypto = null;

    int outSize;
    outSize = 0;
    crypto = null;

    try
    {
      iv = (byte[]) system.fpc_setlength_dynarr_generic(iv, new byte[SBPGPUtils.skGetBlockSize(nestedVars.self.FPassphraseAlgorithm)], false, true);
      system.fillchar(iv,iv != null ? iv.length : 0,(byte)(0));
      final TElSymmetricCrypto[] hlp = new TElSymmetricCrypto[1];
      SBPGPUtils.symmetricInitialize(nestedVars.self.FPassphraseAlgorithm,hlp,PassphraseKey,iv);
      crypto = hlp[0];
      if (crypto == null)
        outSize = 0;
      else {
        data = (byte[]) system.fpc_setlength_dynarr_generic(data, new byte[(SessionKey!= null? SessionKey.length : 0) + 1], false, true);
        data[0] = (byte)(nestedVars.self.FAlgorithm & 0xff);
        SBUtils.sbMove(SessionKey,0,data,1,(data!= null? data.length : 0) - 1);
        // all the data is in the input buffer

        outSize = (data!= null? data.length : 0);
        result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[outSize], false, true);
        final byte[][] ref = {result};
        outSize = crypto.encrypt(data,0,(data!= null? data.length : 0),ref,0,outSize);
        result = ref[0];


        final TElSymmetricCrypto[] hlp1 = {crypto};
        SBPGPUtils.symmetricFinalize(hlp1);
        crypto = hlp1[0];
      }
    }
    finally
    {
      final byte[][] refs = {data};
      final byte[][] refs1 = {iv};
      SBUtils.releaseArrays(refs,refs1);
      data = refs[0];
      iv = refs1[0];
    }
      return result;
  }


  /**
   * Delegates to the key's own encrypt and returns a deep copy of its result.
   */
  public static final TSBPGPEncryptedSymmetricKey encryptForKey(final TElPGPEncryptingFrame nestedVars, byte[] SessionKey, TElPGPCustomPublicKey Key) {
    TSBPGPEncryptedSymmetricKey result = new TSBPGPEncryptedSymmetricKey();


    final TSBPGPEncryptedSymmetricKey k = new TSBPGPEncryptedSymmetricKey();
    Key.encrypt(SessionKey).fpcDeepCopy(k);
    k.fpcDeepCopy(result);
    return result;
  }


  /**
   * Returns the primary key when it is enabled and encryption-capable. Otherwise it returns the
   * first enabled, encryption-capable subkey, or null if there is none. Unlike getEncryptingKeys,
   * it returns at most one key.
   */
  public static final TElPGPCustomPublicKey getEncryptingKey(final TElPGPEncryptingFrame nestedVars, TElPGPPublicKey Key) {
    TElPGPCustomPublicKey result = null;

    int index;

    if (!SBPGPUtils.isPublicKeyEncryptionAlgorithm(Key.getPublicKeyAlgorithm()) || !Key.getEnabled()) {

      result = null;
      // fall back to the first enabled encryption subkey
      for (index = 0; index <= (Key.getSubkeyCount() - 1); index++)
      {
        if (SBPGPUtils.isPublicKeyEncryptionAlgorithm(Key.getSubkey(index).getPublicKeyAlgorithm()) && Key.getSubkey(index).getEnabled()) {
          result = Key.getSubkey(index);
          return result;
        }
      }
    } else {
      result = Key;
    }
      return result;
  }


  /**
   * Fills List with every usable key: the primary key first if it qualifies, then each qualifying
   * subkey in index order. Any earlier contents are discarded.
   */
  public static final void getEncryptingKeys(final TElPGPEncryptingFrame nestedVars, TElPGPPublicKey Key, ArrayList List) {


    int index;

    // check if the key itself might be used for encryption

    List.clear();
    if (SBPGPUtils.isPublicKeyEncryptionAlgorithm(Key.getPublicKeyAlgorithm()) && Key.getEnabled())
      List.add(Key);

    // then its subkeys
    for (index = 0; index <= (Key.getSubkeyCount() - 1); index++)
    {
      if (SBPGPUtils.isPublicKeyEncryptionAlgorithm(Key.getSubkey(index).getPublicKeyAlgorithm()) && Key.getSubkey(index).getEnabled()) {
        List.add(Key.getSubkey(index));
      }
    }
  }


  /**
   * Encrypts one plaintext chunk into FBuffer, then lets the entity drain it.
   */
  @Override
  protected void processBlock(byte[] Buffer, int Index, int Size) {


    int outSize;
    int feCurSize;
    {
      feCurSize = Size;
      // The temporary buffer only grows and never shrinks, so it is reused across chunks of equal
      // or smaller size.
      if (super.FTempBufferSize < feCurSize)
      {
        super.FTempBuffer = (byte[]) system.fpc_setlength_dynarr_generic(super.FTempBuffer, new byte[feCurSize], false, true);
        super.FTempBufferSize = feCurSize;
      }
    }
    // The hash covers the plaintext, not the ciphertext.
    if (FIntegrityProtected)
      FHashFunction.update(Buffer,0,Size);
    final byte[][] refs = {super.FTempBuffer};
    outSize = FEncryptionCrypto.encryptUpdate(Buffer,0,Size,refs,0,feCurSize);
    super.FTempBuffer = refs[0];

    writeToInternalBuffer(super.FTempBuffer,0,outSize);

    // The detection packet must follow the last data byte, so it is emitted only on the final
    // chunk.
    if (FLastChunk && FIntegrityProtected)
      flushMDC();
    // The entity is pumped until FBuffer is empty. The entity may finish during the loop, which
    // frees FSymEnc through nFinalize, so the loop also stops when it becomes null.
    if (FSymEnc != null)
      do
        ((TElPGPStreamingEntity)FSymEnc).dataAvailable();
      while (((FBuffer != null ? FBuffer.length : 0) != 0) && (FSymEnc != null));
  }

  /**
   * Only frees the entity. The cipher and the hash stay alive until Destroy.
   */
  @Override
  protected void nFinalize() {
    Object[] vs = {FSymEnc};
    SBUtils.freeAndNil(vs);
    FSymEnc = (TElPGPSymmetricallyEncrypted)vs[0];
  }

  /**
   * Builds the 22-byte detection packet: a tag byte, a length of 20, and 20 bytes of hash. The
   * packet is encrypted with the running cipher and pumped out.
   */
  final protected void flushMDC() {



    byte[] mdc;
    int outSize;
    TElHashFunction hashFuncClone;
    byte[] buf = new byte[0];
    byte[] hashResult = new byte[0];

    mdc = new byte[0];
    hashFuncClone = null;
    outSize = 0;

    try
    {
      mdc = (byte[]) system.fpc_setlength_dynarr_generic(mdc, new byte[22], false, true);
      buf = (byte[]) system.fpc_setlength_dynarr_generic(buf, new byte[22], false, true);
      hashResult = new byte[0];
      // add MDC packet tag both to the hash
      // and to the mdc packet itself
      mdc[0] = (byte)0xD3;
      // and add length
      mdc[1] = 20;
      // The tag and length bytes are hashed before the digest is taken, so the digest covers the
      // prefix, the plaintext and these two bytes.
      FHashFunction.update(mdc,0,2);
      // The digest is taken from a clone, so finalizing it does not finalize FHashFunction itself.
      // That hash is released separately in Destroy.
      hashFuncClone = (TElHashFunction)FHashFunction.clone();
      final TElHashFunction[] hlp = {hashFuncClone};
      hashResult = SBPGPMD.mdFinalize(hlp);
      hashFuncClone = hlp[0];
      // At most 20 digest bytes are copied. A shorter digest leaves the remaining packet bytes at
      // zero.
      SBUtils.sbMove(hashResult,0,mdc,2,(int)SBUtils.min(20L,(hashResult!= null? hashResult.length : 0)));
      FHashFunction.update(mdc,0,2);
      // encrypt without hashing
      outSize = (buf!= null? buf.length : 0);
      final byte[][] ref = {buf};
      outSize = FEncryptionCrypto.encryptUpdate(mdc,0,(mdc!= null? mdc.length : 0),ref,0,outSize);
      buf = ref[0];
      writeToInternalBuffer(buf,0,outSize);
      // The entity is pumped until all encrypted packet bytes have been consumed.
      while ((FBuffer != null ? FBuffer.length : 0) > 0)
      ((TElPGPStreamingEntity)FSymEnc).dataAvailable();
    }
    finally
    {
      final byte[][] refs = {mdc};
      final byte[][] refs1 = {buf};
      final byte[][] refs2 = {hashResult};
      SBUtils.releaseArrays(refs,refs1,refs2);
      mdc = refs[0];
      buf = refs1[0];
      hashResult = refs2[0];
    }
  }


  /**
   * Moves up to MaxSize bytes from the front of FBuffer into Buffer[0] and shifts the rest down.
   * For example, a 100-byte FBuffer with MaxSize 64 gives Written 64 and leaves 36 bytes. Last is
   * true only when FBuffer is empty and the current chunk is the final one.
   */
  protected final void onEntityRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last) {



    Written[0] = (int)SBUtils.min(FBuffer != null ? FBuffer.length : 0,MaxSize);
    SBUtils.sbMove(FBuffer,0,Buffer[0],0,Written[0]);
    SBUtils.sbMove(FBuffer,Written[0],FBuffer,0,(FBuffer != null ? FBuffer.length : 0) - Written[0]);
    FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FBuffer, new byte[(FBuffer != null ? FBuffer.length : 0) - Written[0]], false, true);
    if ((FBuffer != null ? FBuffer.length : 0) != 0)
      TSBBoolean.assign(false).fpcDeepCopy(Last);
    else
      TSBBoolean.assign(FLastChunk).fpcDeepCopy(Last);
  }


  /**
   * Every byte produced by any entity, including the session-key packets, goes straight to the
   * stream's output.
   */
  protected final void onEntityWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size) {



    writeToOutput(Buffer,Index,Size);
  }


  /**
   * Sets the finished state before freeing the entity, so later dataAvailable calls do nothing.
   * The finish handler is raised only if one is assigned, and the next stream in the chain is then
   * notified.
   */
  protected final void onEntityFinish(TObject Sender) {




    FState = 255;
    nFinalize();
    if (((TNotifyEvent) FOnFinish).method.code != null)
      ((TNotifyEvent) FOnFinish).invoke(this);
    if (FPassTo != null)
      FPassTo.dataAvailable();
  }

  /**
   * The keyring is stored by reference and never freed by this stream.
   */
  public final void setKeyring(TElPGPKeyring Value) {
    FKeyring = Value;
  }


  /**
   * Defaults: integrity protection off, normal protection, and the same algorithm value for the
   * data and the passphrase wrapping.
   */
  public TElPGPEncryptingStream() {
    FPassphrases = new TElStringList();
    FSymEnc = null;
    FIntegrityProtected = false;
    FAlgorithm = 3;
    FPassphraseAlgorithm = 3;
    FProtection = TSBPGPProtectionType.ptNormal;
    FHashFunction = null;
    FEncryptionCrypto = null;
    FReadBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FReadBuffer, new byte[65536], false, true);
  }

  /**
   * Finalizes the cipher and the hash if initialize created them, then frees the owned entity and
   * passphrase list.
   */
  @Override
  public void Destroy() {
    if (FEncryptionCrypto != null) {
      TElSymmetricCrypto[] vs = {FEncryptionCrypto};
      SBPGPUtils.symmetricFinalize(vs);
      FEncryptionCrypto = vs[0];
    }
    if (FHashFunction != null) {
      TElHashFunction[] vs = {FHashFunction};
      SBPGPMD.mdFinalize(vs);
      FHashFunction = vs[0];
    }
    Object[] vs = {FSymEnc};
    SBUtils.freeAndNil(vs);
    FSymEnc = (TElPGPSymmetricallyEncrypted)vs[0];
    Object[] vs1 = {FPassphrases};
    SBUtils.freeAndNil(vs1);
    FPassphrases = (TElStringList)vs1[0];

    final byte[][] refs = {FReadBuffer};
    SBUtils.releaseArray(refs);
    FReadBuffer = refs[0];
    FKeyring = null;
    super.Destroy();
  }

  /**
   * Does nothing once the state is 255. Otherwise it reads up to 65536 bytes, records whether this
   * is the last chunk, and encrypts it. A zero-byte read still reaches processBlock, so the
   * last-chunk handling runs.
   */
  @Override
  public void dataAvailable() {
    int Written = 0;
    TSBBoolean Last = new TSBBoolean();

    TSBBoolean.assign(false).fpcDeepCopy(Last);
    if (super.FState != 255)
    {
      final byte[][] refs = {FReadBuffer};
      Written = readFromInput(refs,65536,Last);
      FReadBuffer = refs[0];
      super.FLastChunk = TSBBoolean.assign(Last);
      processBlock(FReadBuffer,0,Written);
    }
  }

  public TElPGPKeyring getKeyring() {
    TElPGPKeyring result = null;
    result = FKeyring;
    return result;
  }

  public TElStringList getPassphrases() {
    TElStringList result = null;
    result = FPassphrases;
    return result;
  }

  public boolean getIntegrityProtected() {
    boolean result = false;
    result = FIntegrityProtected;
    return result;
  }

  public void setIntegrityProtected(boolean __fpc_newval__) {
    FIntegrityProtected = __fpc_newval__;
  }

  public int getAlgorithm() {
    int result = 0;
    result = FAlgorithm;
    return result;
  }

  public void setAlgorithm(int __fpc_newval__) {
    FAlgorithm = __fpc_newval__;
  }

  public int getPassphraseAlgorithm() {
    int result = 0;
    result = FPassphraseAlgorithm;
    return result;
  }

  public void setPassphraseAlgorithm(int __fpc_newval__) {
    FPassphraseAlgorithm = __fpc_newval__;
  }

  public TSBPGPProtectionType getProtection() {
    TSBPGPProtectionType result = TSBPGPProtectionType.ptNone;
    result = FProtection;
    return result;
  }

  public void setProtection(TSBPGPProtectionType __fpc_newval__) {
    FProtection = __fpc_newval__;
  }

  public static void fpc_init_typed_consts_helper() {
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast to the type parameter lets any throwable escape a method that declares
    // none.
    throw (T) thrown;
  }
}
