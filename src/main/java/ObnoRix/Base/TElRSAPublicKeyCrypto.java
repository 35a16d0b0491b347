package ObnoRix.Base;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.Arrays;

/**
 * RSA with PKCS#1 v1.5: type 1 signatures over the given bytes (the caller adds the DigestInfo
 * prefix), type 2 encryption.
 */
public class TElRSAPublicKeyCrypto extends TElPublicKeyCrypto
{
  private boolean FUseAlgorithmPrefix = true;

  public TElRSAPublicKeyCrypto(int Algorithm, Object Provider)
  {
    super(Algorithm, Provider);
  }

  /** Nothing to keep: PKCS#1 v1.5 (rsapktPKCS1) is the only padding scheme. */
  public void setCryptoType(TSBRSAPublicKeyCryptoType Value)
  {
  }

  /**
   * Whether signing would add a DigestInfo prefix itself. Callers sign with false and add it
   * themselves; encryption ignores it. Signing with true is refused, since no hash id is known.
   */
  public void setUseAlgorithmPrefix(boolean Value)
  {
    FUseAlgorithmPrefix = Value;
  }

  private TElRSAKeyMaterial key()
  {
    return (TElRSAKeyMaterial) FKeyMaterial;
  }

  private int modulusSize()
  {
    return (key().publicParams().getModulus().bitLength() + 7) >>> 3;
  }

  /** 2-pass: PKCS#1 type 2 encryption; the result has the size of the modulus. */
  @Override
  public int encrypt(byte[] In, int InOffset, int InSize, byte[] Out, int OutOffset, int OutSize)
  {
    int needed = modulusSize();
    if (OutSize < needed)
      return needed;
    PKCS1Encoding cipher = new PKCS1Encoding(new RSABlindedEngine());
    cipher.init(true, new ParametersWithRandom(key().publicParams(), TElPublicKeyMaterial.RANDOM));
    return process(cipher, slice(In, InOffset, InSize), Out, OutOffset);
  }

  /** 2-pass: the modulus size first, then the size of the decrypted message. */
  @Override
  public int decrypt(byte[] In, int InOffset, int InSize, byte[] Out, int OutOffset, int OutSize)
  {
    int needed = modulusSize();
    if (OutSize < needed)
      return needed;
    PKCS1Encoding cipher = new PKCS1Encoding(new RSABlindedEngine());
    cipher.init(false, new ParametersWithRandom(key().privateParams(), TElPublicKeyMaterial.RANDOM));
    return process(cipher, leftPad(In, InOffset, InSize, needed), Out, OutOffset);
  }

  /** 2-pass: PKCS#1 type 1 signature of the given bytes, the size of the modulus. */
  @Override
  public int signDetached(byte[] Hash, int HashOffset, int HashSize, byte[] Out, int OutOffset, int OutSize)
  {
    checkPrefix();
    int needed = modulusSize();
    if (OutSize < needed)
      return needed;
    PKCS1Encoding cipher = new PKCS1Encoding(new RSABlindedEngine());
    cipher.init(true, new ParametersWithRandom(key().privateParams(), TElPublicKeyMaterial.RANDOM));
    return process(cipher, slice(Hash, HashOffset, HashSize), Out, OutOffset);
  }

  /** Checks a PKCS#1 type 1 signature (possibly shorter than the modulus) of the given bytes. */
  @Override
  public TSBPublicKeyVerificationResult verifyDetached(byte[] Hash, int HashOffset, int HashSize,
      byte[] Sig, int SigOffset, int SigSize)
  {
    checkPrefix();
    PKCS1Encoding cipher = new PKCS1Encoding(new RSABlindedEngine());
    cipher.init(false, key().publicParams());
    byte[] sig = leftPad(Sig, SigOffset, SigSize, modulusSize());
    try
    {
      byte[] data = cipher.processBlock(sig, 0, sig.length);
      return Arrays.constantTimeAreEqual(data, slice(Hash, HashOffset, HashSize))
          ? TSBPublicKeyVerificationResult.pkvrSuccess : TSBPublicKeyVerificationResult.pkvrInvalidSignature;
    }
    catch (InvalidCipherTextException | RuntimeException e)
    {
      return TSBPublicKeyVerificationResult.pkvrInvalidSignature;
    }
  }

  private void checkPrefix()
  {
    if (FUseAlgorithmPrefix || !FInputIsHash)
      throw new UnsupportedOperationException("RSA signs only a hash that already carries its DigestInfo prefix");
  }

  private static int process(PKCS1Encoding Cipher, byte[] In, byte[] Out, int OutOffset)
  {
    try
    {
      byte[] result = Cipher.processBlock(In, 0, In.length);
      System.arraycopy(result, 0, Out, OutOffset, result.length);
      return result.length;
    }
    catch (InvalidCipherTextException e)
    {
      throw new IllegalArgumentException("RSA operation failed: " + e.getMessage(), e);
    }
  }
}
