package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Hands out symmetric ciphers by base id.
 */
public class TElSymmetricCryptoFactory extends TObject
{
  public TElSymmetricCryptoFactory()
  {
  }

  /** A cipher for Algorithm in Mode, or null if the id is not supported. */
  public TElSymmetricCrypto createInstance(int Algorithm, TSBSymmetricCryptoMode Mode)
  {
    if ((Algorithm >= 28677) && (Algorithm <= 28679))
      return new TElAESSymmetricCrypto(Algorithm, Mode, null);
    if ((Algorithm != TElSymmetricCrypto.SB_ALGORITHM_NONE) && (TElSymmetricCrypto.createEngine(Algorithm) == null))
      return null;
    return new TElSymmetricCrypto(Algorithm, Mode);
  }
}
