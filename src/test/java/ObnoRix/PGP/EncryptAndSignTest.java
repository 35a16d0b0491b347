/*
 * Checks one-pass signing and encryption. A writer holding Alice's and Carol's secret keys signs
 * the vector text, compresses and armors it, and encrypts it to Bob. A reader with Bob's secret
 * key and the public ring then decrypts it, compares the plaintext and files one validity under
 * each signer's name. The writer's passphrase callback records every key it is asked about in a
 * shared list, so each test can check the order of requests. A second test shows that cancelling
 * the first request aborts the write and leaves the output empty.
 */
package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBBoolean;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

/**
 * TElPGPWriter signs with the vector secret keys and encrypts in one pass; TElPGPReader
 * decrypts the message and finds every signature valid.
 */
class EncryptAndSignTest
{
  private static final byte[] TEXT = PGPTestSupport.resourceBytes("vectors/text.txt");
  /**
   * Maps upper-case hex key IDs to the names the tests compare; an unlisted ID maps to null.
   */
  private static final Map<String, String> KEYS = Map.of("9B613DD7CCB3FF8D", "alice",
      "1117A916FAF2C8F3", "alice-sub", "7B321B88A6A86AD2", "carol");

  /** A writer signing with Alice (RSA) and Carol (ECDSA) and encrypting to Bob (ElGamal). */
  private static TElPGPWriter writer(List<String> Asked, boolean Answer)
  {
    // Alice's secret ring gets Carol's first secret key added, so the first test sees three
    // requests in ring order: Alice's primary, her subkey, then Carol.
    TElPGPKeyring signers = PGPTestSupport.keyring(null, "vectors/alice-sec.asc");
    signers.addSecretKey(PGPTestSupport.keyring(null, "vectors/carol-sec.asc").getSecretKeys(0));
    TElPGPWriter result = new TElPGPWriter();
    result.setSigningKeys(signers);
    result.setEncryptingKeys(PGPTestSupport.keyring("vectors/bob-pub.asc", null));
    result.setArmor(true);
    result.setCompress(true);
    result.setHashAlgorithm(8);
    result.setFilename("text.txt");
    result.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent((sender, key, pass, cancel) -> {
      String who = KEYS.get(HexFormat.of().withUpperCase().formatHex(key.keyID()));
      // The name is recorded before answering, so a cancelled request still appears in Asked.
      // Stripping "-sub" makes "alice-sub" answer with "alice-pass", the same passphrase as
      // Alice's primary key.
      Asked.add(who);
      // a wrong passphrase is asked for again, so stop after a few tries
      if (Answer && Asked.size() < 5)
        pass.value = who.replace("-sub", "") + "-pass";
      else
        TSBBoolean.assign(true).fpcDeepCopy(cancel);
    }));
    return result;
  }

  @Test
  void signsAndEncryptsInOnePass()
  {
    List<String> asked = new ArrayList<>();
    TElMemoryStream message = new TElMemoryStream();
    writer(asked, true).internalEncryptAndSign(PGPTestSupport.stream(TEXT), message, 0);
    assertEquals(List.of("alice", "alice-sub", "carol"), asked);

    TElPGPReader reader = new TElPGPReader();
    reader.setDecryptingKeys(PGPTestSupport.keyring(null, "vectors/bob-sec.asc"));
    reader.setVerifyingKeys(PGPTestSupport.keyring("vectors/pubring.asc", null));
    // Every key request gets Bob's passphrase, since only Bob's secret ring is given for
    // decryption.
    reader.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent((sender, key, pass, cancel) -> pass.value = "bob-pass"));
    Map<String, TSBPGPSignatureValidity> validities = new TreeMap<>();
    // The event delivers parallel arrays of signatures and validities. Each validity is stored
    // under its signer's name, and each signature must carry the hash algorithm set on the writer.
    reader.setOnSignatures(new TSBPGPSignaturesEvent((sender, sigs, vals) -> {
      for (int i = 0; i < sigs.length; i++)
      {
        validities.put(KEYS.get(HexFormat.of().withUpperCase().formatHex(sigs[i].signerKeyID())), vals[i]);
        assertEquals(8, sigs[i].getHashAlgorithm());
      }
    }));
    TElMemoryStream out = new TElMemoryStream();
    reader.setOutputStream(out);
    // The reader gets a fresh stream over the written bytes, so the position left in message does
    // not matter.
    reader.internalDecryptAndVerify(PGPTestSupport.stream(PGPTestSupport.bytes(message)), 0);

    assertArrayEquals(TEXT, PGPTestSupport.bytes(out));
    // every signing-capable key signs, the RSA subkey too; signatures come back innermost first
    assertEquals(Map.of("alice", TSBPGPSignatureValidity.svValid, "alice-sub", TSBPGPSignatureValidity.svValid,
        "carol", TSBPGPSignatureValidity.svValid), validities);
  }

  @Test
  void refusesToSignWithoutTheKeyPassphrase()
  {
    List<String> asked = new ArrayList<>();
    // With Answer false, the callback cancels the very first request.
    TElPGPWriter writer = writer(asked, false);
    TElMemoryStream message = new TElMemoryStream();
    assertThrows(EElPGPWriterException.class,
        () -> writer.internalEncryptAndSign(PGPTestSupport.stream(TEXT), message, 0));
    // Only Alice is asked before the cancel ends the write, and nothing at all reaches the output
    // stream.
    assertEquals(List.of("alice"), asked);
    assertEquals(0, message.getSize());
  }
}
