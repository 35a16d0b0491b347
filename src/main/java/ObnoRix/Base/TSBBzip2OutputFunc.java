package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Receiver of bzip2 output: boolean f(byte[] Buffer, int StartIndex, int Size, TObject Param).
 */
public class TSBBzip2OutputFunc extends FpcBaseProcVarType
{
  public TSBBzip2OutputFunc(Object Instance, String MethodName, Class[] ArgTypes)
  {
    super(Instance, MethodName, ArgTypes);
  }

  /** Hands Size bytes of Buffer from StartIndex to the handler; false asks to stop. */
  public boolean invoke(byte[] Buffer, int StartIndex, int Size, TObject Param)
  {
    return (Boolean) invokeObjectFunc(new Object[] {Buffer, StartIndex, Size, Param});
  }
}
