package ObnoRix.Base;

import java.security.SecureRandom;

/**
 * Process-wide random numbers from java.security.SecureRandom.
 */
public final class SBRandom
{
  private static final SecureRandom FRandom = new SecureRandom();

  /** Fills the first Count bytes of Buffer with random bytes. */
  public static void sbRndGenerate(byte[] Buffer, int Count)
  {
    sbRndGenerate(Buffer, 0, Count);
  }

  /** Fills Count bytes of Buffer, from Offset, with random bytes. */
  public static void sbRndGenerate(byte[] Buffer, int Offset, int Count)
  {
    if (Count <= 0)
      return;
    byte[] Tmp = new byte[Count];
    FRandom.nextBytes(Tmp);
    System.arraycopy(Tmp, 0, Buffer, Offset, Count);
  }

  /** A random int in [0, Upper); Upper 0 means any int. */
  public static int sbRndGenerate(int Upper)
  {
    return (Upper > 0) ? FRandom.nextInt(Upper) : FRandom.nextInt();
  }

  /** Nothing to do: SecureRandom seeds itself from the system. */
  public static void sbRndSeedTime()
  {
  }
}
