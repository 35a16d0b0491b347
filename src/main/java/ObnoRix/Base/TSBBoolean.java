package ObnoRix.Base;

/**
 * Mutable boolean box, passed where a handler or callee writes a boolean back.
 */
public class TSBBoolean
{
  private boolean FValue;

  public TSBBoolean()
  {
  }

  /** Boxes Value; fpcDeepCopy then stores it into the caller's box. */
  public static TSBBoolean assign(boolean Value)
  {
    TSBBoolean result = new TSBBoolean();
    result.FValue = Value;
    return result;
  }

  /** Unboxes B. */
  public static boolean assign(TSBBoolean B)
  {
    return B.FValue;
  }

  /** Stores this value into Dest. */
  public void fpcDeepCopy(TSBBoolean Dest)
  {
    Dest.FValue = FValue;
  }

  public static boolean not(TSBBoolean B)
  {
    return !B.FValue;
  }

  public static boolean or(TSBBoolean A, boolean B)
  {
    return A.FValue || B;
  }

  public static boolean or(boolean A, TSBBoolean B)
  {
    return A || B.FValue;
  }

  public static boolean or(TSBBoolean A, TSBBoolean B)
  {
    return A.FValue || B.FValue;
  }

  public static boolean and(TSBBoolean A, boolean B)
  {
    return A.FValue && B;
  }

  public static boolean and(boolean A, TSBBoolean B)
  {
    return A && B.FValue;
  }
}
