package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 10 and 11: loading and saving keyrings (armored, binary, TElStream, file, java.io stream)
 * and managing the keys in a keyring, with the GnuPG vector keys, behind the licence gate.
 */
class KeyringTest
{
  private static final HexFormat HEX = HexFormat.of().withUpperCase();
  private static final String ALICE_FP = "D81CBDE9DE27E0414B5B49A19B613DD7CCB3FF8D";
  private static final String BOB_FP = "B17F81F5C8933CFE011E34C2FD69C8C739FF5053";
  private static final String CAROL_FP = "06A77BE1DE3B60700D893CE67B321B88A6A86AD2";
  private static final List<String> PASSPHRASES = List.of("alice-pass", "bob-pass", "carol-pass");

  @TempDir
  Path dir;

  /** The vector public keyring plus the three armored secret keys, one armor block after another. */
  private static TElPGPKeyring vectorRing() throws Exception
  {
    ByteArrayOutputStream secrets = new ByteArrayOutputStream();
    for (String who : List.of("alice", "bob", "carol"))
      secrets.write(PGPTestSupport.resourceBytes("vectors/" + who + "-sec.asc"));
    TElPGPKeyring ring = new TElPGPKeyring();
    ring.internalLoad(PGPTestSupport.resource("vectors/pubring.asc"), PGPTestSupport.stream(secrets.toByteArray()), false);
    return ring;
  }

  /**
   * Checks that Ring holds exactly the three vector keys with their subkeys and user IDs; with
   * Passphrases, also that each secret part opens with its passphrase only.
   */
  private static void assertVectorKeys(TElPGPKeyring Ring, boolean Passphrases)
  {
    assertEquals(3, Ring.getSecretCount());
    assertEquals(3, Ring.getPublicCount());
    for (int i = 0; i < 3; i++)
    {
      TElPGPSecretKey key = Ring.getSecretKeys(i);
      String fp = HEX.formatHex(key.keyFP());
      int who = List.of(ALICE_FP, BOB_FP, CAROL_FP).indexOf(fp);
      assertTrue(who >= 0, fp);
      assertEquals(1, key.getSubkeyCount());
      assertEquals(1, key.getPublicKey().getUserIDCount());
      if (!Passphrases)
        continue;
      key.setPassphrase(PASSPHRASES.get(who));
      assertTrue(key.passphraseValid(), fp);
      key.setPassphrase("wrong");
      assertFalse(key.passphraseValid(), fp);
    }
  }

  private static byte[] save(TElPGPKeyring Ring, boolean Public, boolean Armor)
  {
    TElMemoryStream out = new TElMemoryStream();
    Ring.internalSave(Public ? out : null, Public ? null : out, Armor);
    return PGPTestSupport.bytes(out);
  }

