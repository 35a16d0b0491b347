package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Out-holder for the stream a file-system adapter opens. Freeing the holder leaves Stream alone.
 */
public class TElVFSOutputFileStream extends TObject
{
  public TElStream Stream;

  public TElVFSOutputFileStream()
  {
  }
}
