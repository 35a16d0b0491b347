/*
 * Holds an ElGamal key as the prime p, generator g, public value y and optional private exponent
 * x, all kept as BigIntegers. The load methods fill them from unsigned big-endian byte ranges, and
 * the getters turn them back into minimal bytes. generate picks a standard MODP group and lets the
 * Bouncy Castle generator choose x and y. beginGenerate only records the size in the base's
 * FPendingBits, and endGenerate later runs the generation. The package-level accessors build fresh
 * Bouncy Castle parameters from the current fields for the ElGamal crypto class.
 */
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.crypto.generators.ElGamalKeyPairGenerator;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.ElGamalKeyGenerationParameters;
import org.bouncycastle.crypto.params.ElGamalParameters;
import org.bouncycastle.crypto.params.ElGamalPrivateKeyParameters;
import org.bouncycastle.crypto.params.ElGamalPublicKeyParameters;

/**
 * ElGamal key (p, g, y and optionally x).
 */
public class TElElGamalKeyMaterial extends TElPublicKeyMaterial
{
  /** Standard groups (RFC 2409, RFC 3526), smallest first. */
  private static final DHParameters[] GROUPS = {DHStandardGroups.rfc2409_768, DHStandardGroups.rfc2409_1024,
      DHStandardGroups.rfc3526_1536, DHStandardGroups.rfc3526_2048, DHStandardGroups.rfc3526_3072,
      DHStandardGroups.rfc3526_4096, DHStandardGroups.rfc3526_6144, DHStandardGroups.rfc3526_8192};

  /**
   * Each field is null until loaded or generated, and a null FX marks a public-only key.
   */
  private BigInteger FP, FG, FY, FX;

  public TElElGamalKeyMaterial()
  {
  }

  @Override
  public TElPublicKeyMaterial clone()
  {
    TElElGamalKeyMaterial result = new TElElGamalKeyMaterial();
    // BigInteger is immutable, so sharing the references gives the copy its own key in effect.
    result.FP = FP; result.FG = FG; result.FY = FY; result.FX = FX;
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
  public void loadPublic(byte[] P, int POffset, int PSize, byte[] G, int GOffset, int GSize,
      byte[] Y, int YOffset, int YSize)
  {
    FP = toBig(P, POffset, PSize);
    FG = toBig(G, GOffset, GSize);
    FY = toBig(Y, YOffset, YSize);
    // Clearing x makes getSecretKey false, so loading a new public key never keeps a stale private
    // exponent.
    FX = null;
  }

  /** Sets the whole key. */
  public void loadSecret(byte[] P, int POffset, int PSize, byte[] G, int GOffset, int GSize,
      byte[] Y, int YOffset, int YSize, byte[] X, int XOffset, int XSize)
  {
    loadPublic(P, POffset, PSize, G, GOffset, GSize, Y, YOffset, YSize);
    // x has to be set after loadPublic, because loadPublic clears it.
    FX = toBig(X, XOffset, XSize);
  }

  public byte[] getP()
  {
    return toBytes(FP);
  }

  public byte[] getG()
  {
    return toBytes(FG);
  }

  public byte[] getY()
  {
    return toBytes(FY);
  }

  public byte[] getX()
  {
    // Gives null for a public-only key, since toBytes maps null to null.
    return toBytes(FX);
  }

  /**
   * Generates a key in the smallest standard MODP group (RFC 2409/3526, generator 2) of at
   * least Bits bits, the largest one (8192) for more; searching a fresh safe prime takes minutes.
   */
  public void generate(int Bits)
  {
    DHParameters group = GROUPS[GROUPS.length - 1];
    // The loop walks from largest to smallest and each group of at least Bits overwrites the
    // choice, so the smallest fitting group wins. For example, Bits 2000 ends on the 2048-bit
    // group, and Bits 9000 matches nothing and keeps the 8192-bit default.
    for (int i = GROUPS.length - 1; i >= 0; i--)
      if (GROUPS[i].getP().bitLength() >= Bits)
        group = GROUPS[i];
    ElGamalKeyPairGenerator gen = new ElGamalKeyPairGenerator();
    gen.init(new ElGamalKeyGenerationParameters(RANDOM, new ElGamalParameters(group.getP(), group.getG())));
    AsymmetricCipherKeyPair pair = gen.generateKeyPair();
    FP = group.getP();
    FG = group.getG();
    FY = ((ElGamalPublicKeyParameters) pair.getPublic()).getY();
    FX = ((ElGamalPrivateKeyParameters) pair.getPrivate()).getX();
  }

  /** Requests generation; it runs in endGenerate. */
  public void beginGenerate(int Bits)
  {
    FPendingBits = Bits;
  }

  /** Runs the generation requested by beginGenerate. */
  public void endGenerate()
  {
    // takePendingBits throws when beginGenerate was not called and resets the request, so a second
    // endGenerate also throws.
    generate(takePendingBits());
  }

  ElGamalParameters params()
  {
    return new ElGamalParameters(FP, FG);
  }

  ElGamalPublicKeyParameters publicParams()
  {
    return new ElGamalPublicKeyParameters(FY, params());
  }

  ElGamalPrivateKeyParameters privateParams()
  {
    // A key with only p, g and y cannot decrypt or sign, so this fails early.
    if (!getSecretKey())
      throw new IllegalStateException("No ElGamal private key");
    return new ElGamalPrivateKeyParameters(FX, params());
  }

  BigInteger p()
  {
    return FP;
  }

  BigInteger g()
  {
    return FG;
  }

  BigInteger y()
  {
    return FY;
  }
}