  @Test
  void loadsAndSavesArmoredAndBinaryFromStreamsFilesAndJavaStreams() throws Exception
  {
    TElPGPKeyring ring = vectorRing();
    assertVectorKeys(ring, true);

    // Armored save, loaded back from TElStreams.
    byte[] armoredPub = save(ring, true, true);
    byte[] armoredSec = save(ring, false, true);
    assertTrue(new String(armoredPub, StandardCharsets.US_ASCII).startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----"));
    assertTrue(new String(armoredSec, StandardCharsets.US_ASCII).startsWith("-----BEGIN PGP PRIVATE KEY BLOCK-----"));
    TElPGPKeyring fromArmor = new TElPGPKeyring();
    fromArmor.internalLoad(PGPTestSupport.stream(armoredPub), PGPTestSupport.stream(armoredSec), false);
    assertVectorKeys(fromArmor, false);

    // Binary save: public and secret key packets, and the same bytes again after the reload, so
    // the secret parts checked above are the ones saved.
    byte[] binaryPub = save(ring, true, false);
    byte[] binarySec = save(ring, false, false);
    assertEquals(0x99, binaryPub[0] & 0xFF);
    assertEquals(0x95, binarySec[0] & 0xFF);
    assertArrayEquals(binaryPub, save(fromArmor, true, false));
    assertArrayEquals(binarySec, save(fromArmor, false, false));

    // Binary files through TElFileStream.
    Path pubFile = Files.write(dir.resolve("pub.gpg"), binaryPub);
    Path secFile = Files.write(dir.resolve("sec.gpg"), binarySec);
    TElFileStream pubIn = new TElFileStream(pubFile.toString(), "r", false);
    TElFileStream secIn = new TElFileStream(secFile.toString(), "r", false);
    TElPGPKeyring fromFiles = new TElPGPKeyring();
    try
    {
      fromFiles.internalLoad(pubIn, secIn, false);
    }
    finally
    {
      pubIn.Free();
      secIn.Free();
    }
    assertVectorKeys(fromFiles, false);
    assertArrayEquals(binarySec, save(fromFiles, false, false));

    // java.io streams, wrapped as the public load(InputStream, ...) wraps them.
    TElPGPKeyring fromJava = new TElPGPKeyring();
    fromJava.internalLoad(new TElMemoryStream(new ByteArrayInputStream(binaryPub)),
        new TElMemoryStream(new ByteArrayInputStream(armoredSec)), false);
    assertVectorKeys(fromJava, false);
    assertArrayEquals(binaryPub, save(fromJava, true, false));
  }

  @Test
  void refusesArmorWithBadChecksum()
  {
    String armored = new String(PGPTestSupport.resourceBytes("vectors/pubring.asc"), StandardCharsets.US_ASCII);
    int at = armored.lastIndexOf("\n=") + 2;
    String corrupted = armored.substring(0, at) + (armored.charAt(at) == 'A' ? 'B' : 'A') + armored.substring(at + 1);
    TElPGPKeyring ring = new TElPGPKeyring();
    assertThrows(EElPGPInvalidCRCException.class, () -> ring.internalLoad(
        PGPTestSupport.stream(corrupted.getBytes(StandardCharsets.US_ASCII)), null, false));
  }

  private static String ids(ArrayList Keys)
  {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < Keys.getCount(); i++)
    {
      Object key = Keys.getItem(i);
      byte[] id = key instanceof TElPGPCustomPublicKey ? ((TElPGPCustomPublicKey) key).keyID()
          : ((TElPGPCustomSecretKey) key).keyID();
      result.append(i == 0 ? "" : " ").append(key instanceof TElPGPCustomSecretKey ? "sec:" : "pub:").append(HEX.formatHex(id));
    }
    return result.toString();
  }

  private static String list(TElPGPKeyring Ring, boolean PublicOnly, String Template)
  {
    ArrayList keys = new ArrayList();
    Ring.listKeys(PublicOnly, Template, keys);
    return ids(keys);
  }

