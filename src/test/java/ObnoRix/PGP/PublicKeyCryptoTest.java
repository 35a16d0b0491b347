/*
 * Exercises the RSA, DSA, ECDSA, ElGamal and ECDH crypto classes with a SHA-256 digest or a
 * session key as input. Every single-buffer operation goes through twoPass: a call with zero
 * capacity learns the size, and a second call fills a buffer of that size. Two-number results are
 * broken apart with a Decode, each number is written as an MPI, and the numbers are rejoined with
 * an Encode that reads from offset 2 of each MPI. A signature or ciphertext therefore survives the
 * same MPI round trip before it is verified or decrypted. The RSA signature is also checked by the
 * JDK's own SHA256withRSA verifier.
 */
package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDHPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElElGamalPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TSBPublicKeyVerificationResult;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * The Base public-key cryptos driven the way the PGP keys drive them: 2-pass sizes, a finished
 * hash as input, r and s carried as MPIs and rejoined as DER, PKCS#1 type 2 blocks for ElGamal.
 */
class PublicKeyCryptoTest
{
  /**
   * Curve OID given to every EC key here: the ECDSA key and each side of the ECDH agreement.
   */
  private static final byte[] P256_OID = {0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x03, 0x01, 0x07};
  /**
   * Only the JDK check hashes the message itself; every crypto here is given its SHA-256 digest
   * instead.
   */
  private static final byte[] MESSAGE = "public-key crypto".getBytes(StandardCharsets.US_ASCII);
  /**
   * Expected verifyDetached results: OK for the hash that was signed, BAD once one bit of it has
   * changed.
   */
  private static final TSBPublicKeyVerificationResult OK = TSBPublicKeyVerificationResult.pkvrSuccess;
  private static final TSBPublicKeyVerificationResult BAD = TSBPublicKeyVerificationResult.pkvrInvalidSignature;

  /** The shape of encodeSignature/encodeResult. */
  private interface Encode
  {
    /**
     * Takes two input parts, each as array, offset and size. The output array is passed in Out[0]
     * and its size in OS[0], so the callee can report the size it needs; join calls it once to
     * learn the size and once to fill the buffer.
     */
    void run(byte[] A, int AO, int AS, byte[] B, int BO, int BS, byte[][] Out, int OO, int[] OS);
  }

  /** The shape of decodeSignature/decodeResult. */
  private interface Decode
  {
    /**
     * The reverse of Encode: splits In into two parts and writes their sizes to AS[0] and BS[0].
     * split calls it first with empty arrays to learn both sizes.
     */
    void run(byte[] In, int IO, int IS, byte[][] A, int AO, int[] AS, byte[][] B, int BO, int[] BS);
  }

