/*
 * Signs a text in clear-text form with Alice's vector secret key and checks the armor header and
 * the dash-escaping of the output. It then feeds the same bytes to a reader holding Alice's public
 * key, expecting one valid signature and the text back. Writer and reader share only the signed
 * stream, so one round trip covers both ends.
 */
package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElMemoryStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Clear-text signing with a vector key: the Hash header, dash-escaped lines and a signature the Reader verifies.
 */
class ClearTextSignTest
{
  @Test
  void clearTextSignedMessageIsEscapedAndVerifies()
  {
    // The second and fourth lines start with a dash and must be escaped, giving "- -----BEGIN not
    // armor" and "- - dash"; the third starts with "From" and, as the assertion shows, is left as
    // it is.
    byte[] text = "First line\n-----BEGIN not armor\nFrom the start\n- dash\nlast line\n".getBytes(StandardCharsets.UTF_8);
    TElPGPWriter writer = new TElPGPWriter();
    writer.setSigningKeys(PGPTestSupport.keyring(null, "vectors/alice-sec.asc"));
    writer.setOnKeyPassphrase(new TSBPGPKeyPassphraseEvent((sender, key, pass, cancel) -> { pass.value = "alice-pass"; }));
    // The assertion below expects this setting to give a Hash header of SHA256.
    writer.setHashAlgorithm(8);
    TElMemoryStream signed = new TElMemoryStream();
    writer.internalClearTextSign(PGPTestSupport.stream(text), signed, 0);
    // the writer ends its lines with CR LF
    String out = new String(PGPTestSupport.bytes(signed), StandardCharsets.UTF_8).replace("\r\n", "\n");
    assertTrue(out.startsWith("-----BEGIN PGP SIGNED MESSAGE-----\nHash: SHA256\n\nFirst line\n"
        + "- -----BEGIN not armor\nFrom the start\n- - dash\nlast line\n"), out);
    assertTrue(out.contains("\n-----BEGIN PGP SIGNATURE-----\n"), out);

    TElPGPReader reader = new TElPGPReader();
    reader.setVerifyingKeys(PGPTestSupport.keyring("vectors/alice-pub.asc", null));
    List<TSBPGPSignatureValidity> vals = new ArrayList<>();
    reader.setOnSignatures(new TSBPGPSignaturesEvent((sender, sigs, v) -> vals.addAll(Arrays.asList(v))));
    TElMemoryStream plain = new TElMemoryStream();
    reader.setOutputStream(plain);
    // Rewound so the reader starts at the first byte the writer produced.
    signed.setPosition(0);
    reader.internalDecryptAndVerify(signed, 0);
    assertEquals(List.of(TSBPGPSignatureValidity.svValid), vals);
    // the text comes back as the message carries it, with CR LF line ends
    assertArrayEquals(new String(text, StandardCharsets.UTF_8).replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8),
        PGPTestSupport.bytes(plain));
  }
}
