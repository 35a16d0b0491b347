/*
 * Exercises secret-key passphrase checking and re-protection, using a fresh copy of Alice's vector
 * key in most tests and a generated version 3 key in one. Each test sets a passphrase on the key
 * before it checks, signs or changes protection, then probes the result with passphraseValid or a
 * sign-and-verify round trip. After a change of protection, the old passphrase fails and only the
 * new one opens the key. Failed changes are expected to leave the encrypted key bytes and the
 * protection settings as they were.
 */
package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Passphrase checks and changes on secret keys: passphraseValid, changePassphrase and
 * changeProtection (none, low, normal, high; other cipher and hash), after which the key signs
 * with the new passphrase only. Uses the GnuPG vector key of Alice (S2K type 3, usage 254).
 */
class PassphraseTest
{
  /** Alice's secret key, loaded from the vector file. */
  private static TElPGPSecretKey alice()
  {
    TElPGPKeyring keyring = PGPTestSupport.keyring(null, "vectors/alice-sec.asc");
    // Checking for exactly one secret key makes sure that index 0 is Alice's key and not some
    // other entry.
    assertEquals(1, keyring.getSecretCount());
    return keyring.getSecretKeys(0);
  }

  /** Signs DATA with Key under Passphrase and tells whether Verifier accepts the signature. */
  private static boolean signAndVerify(TElPGPSecretKey Key, String Passphrase, TElPGPCustomPublicKey Verifier)
  {
    // The passphrase stays set on Key after this returns, so a later passphraseValid call sees
    // this value unless the caller resets it.
    Key.setPassphrase(Passphrase);
    TElPGPSignature sig = new TElPGPSignature();
    // Algorithm 8 is the same SHA-256 that PGPTestSupport.sign uses.
    Key.sign(PGPTestSupport.hash(8), sig, 0);
    assertTrue(sig.isDocumentSignature());
    // The verifier hashes with the algorithm recorded in the signature, so it works whatever hash
    // the key chose.
    return Verifier.verify(PGPTestSupport.hash(sig.getHashAlgorithm()), sig);
  }

  @Test
  void vectorKeyPassphraseIsChecked()
  {
    TElPGPSecretKey key = alice();
    assertEquals(TSBPGPProtectionType.ptHigh, key.getProtection());
    assertEquals(7, key.getEncryptionAlgorithm());
    assertEquals(2, key.getHashAlgorithm());
    key.setPassphrase("alice-pass");
    assertTrue(key.passphraseValid());
    key.setPassphrase("alice-pas");
    assertFalse(key.passphraseValid());
    key.getSubkey(0).setPassphrase("alice-pass");
    assertTrue(key.getSubkey(0).passphraseValid());

    // A wrong passphrase makes signing throw rather than return false.
    assertThrows(EElPGPUserException.class, () -> signAndVerify(key, "wrong", key.getPublicKey()));
    TElPGPPublicKey vectorPublic = PGPTestSupport.keyring("vectors/alice-pub.asc", null).getPublicKeys(0);
    // Equal fingerprints mean the verify below checks the signature against the published public
    // key, not just against the key's own copy.
    assertArrayEquals(key.keyFP(), vectorPublic.keyFP());
    assertTrue(signAndVerify(key, "alice-pass", vectorPublic));
  }

  @Test
  void changePassphraseKeepsCipherAndHash()
  {
    TElPGPSecretKey key = alice();
    key.setPassphrase("alice-pass");
    // Changing only the passphrase and type keeps the loaded cipher 7 and hash 2, as the next
    // asserts check.
    key.changePassphrase("new-pass", TSBPGPProtectionType.ptNormal);
    assertEquals(TSBPGPProtectionType.ptNormal, key.getProtection());
    assertEquals(7, key.getEncryptionAlgorithm());
    assertEquals(2, key.getHashAlgorithm());
    key.setPassphrase("alice-pass");
    assertFalse(key.passphraseValid());
    assertThrows(EElPGPUserException.class, () -> signAndVerify(key, "alice-pass", key.getPublicKey()));
    assertTrue(signAndVerify(key, "new-pass", key.getPublicKey()));
  }

