package ObnoRix.Base;

import java.math.BigInteger;
import java.util.function.Supplier;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DSA;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.freepascal.rtl.TObject;

/**
 * Base of the public-key cryptos. Byte values are unsigned big-endian without the MPI header;
 * int results are 2-pass: a capacity too small gives the needed size and changes nothing.
 */
public abstract class TElPublicKeyCrypto extends TObject
{
  protected TElPublicKeyMaterial FKeyMaterial;
  protected boolean FInputIsHash = false;

  /** Algorithm is the base's algorithm id; Provider is unused (always null). */
  public TElPublicKeyCrypto(int Algorithm, Object Provider)
  {
  }

  /** The key used by the following operations (not owned, not freed here). */
  public void setKeyMaterial(TElPublicKeyMaterial Material)
  {
    FKeyMaterial = Material;
  }

  /** Callers always pass the finished hash (for RSA with its DigestInfo prefix). */
  public void setInputIsHash(boolean Value)
  {
    FInputIsHash = Value;
  }

  /** 2-pass encryption of In into Out at OutOffset. */
  public int encrypt(byte[] In, int InOffset, int InSize, byte[] Out, int OutOffset, int OutSize)
  {
    throw new UnsupportedOperationException("Encryption is not supported by this algorithm");
  }

  /** 2-pass decryption of In into Out at OutOffset. */
  public int decrypt(byte[] In, int InOffset, int InSize, byte[] Out, int OutOffset, int OutSize)
  {
    throw new UnsupportedOperationException("Decryption is not supported by this algorithm");
  }

  /** 2-pass signature of the hash into Out at OutOffset. */
  public int signDetached(byte[] Hash, int HashOffset, int HashSize, byte[] Out, int OutOffset, int OutSize)
  {
    throw new UnsupportedOperationException("Signing is not supported by this algorithm");
  }

  /** Checks Sig against the hash. */
  public TSBPublicKeyVerificationResult verifyDetached(byte[] Hash, int HashOffset, int HashSize,
      byte[] Sig, int SigOffset, int SigSize)
  {
    throw new UnsupportedOperationException("Verification is not supported by this algorithm");
  }

  /** Copy of Size bytes at Offset. */
  static byte[] slice(byte[] Buffer, int Offset, int Size)
  {
    byte[] result = new byte[Math.max(Size, 0)];
    if (Size > 0)
      System.arraycopy(Buffer, Offset, result, 0, Size);
    return result;
  }

  /** Size bytes at Offset, left-padded with zeros to Length bytes. */
  static byte[] leftPad(byte[] Buffer, int Offset, int Size, int Length)
  {
    if (Size >= Length)
      return slice(Buffer, Offset, Size);
    byte[] result = new byte[Length];
    if (Size > 0)
      System.arraycopy(Buffer, Offset, result, Length - Size, Size);
    return result;
  }

  /** 2-pass: DER SEQUENCE{A, B} of two unsigned values into a holder. */
  static void encodePair(byte[] A, int AOffset, int ASize, byte[] B, int BOffset, int BSize,
      byte[][] Out, int OutOffset, int[] OutSize)
  {
    TElPublicKeyMaterial.putOut(TElPublicKeyMaterial.derSequence(TElPublicKeyMaterial.toBig(A, AOffset, ASize),
        TElPublicKeyMaterial.toBig(B, BOffset, BSize)), Out, OutOffset, OutSize);
  }

  /** 2-pass: splits a DER SEQUENCE{A, B} into two holders; an invalid blob gives sizes 0. */
  static void decodePair(byte[] Blob, int BlobOffset, int BlobSize, byte[][] A, int AOffset, int[] ASize,
      byte[][] B, int BOffset, int[] BSize)
  {
    BigInteger[] v = TElPublicKeyMaterial.readSequence(Blob, BlobOffset, BlobSize, 2);
    if (v == null)
    {
      ASize[0] = 0;
      BSize[0] = 0;
      return;
    }
    TElPublicKeyMaterial.putAll(v, new byte[][][] {A, B}, new int[] {AOffset, BOffset}, new int[][] {ASize, BSize});
  }

  /** Upper bound of the DER SEQUENCE{a, b} size for 0 <= a, b < Bound. */
  static int pairBound(BigInteger Bound)
  {
    return TElPublicKeyMaterial.derSequence(Bound, Bound).length;
  }

  /**
   * 2-pass DSA or ECDSA signature of the hash as DER SEQUENCE{r, s}; the first pass gives the
   * bound for the group order Order. PrivateKey is fetched only for the second pass.
   */
  static int signRS(DSA Signer, BigInteger Order, Supplier<CipherParameters> PrivateKey,
      byte[] Hash, int HashOffset, int HashSize, byte[] Out, int OutOffset, int OutSize)
  {
    int bound = pairBound(Order);
    if (OutSize < bound)
      return bound;
    Signer.init(true, new ParametersWithRandom(PrivateKey.get(), TElPublicKeyMaterial.RANDOM));
    BigInteger[] rs = Signer.generateSignature(slice(Hash, HashOffset, HashSize));
    return TElPublicKeyMaterial.putOut(TElPublicKeyMaterial.derSequence(rs[0], rs[1]), Out, OutOffset, OutSize);
  }

  /** Checks a DER SEQUENCE{r, s} against the hash with a DSA or ECDSA signer. */
  static TSBPublicKeyVerificationResult verifyRS(DSA Signer, Supplier<CipherParameters> PublicKey,
      byte[] Hash, int HashOffset, int HashSize, byte[] Sig, int SigOffset, int SigSize)
  {
    BigInteger[] rs = TElPublicKeyMaterial.readSequence(Sig, SigOffset, SigSize, 2);
    if (rs == null)
      return TSBPublicKeyVerificationResult.pkvrFailure;
    Signer.init(false, PublicKey.get());
    return Signer.verifySignature(slice(Hash, HashOffset, HashSize), rs[0], rs[1])
        ? TSBPublicKeyVerificationResult.pkvrSuccess : TSBPublicKeyVerificationResult.pkvrInvalidSignature;
  }
}
