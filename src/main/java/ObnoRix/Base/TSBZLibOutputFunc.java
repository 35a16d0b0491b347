package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Receiver of inflated zlib output: boolean f(byte[] Buffer, int Size, TObject Param).
 */
public class TSBZLibOutputFunc extends FpcBaseProcVarType
{
  public TSBZLibOutputFunc(Object Instance, String MethodName, Class[] ArgTypes)
  {
    super(Instance, MethodName, ArgTypes);
  }

  /** Hands Size bytes from the start of Buffer to the handler; false asks to stop. */
  public boolean invoke(byte[] Buffer, int Size, TObject Param)
  {
    return (Boolean) invokeObjectFunc(new Object[] {Buffer, Size, Param});
  }
}
