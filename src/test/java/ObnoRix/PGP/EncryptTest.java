/*
 * Round-trips encrypted messages through TElPGPWriter and TElPGPReader across recipient key types,
 * passphrase-only and key-plus-passphrase encryption, every compression setting, armor and the
 * MDC. Each round trip checks the plaintext and what the reader reports. The writer and reader
 * helpers fix the message passphrase and the filename. The reader's OnEncrypted handler copies the
 * integrity and passphrase flags into a Seen record for the assertions. Further tests pack files
 * into a tar literal that the reader unpacks to disk, give a count beyond the end of the data, and
 * write an over-long filename.
 */
package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TElPGPWriter encrypts to the vector public keys and to passphrases, compressed or not,
 * armored or binary, with or without the MDC, and several files as a tar literal; TElPGPReader
 * reads every result back.
 */
class EncryptTest
{
  private static final byte[] TEXT = PGPTestSupport.resourceBytes("vectors/text.txt");

  /** What the reader reported for one message. */
  private static final class Seen
  {
    /**
     * Copied from the mdc flag of the reader's encrypted event.
     */
    boolean integrityProtected;
    /**
     * Copied from the passphrase flag of the same event.
     */
    boolean passphraseUsed;
  }

  /**
   * Compression 0 both turns compression off and is passed on as the algorithm. The passphrase
   * "msg-pass" is added every time, but Type decides whether it is used. Recipients is null for
   * passphrase-only messages.
   */
  private static TElPGPWriter writer(TElPGPKeyring Recipients, TSBPGPEncryptionType Type, int Compression,
      boolean Armor, boolean Mdc)
  {
    TElPGPWriter result = new TElPGPWriter();
    result.setEncryptingKeys(Recipients);
    result.setEncryptionType(Type);
    result.getPassphrases().add("msg-pass");
    result.setCompress(Compression != 0);
    result.setCompressionAlgorithm(Compression);
    result.setArmor(Armor);
    result.setUseNewFeatures(Mdc);
    result.setFilename("text.txt");
    return result;
  }

