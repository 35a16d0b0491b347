package ObnoRix.Base;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A stream over a file. Mode "r" opens an existing file read-only; "rw" creates the file, or
 * empties an existing one, for writing. The file is closed by Destroy.
 */
public class TElFileStream extends TElStream
{
  private RandomAccessFile FFile;
  private final String FFileName;

  /** Opens FileName in Mode ("r" or "rw"); ShareDenyNone is not used. */
  public TElFileStream(String FileName, String Mode, boolean ShareDenyNone)
  {
    FFileName = FileName;
    try
    {
      FFile = new RandomAccessFile(FileName, "r".equals(Mode) ? "r" : "rw");
      if (!"r".equals(Mode))
        FFile.setLength(0);
    }
    catch (IOException e)
    {
      if (FFile != null)
        closeQuietly();
      throw new EElException("Failed to open file " + FileName + ": " + e.getMessage(), e);
    }
  }

  /** Wraps an I/O failure in an unchecked error naming the file. */
  private EElException failure(IOException e)
  {
    return new EElException("I/O error on file " + FFileName + ": " + e.getMessage(), e);
  }

  @Override
  public int read(byte[] Buffer, int Offset, int Count)
  {
    int total = 0;
    try
    {
      while (total < Count)
      {
        int n = FFile.read(Buffer, Offset + total, Count - total);
        if (n <= 0)
          break;
        total += n;
      }
    }
    catch (IOException e)
    {
      throw failure(e);
    }
    return total;
  }

  @Override
  public void write(byte[] Buffer, int Offset, int Count)
  {
    if (Count <= 0)
      return;
    try
    {
      FFile.write(Buffer, Offset, Count);
    }
    catch (IOException e)
    {
      throw failure(e);
    }
  }

  @Override
  public long getLength()
  {
    try
    {
      return FFile.length();
    }
    catch (IOException e)
    {
      throw failure(e);
    }
  }

  @Override
  public long getPosition()
  {
    try
    {
      return FFile.getFilePointer();
    }
    catch (IOException e)
    {
      throw failure(e);
    }
  }

  @Override
  public void setPosition(long Value)
  {
    try
    {
      FFile.seek(Value);
    }
    catch (IOException e)
    {
      throw failure(e);
    }
  }

  @Override
  public void setLength(long Value)
  {
    try
    {
      FFile.setLength(Value);
    }
    catch (IOException e)
    {
      throw failure(e);
    }
  }

  /** Closes the file, ignoring a failure to close. */
  private void closeQuietly()
  {
    try
    {
      FFile.close();
    }
    catch (IOException e)
    {
      // nothing more can be done with the file
    }
    FFile = null;
  }

  @Override
  public void Destroy()
  {
    if (FFile != null)
      closeQuietly();
    super.Destroy();
  }
}
