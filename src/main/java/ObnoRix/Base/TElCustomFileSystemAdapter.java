package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Opens files for the Reader and Writer; users may plug in their own.
 */
public abstract class TElCustomFileSystemAdapter extends TObject
{
  /** Mode: open an existing file for reading. */
  public static final int FILE_MODE_READ = 1;
  /** Mode: create a file, or empty an existing one, for writing. */
  public static final int FILE_MODE_CREATE = 4;

  public TElCustomFileSystemAdapter()
  {
  }

  /**
   * Opens FileName in Mode with ShareMode and puts the stream into Output.Stream. Returns 0 on
   * success, otherwise an error code for SBCustomFSAdapter.raiseVFSAdapterError.
   */
  public abstract int getFileStream(String FileName, int Mode, TSBFileShareMode ShareMode,
      TElVFSOutputFileStream Output);
}
