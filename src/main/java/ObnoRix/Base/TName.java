package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The parts of an X.509 distinguished name that the library reads.
 */
public class TName extends FpcBaseRecordType
{
  public String CommonName = "";
  public String Organization = "";
  public String OrganizationUnit = "";
  public String EMailAddress = "";

  public TName()
  {
  }

  /** Copies the name parts into Dest. */
  @Override
  public void fpcDeepCopy(FpcBaseRecordType Dest)
  {
    TName d = (TName) Dest;
    d.CommonName = CommonName;
    d.Organization = Organization;
    d.OrganizationUnit = OrganizationUnit;
    d.EMailAddress = EMailAddress;
  }
}
