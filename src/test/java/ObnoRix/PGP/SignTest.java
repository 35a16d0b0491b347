/*
 * Signs the vector text through TElPGPWriter and reads the output back through TElPGPReader, which
 * is given the vector public keyring. writer loads the named secret keys into one keyring and
 * supplies passphrases, either set on the key or from the passphrase event. verify rewinds the
 * signed stream, collects each reported signature as a hex key ID mapped to its validity and, for
 * attached output, compares the recovered text with the original. The tests vary the signers, the
 * passphrase answers and the input count, and they also check signature assignment and hashing
 * from the middle of a stream.
 */
package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

/**
 * Signing with the vector secret keys (RSA alice, DSA bob, ECDSA carol), attached and detached, checked through the
 * Reader against the vector public keys.
 */
class SignTest
{
  /**
   * Primary key IDs as lowercase hex, the same form verify uses for its map keys, so results can
   * be looked up by signer name.
   */
  private static final Map<String, String> PRIMARY = Map.of("alice", "9b613dd7ccb3ff8d", "bob", "fd69c8c739ff5053",
      "carol", "7b321b88a6a86ad2");

  /**
   * The data every test signs; attached output must decrypt back to exactly these bytes.
   */
  private static final byte[] TEXT = PGPTestSupport.resourceBytes("vectors/text.txt");

