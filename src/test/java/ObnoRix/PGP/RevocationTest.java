/*
 * Makes each kind of direct-key and revocation signature with alice's vector secret key and checks
 * each one with the matching verify method on her public key. A revocation does not mark the user
 * ID or the key as revoked when it is made. Only adding the signature to that object flips
 * getRevoked, so making a revocation and attaching it are separate steps.
 */
package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Direct-key signatures and revocations of a user, a subkey, a direct-key signature and
 * the key itself, made with Alice's vector key and checked against it.
 */
class RevocationTest
{
  @Test
  void directSignaturesAndRevocationsVerify()
  {
    TElPGPSecretKey key = PGPTestSupport.keyring(null, "vectors/alice-sec.asc").getSecretKeys(0);
    key.setPassphrase("alice-pass");
    TElPGPPublicKey pub = key.getPublicKey();
    TElPGPUserID user = pub.getUserID(0);
    TElPGPPublicSubkey subkey = pub.getSubkey(0);

    TElPGPSignature direct = new TElPGPSignature();
    key.directSign(pub, direct);
    assertEquals(0x1F, direct.getSignatureClass());
    assertTrue(pub.directVerify(pub, direct));
    // The direct signature is tied to the primary key: checking it against the subkey returns
    // false, and passing it to revocationVerify throws instead of returning false.
    assertFalse(pub.directVerify(subkey, direct));
    assertThrows(EElPGPInvalidSignatureException.class, () -> pub.revocationVerify(pub, direct));

    TElPGPSignature userRevocation = new TElPGPSignature();
    // The user's first signature is passed as the signature this revocation refers to.
    key.revoke(pub, user, userRevocation, user.getSignature(0));
    assertEquals(0x30, userRevocation.getSignatureClass());
    assertTrue(pub.revocationVerify(pub, user, userRevocation));
    assertFalse(user.getRevoked());
    user.addSignature(userRevocation);
    assertTrue(user.getRevoked());

    TElPGPSignature subkeyRevocation = new TElPGPSignature();
    key.revoke(subkey, subkeyRevocation);
    assertEquals(0x28, subkeyRevocation.getSignatureClass());
    assertTrue(pub.revocationVerify(subkey, subkeyRevocation));
    // Attaching the revocation to the subkey is what makes getRevoked return true below.
    subkey.addSignature(subkeyRevocation);
    assertTrue(subkey.getRevoked());

    TElPGPSignature directRevocation = new TElPGPSignature();
    // Revokes the direct signature made above; it is checked with directRevocationVerify, not with
    // revocationVerify.
    key.directRevoke(pub, directRevocation, direct);
    assertEquals(0x30, directRevocation.getSignatureClass());
    assertTrue(pub.directRevocationVerify(pub, directRevocation));

    TElPGPSignature keyRevocation = new TElPGPSignature();
    key.revoke(pub, keyRevocation);
    assertEquals(0x20, keyRevocation.getSignatureClass());
    assertTrue(pub.revocationVerify(pub, keyRevocation));
    assertFalse(pub.getRevoked());
    pub.addSignature(keyRevocation);
    assertTrue(pub.getRevoked());
  }
}
