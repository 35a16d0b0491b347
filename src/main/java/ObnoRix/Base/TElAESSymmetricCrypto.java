package ObnoRix.Base;

/**
 * AES-128/192/256 (base ids 28677..28679) as a TElSymmetricCrypto.
 */
public class TElAESSymmetricCrypto extends TElSymmetricCrypto
{
  /** Creates the AES cipher for Algorithm in Mode; any other id throws. Provider is not used. */
  public TElAESSymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode, Object Provider)
  {
    super(checkAES(Algorithm), Mode);
  }

  private static int checkAES(int Algorithm)
  {
    if ((Algorithm < 28677) || (Algorithm > 28679))
      throw new IllegalArgumentException("Not an AES algorithm: " + Algorithm);
    return Algorithm;
  }
}
