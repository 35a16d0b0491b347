package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.crypto.engines.ElGamalEngine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.BigIntegers;

/**
 * Raw ElGamal: encryption of an already PKCS#1-formatted block, giving the DER SEQUENCE{a, b},
 * and decryption back to the unpadded block. Also OpenPGP ElGamal signatures (algorithm 20):
 * r = g^k mod p, s = (h - x*r)/k mod (p-1), as the DER SEQUENCE{r, s}.
 */
public class TElElGamalPublicKeyCrypto extends TElPublicKeyCrypto
{
  private static final BigInteger ONE = BigInteger.ONE;

  public TElElGamalPublicKeyCrypto(int Algorithm, Object Provider)
  {
    super(Algorithm, Provider);
  }

  private TElElGamalKeyMaterial key()
  {
    return (TElElGamalKeyMaterial) FKeyMaterial;
  }

  private int primeSize()
  {
    return (key().p().bitLength() + 7) >>> 3;
  }

  /** 2-pass: DER SEQUENCE{a, b}; the first pass gives an upper bound. */
  @Override
  public int encrypt(byte[] In, int InOffset, int InSize, byte[] Out, int OutOffset, int OutSize)
  {
    int bound = pairBound(key().p());
    if (OutSize < bound)
      return bound;
    ElGamalEngine engine = new ElGamalEngine();
    engine.init(true, new ParametersWithRandom(key().publicParams(), TElPublicKeyMaterial.RANDOM));
    byte[] ab = engine.processBlock(In, InOffset, InSize);
    int half = ab.length / 2;
    return TElPublicKeyMaterial.putOut(TElPublicKeyMaterial.derSequence(TElPublicKeyMaterial.toBig(ab, 0, half),
        TElPublicKeyMaterial.toBig(ab, half, half)), Out, OutOffset, OutSize);
  }

  /** 2-pass: DER SEQUENCE{a, b} back to the block, leading zeros dropped; first the size of p. */
  @Override
  public int decrypt(byte[] In, int InOffset, int InSize, byte[] Out, int OutOffset, int OutSize)
  {
    int size = primeSize();
    if (OutSize < size)
      return size;
    BigInteger[] ab = TElPublicKeyMaterial.readSequence(In, InOffset, InSize, 2);
    if (ab == null)
      throw new IllegalArgumentException("Invalid ElGamal ciphertext");
    byte[] block = new byte[2 * size];
    BigIntegers.asUnsignedByteArray(ab[0], block, 0, size);
    BigIntegers.asUnsignedByteArray(ab[1], block, size, size);
    ElGamalEngine engine = new ElGamalEngine();
    engine.init(false, key().privateParams());
    return TElPublicKeyMaterial.putOut(engine.processBlock(block, 0, block.length), Out, OutOffset, OutSize);
  }

  /** 2-pass: ElGamal signature of the hash as DER SEQUENCE{r, s}; the first pass gives a bound. */
  @Override
  public int signDetached(byte[] Hash, int HashOffset, int HashSize, byte[] Out, int OutOffset, int OutSize)
  {
    BigInteger p = key().p();
    int bound = pairBound(p);
    if (OutSize < bound)
      return bound;
    BigInteger x = key().privateParams().getX();
    BigInteger p1 = p.subtract(ONE);
    BigInteger m = TElPublicKeyMaterial.toBig(Hash, HashOffset, HashSize);
    BigInteger k, r, s;
    do
    {
      do
        k = BigIntegers.createRandomInRange(BigIntegers.TWO, p1.subtract(ONE), TElPublicKeyMaterial.RANDOM);
      while (!k.gcd(p1).equals(ONE));
      r = key().g().modPow(k, p);
      s = m.subtract(x.multiply(r)).multiply(k.modInverse(p1)).mod(p1);
    }
    while (s.signum() == 0);
    return TElPublicKeyMaterial.putOut(TElPublicKeyMaterial.derSequence(r, s), Out, OutOffset, OutSize);
  }

  /** Checks g^h = y^r * r^s mod p for a DER SEQUENCE{r, s}. */
  @Override
  public TSBPublicKeyVerificationResult verifyDetached(byte[] Hash, int HashOffset, int HashSize,
      byte[] Sig, int SigOffset, int SigSize)
  {
    BigInteger[] rs = TElPublicKeyMaterial.readSequence(Sig, SigOffset, SigSize, 2);
    if (rs == null)
      return TSBPublicKeyVerificationResult.pkvrFailure;
    BigInteger p = key().p();
    BigInteger r = rs[0], s = rs[1];
    if (r.signum() <= 0 || r.compareTo(p) >= 0 || s.signum() <= 0 || s.compareTo(p.subtract(ONE)) >= 0)
      return TSBPublicKeyVerificationResult.pkvrInvalidSignature;
    BigInteger m = TElPublicKeyMaterial.toBig(Hash, HashOffset, HashSize);
    BigInteger left = key().g().modPow(m, p);
    BigInteger right = key().y().modPow(r, p).multiply(r.modPow(s, p)).mod(p);
    return left.equals(right) ? TSBPublicKeyVerificationResult.pkvrSuccess
        : TSBPublicKeyVerificationResult.pkvrInvalidSignature;
  }

  /** 2-pass: (a, b) or (r, s) as unsigned bytes into a DER SEQUENCE. */
  public void encodeResult(byte[] A, int AOffset, int ASize, byte[] B, int BOffset, int BSize,
      byte[][] Out, int OutOffset, int[] OutSize)
  {
    encodePair(A, AOffset, ASize, B, BOffset, BSize, Out, OutOffset, OutSize);
  }

  /** 2-pass: a DER SEQUENCE back to (a, b) or (r, s); an invalid blob gives sizes 0. */
  public void decodeResult(byte[] Blob, int BlobOffset, int BlobSize, byte[][] A, int AOffset, int[] ASize,
      byte[][] B, int BOffset, int[] BSize)
  {
    decodePair(Blob, BlobOffset, BlobSize, A, AOffset, ASize, B, BOffset, BSize);
  }
}