  @Test
  void changeProtectionToEachTypeCipherAndHash()
  {
    TElPGPSecretKey key = alice();
    TSBPGPProtectionType[] types = {TSBPGPProtectionType.ptLow, TSBPGPProtectionType.ptNormal,
        TSBPGPProtectionType.ptHigh, TSBPGPProtectionType.ptNone};
    // Row i applies to types[i]; the ptNone row uses cipher 0 because nothing is encrypted.
    int[][] algorithms = {{3, 8}, {9, 10}, {2, 3}, {0, 2}}; // {cipher, hash} per type
    String current = "alice-pass";
    for (int i = 0; i < types.length; i++)
    {
      String next = "pass-" + types[i];
      key.setPassphrase(current);
      key.changeProtection(next, types[i], algorithms[i][0], algorithms[i][1]);
      assertEquals(types[i], key.getProtection());
      assertEquals(algorithms[i][0], key.getEncryptionAlgorithm());
      assertEquals(algorithms[i][1], key.getHashAlgorithm());
      key.setPassphrase(current);
      // The old passphrase still passes only after a switch to ptNone, because an unprotected key
      // then checks no passphrase.
      assertEquals(types[i] == TSBPGPProtectionType.ptNone, key.passphraseValid());
      key.setPassphrase(next);
      assertTrue(key.passphraseValid());
      assertTrue(signAndVerify(key, next, key.getPublicKey()));
      current = next;
    }
    // back from no protection to a passphrase
    key.changeProtection("again", TSBPGPProtectionType.ptHigh, 7, 8);
    // Once the key is protected again, the last passphrase from the loop must no longer open it.
    key.setPassphrase("pass-ptNone");
    assertFalse(key.passphraseValid());
    assertTrue(signAndVerify(key, "again", key.getPublicKey()));
  }

  @Test
  void changeProtectionOfVersion3Key()
  {
    TElPGPSecretKey key = new TElPGPSecretKey();
    // The generated key is version 3, which the next line asserts.
    key.internalGenerate("v3-pass", 1024, 1, "V3 <v3@example.org>", true, 0);
    assertEquals(3, key.getVersion());
    key.setPassphrase("v3-pass");
    key.changeProtection("v3-new", TSBPGPProtectionType.ptNormal, 7, 1);
    // For this version 3 key, a request for ptNormal ends up as ptLow.
    assertEquals(TSBPGPProtectionType.ptLow, key.getProtection());
    assertEquals(7, key.getEncryptionAlgorithm());
    key.setPassphrase("v3-pass");
    assertFalse(key.passphraseValid());
    assertTrue(signAndVerify(key, "v3-new", key.getPublicKey()));
    // version 3 keys take only the old ciphers
    key.setPassphrase("v3-new");
    // Cipher 8 is refused for a version 3 key, and the asserts that follow show that the key and
    // its passphrase are left unchanged.
    assertThrows(EElPGPUnsupportedAlgorithmException.class,
        () -> key.changeProtection("x", TSBPGPProtectionType.ptLow, 8, 1));
    assertEquals(7, key.getEncryptionAlgorithm());
    assertTrue(key.passphraseValid());
  }

  @Test
  void changeProtectionRefusesBadInput()
  {
    TElPGPSecretKey key = alice();
    // The clone is a snapshot taken before the failing calls, so the bytes can be compared
    // afterwards.
    byte[] encrypted = key.FKey.getEncryptedKey().clone();
    key.setPassphrase("wrong");
    assertThrows(EElPGPUserException.class, () -> key.changePassphrase("n", TSBPGPProtectionType.ptNormal));
    assertArrayEquals(encrypted, key.FKey.getEncryptedKey());
    assertEquals(TSBPGPProtectionType.ptHigh, key.getProtection());

    key.setPassphrase("alice-pass");
    // An unknown cipher (99) and then an unknown hash (99) must each be refused before anything is
    // re-encrypted.
    assertThrows(EElPGPUnsupportedAlgorithmException.class,
        () -> key.changeProtection("n", TSBPGPProtectionType.ptNormal, 99, 2));
    assertThrows(EElPGPUnsupportedAlgorithmException.class,
        () -> key.changeProtection("n", TSBPGPProtectionType.ptNormal, 7, 99));
    assertArrayEquals(encrypted, key.FKey.getEncryptedKey());

    // an empty passphrase means no protection, whatever type is asked for
    key.changeProtection("", TSBPGPProtectionType.ptHigh, 9, 8);
    assertEquals(TSBPGPProtectionType.ptNone, key.getProtection());
    assertEquals(0, key.getEncryptionAlgorithm());
    // With no protection, the key signs under any passphrase.
    assertTrue(signAndVerify(key, "anything", key.getPublicKey()));

    // A new key that holds no key material refuses a passphrase change with a key error.
    assertThrows(EElPGPKeyException.class,
        () -> new TElPGPSecretKey().changePassphrase("x", TSBPGPProtectionType.ptNormal));
  }
}
