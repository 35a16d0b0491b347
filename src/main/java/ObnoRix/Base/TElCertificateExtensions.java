package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * The extensions of an X.509 certificate that the library reads.
 */
public class TElCertificateExtensions extends TObject
{
  /** Bit of getIncluded set when the key usage extension is present. */
  public static final int crtKeyUsage = 4;

  int FIncluded;
  TElKeyUsageExtension FKeyUsage = new TElKeyUsageExtension();

  public TElCertificateExtensions()
  {
    super();
  }

  /** Bit mask of the extensions present (crtKeyUsage = 4). */
  public int getIncluded()
  {
    return FIncluded;
  }

  /** The key usage extension; all false when absent. */
  public TElKeyUsageExtension getKeyUsage()
  {
    return FKeyUsage;
  }

  /** Frees the key usage extension. */
  @Override
  public void Destroy()
  {
    FKeyUsage.Free();
    super.Destroy();
  }
}
