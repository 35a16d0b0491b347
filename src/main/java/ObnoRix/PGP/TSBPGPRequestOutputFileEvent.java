/*
 * Wraps a bindable handler that is asked for an output location. It receives a file name, a
 * java.util.Date time stamp and a TSBString Path along with the sender. invoke passes the four
 * values unchanged to the bound method.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBString;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPRequestOutputFileEvent extends FpcBaseProcVarType
{

  public TSBPGPRequestOutputFileEvent(Object instance, String methodName, Class[] argTypes)
  {
    super(instance, methodName, argTypes);
  }

  public TSBPGPRequestOutputFileEvent(TMethod method)
  {
    super(method);
  }

  public TSBPGPRequestOutputFileEvent()
  {
  }

  public final void invoke(TObject Sender, String Filename, Date TimeStamp, TSBString Path)
  {
    // TimeStamp is a mutable Date passed without a copy, so a handler that changes it also changes
    // the caller's instance. Path is the TSBString the caller supplied.
    Object func_args[] = {Sender, Filename, TimeStamp, Path};
    invokeObjectFunc(func_args);
  }

  public TSBPGPRequestOutputFileEvent(ObnoRix.PGP.TSBPGPRequestOutputFileEvent.Callback instance)
  {
    // bind the callback through a temporary proc var and copy its method reference
    new FpcBaseProcVarType(instance, "tsbpgpRequestOutputFileEventCallback",
        new Class[] {
          TObject.class, String.class, Date.class, ObnoRix.Base.TSBString.class
        }).method.fpcDeepCopy(method);
  }

  public interface Callback
  {

    void tsbpgpRequestOutputFileEventCallback(TObject Sender, String Filename, Date TimeStamp, TSBString Path);
  }
}
