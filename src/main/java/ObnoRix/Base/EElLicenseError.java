package ObnoRix.Base;

/**
 * Raised when the licence does not enable an operation.
 */
public class EElLicenseError extends EElException
{
  public EElLicenseError(String AMessage)
  {
    super(AMessage);
  }
}
