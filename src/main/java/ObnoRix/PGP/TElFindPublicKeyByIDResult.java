/*
 * A record that pairs a found public key with a Total count. fpcDeepCopy copies it field by field,
 * and because Key is a reference assignment, both records then point to the same key object.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TElFindPublicKeyByIDResult extends FpcBaseRecordType
{
  public TElPGPCustomPublicKey Key;
  public int Total;
  public  TElFindPublicKeyByIDResult()
  {
  }
  static 
  {
    TElFindPublicKeyByIDResult.fpc_init_typed_consts_helper();
  }

  @Override
  public final void fpcDeepCopy(FpcBaseRecordType __result)
  {
    TElFindPublicKeyByIDResult res = null;
    res = (TElFindPublicKeyByIDResult) __result;
    res.Key = Key;
    res.Total = Total;
  }

  public static void fpc_init_typed_consts_helper()
  {
  }

}
