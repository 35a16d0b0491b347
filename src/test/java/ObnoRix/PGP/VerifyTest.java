/*
 * Checks that signatures verify against keyrings loaded from test resources, both clear-text
 * signed messages and detached signatures. Each test first builds a reader with the reader helper,
 * which sets the verifying keys and an OnSignatures handler that collects each reported validity
 * into a list. The test then runs internalDecryptAndVerify or internalVerifyDetached and compares
 * that list, and for clear-text messages the written output, with the expected values. Keys and
 * handler are set before the reader runs, because the handler only sees results reported after it
 * is installed.
 */
package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import ObnoRix.Base.TElMemoryStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Verifying GnuPG's clear-text signed messages (Reader, TElPGPClearTextVerifyingStream) and detached signatures.
 * Alice's RSA signatures (SHA-512) verifying also proves the PKCS#1 DigestInfo prefix.
 */
class VerifyTest
{
  /**
   * Read once when the class loads and shared by every test; tests that change it work on a copy
   * or clone.
   */
  private static final byte[] TEXT = PGPTestSupport.resourceBytes("vectors/text.txt");

  /** A reader verifying with PublicName; the validities OnSignatures reports are added to Vals. */
  private static TElPGPReader reader(String PublicName, List<TSBPGPSignatureValidity> Vals)
  {
    TElPGPReader result = new TElPGPReader();
    result.setVerifyingKeys(PGPTestSupport.keyring(PublicName, null));
    // The handler appends the validities of every call, so a reader used for several verifications
    // collects them in call order.
    result.setOnSignatures(new TSBPGPSignaturesEvent((sender, sigs, vals) -> Vals.addAll(Arrays.asList(vals))));
    return result;
  }

  @Test
  void clearTextSignedVectorsVerifyAndGiveTheText()
  {
    // the line break before the signature armor is not part of the signed text: text.txt without its last "\n"
    byte[] signedText = Arrays.copyOf(TEXT, TEXT.length - 1);
    // Both messages are checked against the same public keyring, so it must hold both signers'
    // keys.
    for (String name : new String[] {"vectors/clear-alice.asc", "vectors/clear-carol.asc"})
    {
      List<TSBPGPSignatureValidity> vals = new ArrayList<>();
      TElPGPReader reader = reader("vectors/pubring.asc", vals);
      TElMemoryStream out = new TElMemoryStream();
      reader.setOutputStream(out);
      reader.internalDecryptAndVerify(PGPTestSupport.resource(name), 0);
      // Exactly one svValid means each message carries one signature and its key was found.
      assertEquals(List.of(TSBPGPSignatureValidity.svValid), vals, name);
      assertArrayEquals(signedText, PGPTestSupport.bytes(out), name);
    }
  }

  @Test
  void changedClearTextIsCorrupted()
  {
    String msg = new String(PGPTestSupport.resourceBytes("vectors/clear-alice.asc"), StandardCharsets.UTF_8);
    List<TSBPGPSignatureValidity> vals = new ArrayList<>();
    TElPGPReader reader = reader("vectors/pubring.asc", vals);
    reader.setOutputStream(new TElMemoryStream());
    // Only the signed text changes and the armor stays whole, so the signature still parses and is
    // reported as svCorrupted instead of the reader throwing.
    reader.internalDecryptAndVerify(PGPTestSupport.stream(msg.replace("Hello", "Jello").getBytes(StandardCharsets.UTF_8)), 0);
    assertEquals(List.of(TSBPGPSignatureValidity.svCorrupted), vals);
  }