  @Test
  void managesKeys()
  {
    TElPGPKeyring ring = PGPTestSupport.keyring("vectors/pubring.asc", null);
    TElPGPSecretKey bob = PGPTestSupport.keyring(null, "vectors/bob-sec.asc").getSecretKeys(0);
    // Adding Bob's secret key absorbs his stand-alone public key; adding again merges.
    assertEquals(0, ring.addSecretKey(bob));
    assertEquals(0, ring.addSecretKey(bob));
    assertEquals(1, ring.getSecretCount());
    assertEquals(3, ring.getPublicCount());
    assertNotSame(bob, ring.getSecretKeys(0));
    assertEquals(2, ring.addPublicKey(ring.getPublicKeys(2)));

    // Finding by key ID (bytes, hex, 0x-hex, short hex), fingerprint and e-mail address.
    TElFindPublicKeyByIDResult byId = ring.findPublicKeyByID(HEX.parseHex("48585E34A1C4F88F"), 0);
    assertEquals(1, byId.Total);
    assertSame(ring.getSecretKeys(0).getPublicKey().getSubkey(0), byId.Key);
    assertEquals(ALICE_FP, HEX.formatHex(ring.findPublicKeyByID("9B613DD7CCB3FF8D", 0).Key.keyFP()));
    assertEquals(ALICE_FP, HEX.formatHex(ring.findPublicKeyByID("0x9B613DD7CCB3FF8D", 0).Key.keyFP()));
    assertNull(ring.findPublicKeyByID("0102030405060708", 0).Key);
    assertSame(ring.getSecretKeys(0), ring.findSecretKeyByID("FD69C8C739FF5053", 0).Key);
    assertSame(ring.getSecretKeys(0).getSubkey(0), ring.findSecretKeyByID(HEX.parseHex("48585E34A1C4F88F"), 0).Key);
    assertNull(ring.findSecretKeyByID("9B613DD7CCB3FF8D", 0).Key);
    assertEquals(CAROL_FP, HEX.formatHex(ring.findPublicKeyByFP(HEX.parseHex(CAROL_FP)).keyFP()));
    assertSame(ring.getSecretKeys(0), ring.findSecretKeyByFP(HEX.parseHex(BOB_FP)));
    assertNull(ring.findSecretKeyByFP(HEX.parseHex(ALICE_FP)));
    assertEquals(2, ring.findPublicKeyByEmailAddress("BOB@example.org", 0));
    assertEquals(-1, ring.findPublicKeyByEmailAddress("carol@example.org", 2));
    assertEquals(-1, ring.findPublicKeyByEmailAddress("ob@example.org", 0));
    assertEquals(0, ring.findSecretKeyByEmailAddress("bob@example.org", 0));
    assertEquals(-1, ring.findSecretKeyByEmailAddress("alice@example.org", 0));
    // a user ID that is the address alone: one character more is another address
    TElPGPUserID plain = new TElPGPUserID();
    plain.setName("dave@example.org");
    ring.getPublicKeys(1).addUserID(plain);
    assertEquals(1, ring.findPublicKeyByEmailAddress("dave@example.org", 0));
    assertEquals(-1, ring.findPublicKeyByEmailAddress("dave@example.or", 0));

    // Templates: user ID, key ID (long, short, 0x), fingerprint text, several templates.
    assertEquals("pub:9B613DD7CCB3FF8D", list(ring, true, "alice@example.org"));
    assertEquals("", list(ring, false, "alice@example.org"));
    assertEquals("sec:FD69C8C739FF5053", list(ring, false, "userid=bob@example.org"));
    assertEquals("pub:7B321B88A6A86AD2", list(ring, true, "keyid=A6A86AD2"));
    assertEquals("pub:1117A916FAF2C8F3", list(ring, true, "0x1117A916FAF2C8F3"));
    assertEquals("pub:9B613DD7CCB3FF8D", list(ring, true,
        "fp=d8:1c:bd:e9:de:27:e0:41:4b:5b:49:a1:9b:61:3d:d7:cc:b3:ff:8d"));
    assertEquals("", list(ring, true, "size=2048"));
    assertEquals("", list(ring, true, "userid="));
    ArrayList keys = new ArrayList();
    ring.listKeys(true, "userid=bob@example.org", true, keys);
    assertEquals("pub:FD69C8C739FF5053 pub:48585E34A1C4F88F", ids(keys));
    ring.listKeys(true, new String[] {"alice@example.org", "carol@example.org"}, false, keys);
    assertEquals("pub:9B613DD7CCB3FF8D pub:7B321B88A6A86AD2", ids(keys));
    ring.listKeys(true, new String[] {"alice@example.org", "keyid=CCB3FF8D"}, true, keys);
    assertEquals("pub:9B613DD7CCB3FF8D", ids(keys));
    ring.listKeys(true, new String[] {"alice@example.org", "carol@example.org"}, true, keys);
    assertEquals("", ids(keys));

    // Export copies every key.
    TElPGPKeyring copy = new TElPGPKeyring();
    ring.exportTo(copy);
    assertEquals(1, copy.getSecretCount());
    assertEquals(3, copy.getPublicCount());
    assertNotSame(ring.getSecretKeys(0), copy.getSecretKeys(0));
    assertEquals(BOB_FP, HEX.formatHex(copy.getSecretKeys(0).keyFP()));

    // Removing: a stand-alone public key; a secret key's public part stays unless asked.
    assertTrue(ring.removePublicKey(ring.getPublicKeys(0), false));
    assertEquals(2, ring.getPublicCount());
    assertEquals(-1, ring.findPublicKeyByEmailAddress("alice@example.org", 0));
    TElPGPPublicKey bobPublic = ring.getSecretKeys(0).getPublicKey();
    assertTrue(ring.removePublicKey(bobPublic, false));
    assertEquals(1, ring.getSecretCount());
    assertTrue(ring.removePublicKey(bobPublic, true));
    assertEquals(0, ring.getSecretCount());
    assertEquals(1, ring.getPublicCount());
    assertFalse(ring.removeSecretKey(bob));
    ring.addSecretKey(bob);
    assertTrue(ring.removeSecretKey(bob));
    assertEquals(0, ring.getSecretCount());
    assertEquals(CAROL_FP, HEX.formatHex(ring.getPublicKeys(0).keyFP()));

    copy.clear();
    assertEquals(0, copy.getPublicCount());
    assertEquals(0, copy.getSecretCount());
  }
}
