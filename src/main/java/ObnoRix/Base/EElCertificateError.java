package ObnoRix.Base;

/**
 * Raised for an invalid X.509 certificate or parameters.
 */
public class EElCertificateError extends EElException
{
  public EElCertificateError(String AMessage)
  {
    super(AMessage);
  }
}
