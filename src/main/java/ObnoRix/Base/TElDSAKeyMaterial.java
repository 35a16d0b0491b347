package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.DSAKeyPairGenerator;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameterGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;

/**
 * DSA key. The private-key blob is the OpenSSL form SEQUENCE{0, p, q, g, y, x}.
 */
public class TElDSAKeyMaterial extends TElPublicKeyMaterial
{
  private BigInteger FP, FQ, FG, FY, FX;
  private int FPendingQBits = 0;

  public TElDSAKeyMaterial()
  {
  }

  @Override
  public TElPublicKeyMaterial clone()
  {
    TElDSAKeyMaterial result = new TElDSAKeyMaterial();
    result.FP = FP; result.FQ = FQ; result.FG = FG; result.FY = FY; result.FX = FX;
    return result;
  }

  @Override
  public boolean getSecretKey()
  {
    return FX != null;
  }

  @Override
  public boolean getPublicKey()
  {
    return FY != null;
  }

  /** Sets the public key and drops any private part. */
  public void importPublicKey(byte[] P, int POffset, int PSize, byte[] Q, int QOffset, int QSize,
      byte[] G, int GOffset, int GSize, byte[] Y, int YOffset, int YSize)
  {
    FP = toBig(P, POffset, PSize);
    FQ = toBig(Q, QOffset, QSize);
    FG = toBig(G, GOffset, GSize);
    FY = toBig(Y, YOffset, YSize);
    FX = null;
  }

  /** Loads a SEQUENCE{0, p, q, g, y, x} blob. */
  @Override
  public void loadSecret(byte[] Buffer, int Offset, int Size)
  {
    BigInteger[] v = readSequence(Buffer, Offset, Size, 6);
    if (v == null)
      throw new IllegalArgumentException("Invalid DSA private key blob");
    FP = v[1]; FQ = v[2]; FG = v[3]; FY = v[4]; FX = v[5];
  }

  /** 2-pass: writes the private-key blob at Offset; Size gets the needed or written length. */
  public void saveSecret(byte[] Buffer, int Offset, TSBInteger Size)
  {
    if (!getSecretKey())
      throw new IllegalStateException("No DSA private key");
    byte[] blob = derSequence(BigInteger.ZERO, FP, FQ, FG, FY, FX);
    TSBInteger.assign(putOut(blob, Buffer, Offset, TSBInteger.assign(Size))).fpcDeepCopy(Size);
  }

  public byte[] getP()
  {
    return toBytes(FP);
  }

  public byte[] getQ()
  {
    return toBytes(FQ);
  }

  public byte[] getG()
  {
    return toBytes(FG);
  }

  public byte[] getY()
  {
    return toBytes(FY);
  }

  /** Nothing to keep: the signer truncates longer hashes to the bit length of q itself. */
  public void setHashAlgorithm(int Algorithm)
  {
  }

