/*
 * A record that pairs a found secret key with a Total count. fpcDeepCopy copies it field by field,
 * and because Key is a reference assignment, both records then point to the same key object.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TElFindSecretKeyByIDResult extends FpcBaseRecordType
{
  public TElPGPCustomSecretKey Key;
  public int Total;
  public  TElFindSecretKeyByIDResult()
  {
  }
  static 
  {
    TElFindSecretKeyByIDResult.fpc_init_typed_consts_helper();
  }

  @Override
  public final void fpcDeepCopy(FpcBaseRecordType __result)
  {
    TElFindSecretKeyByIDResult res = null;
    res = (TElFindSecretKeyByIDResult) __result;
    res.Key = Key;
    res.Total = Total;
  }

  public static void fpc_init_typed_consts_helper()
  {
  }

}