  /** A writer signing with the secret keys of Names: alice's passphrase comes from OnKeyPassphrase, the others' from the key. */
  private static TElPGPWriter writer(String... Names)
  {
    // All named keys go into one keyring, so a writer built from several names signs with each of
    // them.
    TElPGPKeyring keys = new TElPGPKeyring();
    for (String name : Names)
    {
      keys.internalLoad(null, PGPTestSupport.resource("vectors/" + name + "-sec.asc"), false);
      // The key just loaded is always the last one in the ring, so count - 1 picks it and gives it
      // its passphrase.
      if (!name.equals("alice"))
        keys.getSecretKeys(keys.getSecretCount() - 1).setPassphrase(name + "-pass");
    }
    TElPGPWriter result = new TElPGPWriter();
    result.setSigningKeys(keys);
    // The handler answers by setting pass.value, the out-parameter the writer reads the passphrase
    // from.
    result.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent((sender, key, pass, cancel) -> { pass.value = "alice-pass"; }));
    return result;
  }

  /** Verifies Signed (attached when Detached is false, then checking the text) and returns signer key ID -> validity. */
  private static Map<String, TSBPGPSignatureValidity> verify(TElStream Signed, boolean Detached)
  {
    TElPGPReader reader = new TElPGPReader();
    reader.setVerifyingKeys(PGPTestSupport.keyring("vectors/pubring.asc", null));
    Map<String, TSBPGPSignatureValidity> result = new TreeMap<>();
    // Records one entry per signature, keyed by the issuer ID in lowercase hex; two signatures
    // with the same ID would leave only the later one.
    reader.setOnSignatures(new TSBPGPSignaturesEvent((sender, sigs, vals) -> {
      for (int i = 0; i < sigs.length; i++)
        result.put(HexFormat.of().formatHex(sigs[i].signerKeyID()), vals[i]);
    }));
    // Rewound so the reader starts at the first byte of what was just written.
    Signed.setPosition(0);
    // Detached output is checked against a new stream over TEXT. Attached output carries the text
    // itself, and that text must match.
    if (Detached)
      reader.internalVerifyDetached(PGPTestSupport.stream(TEXT), Signed, 0, 0);
    else
    {
      TElMemoryStream out = new TElMemoryStream();
      reader.setOutputStream(out);
      reader.internalDecryptAndVerify(Signed, 0);
      assertArrayEquals(TEXT, PGPTestSupport.bytes(out));
    }
    return result;
  }

  @Test
  void eachVectorKeySignsAttachedAndDetached()
  {
    for (String name : PRIMARY.keySet())
      for (boolean detached : new boolean[] {false, true})
      {
        TElPGPWriter writer = writer(name);
        // Only the detached runs are armored, so the reader receives both binary and armored
        // input.
        writer.setArmor(detached);
        TElMemoryStream signed = new TElMemoryStream();
        writer.internalSign(PGPTestSupport.stream(TEXT), signed, detached, 0);
        Map<String, TSBPGPSignatureValidity> vals = verify(signed, detached);
        String what = name + (detached ? " detached" : " attached");
        // The primary key's entry must be valid, and the next check fails if any other reported
        // signature is not valid.
        assertEquals(TSBPGPSignatureValidity.svValid, vals.get(PRIMARY.get(name)), what);
        assertTrue(vals.values().stream().allMatch(v -> v == TSBPGPSignatureValidity.svValid), what + " " + vals);
      }
  }

  @Test
  void twoSignersNestOnePassPacketsAndBothVerify()
  {
    Map<String, TSBPGPSignatureValidity> both = new TreeMap<>(Map.of(PRIMARY.get("bob"), TSBPGPSignatureValidity.svValid,
        PRIMARY.get("carol"), TSBPGPSignatureValidity.svValid));
    TElMemoryStream signed = new TElMemoryStream();
    writer("bob", "carol").internalSign(PGPTestSupport.stream(TEXT), signed, false, 0);
    // Each one-pass packet is 2 header bytes plus a 13-byte body. The first packet spans bytes 0
    // to 14, so byte 14 is its last body byte; the second starts at 15, its length is at 16 and
    // its last body byte is at 29.
    byte[] packets = PGPTestSupport.bytes(signed);
    // two one-pass packets (tag 4, 13-byte body): the first says another follows (0), the second is the last (1)
    assertArrayEquals(new byte[] {(byte) 0xC4, 13, 0, (byte) 0xC4, 13, 1},
        new byte[] {packets[0], packets[1], packets[14], packets[15], packets[16], packets[29]});
    assertEquals(both, verify(signed, false));

    signed = new TElMemoryStream();
    writer("bob", "carol").internalSign(PGPTestSupport.stream(TEXT), signed, true, 0);
    // The same two signers with detached output must verify the same way.
    assertEquals(both, verify(signed, true));
  }

  @Test
  void passphraseIsAskedAgainAfterAWrongOneAndSigningFailsWithout()
  {
    // Records the key ID for each passphrase request, in order.
    List<String> asked = new ArrayList<>();
    TElPGPWriter writer = new TElPGPWriter();
    writer.setSigningKeys(PGPTestSupport.keyring(null, "vectors/bob-sec.asc"));
    writer.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent((sender, key, pass, cancel) -> {
      asked.add(HexFormat.of().formatHex(key.keyID()));
      // The first answer is wrong and every later one is right, so bob's key being asked for twice
      // shows the writer retries after a bad passphrase.
      pass.value = asked.size() == 1 ? "wrong" : "bob-pass";
    }));
    TElMemoryStream signed = new TElMemoryStream();
    writer.internalSign(PGPTestSupport.stream(TEXT), signed, true, 0);
    assertEquals(List.of(PRIMARY.get("bob"), PRIMARY.get("bob")), asked);
    assertEquals(Map.of(PRIMARY.get("bob"), TSBPGPSignatureValidity.svValid), verify(signed, true));

    writer = new TElPGPWriter();
    writer.setSigningKeys(PGPTestSupport.keyring(null, "vectors/bob-sec.asc"));
    // The handler only sets cancel, copying true into it, and signing must then throw a writer
    // exception.
    writer.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent((sender, key, pass, cancel) -> TSBBoolean.assign(true).fpcDeepCopy(cancel)));
    TElPGPWriter cancelled = writer;
    assertThrows(EElPGPWriterException.class,
        () -> cancelled.internalSign(PGPTestSupport.stream(TEXT), new TElMemoryStream(), true, 0));
    // A writer with no signing keys set must throw as well.
    TElPGPWriter keyless = new TElPGPWriter();
    assertThrows(EElPGPWriterException.class,
        () -> keyless.internalSign(PGPTestSupport.stream(TEXT), new TElMemoryStream(), true, 0));
  }

  @Test
  void countPastTheEndOfTheDataSignsWhatIsThere()
  {
    TElPGPWriter writer = writer("bob");
    TElMemoryStream signed = new TElMemoryStream();
    // The count runs 100 bytes past the data. The timeout turns a hang into a failure, and the
    // output must still verify against the full text.
    assertTimeoutPreemptively(Duration.ofSeconds(20),
        () -> writer.internalSign(PGPTestSupport.stream(TEXT), signed, true, TEXT.length + 100));
    assertEquals(TSBPGPSignatureValidity.svValid, verify(signed, true).get(PRIMARY.get("bob")));
  }

  @Test
  void signatureAssignedOverAnotherStillVerifies()
  {
    TElPGPSecretKey bob = PGPTestSupport.secretKey("bob");
    bob.setPassphrase("bob-pass");
    TElPGPSignature source = PGPTestSupport.sign(bob);
    TElPGPSignature target = PGPTestSupport.sign(bob);
    target.assign(source);
    assertTrue(PGPTestSupport.verify(bob.getPublicKey(), target));
  }

  @Test
  void hashingPoolHashesTheRestOfAStreamNotAtItsStart()
  {
    // Both pools are set up with the same add arguments, so their first hash functions can be
    // compared.
    TElPGPHashingPool pool = new TElPGPHashingPool();
    pool.add(8, true);
    TElMemoryStream data = PGPTestSupport.stream(PGPTestSupport.DATA);
    // Starting at position 7 with count 0, update must hash from there to the end, matching the
    // expected pool fed bytes 7 through length - 1.
    data.setPosition(7);
    assertTimeoutPreemptively(Duration.ofSeconds(20), () -> pool.update(data, 0));
    pool.nFinalize();
    TElPGPHashingPool expected = new TElPGPHashingPool();
    expected.add(8, true);
    expected.update(PGPTestSupport.DATA, 7, PGPTestSupport.DATA.length - 7);
    expected.nFinalize();
    assertArrayEquals(expected.getHashFunctions(0).finish(), pool.getHashFunctions(0).finish());
  }
}
