package ObnoRix.PGP;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Secret half of a PGP key, paired with its public key; the key-type queries return false while
 * FPublicKey is null.
 */
public class TElPGPCustomSecretKey extends TObject 
{
  protected TElPGPCustomPublicKey FPublicKey;
  protected TElPGPSecretKeyEntity FKey;

  /**
   * Returns whether getPassphrase() decrypts the secret key material. A mismatching checksum or
   * hash gives false rather than an exception; malformed data or an unsupported cipher throws.
   */
  public final boolean passphraseValid() 
  {
    boolean result = false;
    int size = 0;
    TElHashFunction hash = null;
    int symAlg = 0;
    String passphrase = "";
    byte[] tmp = new byte[0];
    byte[] encKey = new byte[0];
    int encKeyLen = 0;
    byte[] key = new byte[0];
    byte[] hashres = new byte[0];
    TElSymmetricCrypto cs = null;
    int keySize = 0;
    int chksum = 0;
    int rchksum = 0;
    int pos = 0;
    byte[] tmpres = new byte[0];
    byte[] res = new byte[0];
    int resLen = 0;
    byte[] hres1 = new byte[0];
    byte[] hres2 = new byte[0];
    byte[] iv = new byte[0];
    int ivSize = 0;
    int encSize = 0;
    int i = 0;
    try
    {
      cs = null;
      hash = null;
      result = false;
      hashres = SBUtils.emptyArray();
      hres2 = SBUtils.emptyArray();
      iv = SBUtils.emptyArray();
      encKey = SBStrUtils.copy(FKey.getEncryptedKey());
      key = new byte[0];
      byte[] encryptedKey = FKey.getEncryptedKey();
      // Key material stored without encryption needs no passphrase, so it counts as valid.
      if ((encryptedKey == null ? 0 : encryptedKey.length) == 0) 
      {
        result = true;
        return result;
      }

      if (((TElPGPPublicKeyEntity)(FKey)).getVersion() == 3 || ((TElPGPPublicKeyEntity)(FKey)).getVersion() == 2) 
      {
        // the last two bytes hold the checksum of the plain key data
        if ((encKey == null ? 0 : encKey.length) < 2) 
        {
          throw new EElPGPInvalidKeyException("Invalid PGP key data");
        }
        encKeyLen = (encKey == null ? 0 : encKey.length) - 2;
        tmpres = (byte[]) system.fpc_setlength_dynarr_generic(tmpres, new byte[encKeyLen], false, true);
        SBUtils.sbMove(encKey, 0, tmpres, 0, encKeyLen);
        // Checksum is big-endian, e.g. trailing bytes 0x01 0x2C give 300.
        chksum = ((encKey[encKeyLen] & 0xFF) << 8) + (encKey[encKeyLen + 1] & 0xFF) & 0xFFFF;
        res = (byte[]) system.fpc_setlength_dynarr_generic(res, new byte[encKeyLen], false, true);
        // Only these cipher ids pass; any other throws before a key is derived.
        switch (FKey.getSymmetricAlgorithm()&0xFF) 
        {
          case 0: 
          case 1: 
          case 3: 
          case 4: 
          case 7: 
          case 9: 
            break;
          default: 
            throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d",
                new Object[] { FKey.getSymmetricAlgorithm() & 0xFF }));
        }
        keySize = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm()&0xFF);
        // With cipher 0 the key stays empty.
        if ((FKey.getSymmetricAlgorithm()&0xFF) != 0) 
        {
          // simple MD5 key derivation, each further block preloaded with one more zero byte
          key = (byte[]) system.fpc_setlength_dynarr_generic(key, new byte[keySize], false, true);
          i = 0;
          passphrase = getPassphrase();
          // For keySize 24, bytes 0..15 are the hash of the passphrase and bytes 16..23 the first
          // 8 bytes of the hash of "\0" + passphrase.
          while (keySize > i) 
          {
            if (keySize - i <= 16) 
            {
              size = keySize - i;
            }
            else 
            {
              size = 16;
            }
            TElHashFunction[] hashRef = new TElHashFunction[1];
            SBPGPMD.mdInitialize(hashRef, 1);
            hash = hashRef[0];
            tmp = SBUtils.bytesOfString(passphrase);
            hash.update(tmp, 0, tmp == null ? 0 : tmp.length);
            byte[][] tmpRef = new byte[][] { tmp };
            SBUtils.releaseArray(tmpRef);
            tmp = tmpRef[0];
            hashRef[0] = hash;
            hashres = SBPGPMD.mdFinalize(hashRef);
            hash = hashRef[0];
            SBUtils.sbMove(hashres, 0, key, i, size);
            passphrase = "\0" + passphrase;
            i += size;
          }
        }
        symAlg = FKey.getSymmetricAlgorithm()&0xFF;
        TElSymmetricCrypto[] csRef = new TElSymmetricCrypto[1];
        SBPGPUtils.symmetricInitialize(symAlg, csRef, key, FKey.getIV());
        cs = csRef[0];
        byte[] keyIV = FKey.getIV();
        ivSize = keyIV == null ? 0 : keyIV.length;
        iv = SBStrUtils.copy(FKey.getIV(), 0, ivSize);
        pos = 0;
        // each of the four MPIs is decrypted separately, resyncing the IV
        for (i = 0; i <= 3; i ++) 
        {
          cs.getKeyMaterial().setIV(iv);
          // Length excludes the two-byte bit-count header, which is copied in the clear below.
          encSize = SBPGPUtils.mpIntSize(tmpres, pos, encKeyLen) - 2;
          byte[][] resRef = new byte[][] { res };
          encSize = cs.decrypt(tmpres, pos + 2, encSize, resRef, pos + 2, encSize);
          res = resRef[0];
          // the MPI bit count is stored unencrypted
          SBUtils.sbMove(tmpres, pos, res, pos, 2);
          // Next IV is the last whole IV-sized block of this MPI's ciphertext, e.g. encSize 130
          // and ivSize 8 take bytes 120..127. A shorter MPI leaves the IV unchanged.
          if (ivSize <= encSize && ivSize > 0) 
          {
            iv = SBStrUtils.copy(tmpres, pos + 2 + (encSize - ivSize) / ivSize * ivSize, ivSize);
          }
          pos += encSize + 2;
        }
        csRef[0] = cs;
        SBPGPUtils.symmetricFinalize(csRef);
        cs = csRef[0];
        // Sum covers all of res, headers included, but not the two trailing checksum bytes.
        rchksum = SBPGPUtils.calculateChecksum(res) & 0xFFFF;
        if (rchksum == chksum) 
        {
          result = true;
        }
        else 
        {
          result = false;
        }
        return result;
      }

      // Newer keys decrypt the whole blob in one pass with the stored IV.
      encKeyLen = encKey == null ? 0 : encKey.length;
      tmpres = SBStrUtils.copy(encKey);
      keySize = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm()&0xFF);
      // Usages 254 and 255 carry an S2K specifier; any other usage falls back to the legacy hash
      // derivation.
      if ((FKey.getS2KUsage()&0xFF) != 254 && (FKey.getS2KUsage()&0xFF) != 255) 
      {
        if ((FKey.getSymmetricAlgorithm()&0xFF) != 0) 
        {
          // simple MD5 key derivation, each further block preloaded with one more zero byte
          key = (byte[]) system.fpc_setlength_dynarr_generic(key, new byte[keySize], false, true);
          i = 0;
          passphrase = getPassphrase();
          while (keySize > i) 
          {
            if (keySize - i <= 16) 
            {
              size = keySize - i;
            }
            else 
            {
              size = 16;
            }
            TElHashFunction[] hashRef = new TElHashFunction[1];
            SBPGPMD.mdInitialize(hashRef, 1);
            hash = hashRef[0];
            tmp = SBUtils.bytesOfString(passphrase);
            hash.update(tmp, 0, tmp == null ? 0 : tmp.length);
            byte[][] tmpRef = new byte[][] { tmp };
            SBUtils.releaseArray(tmpRef);
            tmp = tmpRef[0];
            hashRef[0] = hash;
            hashres = SBPGPMD.mdFinalize(hashRef);
            hash = hashRef[0];
            SBUtils.sbMove(hashres, 0, key, i, size);
            passphrase = "\0" + passphrase;
            i += size;
          }
        }
      }
      else 
      {
        key = FKey.getS2K().getSymmetricKey(getPassphrase(), keySize);
      }
      res = (byte[]) system.fpc_setlength_dynarr_generic(res, new byte[encKeyLen], false, true);
      resLen = encKeyLen;
      symAlg = FKey.getSymmetricAlgorithm() & 0xff; 
      TElSymmetricCrypto[] csRef = new TElSymmetricCrypto[1];
      SBPGPUtils.symmetricInitialize(symAlg, csRef, key, FKey.getIV());
      cs = csRef[0];
      byte[][] resRef = new byte[][] { res };
      resLen = cs.decrypt(tmpres, 0, encKeyLen, resRef, 0, resLen);
      res = resRef[0];
      csRef[0] = cs;
      SBPGPUtils.symmetricFinalize(csRef);
      cs = csRef[0];
      // Every usage except 254, including 255, ends in the two-byte checksum.
      if ((FKey.getS2KUsage()&0xFF) != 254) 
      {
        // plain data is followed by a two-byte checksum
        if ((tmpres == null ? 0 : tmpres.length) < 2) 
        {
          throw new EElPGPInvalidKeyException("Invalid PGP key data");
        }
        // Checksum is read from the decrypted data, then res is cut to exclude it before summing.
        chksum = ((res[encKeyLen - 2] & 0xFF) << 8) + (res[encKeyLen - 1] & 0xFF) & 0xFFFF;
        resLen = encKeyLen - 2;
        res = (byte[]) system.fpc_setlength_dynarr_generic(res, new byte[resLen], false, true);
        rchksum = SBPGPUtils.calculateChecksum(res) & 0xFFFF;
        if (rchksum == chksum) 
        {
          result = true;
        }
      }
      else 
      {
        // plain data is followed by its SHA-1 hash
        if ((tmpres == null ? 0 : tmpres.length) < 20) 
        {
          throw new EElPGPInvalidKeyException("Invalid PGP key data");
        }
        hres1 = (byte[]) system.fpc_setlength_dynarr_generic(hres1, new byte[20], false, true);
        // Stored hash is the last 20 decrypted bytes; only the bytes before it are hashed.
        SBUtils.sbMove(res, encKeyLen - 20, hres1, 0, 20);
        resLen = encKeyLen - 20;
        res = (byte[]) system.fpc_setlength_dynarr_generic(res, new byte[resLen], false, true);
        hres2 = SBPGPMD.mdHash(2, res, resLen);
        if (SBUtils.compareMem(hres1, hres2)) 
        {
          result = true;
        }
      }

      return result;
    }
    finally
    {
      String[] passphraseRef = new String[] { passphrase };
      SBUtils.releaseString(passphraseRef);
      SBUtils.releaseArrays(new byte[][] { encKey }, new byte[][] { key }, new byte[][] { tmpres },
          new byte[][] { hashres }, new byte[][] { hres1 }, new byte[][] { hres2 }, new byte[][] { res },
          new byte[][] { iv });
    }
  }

	public final boolean isSigningKey(boolean WithSubkeys) 
	{
		boolean result = false;
		if (FPublicKey == null) 
		{
			result = false;
		}
		else 
		{
			result = FPublicKey.isSigningKey(WithSubkeys);
		}
		return result;
	}
	
	public final boolean isEncryptingKey(boolean WithSubkeys) 
	{
		boolean result = false;
		if (FPublicKey == null) 
		{
			result = false;
		}
		else 
		{
			result = FPublicKey.isEncryptingKey(WithSubkeys);
		}
		return result;
		
	}

}
