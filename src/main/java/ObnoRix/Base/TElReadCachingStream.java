package ObnoRix.Base;

/**
 * Reads another stream through a cache. Detaching, or moving, puts the attached stream back at
 * the position of the last byte handed out.
 */
public class TElReadCachingStream extends TElStream
{
  private TElStream FStream;
  private final byte[] FCache = new byte[65536];
  private int FCachePos;
  private int FCacheLen;

  public TElReadCachingStream()
  {
  }

  /** Attaches Value (null detaches) after dropping the cache of the old stream. */
  public void setStream(TElStream Value)
  {
    dropCache();
    FStream = Value;
  }

  /** Discards the unread cache, moving the attached stream back over it. */
  private void dropCache()
  {
    int unread = FCacheLen - FCachePos;
    if (FStream != null && unread > 0)
      FStream.setPosition(FStream.getPosition() - unread);
    FCachePos = 0;
    FCacheLen = 0;
  }

  @Override
  public int read(byte[] Buffer, int Offset, int Count)
  {
    int total = 0;
    while (total < Count)
    {
      if (FCachePos == FCacheLen)
      {
        if (Count - total >= FCache.length)
          return total + FStream.read(Buffer, Offset + total, Count - total);
        FCachePos = 0;
        FCacheLen = FStream.read(FCache, 0, FCache.length);
        if (FCacheLen <= 0)
        {
          FCacheLen = 0;
          break;
        }
      }
      int n = Math.min(Count - total, FCacheLen - FCachePos);
      System.arraycopy(FCache, FCachePos, Buffer, Offset + total, n);
      FCachePos += n;
      total += n;
    }
    return total;
  }

  @Override
  public void write(byte[] Buffer, int Offset, int Count)
  {
    dropCache();
    FStream.write(Buffer, Offset, Count);
  }

  @Override
  public long getLength()
  {
    return FStream.getLength();
  }

  @Override
  public long getPosition()
  {
    return FStream.getPosition() - (FCacheLen - FCachePos);
  }

  @Override
  public void setPosition(long Value)
  {
    dropCache();
    FStream.setPosition(Value);
  }

  @Override
  public void setLength(long Value)
  {
    dropCache();
    FStream.setLength(Value);
  }
}
