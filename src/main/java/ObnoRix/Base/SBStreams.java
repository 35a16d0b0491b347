package ObnoRix.Base;

/**
 * Stream position and size helpers.
 */
public final class SBStreams
{
  private SBStreams()
  {
  }

  /** The current position of Stream. */
  public static long streamPosition(TElStream Stream)
  {
    return Stream.getPosition();
  }

  /** The size of Stream. */
  public static long streamSize(TElStream Stream)
  {
    return Stream.getLength();
  }

  /** Moves Stream to Position. */
  public static void setStreamPosition(TElStream Stream, long Position)
  {
    Stream.setPosition(Position);
  }
}
