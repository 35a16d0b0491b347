/*
 * Builds OpenPGP keys from RSA and DSA X.509 test certificates, both directly with assignFromX509
 * and through TElPGPKeyring.addX509Certificate. The certificate helper loads a DER certificate
 * and, on request, its PKCS#8 private key, which the secret-key tests need. Public keys are
 * checked for their values, user ID, key flags and fingerprint. Secret keys are checked by signing
 * and verifying, by the structure of the RSA secret numbers and by a keyring save and load round
 * trip.
 */
package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import java.math.BigInteger;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * OpenPGP keys from the RSA and DSA X.509 test certificates (assignFromX509 of the public
 * and the secret key, and TElPGPKeyring.addX509Certificate).
 */
class X509KeyTest
{

  @Test
  void publicKeyTakesValuesUserIDAndKeyFlagsFromTheCertificate()
  {
    for (String alg : new String[] {"rsa", "dsa"})
    {
      TElX509Certificate cert = certificate(alg, false);
      TElPGPPublicKey key = new TElPGPPublicKey();
      key.assignFromX509(cert);
      // These are the OpenPGP algorithm IDs: 1 for RSA and 17 for DSA.
      assertEquals(alg.equals("rsa") ? 1 : 17, key.getPublicKeyAlgorithm(), alg);
      // The key's creation time is taken from the certificate's start of validity.
      assertEquals(cert.getValidFrom(), key.getTimeStamp(), alg);
      assertEquals(2048, key.getBitsInKey(), alg);
      assertEquals(1, key.getUserIDCount(), alg);
      String name = alg.toUpperCase();
      assertEquals("ObnoRix Test " + name + " <" + alg + "@example.org>", key.getUserID(0).getName());
      // Key usage digitalSignature, dataEncipherment, keyCertSign: certify and encrypt flags.
      TElPGPKeyFlagsSignatureSubpacket flags = (TElPGPKeyFlagsSignatureSubpacket) key.getUserID(0)
          .getSignature(0).getExtensionByType(TSBPGPSignatureExtension.seKeyFlags, 0);
      assertTrue(flags.getCertifyOtherKeys(), alg);
      assertTrue(flags.getEncryptData(), alg);
      assertFalse(flags.getSignData(), alg);

      TElPGPKeyring keyring = new TElPGPKeyring();
      // The certificate has no private key loaded, so the keyring gets one public key and no
      // secret key.
      assertEquals(0, keyring.addX509Certificate(cert));
      assertEquals(1, keyring.getPublicCount());
      assertEquals(0, keyring.getSecretCount());
      // Equal fingerprints show the keyring builds the same key as assignFromX509.
      assertArrayEquals(key.keyFP(), keyring.getPublicKeys(0).keyFP(), alg);
    }
  }

  @Test
  void secretKeyFromCertificateWithPrivateKeySignsAndRoundTrips()
  {
    for (String alg : new String[] {"rsa", "dsa"})
    {
      TElX509Certificate cert = certificate(alg, true);
      TElPGPPublicKey pub = new TElPGPPublicKey();
      pub.assignFromX509(cert);
      TElPGPSecretKey key = new TElPGPSecretKey();
      key.assignFromX509(cert);
      // Equal fingerprints mean the secret key carries the same public part as the certificate's
      // public key.
      assertArrayEquals(pub.keyFP(), key.keyFP(), alg);
      assertEquals(pub.getUserID(0).getName(), key.getPublicKey().getUserID(0).getName());
      assertTrue(PGPTestSupport.verify(pub, PGPTestSupport.sign(key)), alg);
      if (alg.equals("rsa"))
      {
        // OpenPGP RSA secret MPIs d, p, q, u with n = p * q and u = p^-1 mod q.
        BigInteger[] mpis = mpis(key.getSecretData());
        // The modulus bytes are read as an unsigned big-endian number.
        BigInteger n = new BigInteger(1, ((TElRSAKeyMaterial) pub.exportKeyMaterial()).getPublicModulus());
        // mpis[1] and mpis[2] are p and q, and mpis[3] is u, so u·p mod q must be 1.
        assertEquals(n, mpis[1].multiply(mpis[2]));
        assertEquals(BigInteger.ONE, mpis[3].multiply(mpis[1]).mod(mpis[2]));
      }

      TElPGPKeyring keyring = new TElPGPKeyring();
      keyring.addX509Certificate(cert);
      assertEquals(1, keyring.getSecretCount());
      TElMemoryStream saved = new TElMemoryStream();
      keyring.internalSave(null, saved, false);
      TElPGPKeyring loaded = new TElPGPKeyring();
      loaded.internalLoad(null, PGPTestSupport.stream(PGPTestSupport.bytes(saved)), true);
      TElPGPSecretKey reloaded = loaded.getSecretKeys(0);
      assertArrayEquals(pub.keyFP(), reloaded.keyFP(), alg);
      // The secret data must survive saving and loading byte for byte, and the reloaded key must
      // still sign.
      assertArrayEquals(key.getSecretData(), reloaded.getSecretData(), alg);
      assertTrue(PGPTestSupport.verify(pub, PGPTestSupport.sign(reloaded)), alg);
    }
  }

  @Test
  void certificateWithoutPrivateKeyOrKeyAlreadySetIsRefused()
  {
    TElX509Certificate cert = certificate("rsa", false);
    // A secret key cannot be built from a certificate that has no private key.
    assertThrows(EElPGPKeyException.class, () -> new TElPGPSecretKey().assignFromX509(cert));
    TElPGPPublicKey key = new TElPGPPublicKey();
    key.assignFromX509(cert);
    // A second assign on a key that already holds one throws, and the key keeps its first
    // algorithm (RSA).
    assertThrows(EElPGPKeyException.class, () -> key.assignFromX509(certificate("dsa", false)));
    assertEquals(1, key.getPublicKeyAlgorithm());
  }

  private static TElX509Certificate certificate(String Alg, boolean WithKey)
  {
    byte[] der = PGPTestSupport.resourceBytes("x509/" + Alg + "-cert.der");
    TElX509Certificate result = new TElX509Certificate(null);
    result.loadFromBuffer(der, 0, der.length);
    if (WithKey)
    {
      byte[] key = PGPTestSupport.resourceBytes("x509/" + Alg + "-key.pk8");
      result.loadKeyFromBuffer(key, 0, key.length);
    }
    return result;
  }

  /** The MPIs of Data, one after another. */
  private static BigInteger[] mpis(byte[] Data)
  {
    BigInteger[] result = new BigInteger[4];
    int offset = 0;
    for (int i = 0; i < result.length; i++)
    {
      // Each MPI starts with a 16-bit big-endian bit count, and its byte length is (bits + 7) / 8.
      // For example, 2048 or 2047 bits gives 256 bytes, and 1 bit gives 1 byte. Data must hold at
      // least four MPIs.
      int length = ((((Data[offset] & 0xFF) << 8) | (Data[offset + 1] & 0xFF)) + 7) / 8;
      result[i] = new BigInteger(1, Arrays.copyOfRange(Data, offset + 2, offset + 2 + length));
      // Moves past the two-byte header and the value to the next MPI.
      offset += 2 + length;
    }
    return result;
  }
}
