package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElMemoryStream;
import org.junit.jupiter.api.Test;

/**
 * Preparing the keys of a keyring for encryption and signing (Bob's DSA key with its
 * ElGamal subkey), using the prepared material, and cancelling it.
 */
class AsyncPreparationTest
{
  private static final byte[] TEXT = PGPTestSupport.resourceBytes("vectors/text.txt");

  private static TElMemoryStream encryptAndSign(TElPGPKeyring Keys)
  {
    TElPGPWriter writer = new TElPGPWriter();
    writer.setEncryptingKeys(Keys);
    writer.setSigningKeys(Keys);
    writer.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent((sender, key, pass, cancel) -> pass.value = "bob-pass"));
    TElMemoryStream result = new TElMemoryStream();
    writer.internalEncryptAndSign(PGPTestSupport.stream(TEXT), result, 0);
    result.setPosition(0);
    return result;
  }

  /** Decrypts Message with Keys and checks the text and Bob's signature. */
  private static void assertReadsBack(TElPGPKeyring Keys, TElMemoryStream Message)
  {
    TElPGPReader reader = new TElPGPReader();
    reader.setDecryptingKeys(Keys);
    reader.setVerifyingKeys(Keys);
    reader.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent((sender, key, pass, cancel) -> pass.value = "bob-pass"));
    TSBPGPSignatureValidity[][] validities = {null};
    reader.setOnSignatures(new TSBPGPSignaturesEvent((sender, sigs, vals) -> validities[0] = vals));
    TElMemoryStream out = new TElMemoryStream();
    reader.setOutputStream(out);
    reader.internalDecryptAndVerify(Message, 0);
    assertArrayEquals(TEXT, PGPTestSupport.bytes(out));
    assertArrayEquals(new TSBPGPSignatureValidity[] {TSBPGPSignatureValidity.svValid}, validities[0]);
  }

  @Test
  void preparesUsesAndCancels()
  {
    TElPGPKeyring ring = PGPTestSupport.keyring("vectors/bob-pub.asc", "vectors/bob-sec.asc");
    TElPGPSecretKey secret = ring.getSecretKeys(0);
    TElPGPCustomPublicKey elGamal = (TElPGPCustomPublicKey) ring.getPublicKeys(0).getSubkey(0);
    assertFalse(elGamal.asyncOperationFinished());

    // Single use: the ElGamal subkey and the DSA primary get prepared material, and one
    // encrypt-and-sign uses it up.
    ring.prepareForEncryption(false);
    ring.prepareForSigning(false);
    assertTrue(elGamal.asyncOperationFinished());
    assertNotNull(secret.FPreparedKM);
    assertThrows(EElPGPInvalidOperationException.class, () -> ring.prepareForEncryption(false));
    // The DSA primary is never prepared for encryption, so the keyring as a whole is not done.
    assertFalse(ring.asyncOperationFinished());
    TElMemoryStream first = encryptAndSign(ring);
    assertFalse(elGamal.asyncOperationFinished());
    assertNull(secret.FPreparedKM);
    assertReadsBack(ring, first);

    // Multi use: the material stays after use until cancelled, on the key or on the keyring.
    ring.prepareForEncryption(true);
    ring.prepareForSigning(true);
    TElMemoryStream second = encryptAndSign(ring);
    assertTrue(elGamal.asyncOperationFinished());
    assertNotNull(secret.FPreparedKM);
    assertReadsBack(ring, second);
    secret.cancelPreparation();
    assertNull(secret.FPreparedKM);
    assertTrue(elGamal.asyncOperationFinished());
    ring.cancelPreparation();
    assertFalse(elGamal.asyncOperationFinished());
  }
}
