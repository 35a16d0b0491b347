package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * RSA key. The private-key blob is the PKCS#1 RSAPrivateKey DER:
 * SEQUENCE{0, n, e, d, p, q, dP, dQ, qInv}.
 */
public class TElRSAKeyMaterial extends TElPublicKeyMaterial
{
  private BigInteger FN, FE, FD, FP, FQ, FDP, FDQ, FQInv;

  public TElRSAKeyMaterial()
  {
  }

  @Override
  public TElPublicKeyMaterial clone()
  {
    TElRSAKeyMaterial result = new TElRSAKeyMaterial();
    result.FN = FN; result.FE = FE; result.FD = FD; result.FP = FP; result.FQ = FQ;
    result.FDP = FDP; result.FDQ = FDQ; result.FQInv = FQInv;
    return result;
  }

  @Override
  public boolean getSecretKey()
  {
    return FD != null;
  }

  @Override
  public boolean getPublicKey()
  {
    return FN != null && FE != null;
  }

  /** Sets the public key (n, e) and drops any private part. */
  public void loadPublic(byte[] N, int NOffset, int NSize, byte[] E, int EOffset, int ESize)
  {
    FN = toBig(N, NOffset, NSize);
    FE = toBig(E, EOffset, ESize);
    FD = FP = FQ = FDP = FDQ = FQInv = null;
  }

  /** Loads a PKCS#1 RSAPrivateKey blob. */
  @Override
  public void loadSecret(byte[] Buffer, int Offset, int Size)
  {
    BigInteger[] v = readSequence(Buffer, Offset, Size, 9);
    if (v == null)
      throw new IllegalArgumentException("Invalid RSA private key blob");
    FN = v[1]; FE = v[2]; FD = v[3]; FP = v[4]; FQ = v[5]; FDP = v[6]; FDQ = v[7]; FQInv = v[8];
  }

  /** 2-pass: writes the private-key blob at Offset; Size gets the needed or written length. */
  public void saveSecret(byte[] Buffer, int Offset, TSBInteger Size)
  {
    if (!getSecretKey())
      throw new IllegalStateException("No RSA private key");
    byte[] blob = derSequence(BigInteger.ZERO, FN, FE, FD, FP, FQ, FDP, FDQ, FQInv);
    TSBInteger.assign(putOut(blob, Buffer, Offset, TSBInteger.assign(Size))).fpcDeepCopy(Size);
  }

  public byte[] getPublicModulus()
  {
    return toBytes(FN);
  }

  public byte[] getPublicExponent()
  {
    return toBytes(FE);
  }

  /** Generates a key of Bits bits with e = 65537. */
  public void generate(int Bits)
  {
    RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
    gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), RANDOM, Bits, 100));
    AsymmetricCipherKeyPair pair = gen.generateKeyPair();
    RSAPrivateCrtKeyParameters k = (RSAPrivateCrtKeyParameters) pair.getPrivate();
    FN = k.getModulus(); FE = k.getPublicExponent(); FD = k.getExponent();
    FP = k.getP(); FQ = k.getQ(); FDP = k.getDP(); FDQ = k.getDQ(); FQInv = k.getQInv();
  }

  /** Requests generation; it runs in endGenerate. */
  public void beginGenerate(int Bits)
  {
    FPendingBits = Bits;
  }

  /** Runs the generation requested by beginGenerate. */
  public void endGenerate()
  {
    generate(takePendingBits());
  }

  /** 2-pass: PKCS#1 blob from n, e, d, p, q; dP, dQ and qInv are computed here. */
  public void encodePrivateKey(byte[] N, int NOffset, int NSize, byte[] E, int EOffset, int ESize,
      byte[] D, int DOffset, int DSize, byte[] P, int POffset, int PSize, byte[] Q, int QOffset, int QSize,
      byte[] Blob, int BlobOffset, TSBInteger BlobSize)
  {
    BigInteger d = toBig(D, DOffset, DSize);
    BigInteger p = toBig(P, POffset, PSize);
    BigInteger q = toBig(Q, QOffset, QSize);
    byte[] blob = derSequence(BigInteger.ZERO, toBig(N, NOffset, NSize), toBig(E, EOffset, ESize), d, p, q,
        d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), q.modInverse(p));
    TSBInteger.assign(putOut(blob, Blob, BlobOffset, TSBInteger.assign(BlobSize))).fpcDeepCopy(BlobSize);
  }

  /**
   * 2-pass: splits a PKCS#1 blob into n, e, d, p, q, dP, dQ, qInv. Returns true once all are
   * written; an invalid blob gives false with every size 0.
   */
  public boolean decodePrivateKey(byte[] Blob, int BlobOffset, int BlobSize,
      byte[][] N, int NOffset, int[] NSize, byte[][] E, int EOffset, int[] ESize,
      byte[][] D, int DOffset, int[] DSize, byte[][] P, int POffset, int[] PSize,
      byte[][] Q, int QOffset, int[] QSize, byte[][] DP, int DPOffset, int[] DPSize,
      byte[][] DQ, int DQOffset, int[] DQSize, byte[][] QInv, int QInvOffset, int[] QInvSize)
  {
    int[][] sizes = {NSize, ESize, DSize, PSize, QSize, DPSize, DQSize, QInvSize};
    BigInteger[] v = readSequence(Blob, BlobOffset, BlobSize, 9);
    if (v == null)
    {
      for (int[] s : sizes)
        s[0] = 0;
      return false;
    }
    return putAll(java.util.Arrays.copyOfRange(v, 1, 9), new byte[][][] {N, E, D, P, Q, DP, DQ, QInv},
        new int[] {NOffset, EOffset, DOffset, POffset, QOffset, DPOffset, DQOffset, QInvOffset}, sizes);
  }

  /** Bouncy Castle public key. */
  RSAKeyParameters publicParams()
  {
    return new RSAKeyParameters(false, FN, FE);
  }

  /** Bouncy Castle private key (CRT form). */
  RSAPrivateCrtKeyParameters privateParams()
  {
    if (!getSecretKey())
      throw new IllegalStateException("No RSA private key");
    return new RSAPrivateCrtKeyParameters(FN, FE, FD, FP, FQ, FDP, FDQ, FQInv);
  }
}