  @Test
  void clearTextMessageInUtf16OrUtf32Verifies()
  {
    // three UTF-8 bytes per euro sign, and a smiley outside the BMP (a surrogate pair in UTF-16)
    String text = "Prices: " + "\u20ac".repeat(100) + " \uD83D\uDE00\n";
    // Signs the UTF-8 text with Alice's secret key, and the event supplies its passphrase when the
    // key is unlocked.
    TElPGPWriter writer = new TElPGPWriter();
    writer.setSigningKeys(PGPTestSupport.keyring(null, "vectors/alice-sec.asc"));
    writer.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent((sender, key, pass, cancel) -> { pass.value = "alice-pass"; }));
    TElMemoryStream signed = new TElMemoryStream();
    writer.internalClearTextSign(PGPTestSupport.stream(text.getBytes(StandardCharsets.UTF_8)), signed, 0);
    // A byte order mark goes in front of the armored message, and the message is then re-encoded
    // in each of the four encodings below.
    String msg = "\uFEFF" + new String(PGPTestSupport.bytes(signed), StandardCharsets.UTF_8);
    for (String encoding : new String[] {"UTF-16BE", "UTF-16LE", "UTF-32BE", "UTF-32LE"})
    {
      List<TSBPGPSignatureValidity> vals = new ArrayList<>();
      TElPGPReader reader = reader("vectors/alice-pub.asc", vals);
      TElMemoryStream out = new TElMemoryStream();
      reader.setOutputStream(out);
      // a source that gives at most 21 bytes a read, so parts of characters arrive
      TElMemoryStream input = new TElMemoryStream()
      {
        @Override
        public int read(byte[] Buffer, int Offset, int Count)
        {
          // Since 21 is odd and not a multiple of 4 (21 = 10·2+1 = 5·4+1), UTF-16 and UTF-32 code
          // units are split across reads.
          return super.read(Buffer, Offset, Math.min(Count, 21));
        }
      };
      byte[] data = msg.getBytes(java.nio.charset.Charset.forName(encoding));
      input.write(data, 0, data.length);
      input.setPosition(0);
      // The timeout makes a reader that stalls on a split character fail the test instead of
      // hanging it.
      assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> reader.internalDecryptAndVerify(input, 0), encoding);
      assertEquals(List.of(TSBPGPSignatureValidity.svValid), vals, encoding);
      // The output has CRLF line endings: each "\n" of the signed text comes back as "\r\n".
      assertEquals(text.replace("\n", "\r\n"), new String(PGPTestSupport.bytes(out), StandardCharsets.UTF_8), encoding);
    }
  }

  @Test
  void cutClearTextMessageIsUnexpectedEnd()
  {
    String msg = new String(PGPTestSupport.resourceBytes("vectors/clear-alice.asc"), StandardCharsets.UTF_8);
    // cut inside the text, and inside the END line of the signature block
    for (int cut : new int[] {msg.indexOf("Hello") + 3, msg.indexOf("-----END") + 10})
    {
      List<TSBPGPSignatureValidity> vals = new ArrayList<>();
      TElPGPReader reader = reader("vectors/pubring.asc", vals);
      reader.setOutputStream(new TElMemoryStream());
      // The cut is counted in characters of the decoded message and then re-encoded as UTF-8: the
      // first keeps "Hel", the second keeps two characters past "-----END".
      byte[] cutMsg = msg.substring(0, cut).getBytes(StandardCharsets.UTF_8);
      EElPGPReaderException e = assertThrows(EElPGPReaderException.class,
          () -> reader.internalDecryptAndVerify(PGPTestSupport.stream(cutMsg), 0));
      assertEquals("Unexpected end of data", e.getMessage());
      // A message cut short reports no validity at all, only the exception.
      assertEquals(List.of(), vals);
    }
  }

  @Test
  void twoSignaturesInOneDetachedFileAreEachValid()
  {
    // Alice's armored signature made binary, followed by Bob's
    TElMemoryStream twoSigs = new TElMemoryStream();
    // Writes Alice's signature as binary packets into twoSigs, then Bob's binary signature is
    // appended after it.
    TElPGPReader.dearmorSignatures(null, PGPTestSupport.resource("vectors/text.txt.asc"), twoSigs, 0);
    byte[] bob = PGPTestSupport.resourceBytes("vectors/text.txt.bob.sig");
    twoSigs.write(bob, 0, bob.length);
    List<String> signers = new ArrayList<>();
    List<TSBPGPSignatureValidity> vals = new ArrayList<>();
    TElPGPReader reader = reader("vectors/pubring.asc", vals);
    // Replaces the handler set by reader(), so signer IDs and validities are paired index by index
    // for each reported signature.
    reader.setOnSignatures(new TSBPGPSignaturesEvent((sender, sigs, v) -> {
      for (int i = 0; i < sigs.length; i++)
      {
        signers.add(HexFormat.of().formatHex(sigs[i].signerKeyID()));
        vals.add(v[i]);
      }
    }));
    // The writes left the position at the end, so it is rewound before reading.
    twoSigs.setPosition(0);
    reader.internalVerifyDetached(PGPTestSupport.stream(TEXT), twoSigs, 0, 0);
    // Signers come back in file order, Alice's appended first.
    assertEquals(List.of("9b613dd7ccb3ff8d", "fd66e05a3ba41942"), signers);
    assertEquals(List.of(TSBPGPSignatureValidity.svValid, TSBPGPSignatureValidity.svValid), vals);
  }

  @Test
  void detachedVectorsAreValidCorruptedOrWithoutKey()
  {
    byte[] changed = TEXT.clone();
    changed[0] = 'J';
    List<TSBPGPSignatureValidity> vals = new ArrayList<>();
    TElPGPReader reader = reader("vectors/pubring.asc", vals);
    // Five calls each add one validity: the original text gives svValid for both signers, and the
    // first byte changed to 'J' gives svCorrupted for both.
    reader.internalVerifyDetached(PGPTestSupport.stream(TEXT), PGPTestSupport.resource("vectors/text.txt.asc"), 0, 0);
    reader.internalVerifyDetached(PGPTestSupport.stream(TEXT), PGPTestSupport.resource("vectors/text.txt.bob.sig"), 0, 0);
    reader.internalVerifyDetached(PGPTestSupport.stream(changed), PGPTestSupport.resource("vectors/text.txt.asc"), 0, 0);
    reader.internalVerifyDetached(PGPTestSupport.stream(changed), PGPTestSupport.resource("vectors/text.txt.bob.sig"), 0, 0);
    // With only Carol's key, Alice's signature has no matching key and is reported as svNoKey.
    reader.setVerifyingKeys(PGPTestSupport.keyring("vectors/carol-pub.asc", null));
    reader.internalVerifyDetached(PGPTestSupport.stream(TEXT), PGPTestSupport.resource("vectors/text.txt.asc"), 0, 0);
    assertEquals(List.of(TSBPGPSignatureValidity.svValid, TSBPGPSignatureValidity.svValid,
        TSBPGPSignatureValidity.svCorrupted, TSBPGPSignatureValidity.svCorrupted, TSBPGPSignatureValidity.svNoKey), vals);
  }

  @Test
  void detachedCountIsHonouredWithUndefinedInputLength()
  {
    // Arrays.copyOf pads the text with ten zero bytes.
    byte[] withTail = Arrays.copyOf(TEXT, TEXT.length + 10);
    List<TSBPGPSignatureValidity> vals = new ArrayList<>();
    TElPGPReader reader = reader("vectors/pubring.asc", vals);
    reader.setUndefInputLength(true);
    // The Count of TEXT.length limits hashing to the original bytes, so the result is valid only
    // if the ten-byte tail is left out of the hash.
    reader.internalVerifyDetached(PGPTestSupport.stream(withTail), PGPTestSupport.resource("vectors/text.txt.bob.sig"), TEXT.length, 0);
    assertEquals(List.of(TSBPGPSignatureValidity.svValid), vals);
  }
}