  /** A reader that answers the vector key passphrases and the message passphrase. */
  private static TElPGPReader reader(TElPGPKeyring Keys, String KeyPass, Seen Seen)
  {
    TElPGPReader result = new TElPGPReader();
    result.setDecryptingKeys(Keys);
    // Every key request gets KeyPass, so each reader serves one recipient.
    result.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent((sender, key, pass, cancel) -> pass.value = KeyPass));
    result.setOnPassphrase(new TSBPGPPassphraseEvent((sender, pass, cancel) -> pass.value = "msg-pass"));
    // Each decrypt overwrites both fields, so each message needs its own Seen.
    result.setOnEncrypted(new TSBPGPEncryptedEvent((sender, ids, mdc, passphrase) -> {
      Seen.integrityProtected = mdc;
      Seen.passphraseUsed = passphrase;
    }));
    return result;
  }

  @Test
  void encryptsToEachKeyTypeAndPassphraseInEveryForm()
  {
    // recipient key (null: none), passphrase?, compression (0 none, 1 ZIP, 2 ZLIB, 3 BZip2), armor, MDC;
    // a message with both is read with the passphrase alone
    Object[][] cases = {
      {"alice", false, 1, true, true},
      {"bob", false, 3, false, true},
      {"carol", false, 2, true, false},
      {null, true, 0, false, true},
      {"alice", true, 3, true, true},
    };
    // Example: the last row encrypts to Alice's public key and to the passphrase (etBoth), with
    // BZip2, armor and MDC. Because byPassphrase is true, its reader gets no keyring, so it must
    // open the message with "msg-pass" and report passphraseUsed true.
    for (Object[] c : cases)
    {
      String who = (String) c[0];
      boolean byPassphrase = (Boolean) c[1];
      int compression = (Integer) c[2];
      boolean armor = (Boolean) c[3];
      boolean mdc = (Boolean) c[4];
      // For the passphrase-only row, who is null, so the label starts with "null".
      String label = who + "/" + byPassphrase + "/" + compression;
      // No recipient gives etPassphrase. A recipient plus the passphrase flag gives etBoth.
      // Anything else gives etPublicKey.
      TElPGPWriter writer = writer(who == null ? null : PGPTestSupport.keyring("vectors/" + who + "-pub.asc", null),
          who == null ? TSBPGPEncryptionType.etPassphrase
              : byPassphrase ? TSBPGPEncryptionType.etBoth : TSBPGPEncryptionType.etPublicKey,
          compression, armor, mdc);
      TElMemoryStream message = new TElMemoryStream();
      writer.internalEncrypt(PGPTestSupport.stream(TEXT), message, 0);
      byte[] encrypted = PGPTestSupport.bytes(message);
      // ISO-8859-1 maps every byte to one char, so binary output decodes without error and only
      // the armor header decides startsWith.
      assertEquals(armor, new String(encrypted, StandardCharsets.ISO_8859_1).startsWith("-----BEGIN PGP MESSAGE-----"), label);

      Seen seen = new Seen();
      // For the passphrase-only row the key passphrase becomes "null-pass", which goes unused
      // because no keyring is given.
      TElPGPReader reader = reader(byPassphrase ? null : PGPTestSupport.keyring(null, "vectors/" + who + "-sec.asc"),
          who + "-pass", seen);
      TElMemoryStream out = new TElMemoryStream();
      reader.setOutputStream(out);
      reader.internalDecryptAndVerify(PGPTestSupport.stream(encrypted), 0);
      assertArrayEquals(TEXT, PGPTestSupport.bytes(out), label);
      // the compressing stream writes ZLIB (2) as ZIP (1)
      assertEquals(compression == 2 ? 1 : compression, reader.getCompressionAlgorithm(), label);
      assertEquals(mdc, seen.integrityProtected, label);
      assertEquals(byPassphrase, seen.passphraseUsed, label);
    }
  }

  @Test
  void packsSeveralFilesAsTarThatTheReaderWritesOutAsFiles(@TempDir Path Dir) throws Exception
  {
    // Files sit in the JUnit temp directory and are listed by full path.
    Path first = Files.write(Dir.resolve("first.txt"), TEXT);
    Path second = Files.write(Dir.resolve("second.bin"), new byte[] {0, 1, 2, (byte) 0xff});
    TElStringList names = new TElStringList();
    names.add(first.toString());
    names.add(second.toString());

    // encryptFiles with no streams: the files are opened by name and packed into a tar literal
    TElPGPWriter writer = writer(PGPTestSupport.keyring("vectors/alice-pub.asc", null),
        TSBPGPEncryptionType.etPublicKey, 2, false, true);
    Path message = Dir.resolve("files.pgp");
    TSBBoolean dispose = new TSBBoolean();
    TElFileStream out = new TElFileStream(message.toString(), "rw", false);
    // The writer's filename becomes the message name with a .tar extension, files.pgp → files.tar.
    // That is the name OnMultipleFilesFound reports.
    writer.setFilename(SBStrUtils.replaceExt(message.getFileName().toString(), ".tar"));
    // The file stream is freed before the same path is reopened for reading.
    writer.internalEncrypt(writer.packFilesToTar(names, (ArrayList) null, dispose), out, 0);
    out.Free();

    // decryptAndVerifyFile: file input, each tar entry goes to the file OnRequestOutputFile names
    Path outDir = Files.createDirectory(Dir.resolve("out"));
    TElPGPReader reader = reader(PGPTestSupport.keyring(null, "vectors/alice-sec.asc"), "alice-pass", new Seen());
    List<String> found = new java.util.ArrayList<>();
    // found gets the tar name first, then each entry's bare file name in tar order, as the last
    // assertions expect.
    reader.setOnMultipleFilesFound(new TSBPGPMultipleFilesFoundEvent((sender, tar, extract) -> found.add(tar)));
    reader.setOnRequestOutputFile(new TSBPGPRequestOutputFileEvent((sender, name, time, path) -> {
      found.add(name);
      // Each entry is written under outDir, which was created beforehand.
      path.value = outDir.resolve(name).toString();
    }));
    TElFileStream in = new TElFileStream(message.toString(), "r", false);
    // The field is set directly because the reader is handed an already open stream rather than a
    // file name.
    reader.FFileInput = true;
    reader.internalDecryptAndVerify(in, 0);
    in.Free();

    assertEquals(List.of("files.tar", "first.txt", "second.bin"), found);
    assertArrayEquals(TEXT, Files.readAllBytes(outDir.resolve("first.txt")));
    assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xff}, Files.readAllBytes(outDir.resolve("second.bin")));
  }

  @Test
  void packsNamedFilesBeyondTheGivenStreams(@TempDir Path Dir) throws Exception
  {
    // one stream for two names: the second file is opened by name
    Path second = Files.write(Dir.resolve("second.bin"), new byte[] {0, 1, 2, (byte) 0xff});
    TElStringList names = new TElStringList();
    // The bare name "first.txt" pairs with the one stream, so it need not exist on disk. The
    // second name has no stream and is read from its path.
    names.add("first.txt");
    names.add(second.toString());
    ArrayList streams = new ArrayList();
    streams.add(PGPTestSupport.stream(TEXT));
    TElPGPWriter writer = writer(PGPTestSupport.keyring("vectors/alice-pub.asc", null),
        TSBPGPEncryptionType.etPublicKey, 0, false, true);
    // The tar bytes are read as ISO-8859-1 so the entry names in its headers can be searched as
    // text.
    String tar = new String(PGPTestSupport.bytes(writer.packFilesToTar(names, streams, new TSBBoolean())),
        StandardCharsets.ISO_8859_1);
    assertTrue(tar.contains("first.txt") && tar.contains("second.bin"));
  }

  @Test
  void countPastTheEndOfTheDataEncryptsWhatIsThere()
  {
    TElPGPWriter writer = writer(PGPTestSupport.keyring("vectors/alice-pub.asc", null),
        TSBPGPEncryptionType.etPublicKey, 0, false, true);
    TElMemoryStream message = new TElMemoryStream();
    // The count asks for 100 bytes more than TEXT holds; the preemptive timeout fails the test
    // rather than letting the write hang.
    assertTimeoutPreemptively(java.time.Duration.ofSeconds(20),
        () -> writer.internalEncrypt(PGPTestSupport.stream(TEXT), message, TEXT.length + 100));
    TElPGPReader reader = reader(PGPTestSupport.keyring(null, "vectors/alice-sec.asc"), "alice-pass", new Seen());
    TElMemoryStream out = new TElMemoryStream();
    reader.setOutputStream(out);
    // This reader takes message itself, so message is rewound to its start first.
    message.setPosition(0);
    reader.internalDecryptAndVerify(message, 0);
    assertArrayEquals(TEXT, PGPTestSupport.bytes(out));
  }

  @Test
  void longFileNameIsCutTo255Bytes()
  {
    String name = "n".repeat(300);
    TElPGPWriter writer = writer(PGPTestSupport.keyring("vectors/alice-pub.asc", null),
        TSBPGPEncryptionType.etPublicKey, 0, false, true);
    writer.setFilename(name);
    TElMemoryStream message = new TElMemoryStream();
    writer.internalEncrypt(PGPTestSupport.stream(TEXT), message, 0);
    // A one-element array lets the lambda store the name.
    String[] seen = {null};
    TElPGPReader reader = reader(PGPTestSupport.keyring(null, "vectors/alice-sec.asc"), "alice-pass", new Seen());
    reader.setOnFileExtractionStart(new TSBPGPFileExtractionStartEvent((sender, file, time) -> seen[0] = file));
    reader.setOutputStream(new TElMemoryStream());
    message.setPosition(0);
    reader.internalDecryptAndVerify(message, 0);
    // Each "n" is one byte, so the 255-character prefix is exactly 255 bytes.
    assertEquals(name.substring(0, 255), seen[0]);
  }
}
