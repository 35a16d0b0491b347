package ObnoRix.Base;

/**
 * Mutable string box, passed where a handler or callee writes a string back.
 */
public class TSBString
{
  public String value = "";

  public TSBString()
  {
  }

  /** Boxes Value; fpcDeepCopy then stores it into the caller's box. */
  public static TSBString assign(String Value)
  {
    TSBString result = new TSBString();
    result.value = Value;
    return result;
  }

  /** Unboxes S. */
  public static String assign(TSBString S)
  {
    return S.value;
  }

  /** Stores this value into Dest. */
  public void fpcDeepCopy(TSBString Dest)
  {
    Dest.value = value;
  }
}
