package ObnoRix.Base;

import java.io.File;

/**
 * The default adapter: opens files on disk as TElFileStreams. Java cannot lock a file against
 * other openers portably, so the share mode is not enforced.
 */
public class TElDiskFileSystemAdapter extends TElCustomFileSystemAdapter
{
  public TElDiskFileSystemAdapter()
  {
  }

  @Override
  public int getFileStream(String FileName, int Mode, TSBFileShareMode ShareMode,
      TElVFSOutputFileStream Output)
  {
    if (Mode != FILE_MODE_READ && Mode != FILE_MODE_CREATE)
      return SBCustomFSAdapter.VFS_ERROR_INVALID_MODE;
    if (Mode == FILE_MODE_READ && !new File(FileName).isFile())
      return SBCustomFSAdapter.VFS_ERROR_NOT_FOUND;
    try
    {
      Output.Stream = new TElFileStream(FileName, Mode == FILE_MODE_READ ? "r" : "rw", false);
      return 0;
    }
    catch (RuntimeException e)
    {
      return SBCustomFSAdapter.VFS_ERROR_OPEN_FAILED;
    }
  }
}
