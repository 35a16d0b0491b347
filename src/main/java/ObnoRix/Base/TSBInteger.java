package ObnoRix.Base;

/**
 * Mutable integer box, used as a size out-parameter.
 */
public class TSBInteger
{
  private int FValue;

  public TSBInteger()
  {
  }

  /** Boxes Value; fpcDeepCopy then stores it into the caller's box. */
  public static TSBInteger assign(int Value)
  {
    TSBInteger result = new TSBInteger();
    result.FValue = Value;
    return result;
  }

  /** Unboxes I. */
  public static int assign(TSBInteger I)
  {
    return I.FValue;
  }

  /** Stores this value into Dest. */
  public void fpcDeepCopy(TSBInteger Dest)
  {
    Dest.FValue = FValue;
  }
}
