/*
 * Generates keys with both internalGenerate forms and with internalBeginGenerate/endGenerate. Each
 * result is checked through the key's own accessors and verify methods by two shared checkers:
 * checkPrimary for the key, its one self-certified user ID and its passphrase, and checkSubkey for
 * the single subkey and its binding. Other tests cover the version 3 old style, curve choice from
 * the key size or an explicit setCurve, and the order rules of begin, cancel and end. They also
 * cover rejected algorithms and sizes, a second generate on a finished key, and public generate
 * and beginGenerate calls that throw the licence error.
 */
package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.EElLicenseError;
import org.junit.jupiter.api.Test;

/**
 * Key pair generation through TElPGPSecretKey (both generate overloads, beginGenerate/
 * endGenerate, cancelGeneration) behind the licence gate, checked by the key's own verify
 * methods: self-certified user ID, subkey binding, expiry and passphrase protection.
 */
class KeyGenerationTest
{
  /**
   * Seconds in a day, 86,400. Expiry is passed in days but compared in seconds, so 30 days →
   * 2,592,000.
   */
  private static final int DAY = 24 * 60 * 60;

  /**
   * Checks one generated key with one user ID: the self-certification verifies (and not for
   * another user ID), carries a creation time, the primary flag and the key expiry, and the
   * key is protected with Password.
   */
  private static void checkPrimary(TElPGPSecretKey Key, String UserName, String Password, int ExpiresDays)
  {
    // The derived public key must carry the same key ID as the secret key.
    TElPGPPublicKey pub = Key.getPublicKey();
    assertArrayEquals(Key.keyID(), pub.keyID());
    // getExpires reports days, the same unit given to generate.
    assertEquals(ExpiresDays, Key.getExpires());
    assertEquals(1, pub.getUserIDCount());
    TElPGPUserID uid = pub.getUserID(0);
    assertEquals(UserName, uid.getName());
    assertEquals(1, uid.getSignatureCount());
    TElPGPSignature sig = uid.getSignature(0);
    assertTrue(sig.isUserCertification());
    assertArrayEquals(Key.keyID(), sig.signerKeyID());
    // The key serves as both the signer and the certified key.
    assertTrue(pub.verify(pub, uid, sig));
    long age = System.currentTimeMillis() - sig.getCreationTime().getTime();
    // Allows the creation time to be up to 2 s ahead of the clock and up to 600,000 ms (10
    // minutes) behind it.
    assertTrue(age >= -2000 && age < 600_000, "signature creation time " + sig.getCreationTime());
    // Only version 4 certifications are checked for the primary flag and key expiry; the version 3
    // key skips them.
    if (Key.getVersion() == 4)
    {
      assertTrue(sig.getPrimaryUserID());
      assertEquals(ExpiresDays * DAY, sig.getKeyExpirationTime());
    }
    TElPGPUserID other = new TElPGPUserID();
    other.setName(UserName + "x");
    // The same signature over a user ID named UserName + "x" must fail, showing the signature
    // covers the name.
    assertFalse(pub.verify(pub, other, sig));
    Key.setPassphrase(Password);
    assertTrue(Key.passphraseValid());
    // Appending "x" to the passphrase must make it invalid.
    Key.setPassphrase(Password + "x");
    assertFalse(Key.passphraseValid());
  }

  /** Checks the one subkey: algorithm, size, binding signature with expiry, protection. */
  private static void checkSubkey(TElPGPSecretKey Key, int Algorithm, int Bits, String Password, int ExpiresDays)
  {
    TElPGPPublicKey pub = Key.getPublicKey();
    // The secret and public sides must each report exactly one subkey.
    assertEquals(1, Key.getSubkeyCount());
    assertEquals(1, pub.getSubkeyCount());
    TElPGPPublicSubkey sub = pub.getSubkey(0);
    assertEquals(Algorithm, sub.getPublicKeyAlgorithm());
    assertEquals(Bits, sub.getBitsInKey());
    assertEquals(1, sub.getSignatureCount());
    TElPGPSignature binding = sub.getSignature(0);
    assertTrue(binding.isSubkeyBinding());
    // The subkey's expiry is on the binding signature, in seconds: 30 days → 2,592,000.
    assertEquals(ExpiresDays * DAY, binding.getKeyExpirationTime());
    assertTrue(pub.verify(sub, binding));
    TElPGPSecretSubkey secSub = Key.getSubkey(0);
    assertArrayEquals(sub.keyID(), secSub.keyID());
    secSub.setPassphrase(Password);
    assertTrue(secSub.passphraseValid());
    // An empty passphrase must fail, showing the subkey is protected.
    secSub.setPassphrase("");
    assertFalse(secSub.passphraseValid());
  }

