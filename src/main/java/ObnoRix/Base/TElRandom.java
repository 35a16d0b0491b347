package ObnoRix.Base;

import java.security.SecureRandom;
import org.freepascal.rtl.TObject;

/**
 * A random generator object over java.security.SecureRandom, into which callers may mix a seed.
 */
public class TElRandom extends TObject
{
  private final SecureRandom FRandom = new SecureRandom();

  public TElRandom()
  {
    // Draw once so the generator seeds itself; a later setSeed then only adds to it.
    FRandom.nextInt();
  }

  /** Mixes Seed into the generator's state. */
  public void randomize(byte[] Seed)
  {
    if (Seed != null)
      FRandom.setSeed(Seed);
  }

  /** Fills the first Count bytes of Buffer with random bytes. */
  public void generate(byte[] Buffer, int Count)
  {
    if (Count <= 0)
      return;
    byte[] Tmp = new byte[Count];
    FRandom.nextBytes(Tmp);
    System.arraycopy(Tmp, 0, Buffer, 0, Count);
  }
}
