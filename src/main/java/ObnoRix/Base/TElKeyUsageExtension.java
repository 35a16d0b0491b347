package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * The key usage extension of an X.509 certificate.
 */
public class TElKeyUsageExtension extends TObject
{
  boolean FKeyCertSign;
  boolean FDataEncipherment;

  public TElKeyUsageExtension()
  {
    super();
  }

  /** The key may sign certificates. */
  public boolean getKeyCertSign()
  {
    return FKeyCertSign;
  }

  /** The key may encrypt data. */
  public boolean getDataEncipherment()
  {
    return FDataEncipherment;
  }
}