  @Test
  void generatesKeyWithSubkeyForEachAlgorithmFamily()
  {
    // {algorithm, bits, subkey algorithm, subkey bits}: RSA+RSA, DSA+ElGamal, ECDSA+ECDH
    int[][] cases = {{1, 1024, 1, 1024}, {17, 1024, 16, 1024}, {19, 256, 18, 256}};
    for (int[] c : cases)
    {
      String user = "Gen " + c[0] + " <gen" + c[0] + "@example.org>";
      TElPGPSecretKey key = new TElPGPSecretKey();
      // The argument order is bits, algorithm, subkey bits, subkey algorithm, so the case columns
      // are passed as c[1], c[0], c[3], c[2].
      key.internalGenerate("gen-pass", c[1], c[0], c[3], c[2], user, 30);
      assertEquals(c[0], key.getPublicKeyAlgorithm());
      assertEquals(4, key.getVersion());
      assertEquals(c[1], key.getBitsInKey());
      assertEquals(TSBPGPProtectionType.ptNormal, key.getProtection());
      checkPrimary(key, user, "gen-pass", 30);
      checkSubkey(key, c[2], c[3], "gen-pass", 30);
      if (c[0] == 19)
      {
        // 256 bits picks P-256 for both halves; EC keys are protected with the curve's AES/SHA
        assertEquals(SBPGPConstants.SB_PGP_CURVE_P256, key.getCurve());
        assertEquals(SBPGPConstants.SB_PGP_CURVE_P256, key.getSubkey(0).getCurve());
        assertEquals(7, key.getEncryptionAlgorithm());
        assertEquals(8, key.getHashAlgorithm());
      }
    }
  }

  @Test
  void generatesSingleKeyInOldAndNewStyle()
  {
    TElPGPSecretKey old = new TElPGPSecretKey();
    // With the flag true, generation gives a version 3 key with ptLow protection, no subkey and a
    // version 3 certification. Expiry 0 is then expected back as 0.
    old.internalGenerate("old-pass", 1024, 1, "Old <old@example.org>", true, 0);
    assertEquals(3, old.getVersion());
    assertEquals(TSBPGPProtectionType.ptLow, old.getProtection());
    assertEquals(0, old.getSubkeyCount());
    assertEquals(3, old.getPublicKey().getUserID(0).getSignature(0).getVersion());
    checkPrimary(old, "Old <old@example.org>", "old-pass", 0);

    // the curve follows the key size when none is set: 384 bits gives P-384
    TElPGPSecretKey ec = new TElPGPSecretKey();
    // With the flag false, generation gives version 4, and no curve was set, so the 384-bit size
    // picks the curve.
    ec.internalGenerate("ec-pass", 384, 19, "EC <ec@example.org>", false, 10);
    assertEquals(4, ec.getVersion());
    assertEquals(SBPGPConstants.SB_PGP_CURVE_P384, ec.getCurve());
    assertEquals(384, ec.getBitsInKey());
    checkPrimary(ec, "EC <ec@example.org>", "ec-pass", 10);
  }

  @Test
  void beginEndAndCancelGeneration()
  {
    TElPGPSecretKey key = new TElPGPSecretKey();
    key.internalBeginGenerate(1024, 17, 1024, 16);
    // A second begin while a generation is still open throws and does not replace it.
    assertThrows(EElPGPInvalidOperationException.class, () -> key.internalBeginGenerate(1024, 17, 1024, 16));
    key.cancelGeneration();
    // After cancel there is nothing to end, so endGenerate throws.
    assertThrows(EElPGPKeyException.class, () -> key.endGenerate("p", "x", 0, false));

    // a cancelled key can start again; an explicit curve wins over the size
    key.setCurve(SBPGPConstants.SB_PGP_CURVE_P256);
    // The primary asks for 521 bits, but the preset P-256 curve is kept. The subkey, with 384
    // bits, gets P-384.
    key.internalBeginGenerate(521, 19, 384, 18);
    key.endGenerate("async-pass", "Async <async@example.org>", 5, false);
    assertEquals(19, key.getPublicKeyAlgorithm());
    assertEquals(SBPGPConstants.SB_PGP_CURVE_P256, key.getCurve());
    checkPrimary(key, "Async <async@example.org>", "async-pass", 5);
    checkSubkey(key, 18, 384, "async-pass", 5);
    assertEquals(SBPGPConstants.SB_PGP_CURVE_P384, key.getSubkey(0).getCurve());
  }

  @Test
  void generationRejectsBadRequests()
  {
    assertThrows(EElPGPUnsupportedAlgorithmException.class,
        () -> new TElPGPSecretKey().internalGenerate("p", 1024, 99, "x", false, 0));
    // 256 bits is refused for RSA, though the same size is accepted for ECDSA elsewhere.
    assertThrows(EElPGPUserException.class,
        () -> new TElPGPSecretKey().internalGenerate("p", 256, 1, "x", false, 0));
    // An unknown subkey algorithm is refused at begin, before anything is generated.
    assertThrows(EElPGPUnsupportedAlgorithmException.class,
        () -> new TElPGPSecretKey().internalBeginGenerate(1024, 1, 1024, 99));

    TElPGPSecretKey done = new TElPGPSecretKey();
    done.internalGenerate("p", 256, 19, "Once <once@example.org>", false, 0);
    byte[] id = done.keyID();
    // Generating again on a finished key throws, and the key ID is left unchanged.
    assertThrows(EElPGPKeyException.class, () -> done.internalGenerate("p", 256, 19, "Twice", false, 0));
    assertArrayEquals(id, done.keyID());

    // the public forms stay behind the licence gate
    TElPGPSecretKey gated = new TElPGPSecretKey();
    assertThrows(EElLicenseError.class, () -> gated.generate("p", 256, 19, "x", false, 0));
    assertThrows(EElLicenseError.class, () -> gated.generate("p", 256, 19, 256, 18, "x", 0));
    assertThrows(EElLicenseError.class, () -> gated.beginGenerate(256, 19, 256, 18));
    // Refused public calls still leave a public key object, with no user IDs.
    assertNotNull(gated.getPublicKey());
    assertEquals(0, gated.getPublicKey().getUserIDCount());
  }
}
