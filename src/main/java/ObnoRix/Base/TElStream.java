package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A seekable byte stream. read fills the request fully unless the end is reached, so a short
 * count means "at the end".
 */
public abstract class TElStream extends TObject
{
  public TElStream()
  {
  }

  /** Reads up to Count bytes into Buffer at Offset; fewer only at the end. Returns the count read. */
  public abstract int read(byte[] Buffer, int Offset, int Count);

  /** Writes Count bytes of Buffer from Offset at the current position. */
  public abstract void write(byte[] Buffer, int Offset, int Count);

  /** Length of the stream in bytes. */
  public abstract long getLength();

  /** Current position. */
  public abstract long getPosition();

  /** Moves the current position. */
  public abstract void setPosition(long Value);

  /** Sets the length (0 truncates); the position is kept within it. */
  public abstract void setLength(long Value);

  /** Same as getLength. */
  public long getSize()
  {
    return getLength();
  }
}
