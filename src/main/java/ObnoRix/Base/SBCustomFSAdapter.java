package ObnoRix.Base;

/**
 * File-system adapter error codes and the error they raise.
 */
public final class SBCustomFSAdapter
{
  /** The file to read does not exist. */
  public static final int VFS_ERROR_NOT_FOUND = 2;
  /** The file exists (or is to be created) but could not be opened. */
  public static final int VFS_ERROR_OPEN_FAILED = 5;
  /** The adapter does not support the requested open mode. */
  public static final int VFS_ERROR_INVALID_MODE = 87;

  private SBCustomFSAdapter()
  {
  }

  /** Throws an error naming FileName and Code; it never returns. */
  public static void raiseVFSAdapterError(int Code, String FileName)
  {
    String reason;
    switch (Code)
    {
      case VFS_ERROR_NOT_FOUND: reason = "file not found"; break;
      case VFS_ERROR_OPEN_FAILED: reason = "cannot open file"; break;
      case VFS_ERROR_INVALID_MODE: reason = "unsupported open mode"; break;
      default: reason = "file system adapter error";
    }
    throw new EElException(Code, SBStrUtils.format("Failed to open %s: %s (error %d)", FileName, reason, Code));
  }
}