  @Test
  void signaturesVerifyAndAChangedHashDoesNot() throws Exception
  {
    // Each crypto below is set to take its input as a finished hash, so all of them sign and
    // verify this digest.
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(MESSAGE);
    byte[] changed = hash.clone();
    // Flipping the low bit of byte 7 gives a hash that must fail against every signature made over
    // the unchanged one.
    changed[7] ^= 1;

    TElRSAKeyMaterial rsaKey = new TElRSAKeyMaterial();
    rsaKey.generate(1024);
    TElRSAPublicKeyCrypto rsa = new TElRSAPublicKeyCrypto(0, null);
    rsa.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
    // The DigestInfo prefix comes from addPKCS1Prefix below, so the crypto is told not to add one
    // of its own.
    rsa.setUseAlgorithmPrefix(false);
    rsa.setInputIsHash(true);
    rsa.setKeyMaterial(rsaKey);
    // Signing and verifying both see the prefixed hash. The JDK check further down shows that this
    // prefix is the one SHA256withRSA expects.
    byte[] prefixed = SBPGPUtils.addPKCS1Prefix(hash, 8);
    // The signature is carried through an MPI as a signature packet holds it, and only the MPI's
    // value bytes are verified.
    byte[] rsaSig = mpiValue(SBPGPUtils.writeMPInt2(twoPass(prefixed, rsa::signDetached)));
    assertEquals(OK, rsa.verifyDetached(prefixed, 0, prefixed.length, rsaSig, 0, rsaSig.length));
    byte[] prefixedChanged = SBPGPUtils.addPKCS1Prefix(changed, 8);
    assertEquals(BAD, rsa.verifyDetached(prefixedChanged, 0, prefixedChanged.length, rsaSig, 0, rsaSig.length));
    // Another implementation reads it as a standard SHA-256 PKCS#1 v1.5 signature.
    Signature jdk = Signature.getInstance("SHA256withRSA");
    // The key's modulus and exponent are read as unsigned big-endian numbers (signum 1), so a high
    // first byte is not taken as negative.
    jdk.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
        new BigInteger(1, rsaKey.getPublicModulus()), new BigInteger(1, rsaKey.getPublicExponent()))));
    jdk.update(MESSAGE);
    // A 1024-bit modulus is 128 bytes. leftPad puts back any leading zero bytes the MPI value
    // lacks, so the JDK gets a signature of exactly that length.
    assertTrue(jdk.verify(leftPad(rsaSig, 128)));

    TElDSAKeyMaterial dsaKey = new TElDSAKeyMaterial();
    dsaKey.generate(1024, 160);
    TElDSAPublicKeyCrypto dsa = new TElDSAPublicKeyCrypto(4, null);
    dsa.setInputIsHash(true);
    dsa.setKeyMaterial(dsaKey);
    // DSA, ECDSA and ElGamal signatures each hold two numbers, so each goes through checkPair's
    // split and rejoin. ElGamal uses its result codec, not a signature one.
    checkPair(dsa, dsa::encodeSignature, dsa::decodeSignature, hash, changed);

    TElECKeyMaterial ecKey = new TElECKeyMaterial();
    ecKey.setCurveOID(P256_OID);
    ecKey.generate();
    TElECDSAPublicKeyCrypto ecdsa = new TElECDSAPublicKeyCrypto(15, null);
    ecdsa.setInputIsHash(true);
    ecdsa.setKeyMaterial(ecKey);
    checkPair(ecdsa, ecdsa::encodeSignature, ecdsa::decodeSignature, hash, changed);

    TElElGamalKeyMaterial elgKey = new TElElGamalKeyMaterial();
    elgKey.generate(1024);
    TElElGamalPublicKeyCrypto elg = new TElElGamalPublicKeyCrypto(14, null);
    elg.setInputIsHash(true);
    elg.setKeyMaterial(elgKey);
    checkPair(elg, elg::encodeResult, elg::decodeResult, hash, changed);
  }

  @Test
  void sessionKeysComeBack()
  {
    // Builds a key that is not uniform: i*37+9 gives 9, 46, 83, 120, then 157, which the byte cast
    // stores as -99.
    byte[] sessionKey = new byte[35];
    for (int i = 0; i < sessionKey.length; i++)
      sessionKey[i] = (byte) (i * 37 + 9);

    TElRSAKeyMaterial rsaKey = new TElRSAKeyMaterial();
    rsaKey.generate(1024);
    TElRSAPublicKeyCrypto rsa = new TElRSAPublicKeyCrypto(0, null);
    rsa.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
    rsa.setUseAlgorithmPrefix(true);
    rsa.setKeyMaterial(rsaKey);
    // The ciphertext is carried as an MPI, and decrypt gets only that MPI's value bytes back.
    byte[] rsaMpi = SBPGPUtils.writeMPInt2(twoPass(sessionKey, rsa::encrypt));
    assertArrayEquals(sessionKey, twoPass(mpiValue(rsaMpi), rsa::decrypt));

    TElElGamalKeyMaterial elgKey = new TElElGamalKeyMaterial();
    elgKey.generate(1024);
    TElElGamalPublicKeyCrypto elg = new TElElGamalPublicKeyCrypto(14, null);
    elg.setKeyMaterial(elgKey);
    // ElGamal is given a block already padded by formatPKCS1 against the key's p with block type
    // 2. After decryption, unformatPKCS1 must strip the padding and report type 2.
    byte[] block = SBPGPUtils.formatPKCS1(elgKey.getP(), sessionKey, (byte) 2);
    // The two ciphertext numbers are split, each wrapped as an MPI and rejoined as DER, so decrypt
    // sees what a packet round trip produces.
    byte[][] ab = split(elg::decodeResult, twoPass(block, elg::encrypt));
    byte[] der = join(elg::encodeResult, SBPGPUtils.writeMPInt2(ab[0]), SBPGPUtils.writeMPInt2(ab[1]));
    // Out-parameter that unformatPKCS1 fills with the block type it found; the type 1 check below
    // reuses it.
    byte[] blockType = new byte[1];
    assertArrayEquals(sessionKey, SBPGPUtils.unformatPKCS1(twoPass(der, elg::decrypt), blockType));
    assertEquals(2, blockType[0]);
    // a type 1 block, padded with 0xFF up to its zero separator, unpads to the same data
    assertArrayEquals(sessionKey, SBPGPUtils.unformatPKCS1(SBPGPUtils.formatPKCS1(elgKey.getP(), sessionKey, (byte) 1), blockType));
    assertEquals(1, blockType[0]);

    // Each side of the ECDH exchange gets the shared secret by calling decrypt with its own key
    // material on the peer's public point, so the two results must match.
    TElECKeyMaterial recipient = ecKey();
    TElECKeyMaterial ephemeral = ecKey();
    byte[] senderSecret = agree(ephemeral, recipient.getQ());
    // The ephemeral point is passed through an MPI first, as it would travel in a packet.
    byte[] recipientSecret = agree(recipient, mpiValue(SBPGPUtils.writeMPInt2(ephemeral.getQ())));
    assertEquals(32, senderSecret.length);
    assertArrayEquals(senderSecret, recipientSecret);
    // An unrelated third key, paired with the same recipient point, must give a different secret.
    assertFalse(Arrays.equals(senderSecret, agree(ecKey(), recipient.getQ())));
  }

  /** Signs, carries r and s as MPIs, rejoins them as DER and verifies the hash and a changed one. */
  private static void checkPair(TElPublicKeyCrypto Crypto, Encode Enc, Decode Dec, byte[] Hash, byte[] Changed)
  {
    // signDetached returns both numbers encoded together. split pulls r and s apart so that each
    // can be rewritten as an MPI.
    byte[][] rs = split(Dec, twoPass(Hash, Crypto::signDetached));
    byte[] der = join(Enc, SBPGPUtils.writeMPInt2(rs[0]), SBPGPUtils.writeMPInt2(rs[1]));
    assertEquals(OK, Crypto.verifyDetached(Hash, 0, Hash.length, der, 0, der.length));
    assertEquals(BAD, Crypto.verifyDetached(Changed, 0, Changed.length, der, 0, der.length));
  }

  /** The shape of encrypt/decrypt/signDetached. */
  private interface Op
  {
    /**
     * Returns the number of bytes written. twoPass first calls it with OS 0 and uses the return
     * value as the size of the buffer to allocate.
     */
    int run(byte[] In, int IO, int IS, byte[] Out, int OO, int OS);
  }

  /** Size query with capacity 0, then the call into a buffer of that size, trimmed to the result. */
  private static byte[] twoPass(byte[] In, Op Call)
  {
    // A call with capacity 0 only reports the size the output needs.
    int size = Call.run(In, 0, In.length, new byte[0], 0, 0);
    byte[] out = new byte[size];
    size = Call.run(In, 0, In.length, out, 0, size);
    // The second call may write fewer bytes than the first one asked for, so the buffer is cut to
    // what was actually written.
    return Arrays.copyOf(out, size);
  }

  /**
   * Decodes in two calls. The first, with empty arrays and sizes 0, fills in as[0] and bs[0]; the
   * second writes into arrays of those sizes. The copies trim each part to the size the second
   * call reports.
   */
  private static byte[][] split(Decode Dec, byte[] Der)
  {
    byte[][] a = {new byte[0]};
    byte[][] b = {new byte[0]};
    int[] as = {0};
    int[] bs = {0};
    Dec.run(Der, 0, Der.length, a, 0, as, b, 0, bs);
    a[0] = new byte[as[0]];
    b[0] = new byte[bs[0]];
    Dec.run(Der, 0, Der.length, a, 0, as, b, 0, bs);
    return new byte[][] {Arrays.copyOf(a[0], as[0]), Arrays.copyOf(b[0], bs[0])};
  }

  /** DER from two MPIs, read from offset 2 as the PGP keys do. */
  private static byte[] join(Encode Enc, byte[] MpiA, byte[] MpiB)
  {
    // mpIntSize counts the whole MPI including its 2-byte bit count, so subtracting 2 leaves the
    // value length, which starts at offset 2. For example, a 20-byte value has an MPI size of 22,
    // and aSize is 20.
    int aSize = SBPGPUtils.mpIntSize(MpiA, 0, MpiA.length) - 2;
    int bSize = SBPGPUtils.mpIntSize(MpiB, 0, MpiB.length) - 2;
    byte[][] out = {new byte[0]};
    int[] size = {0};
    // A sizing call first; it sets size[0] so the real output buffer can be allocated.
    Enc.run(MpiA, 2, aSize, MpiB, 2, bSize, out, 0, size);
    out[0] = new byte[size[0]];
    Enc.run(MpiA, 2, aSize, MpiB, 2, bSize, out, 0, size);
    return Arrays.copyOf(out[0], size[0]);
  }

  /**
   * The peer's point is the input to decrypt and the shared secret is its output; both sides call
   * this with their own key material.
   */
  private static byte[] agree(TElPublicKeyMaterial Own, byte[] PeerPoint)
  {
    TElECDHPublicKeyCrypto ecdh = new TElECDHPublicKeyCrypto(29705, null);
    ecdh.setKeyMaterial(Own);
    return twoPass(PeerPoint, ecdh::decrypt);
  }

  /**
   * Each call generates a new key on the same curve, so the recipient, ephemeral and third keys
   * are independent.
   */
  private static TElECKeyMaterial ecKey()
  {
    TElECKeyMaterial result = new TElECKeyMaterial();
    result.setCurveOID(P256_OID);
    result.generate();
    return result;
  }

  /** The value bytes of an MPI (after its 2-byte bit count). */
  private static byte[] mpiValue(byte[] Mpi)
  {
    // The range ends at mpIntSize, the end of this MPI, so any bytes that follow it are left out.
    return Arrays.copyOfRange(Mpi, 2, SBPGPUtils.mpIntSize(Mpi, 0, Mpi.length));
  }

  private static byte[] leftPad(byte[] Value, int Length)
  {
    byte[] result = new byte[Length];
    // Right-aligns Value in a zero-filled array. If Value is longer than Length, the destination
    // offset is negative and arraycopy throws.
    System.arraycopy(Value, 0, result, Length - Value.length, Value.length);
    return result;
  }
}
