// Stand-in for the Pascal-to-JVM runtime (org.freepascal.rtl), which no registry serves:
// only the members the library calls, written from how it calls them.
package org.freepascal.rtl;

/**
 * A bound method: code is the java.lang.reflect.Method (null = no handler), data the target
 * object, or the Class of a class method.
 */
public class TMethod extends FpcBaseRecordType
{
  public Object code;
  public Object data;

  public TMethod()
  {
  }

  /** Copies code and data into Dest. */
  @Override
  public void fpcDeepCopy(FpcBaseRecordType Dest)
  {
    ((TMethod) Dest).code = code;
    ((TMethod) Dest).data = data;
  }
}
