package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * EC key on a named curve (P-256, P-384, P-521), chosen by the raw content bytes of its OID.
 * Q is the uncompressed point 04||X||Y, D the private scalar.
 */
public class TElECKeyMaterial extends TElPublicKeyMaterial
{
  private byte[] FCurveOID;
  private ECDomainParameters FDomain;
  private byte[] FQ;
  private BigInteger FD;

  public TElECKeyMaterial()
  {
  }

  @Override
  public TElPublicKeyMaterial clone()
  {
    TElECKeyMaterial result = new TElECKeyMaterial();
    result.FCurveOID = FCurveOID == null ? null : FCurveOID.clone();
    result.FDomain = FDomain;
    result.FQ = FQ == null ? null : FQ.clone();
    result.FD = FD;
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
    return FQ != null;
  }

  /** Selects the curve by the content bytes of its OID (no tag or length). */
  public void setCurveOID(byte[] Value)
  {
    X9ECParameters curve = null;
    try
    {
      curve = ECNamedCurveTable.getByOID(ASN1ObjectIdentifier.fromContents(Value));
    }
    catch (RuntimeException e)
    {
      // reported below
    }
    if (curve == null)
      throw new IllegalArgumentException("Unsupported elliptic curve");
    FCurveOID = Value.clone();
    FDomain = new ECDomainParameters(curve);
  }

  public byte[] getCurveOID()
  {
    return FCurveOID == null ? null : FCurveOID.clone();
  }

  /** Sets the public point (04||X||Y). */
  public void setQ(byte[] Value)
  {
    FQ = Value == null ? null : Value.clone();
  }

  public byte[] getQ()
  {
    return FQ == null ? null : FQ.clone();
  }

  /** Sets the private scalar (unsigned big-endian). */
  public void setD(byte[] Value)
  {
    FD = Value == null ? null : toBig(Value, 0, Value.length);
  }

  /** The private scalar, left-padded to the byte length of the curve order. */
  public byte[] getD()
  {
    return FD == null ? null : BigIntegers.asUnsignedByteArray((domain().getN().bitLength() + 7) >>> 3, FD);
  }

  /** Generates a key pair on the selected curve. */
  public void generate()
  {
    ECKeyPairGenerator gen = new ECKeyPairGenerator();
    gen.init(new ECKeyGenerationParameters(domain(), RANDOM));
    AsymmetricCipherKeyPair pair = gen.generateKeyPair();
    FQ = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
    FD = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
  }

  /** Requests generation (the size comes from the curve); it runs in endGenerate. */
  public void beginGenerate(int Bits)
  {
    domain();
    FPendingBits = Bits;
  }

  /** Runs the generation requested by beginGenerate. */
  public void endGenerate()
  {
    takePendingBits();
    generate();
  }

  ECDomainParameters domain()
  {
    if (FDomain == null)
      throw new IllegalStateException("No elliptic curve selected");
    return FDomain;
  }

  ECPublicKeyParameters publicParams()
  {
    return new ECPublicKeyParameters(domain().getCurve().decodePoint(FQ), domain());
  }

  ECPrivateKeyParameters privateParams()
  {
    if (!getSecretKey())
      throw new IllegalStateException("No EC private key");
    return new ECPrivateKeyParameters(FD, domain());
  }
}
