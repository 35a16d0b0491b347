package ObnoRix.Base;

/**
 * Writes to another stream through a cache; flush hands the cached bytes on.
 */
public class TElWriteCachingStream extends TElStream
{
  private TElStream FStream;
  private final byte[] FCache = new byte[65536];
  private int FCacheLen;

  public TElWriteCachingStream()
  {
  }

  /** Attaches Value (null detaches), flushing the cache to the old stream first. */
  public void setStream(TElStream Value)
  {
    if (FStream != null)
      flush();
    FCacheLen = 0;
    FStream = Value;
  }

  /** Writes the cached bytes to the attached stream. */
  public void flush()
  {
    if (FCacheLen > 0 && FStream != null)
      FStream.write(FCache, 0, FCacheLen);
    FCacheLen = 0;
  }

  @Override
  public void write(byte[] Buffer, int Offset, int Count)
  {
    if (Count <= 0)
      return;
    if (FCacheLen + Count > FCache.length)
    {
      flush();
      if (Count >= FCache.length)
      {
        FStream.write(Buffer, Offset, Count);
        return;
      }
    }
    System.arraycopy(Buffer, Offset, FCache, FCacheLen, Count);
    FCacheLen += Count;
  }

  @Override
  public int read(byte[] Buffer, int Offset, int Count)
  {
    flush();
    return FStream.read(Buffer, Offset, Count);
  }

  @Override
  public long getLength()
  {
    return Math.max(FStream.getLength(), getPosition());
  }

  @Override
  public long getPosition()
  {
    return FStream.getPosition() + FCacheLen;
  }

  @Override
  public void setPosition(long Value)
  {
    flush();
    FStream.setPosition(Value);
  }

  @Override
  public void setLength(long Value)
  {
    flush();
    FStream.setLength(Value);
  }
}
