/*
 * Generates a primary key and a subkey, has the subkey make a back-signature over the primary key,
 * and has the primary key make a binding that embeds it. It then adds the subkey and verifies both
 * signatures. The back-signature's hash is recomputed here from the packets the key writes and
 * compared with the signature's stored left bits. The key is then saved and reloaded, the binding
 * and embedded signature are verified again, a vector key's binding is checked, and the subkey is
 * removed. A second test builds the same binding over carol's key with a generated subkey.
 */
package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElMemoryStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.junit.jupiter.api.Test;

/**
 * A subkey added with its binding signature (and the subkey's embedded back-signature),
 * the binding checked before and after a keyring round trip, and the subkey removed.
 */
class SubkeyTest
{
  /** The bytes Entity writes under the given write flags (3: hashed key form, 9: hashed signature part). */
  private static byte[] packet(TElPGPEntity Entity, int Flags)
  {
    TElMemoryStream out = new TElMemoryStream();
    // Flags are reset to 0 after the save, so later saves of the same entity write their normal
    // form.
    Entity.setWriteFlags(Flags);
    Entity.saveToStream(out);
    Entity.setWriteFlags(0);
    return PGPTestSupport.bytes(out);
  }

  /** SHA-1 over two key packets and a v4 signature's hashed part with its trailer. */
  private static byte[] sha1(byte[] First, byte[] Second, byte[] Hashed)
  {
    try
    {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(First);
      md.update(Second);
      md.update(Hashed);
      // The v4 trailer is version 4, then 0xFF, then the hashed length as four big-endian bytes.
      // Only the low two bytes are filled, which covers hashed parts under 64 KiB; a 40-byte part,
      // for example, gives 4, FF, 0, 0, 0, 40.
      md.update(new byte[] {4, (byte) 0xff, 0, 0, (byte) (Hashed.length >> 8), (byte) Hashed.length});
      return md.digest();
    }
    catch (NoSuchAlgorithmException e)
    {
      // Every Java platform must provide SHA-1, so reaching this is not expected.
      throw new IllegalStateException(e);
    }
  }

  @Test
  void subkeyIsBoundVerifiedAndRemoved()
  {
    TElPGPSecretKey key = new TElPGPSecretKey();
    key.internalGenerate("pass", 1024, 1, "Primary <primary@example.org>", false, 0);
    key.setPassphrase("pass");
    TElPGPPublicKey pub = key.getPublicKey();
    TElPGPSecretSubkey sub = new TElPGPSecretSubkey();
    sub.internalGenerate("pass", 1024, 1, false, 0);
    sub.setPassphrase("pass");

    TElPGPSignature back = new TElPGPSignature();
    // The subkey signs first, because the binding below embeds this back-signature.
    sub.sign(pub, back, null);
    // 0x19 and 0x18 are the OpenPGP primary-key binding and subkey binding signature types.
    assertEquals(0x19, back.getSignatureClass());
    TElPGPSignature binding = new TElPGPSignature();
    key.sign(sub.getPublicKey(), binding, back);
    assertEquals(0x18, binding.getSignatureClass());
    // Binding the primary key to itself is rejected with a user exception.
    assertThrows(EElPGPUserException.class, () -> key.sign(pub, new TElPGPSignature(), null));
    // The binding is attached before addSubkey, so the bound copy carries it as signature 0.
    sub.getPublicKey().addSignature(binding);
    assertEquals(0, key.addSubkey(sub));
    assertEquals(1, pub.getSubkeyCount());
    TElPGPPublicSubkey bound = pub.getSubkey(0);
    assertArrayEquals(sub.keyFP(), bound.keyFP());
    assertTrue(pub.verify(bound, bound.getSignature(0)));
    assertTrue(bound.verify(pub, back));
    // The back-signature covers the primary key, then the subkey (RFC 4880 5.2.4), as GnuPG checks.
    byte[] digest = sha1(packet(pub.FKey, 3), packet(sub.getPublicKey().FKey, 3), packet(back.FSignature, 9));
    // A signature stores the first two bytes of its hash as left bits. The recomputed SHA-1's
    // first two bytes, joined big-endian, must equal them; bytes 0xAB and 0xCD, for example, give
    // 0xABCD.
    assertEquals(((digest[0] & 0xff) << 8) | (digest[1] & 0xff), back.FSignature.getLeftBits() & 0xffff);

    TElMemoryStream pubOut = new TElMemoryStream();
    TElPGPKeyring ring = new TElPGPKeyring();
    ring.addSecretKey(key);
    // Only the public output is read back; the secret output goes to a stream that is discarded.
    ring.internalSave(pubOut, new TElMemoryStream(), false);
    TElPGPKeyring loadedRing = new TElPGPKeyring();
    loadedRing.internalLoad(PGPTestSupport.stream(PGPTestSupport.bytes(pubOut)), null, false);
    TElPGPPublicKey loaded = loadedRing.getPublicKeys(0);
    TElPGPPublicSubkey loadedSub = loaded.getSubkey(0);
    TElPGPSignature loadedBinding = loadedSub.getSignature(0);
    assertTrue(loaded.verify(loadedSub, loadedBinding));
    // The back-signature must survive the round trip inside the binding's subpackets; it is
    // rebuilt as a signature of its own so it can be verified.
    TElPGPEmbeddedSignatureSignatureSubpacket embedded = (TElPGPEmbeddedSignatureSignatureSubpacket)
        loadedBinding.getExtensionByType(TSBPGPSignatureExtension.seEmbeddedSig, 0);
    assertTrue(loadedSub.verify(loaded, new TElPGPSignature(embedded.getSignature())));

    // A binding made by GnuPG verifies as well.
    TElPGPPublicKey alice = PGPTestSupport.keyring("vectors/alice-pub.asc", null).getPublicKeys(0);
    assertTrue(alice.verify(alice.getSubkey(0), alice.getSubkey(0).getSignature(0)));

    // Removing the subkey drops it from both the secret key and the public key, and a second
    // removal at index 0 returns false.
    assertTrue(key.removeSubkey(0));
    assertEquals(0, key.getSubkeyCount());
    assertEquals(0, pub.getSubkeyCount());
    assertFalse(key.removeSubkey(0));
  }

  @Test
  void ecdsaSigningSubkeyBindingCarriesItsBackSignature()
  {
    TElPGPSecretKey carol = PGPTestSupport.secretKey("carol");
    carol.setPassphrase("carol-pass");
    TElPGPSecretSubkey sub = new TElPGPSecretSubkey();
    sub.internalGenerate("pass", 256, 19, false, 0);
    sub.setPassphrase("pass");
    TElPGPSignature back = new TElPGPSignature();
    sub.sign(carol.getPublicKey(), back, null);
    TElPGPSignature binding = new TElPGPSignature();
    carol.sign(sub.getPublicKey(), binding, back);
    // The binding verifies before any embedded subpacket is looked up, so the back-signature is
    // checked separately below.
    assertTrue(carol.getPublicKey().verify(sub.getPublicKey(), binding));
    TElPGPEmbeddedSignatureSignatureSubpacket embedded = (TElPGPEmbeddedSignatureSignatureSubpacket)
        binding.getExtensionByType(TSBPGPSignatureExtension.seEmbeddedSig, 0);
    assertNotNull(embedded);
    assertTrue(sub.getPublicKey().verify(carol.getPublicKey(), new TElPGPSignature(embedded.getSignature())));
  }
}
