package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBBoolean;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * Job 16: decrypt and verify the GnuPG vector messages with TElPGPReader, behind the licence gate.
 */
class DecryptTest
{
  private static final byte[] TEXT = PGPTestSupport.resourceBytes("vectors/text.txt");
  private static final Map<String, String> SUBKEYS =
      Map.of("1117A916FAF2C8F3", "alice", "48585E34A1C4F88F", "bob", "2B70C103EBCFA680", "carol");

  /** What the events of one run reported. */
  private static final class Run
  {
    final List<String> keyPassphrases = new ArrayList<>();
    int passphraseRequests;
    TSBPGPSignatureValidity[] validities = new TSBPGPSignatureValidity[0];
    byte[] output;
  }

  /** A reader over the three vector keys, answering each key passphrase and the symmetric one. */
  private static TElPGPReader reader(TElPGPKeyring Keys, Run Run, String SymPass)
  {
    TElPGPReader result = new TElPGPReader();
    result.setDecryptingKeys(Keys);
    result.setVerifyingKeys(Keys);
    result.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent((sender, key, pass, cancel) -> {
      String who = SUBKEYS.get(HexFormat.of().withUpperCase().formatHex(key.keyID()));
      Run.keyPassphrases.add(who);
      pass.value = who + "-pass";
      // a rejected passphrase is asked for again: stop rather than loop
      TSBBoolean.assign(Run.keyPassphrases.size() > 3).fpcDeepCopy(cancel);
    }));
    result.setOnPassphrase(new TSBPGPPassphraseEvent((sender, pass, cancel) -> {
      pass.value = SymPass;
      TSBBoolean.assign(++Run.passphraseRequests > 3).fpcDeepCopy(cancel);
    }));
    result.setOnSignatures(new TSBPGPSignaturesEvent((sender, sigs, vals) -> Run.validities = vals));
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
      assertEquals(c[1] == null ? List.of() : List.of(c[1]), run.keyPassphrases, c[0]);
      assertEquals(0, run.passphraseRequests, c[0]);
      if (c[2].equals("yes"))
        assertArrayEquals(new TSBPGPSignatureValidity[] {TSBPGPSignatureValidity.svValid}, run.validities, c[0]);
      else
        assertEquals(0, run.validities.length, c[0]);
    }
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
      int[] asked = {0};
      TElPGPReader reader = new TElPGPReader();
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
    TElPGPReader reader = reader(PGPTestSupport.keyring(null, "vectors/bob-sec.asc"), noKey, null);
    assertThrows(EElPGPDecryptionStreamException.class,
        () -> reader.internalDecryptAndVerify(PGPTestSupport.resource("vectors/enc-alice.asc"), 0));
    assertTrue(noKey.keyPassphrases.isEmpty());

    // one bit flipped inside the encrypted data breaks the MDC
    byte[] tampered = PGPTestSupport.resourceBytes("vectors/signenc-bob.gpg");
    tampered[tampered.length - 30] ^= 1;
    TElPGPReader bob = reader(PGPTestSupport.keyring("vectors/bob-pub.asc", "vectors/bob-sec.asc"), new Run(), null);
    bob.setOutputStream(new TElMemoryStream());
    assertThrows(EElPGPIntegrityViolationException.class,
        () -> bob.internalDecryptAndVerify(PGPTestSupport.stream(tampered), 0));
  }
}
