package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Saving one key (armored and binary, to a stream and to a file) and loading it back.
 * saveToStream/loadFromStream go through the keyring's gated save/load, so the tests take the
 * same steps with the keyring's internalSave/internalLoad. Also the armor's CRC-24.
 */
class KeySaveLoadTest
{
  @Test
  void savedKeysLoadBackWithTheSameFingerprintUserIDsAndSubkeys(@TempDir Path Dir)
  {
    TElPGPKeyring vectors = PGPTestSupport.keyring("vectors/alice-pub.asc", "vectors/alice-sec.asc");
    TElPGPSecretKey secret = vectors.getSecretKeys(0);
    TElPGPPublicKey pub = vectors.getPublicKeys(0);
    assertThrows(EElLicenseError.class, () -> secret.saveToStream(new TElMemoryStream(), true));

    for (boolean armor : new boolean[] {true, false})
    {
      byte[] saved = saveSecret(secret, new TElMemoryStream(), armor);
      assertTrue(armor ? ascii(saved).startsWith("-----BEGIN PGP PRIVATE KEY BLOCK-----") : (saved[0] & 0xBC) == 0x94);
      TElPGPSecretKey loaded = loadSecret(PGPTestSupport.stream(saved));
      assertSameKey(secret.getPublicKey(), loaded.getPublicKey());
      loaded.setPassphrase("alice-pass");
      assertTrue(loaded.passphraseValid());

      saved = savePublic(pub, new TElMemoryStream(), armor);
      assertTrue(armor ? ascii(saved).startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----") : (saved[0] & 0xBC) == 0x98);
      TElPGPPublicKey loadedPub = loadPublic(PGPTestSupport.stream(saved));
      assertSameKey(pub, loadedPub);
      assertEquals(pub.getUserID(0).getSignatureCount(), loadedPub.getUserID(0).getSignatureCount());
    }

    // saveToFile / loadFromFile: the same through a TElFileStream.
    String file = Dir.resolve("alice.gpg").toString();
    TElFileStream out = new TElFileStream(file, "rw", false);
    saveSecret(secret, out, false);
    out.Free();
    TElFileStream in = new TElFileStream(file, "r", false);
    TElPGPSecretKey loaded = loadSecret(in);
    in.Free();
    assertSameKey(secret.getPublicKey(), loaded.getPublicKey());
  }

  @Test
  void keyFlagsWithTheAuthenticationBitReadAndSaveAsGnuPGWroteThem()
  {
    // GnuPG's key with usage cert, sign and auth: key flags 0x23
    TElPGPPublicKey pub = PGPTestSupport.keyring("vectors/dave-pub.asc", null).getPublicKeys(0);
    TElPGPKeyFlagsSignatureSubpacket flags = (TElPGPKeyFlagsSignatureSubpacket)
        pub.getUserID(0).getSignature(0).getExtensionByType(TSBPGPSignatureExtension.seKeyFlags, 0);
    assertTrue(flags.getCertifyOtherKeys() && flags.getSignData());
    assertFalse(flags.getGroupKey() || flags.getSplitKey() || flags.getEncryptData());
    TElPGPPublicKey back = loadPublic(PGPTestSupport.stream(savePublic(pub, new TElMemoryStream(), false)));
    assertTrue(back.verify(back, back.getUserID(0), back.getUserID(0).getSignature(0)));
  }

  @Test
  void armoredKeyCarriesTheCrc24OfItsData()
  {
    byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
    assertEquals(0x21CF02, SBPGPUtils.crc24(check, 0, check.length, 0xB704CE));
    assertEquals(0x21CF02, crc24(check));

    TElPGPPublicKey pub = PGPTestSupport.keyring("vectors/alice-pub.asc", null).getPublicKeys(0);
    String text = ascii(savePublic(pub, new TElMemoryStream(), true));
    String[] lines = text.split("\r?\n");
    StringBuilder body = new StringBuilder();
    int i = 1;
    while (!lines[i].isEmpty())
      i++;
    while (!lines[++i].startsWith("="))
      body.append(lines[i]);
    byte[] data = Base64.getDecoder().decode(body.toString());
    byte[] crc = Base64.getDecoder().decode(lines[i].substring(1));
    assertEquals(crc24(data), ((crc[0] & 0xFF) << 16) | ((crc[1] & 0xFF) << 8) | (crc[2] & 0xFF));

    // The same armor with another CRC is refused when loading.
    String other = Base64.getEncoder().encodeToString(new byte[] {crc[0], crc[1], (byte) (crc[2] ^ 1)});
    String broken = text.replace("\n" + lines[i], "\n=" + other);
    assertThrows(EElPGPInvalidCRCException.class,
        () -> new TElPGPKeyring().internalLoad(PGPTestSupport.stream(broken.getBytes(StandardCharsets.US_ASCII)), null, true));
  }

  /** TElPGPSecretKey.saveToStream after its checks; the keyring's save is taken behind the gate. */
  private static byte[] saveSecret(TElPGPSecretKey Key, TElStream Stream, boolean Armor)
  {
    byte oldFlags = Key.getWriteFlags();
    Key.setWriteFlags((byte) 1);
    TElPGPKeyring keyring = new TElPGPKeyring();
    keyring.setWriteTrust(false);
    keyring.addSecretKey(Key);
    keyring.setArmorBoundary(Key.getArmorBoundary());
    keyring.getArmorHeaders().assign(Key.getArmorHeaders());
    keyring.internalSave(null, Stream, Armor);
    Key.setWriteFlags(oldFlags);
    return PGPTestSupport.bytes(Stream);
  }

  /** TElPGPPublicKey.saveToStream after its checks; the keyring's save is taken behind the gate. */
  private static byte[] savePublic(TElPGPPublicKey Key, TElStream Stream, boolean Armor)
  {
    TElPGPKeyring keyring = new TElPGPKeyring();
    keyring.setWriteTrust(false);
    keyring.addPublicKey(Key);
    keyring.setArmorBoundary(Key.getArmorBoundary());
    keyring.getArmorHeaders().assign(Key.getArmorHeaders());
    keyring.internalSave(Stream, null, Armor);
    return PGPTestSupport.bytes(Stream);
  }

  /** TElPGPSecretKey.loadFromStream with the keyring's load behind the gate. */
  private static TElPGPSecretKey loadSecret(TElStream Stream)
  {
    TElPGPKeyring keyring = new TElPGPKeyring();
    keyring.internalLoad(null, Stream, true);
    TElPGPSecretKey result = new TElPGPSecretKey();
    result.assign(keyring.getSecretKeys(0));
    return result;
  }

  /** TElPGPPublicKey.loadFromStream with the keyring's load behind the gate. */
  private static TElPGPPublicKey loadPublic(TElStream Stream)
  {
    TElPGPKeyring keyring = new TElPGPKeyring();
    keyring.internalLoad(Stream, null, true);
    TElPGPPublicKey result = new TElPGPPublicKey();
    result.assign(keyring.getPublicKeys(0));
    return result;
  }

  private static void assertSameKey(TElPGPPublicKey Expected, TElPGPPublicKey Actual)
  {
    assertArrayEquals(Expected.keyFP(), Actual.keyFP());
    assertEquals(userIDs(Expected), userIDs(Actual));
    assertEquals(Expected.getSubkeyCount(), Actual.getSubkeyCount());
    for (int i = 0; i < Expected.getSubkeyCount(); i++)
      assertArrayEquals(Expected.getSubkey(i).keyFP(), Actual.getSubkey(i).keyFP());
  }

  private static List<String> userIDs(TElPGPPublicKey Key)
  {
    List<String> result = new ArrayList<>();
    for (int i = 0; i < Key.getUserIDCount(); i++)
      result.add(Key.getUserID(i).getName());
    return result;
  }

  private static String ascii(byte[] Data)
  {
    return new String(Data, StandardCharsets.US_ASCII);
  }

  /** CRC-24 of RFC 4880 section 6.1, bit by bit. */
  private static int crc24(byte[] Data)
  {
    int crc = 0xB704CE;
    for (byte b : Data)
    {
      crc ^= (b & 0xFF) << 16;
      for (int i = 0; i < 8; i++)
      {
        crc <<= 1;
        if ((crc & 0x1000000) != 0)
          crc ^= 0x1864CFB;
      }
    }
    return crc & 0xFFFFFF;
  }
}
