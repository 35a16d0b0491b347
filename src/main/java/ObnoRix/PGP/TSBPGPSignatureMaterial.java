/*
 * Record of two byte arrays that start as empty arrays and are copied into another record by
 * reference.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSBPGPSignatureMaterial extends FpcBaseRecordType
{

  public byte Value0[];
  public byte Value1[];


  static 
  {
    fpc_init_typed_consts_helper();
  }


  /**
   * Afterwards the target shares these arrays, so byte writes through one record show in the
   * other.
   */
  public final void fpcDeepCopy(FpcBaseRecordType _value)
  {
    TSBPGPSignatureMaterial value = (TSBPGPSignatureMaterial) _value;
    value.Value0 = Value0;
    value.Value1 = Value1;
  }


  public final void fpcInitializeRec()
  {
    Value0 = new byte[0];
    Value1 = new byte[0];
  }


  public static void fpc_init_typed_consts_helper()
  {
  }
}
