package ObnoRix.PGP;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * Shared test helpers: resources as streams, and keyrings loaded behind the licence gate.
 */
final class PGPTestSupport
{
  private PGPTestSupport()
  {
  }

  /** The bytes of a test resource, e.g. "vectors/text.txt". */
  static byte[] resourceBytes(String Name)
  {
    try (InputStream in = PGPTestSupport.class.getClassLoader().getResourceAsStream(Name))
    {
      if (in == null)
        throw new IllegalArgumentException("No resource " + Name);
      return in.readAllBytes();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /** A memory stream holding Data, positioned at its start. */
  static TElMemoryStream stream(byte[] Data)
  {
    TElMemoryStream result = new TElMemoryStream();
    result.write(Data, 0, Data.length);
    result.setPosition(0);
    return result;
  }

  /** A memory stream holding a test resource. */
  static TElMemoryStream resource(String Name)
  {
    return stream(resourceBytes(Name));
  }

  /** All bytes of Stream, from its start to its size. */
  static byte[] bytes(TElStream Stream)
  {
    if (Stream instanceof TElMemoryStream)
      return Arrays.copyOf(((TElMemoryStream) Stream).getBuffer(), (int) Stream.getSize());
    byte[] result = new byte[(int) Stream.getLength()];
    Stream.setPosition(0);
    Stream.read(result, 0, result.length);
    return result;
  }

  /** A keyring loaded from the given resources (either may be null), behind the gate. */
  static TElPGPKeyring keyring(String PublicName, String SecretName)
  {
    TElPGPKeyring result = new TElPGPKeyring();
    result.internalLoad(PublicName == null ? null : resource(PublicName),
        SecretName == null ? null : resource(SecretName), false);
    return result;
  }
}
