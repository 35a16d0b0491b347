/*
 * Keeps stream content in a byte array with a separate logical size and position. The array grows
 * by at least doubling when needed. Writes or length changes past the end fill the gap with zeros,
 * and reads stop at the size.
 */
package ObnoRix.Base;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * A stream over a growing byte array.
 */
public class TElMemoryStream extends TElStream
{
  /**
   * FData.length is always at least FSize, and bytes beyond FSize may be stale.
   */
  private byte[] FData = new byte[0];
  private int FSize;
  private int FPosition;

  public TElMemoryStream()
  {
  }

  /** Creates the stream with the whole content of Source, positioned at 0. */
  public TElMemoryStream(InputStream Source)
  {
    try
    {
      FData = Source.readAllBytes();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    FSize = FData.length;
  }

  /** The backing array; it may be longer than the size. */
  public byte[] getBuffer()
  {
    return FData;
  }

  /** Makes the backing array at least Needed bytes long. */
  private void ensureCapacity(long Needed)
  {
    if (Needed > Integer.MAX_VALUE - 8)
      throw new EElException("Memory stream too large");
    // Growth takes the larger of Needed and double the length. A length of 10 with Needed 12 grows
    // to 20, and an empty array grows to exactly Needed.
    if (Needed > FData.length)
      FData = Arrays.copyOf(FData, (int) Math.max(Needed, Math.min(Integer.MAX_VALUE - 8L, FData.length * 2L)));
  }

  @Override
  public int read(byte[] Buffer, int Offset, int Count)
  {
    // Clamped at 0 for a position set beyond the size, so such a read returns 0.
    int n = Math.max(0, Math.min(Count, FSize - FPosition));
    SBUtils.sbMove(FData, FPosition, Buffer, Offset, n);
    FPosition += n;
    return n;
  }

  @Override
  public void write(byte[] Buffer, int Offset, int Count)
  {
    if (Count <= 0)
      return;
    long end = (long) FPosition + Count;
    ensureCapacity(end);
    // Bytes between the old size and a position set past it may be stale from a shrink, so they
    // are zeroed. For example, size 5 with position 8 zeroes bytes 5 to 7.
    if (FPosition > FSize)
      Arrays.fill(FData, FSize, FPosition, (byte) 0);
    System.arraycopy(Buffer, Offset, FData, FPosition, Count);
    // Cannot overflow, because ensureCapacity rejected ends above Integer.MAX_VALUE - 8.
    FPosition = (int) end;
    FSize = Math.max(FSize, FPosition);
  }

  @Override
  public long getLength()
  {
    return FSize;
  }

  @Override
  public long getPosition()
  {
    return FPosition;
  }

  @Override
  public void setPosition(long Value)
  {
    // A position beyond the size is allowed, and a later write fills the gap.
    if (Value < 0 || Value > Integer.MAX_VALUE - 8)
      throw new EElException("Invalid stream position");
    FPosition = (int) Value;
  }

  @Override
  public void setLength(long Value)
  {
    if (Value < 0)
      throw new EElException("Invalid stream length");
    ensureCapacity(Value);
    // Zeroed because a shrink earlier may have left old bytes there.
    if (Value > FSize)
      Arrays.fill(FData, FSize, (int) Value, (byte) 0);
    FSize = (int) Value;
    FPosition = Math.min(FPosition, FSize);
  }

  @Override
  public void Destroy()
  {
    FData = new byte[0];
    FSize = 0;
    FPosition = 0;
    super.Destroy();
  }
}
