package ObnoRix.Base;

import java.util.Date;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Header of one file in a tar archive.
 */
public class TElFileTarHeaderLow extends FpcBaseRecordType
{
  public String Name = "";
  public Date MTime;

  public TElFileTarHeaderLow()
  {
  }

  /** Copies the name and modification time into Dest. */
  @Override
  public void fpcDeepCopy(FpcBaseRecordType Dest)
  {
    TElFileTarHeaderLow d = (TElFileTarHeaderLow) Dest;
    d.Name = Name;
    d.MTime = MTime != null ? new Date(MTime.getTime()) : null;
  }
}
