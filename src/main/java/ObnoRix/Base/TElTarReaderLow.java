package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.freepascal.rtl.TObject;

/**
 * Reads a tar archive from a stream: every file is indexed (and its data kept) on creation.
 */
public class TElTarReaderLow extends TObject
{
  private final List<TElFileTarHeaderLow> FHeaders = new ArrayList<>();
  private final List<byte[]> FData = new ArrayList<>();
  /** Error met while indexing; it is reported for the entry after the last good one. */
  private RuntimeException FError;

  /** Reads the archive from Input's current position to its end. */
  public TElTarReaderLow(final TElStream Input)
  {
    super();
    InputStream in = new InputStream()
    {
      @Override
      public int read()
      {
        byte[] b = new byte[1];
        return Input.read(b, 0, 1) == 1 ? (b[0] & 0xff) : -1;
      }

      @Override
      public int read(byte[] B, int Off, int Len)
      {
        int n = Input.read(B, Off, Len);
        return n > 0 || Len == 0 ? n : -1;
      }
    };
    try
    {
      TarArchiveInputStream tar = new TarArchiveInputStream(in, "UTF-8");
      TarArchiveEntry entry;
      while ((entry = tar.getNextEntry()) != null)
      {
        if (!entry.isFile())
          continue;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        tar.transferTo(data);
        TElFileTarHeaderLow header = new TElFileTarHeaderLow();
        header.Name = entry.getName();
        header.MTime = entry.getModTime();
        FHeaders.add(header);
        FData.add(data.toByteArray());
      }
    }
    catch (IOException | RuntimeException e)
    {
      FError = new RuntimeException("Invalid tar archive: " + e.getMessage(), e);
    }
  }

  /** Number of files, counting a last unreadable entry if the archive is damaged. */
  public int getFilesCount()
  {
    return FHeaders.size() + (FError != null ? 1 : 0);
  }

  /** Header of file Index; throws for the unreadable entry of a damaged archive. */
  public TElFileTarHeaderLow getFiles(int Index)
  {
    if (Index == FHeaders.size() && FError != null)
      throw FError;
    return FHeaders.get(Index);
  }

  /** Writes the data of file Index to Dest. */
  public void extractToStream(int Index, TElStream Dest)
  {
    byte[] data = FData.get(Index);
    if (data.length > 0)
      Dest.write(data, 0, data.length);
  }
}
