package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryStream;
import org.junit.jupiter.api.Test;

/**
 * The licence gate stays closed: the public gated methods refuse with EElLicenseError before
 * doing any work.
 */
class LicenceGateTest
{
  @Test
  void gatedCallsRefuseAndDoNothing()
  {
    TElPGPKeyring keys = PGPTestSupport.keyring("vectors/alice-pub.asc", null);

    TElPGPWriter writer = new TElPGPWriter();
    writer.setEncryptingKeys(keys);
    TElMemoryStream source = PGPTestSupport.resource("vectors/text.txt");
    TElMemoryStream encrypted = new TElMemoryStream();
    assertThrows(EElLicenseError.class, () -> writer.encrypt(source, encrypted, 0));
    assertEquals(0, encrypted.getSize());
    assertEquals(0, source.getPosition());

    // Clear is asked for, yet the keyring keeps its key and takes no new one.
    TElMemoryStream more = PGPTestSupport.resource("vectors/pubring.asc");
    assertThrows(EElLicenseError.class, () -> keys.load(more, null, true));
    assertEquals(1, keys.getPublicCount());
    assertEquals(0, more.getPosition());
  }
}
