/*
 * Runs TElPGPReader over vector messages made by GnuPG and checks, for each message, the output
 * bytes, which key and message passphrases the events asked for, the armor boundary and the
 * signature validities. The Run record collects what the event handlers saw, and reader() wires
 * every handler to it, so decrypt() can return one record for the asserts. The other tests cover
 * failure paths: wrong or preset passphrases, a missing key, tampered or damaged data, a literal
 * packet written by the library itself, and a message that ends before its input does.
 */
package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * Decrypt and verify the GnuPG vector messages with TElPGPReader, behind the licence gate.
 */
class DecryptTest
{
  private static final byte[] TEXT = PGPTestSupport.resourceBytes("vectors/text.txt");
  /**
   * Maps a key ID, as upper-case hex, to the vector owner whose name also forms that key's
   * passphrase.
   */
  private static final Map<String, String> SUBKEYS =
      Map.of("1117A916FAF2C8F3", "alice", "48585E34A1C4F88F", "bob", "2B70C103EBCFA680", "carol");

  /** What the events of one run reported. */
  private static final class Run
  {
    final List<String> keyPassphrases = new ArrayList<>();
    int passphraseRequests;
    /**
     * Stays an empty array when no signature event fires, which is how the asserts recognise an
     * unsigned message.
     */
    TSBPGPSignatureValidity[] validities = new TSBPGPSignatureValidity[0];
    byte[] output;
    /**
     * Stays null unless the input was armored.
     */
    String boundary;
  }