  /**
   * Generates domain parameters (p of Bits bits, q of QBits bits; 0 picks 160, 224 or 256) and
   * a key. Bouncy Castle's FIPS 186 generators cover 512..1024/160, 2048/224, 2048/256 and
   * 3072/256; other shapes use a plain random prime search.
   */
  public void generate(int Bits, int QBits)
  {
    int n = QBits != 0 ? QBits : (Bits <= 1024 ? 160 : (Bits <= 2048 ? 224 : 256));
    DSAParameters params;
    if (Bits >= 512 && Bits <= 1024 && Bits % 64 == 0 && n == 160)
    {
      DSAParametersGenerator gen = new DSAParametersGenerator();
      gen.init(Bits, 80, RANDOM);
      params = gen.generateParameters();
    }
    else if ((Bits == 2048 && (n == 224 || n == 256)) || (Bits == 3072 && n == 256))
    {
      DSAParametersGenerator gen = new DSAParametersGenerator(new SHA256Digest());
      gen.init(new DSAParameterGenerationParameters(Bits, n, 80, RANDOM));
      params = gen.generateParameters();
    }
    else
    {
      BigInteger q = BigInteger.probablePrime(n, RANDOM);
      BigInteger p;
      do
      {
        BigInteger x = new BigInteger(Bits, RANDOM).setBit(Bits - 1);
        p = x.subtract(x.mod(q.shiftLeft(1))).add(BigInteger.ONE);
      }
      while (p.bitLength() != Bits || !p.isProbablePrime(80));
      BigInteger e = p.subtract(BigInteger.ONE).divide(q);
      BigInteger g = BigInteger.ONE;
      for (int h = 2; g.equals(BigInteger.ONE); h++)
        g = BigInteger.valueOf(h).modPow(e, p);
      params = new DSAParameters(p, q, g);
    }
    DSAKeyPairGenerator kg = new DSAKeyPairGenerator();
    kg.init(new DSAKeyGenerationParameters(RANDOM, params));
    AsymmetricCipherKeyPair pair = kg.generateKeyPair();
    FP = params.getP(); FQ = params.getQ(); FG = params.getG();
    FY = ((DSAPublicKeyParameters) pair.getPublic()).getY();
    FX = ((DSAPrivateKeyParameters) pair.getPrivate()).getX();
  }

  /** Requests generation; it runs in endGenerate. */
  public void beginGenerate(int Bits, int QBits)
  {
    FPendingBits = Bits;
    FPendingQBits = QBits;
  }

  /** Runs the generation requested by beginGenerate. */
  public void endGenerate()
  {
    generate(takePendingBits(), FPendingQBits);
  }

  /** 2-pass, holder form: SEQUENCE{0, p, q, g, y, x} blob from the values. */
  public void encodePrivateKey(byte[] P, int POffset, int PSize, byte[] Q, int QOffset, int QSize,
      byte[] G, int GOffset, int GSize, byte[] Y, int YOffset, int YSize, byte[] X, int XOffset, int XSize,
      byte[][] Blob, int BlobOffset, int[] BlobSize)
  {
    putOut(derSequence(BigInteger.ZERO, toBig(P, POffset, PSize), toBig(Q, QOffset, QSize),
        toBig(G, GOffset, GSize), toBig(Y, YOffset, YSize), toBig(X, XOffset, XSize)), Blob, BlobOffset, BlobSize);
  }

  /**
   * 2-pass: splits a SEQUENCE{0, p, q, g, y, x} blob. Returns true once all are written; an
   * invalid blob gives false with every size 0.
   */
  public boolean decodePrivateKey(byte[] Blob, int BlobOffset, int BlobSize,
      byte[][] P, int POffset, int[] PSize, byte[][] Q, int QOffset, int[] QSize,
      byte[][] G, int GOffset, int[] GSize, byte[][] Y, int YOffset, int[] YSize,
      byte[][] X, int XOffset, int[] XSize)
  {
    int[][] sizes = {PSize, QSize, GSize, YSize, XSize};
    BigInteger[] v = readSequence(Blob, BlobOffset, BlobSize, 6);
    if (v == null)
    {
      for (int[] s : sizes)
        s[0] = 0;
      return false;
    }
    return putAll(java.util.Arrays.copyOfRange(v, 1, 6), new byte[][][] {P, Q, G, Y, X},
        new int[] {POffset, QOffset, GOffset, YOffset, XOffset}, sizes);
  }

  DSAParameters params()
  {
    return new DSAParameters(FP, FQ, FG);
  }

  DSAPublicKeyParameters publicParams()
  {
    return new DSAPublicKeyParameters(FY, params());
  }

  DSAPrivateKeyParameters privateParams()
  {
    if (!getSecretKey())
      throw new IllegalStateException("No DSA private key");
    return new DSAPrivateKeyParameters(FX, params());
  }

  BigInteger q()
  {
    return FQ;
  }
}
