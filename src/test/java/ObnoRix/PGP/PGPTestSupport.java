package ObnoRix.PGP;

import ObnoRix.Base.TElHashFunction;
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

  /** The data that hash() covers. */
  static final byte[] DATA = "signed test data".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

  /** A hash of DATA with the OpenPGP hash algorithm Algorithm. */
  static TElHashFunction hash(int Algorithm)
  {
    TElHashFunction[] result = new TElHashFunction[1];
    SBPGPMD.mdInitialize(result, Algorithm);
    result[0].update(DATA, 0, DATA.length);
    return result[0];
  }

  /** A binary-document signature of DATA by Key, with SHA-256. */
  static TElPGPSignature sign(TElPGPCustomSecretKey Key)
  {
    TElPGPSignature result = new TElPGPSignature();
    Key.sign(hash(8), result, 0);
    return result;
  }

  /** Whether Key accepts Signature over DATA. */
  static boolean verify(TElPGPCustomPublicKey Key, TElPGPSignature Signature)
  {
    return Key.verify(hash(Signature.getHashAlgorithm()), Signature);
  }

  /** A vector secret key ("alice", "bob" or "carol"), loaded behind the gate. */
  static TElPGPSecretKey secretKey(String Who)
  {
    return keyring(null, "vectors/" + Who + "-sec.asc").getSecretKeys(0);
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