  /** A reader over the three vector keys, answering each key passphrase and the symmetric one. */
  private static TElPGPReader reader(TElPGPKeyring Keys, Run Run, String SymPass)
  {
    TElPGPReader result = new TElPGPReader();
    result.setDecryptingKeys(Keys);
    result.setVerifyingKeys(Keys);
    result.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent((sender, key, pass, cancel) -> {
      // An ID missing from the map yields null, so null is recorded and the passphrase offered is
      // "null-pass".
      String who = SUBKEYS.get(HexFormat.of().withUpperCase().formatHex(key.keyID()));
      Run.keyPassphrases.add(who);
      // The handler cannot reassign its cancel argument, so the next statement copies the flag
      // into the holder the reader passed in; requests one to three leave it false and the fourth
      // sets it true.
      pass.value = who + "-pass";
      // a rejected passphrase is asked for again: stop rather than loop
      TSBBoolean.assign(Run.keyPassphrases.size() > 3).fpcDeepCopy(cancel);
    }));
    result.setOnPassphrase(new TSBPGPPassphraseEvent((sender, pass, cancel) -> {
      pass.value = SymPass;
      // The message passphrase has the same limit: requests one to three go on, and the fourth
      // cancels.
      TSBBoolean.assign(++Run.passphraseRequests > 3).fpcDeepCopy(cancel);
    }));
    result.setOnSignatures(new TSBPGPSignaturesEvent((sender, sigs, vals) -> Run.validities = vals));
    result.setOnArmored(new TSBPGPArmoredEvent((sender, boundary, headers) -> Run.boundary = boundary));
    return result;
  }

  private static Run decrypt(String Message, TElPGPKeyring Keys, String SymPass)
  {
    Run run = new Run();
    TElPGPReader reader = reader(Keys, run, SymPass);
    TElMemoryStream out = new TElMemoryStream();
    reader.setOutputStream(out);
    reader.internalDecryptAndVerify(PGPTestSupport.resource("vectors/" + Message), 0);
    run.output = PGPTestSupport.bytes(out);
    return run;
  }

  private static TElPGPKeyring allKeys()
  {
    // Public keys come from pubring.asc and Alice's secret key from its own file, while Bob's and
    // Carol's secret keys are added separately.
    TElPGPKeyring keys = PGPTestSupport.keyring("vectors/pubring.asc", "vectors/alice-sec.asc");
    keys.addSecretKey(PGPTestSupport.secretKey("bob"));
    keys.addSecretKey(PGPTestSupport.secretKey("carol"));
    return keys;
  }

  @Test
  void decryptsAndVerifiesEveryVectorMessage()
  {
    TElPGPKeyring keys = allKeys();
    String[][] cases = {
      // message, key passphrase asked for, signed?
      {"enc-alice.asc", "alice", "no"},
      {"signenc-alice.asc", "alice", "yes"},
      {"signenc-bob.gpg", "bob", "yes"},
      {"signenc-carol.asc", "carol", "yes"},
      {"signed-alice.asc", null, "yes"},
    };
    for (String[] c : cases)
    {
      Run run = decrypt(c[0], keys, null);
      assertArrayEquals(TEXT, run.output, c[0]);
      // Exactly one request, for the expected owner, shows the first passphrase was accepted; a
      // message that is only signed asks for none.
      assertEquals(c[1] == null ? List.of() : List.of(c[1]), run.keyPassphrases, c[0]);
      assertEquals(0, run.passphraseRequests, c[0]);
      // Only the .asc messages are armored; the .gpg one is binary and fires no armored event.
      assertEquals(c[0].endsWith(".asc") ? "PGP MESSAGE" : null, run.boundary, c[0]);
      if (c[2].equals("yes"))
        assertArrayEquals(new TSBPGPSignatureValidity[] {TSBPGPSignatureValidity.svValid}, run.validities, c[0]);
      else
        assertEquals(0, run.validities.length, c[0]);
    }
    // A passphrase-encrypted message needs one message passphrase request and no key request.
    Run sym = decrypt("sym.asc", keys, "sym-pass");
    assertArrayEquals(TEXT, sym.output);
    assertEquals(1, sym.passphraseRequests);
    assertTrue(sym.keyPassphrases.isEmpty());
  }

  @Test
  void failsOnWrongPassphraseMissingKeyAndTamperedData()
  {
    // a wrong key or message passphrase is asked for again until the handler cancels
    for (String message : new String[] {"enc-alice.asc", "sym.asc"})
    {
      // Both handlers share one counter, so the second request of either kind cancels; asked ends
      // at 2, which shows the wrong answer was asked for once more before the reader gave up.
      int[] asked = {0};
      TElPGPReader reader = new TElPGPReader();
      // The reader gets only Alice's secret key and no verifying keys, so only the decryption step
      // is exercised.
      reader.setDecryptingKeys(PGPTestSupport.keyring(null, "vectors/alice-sec.asc"));
      reader.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent((sender, key, pass, cancel) -> {
        pass.value = "wrong";
        TSBBoolean.assign(++asked[0] == 2).fpcDeepCopy(cancel);
      }));
      reader.setOnPassphrase(new TSBPGPPassphraseEvent((sender, pass, cancel) -> {
        pass.value = "wrong";
        TSBBoolean.assign(++asked[0] == 2).fpcDeepCopy(cancel);
      }));
      reader.setOutputStream(new TElMemoryStream());
      assertThrows(EElPGPDecryptionStreamException.class,
          () -> reader.internalDecryptAndVerify(PGPTestSupport.resource("vectors/" + message), 0), message);
      assertEquals(2, asked[0], message);
    }

    // a message for Alice, with only Bob's secret key at hand: no passphrase is asked for
    Run noKey = new Run();
    // No secret key in this keyring matches the message's recipient, so the reader fails before
    // any key passphrase event.
    TElPGPReader reader = reader(PGPTestSupport.keyring(null, "vectors/bob-sec.asc"), noKey, null);
    assertThrows(EElPGPDecryptionStreamException.class,
        () -> reader.internalDecryptAndVerify(PGPTestSupport.resource("vectors/enc-alice.asc"), 0));
    assertTrue(noKey.keyPassphrases.isEmpty());

    // one bit flipped inside the encrypted data breaks the MDC
    byte[] tampered = PGPTestSupport.resourceBytes("vectors/signenc-bob.gpg");
    tampered[tampered.length - 30] ^= 1;
    // Bob's full keyring lets decryption reach the integrity check, which must raise its own
    // exception type rather than the general decryption one.
    TElPGPReader bob = reader(PGPTestSupport.keyring("vectors/bob-pub.asc", "vectors/bob-sec.asc"), new Run(), null);
    bob.setOutputStream(new TElMemoryStream());
    assertThrows(EElPGPIntegrityViolationException.class,
        () -> bob.internalDecryptAndVerify(PGPTestSupport.stream(tampered), 0));
  }

  @Test
  void readsALiteralPacketSavedWithSaveToStream()
  {
    TElPGPLiteral literal = new TElPGPLiteral();
    literal.setFilename("text.txt");
    literal.setTimestamp(new java.util.Date(1700000000000L));
    TElMemoryStream in = PGPTestSupport.stream(TEXT);
    // The literal pulls its body through this callback, which copies up to max bytes into
    // buffer[0], reports the count in written[0], and sets last once the source stream is
    // exhausted.
    literal.setOnRead(new TSBPGPReadEvent((TSBPGPReadEvent.Callback) (sender, data, buffer, max, written, last) -> {
      written[0] = in.read(buffer[0], 0, max);
      TSBBoolean.assign(in.getPosition() == in.getSize()).fpcDeepCopy(last);
    }));
    TElMemoryStream message = new TElMemoryStream();
    literal.saveToStream(message);

    TElPGPReader reader = new TElPGPReader();
    TElMemoryStream out = new TElMemoryStream();
    reader.setOutputStream(out);
    // No keys are set, because the message is a bare literal packet with no encryption or
    // signature.
    reader.internalDecryptAndVerify(PGPTestSupport.stream(PGPTestSupport.bytes(message)), 0);
    assertArrayEquals(TEXT, PGPTestSupport.bytes(out));
  }

  @Test
  void ecdhEncryptedSessionKeyDecryptsAgain()
  {
    // Carol's ECDH subkey: decrypting must leave the encrypted key as it was
    TElPGPSecretKey carol = PGPTestSupport.secretKey("carol");
    carol.getSubkey(0).setPassphrase("carol-pass");
    // The data is encrypted with the public half of the same subkey.
    TSBPGPEncryptedSymmetricKey encrypted = carol.getPublicKey().getSubkey(0).encrypt(PGPTestSupport.DATA);
    assertArrayEquals(PGPTestSupport.DATA, carol.getSubkey(0).decrypt(encrypted));
    // The second call repeats the first on the same object, so any change the first decrypt made
    // to it would show here.
    assertArrayEquals(PGPTestSupport.DATA, carol.getSubkey(0).decrypt(encrypted));
  }

  @Test
  void countEndsAMessageThatRunsToTheEndOfInput()
  {
    // an old-format literal packet of indeterminate length (0xAF) ends where the input ends;
    // Count marks that end inside a longer stream
    byte[] msg = new byte[7 + TEXT.length + 100];
    // Bytes 2 to 6 stay zero, which in the literal packet layout gives an empty file name and a
    // zero time, so the text begins at offset 7.
    msg[0] = (byte) 0xAF;
    // 'b' is the literal packet's binary format octet.
    msg[1] = 'b';
    System.arraycopy(TEXT, 0, msg, 7, TEXT.length);
    TElPGPReader reader = new TElPGPReader();
    TElMemoryStream out = new TElMemoryStream();
    reader.setOutputStream(out);
    // A count of 7 + TEXT.length stops the reader before the 100 trailing zero bytes, so the
    // output is the text alone.
    reader.internalDecryptAndVerify(PGPTestSupport.stream(msg), 7 + TEXT.length);
    assertArrayEquals(TEXT, PGPTestSupport.bytes(out));
  }

  @Test
  void presetPassphrasesDecryptAndWrongOnesFailWithoutAsking()
  {
    TElPGPReader reader = new TElPGPReader();
    reader.setDecryptingKeys(PGPTestSupport.keyring(null, "vectors/alice-sec.asc"));
    // With both passphrases preset and no handlers set, decryption proceeds without any passphrase
    // event.
    reader.setKeyPassphrase(TSBString.assign("alice-pass"));
    reader.setPassphrase("sym-pass");
    for (String message : new String[] {"enc-alice.asc", "sym.asc"})
    {
      TElMemoryStream out = new TElMemoryStream();
      reader.setOutputStream(out);
      reader.internalDecryptAndVerify(PGPTestSupport.resource("vectors/" + message), 0);
      assertArrayEquals(TEXT, PGPTestSupport.bytes(out), message);
    }
    // a wrong preset is used once, not asked for again forever
    reader.setKeyPassphrase(TSBString.assign("wrong"));
    reader.setPassphrase("wrong");
    for (String message : new String[] {"enc-alice.asc", "sym.asc"})
    {
      reader.setOutputStream(new TElMemoryStream());
      // Since no handler is set, the timeout turns an endless retry of the wrong preset into a
      // failed test instead of a hang.
      assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(EElPGPDecryptionStreamException.class,
          () -> reader.internalDecryptAndVerify(PGPTestSupport.resource("vectors/" + message), 0)), message);
    }
  }

  @Test
  void damagedMessageForUnprotectedKeyFailsInsteadOfHanging()
  {
    TElPGPKeyring keys = PGPTestSupport.keyring(null, "vectors/alice-sec.asc");
    TElPGPCustomSecretKey sub = keys.getSecretKeys(0).getSubkey(0);
    sub.setPassphrase("alice-pass");
    // Removing the protection means decryption needs no passphrase, so only the damaged data can
    // stop it.
    sub.changePassphrase("", TSBPGPProtectionType.ptNone);
    // enc-alice.asc in binary with one bit flipped in the encrypted prefix (its check bytes)
    String armored = new String(PGPTestSupport.resourceBytes("vectors/enc-alice.asc"), java.nio.charset.StandardCharsets.US_ASCII);
    // Takes the base64 text between the blank line after the armor headers and the checksum line
    // that starts with "=", and decodes it with the MIME decoder, which skips the line breaks.
    byte[] msg = java.util.Base64.getMimeDecoder().decode(armored.substring(armored.indexOf("\n\n") + 2, armored.indexOf("\n=")));
    msg[288] ^= 1;
    TElPGPReader reader = new TElPGPReader();
    reader.setDecryptingKeys(keys);
    reader.setOutputStream(new TElMemoryStream());
    // The damaged check bytes must end in an exception within twenty seconds.
    assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(EElPGPDecryptionStreamException.class,
        () -> reader.internalDecryptAndVerify(PGPTestSupport.stream(msg), 0)));
  }
}
