package ObnoRix.Base;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.freepascal.rtl.TObject;

/**
 * Writes a tar archive (POSIX long names) into a stream, one file at a time.
 */
public class TElTarWriterLow extends TObject
{
  private TarArchiveOutputStream FTar;
  /** Set when an entry could not be completed; the archive is then not finished. */
  private boolean FBroken;

  /** The archive is written to Output. */
  public TElTarWriterLow(final TElStream Output)
  {
    super();
    FTar = new TarArchiveOutputStream(new OutputStream()
    {
      @Override
      public void write(int B)
      {
        Output.write(new byte[] {(byte) B}, 0, 1);
      }

      @Override
      public void write(byte[] B, int Off, int Len)
      {
        Output.write(B, Off, Len);
      }
    }, "UTF-8");
    FTar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
    FTar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
  }

  /**
   * Adds a file named Name with the bytes of Source from its position to its end. Mode 0 means
   * the default mode (0644).
   */
  public void addFile(TElStream Source, String Name, Date MTime, int Mode)
  {
    TarArchiveEntry entry = new TarArchiveEntry(Name);
    entry.setSize(Math.max(0L, Source.getLength() - Source.getPosition()));
    if (MTime != null)
      entry.setModTime(MTime);
    if (Mode != 0)
      entry.setMode(Mode);
    try
    {
      FBroken = true;
      FTar.putArchiveEntry(entry);
      byte[] buf = new byte[65536];
      long left = entry.getSize();
      while (left > 0)
      {
        int n = Source.read(buf, 0, (int) Math.min(buf.length, left));
        if (n <= 0)
          throw new RuntimeException("Unexpected end of stream while adding " + Name);
        FTar.write(buf, 0, n);
        left -= n;
      }
      FTar.closeArchiveEntry();
      FBroken = false;
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /** Writes the end-of-archive blocks, unless an entry was left incomplete. */
  public void flush()
  {
    if (FTar == null || FBroken)
      return;
    try
    {
      FTar.finish();
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.getMessage(), e);
    }
    FTar = null;
  }
}
