/*
 * Wraps a bindable handler that gets progress counts, Processed and Total, as longs, along with a
 * sender and a Cancel flag. invoke boxes the counts and forwards everything to the bound method.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPProgressEvent extends FpcBaseProcVarType
{

  public TSBPGPProgressEvent(Object instance, String methodName, Class[] argTypes)
  {
    super(instance, methodName, argTypes);
  }

  public TSBPGPProgressEvent(TMethod method)
  {
    super(method);
  }

  public TSBPGPProgressEvent()
  {
  }

  public final void invoke(TObject Sender, long Processed, long Total, TSBBoolean Cancel)
  {
    // The counts are boxed explicitly to fit the Object array. The constructor lists them as
    // Long.TYPE, the primitive long, so the Callback method must keep long parameters and not
    // Long.
    Object func_args[] = {Sender, Long.valueOf(Processed), Long.valueOf(Total), Cancel};
    invokeObjectFunc(func_args);
  }

  public TSBPGPProgressEvent(ObnoRix.PGP.TSBPGPProgressEvent.Callback instance)
  {
    // bind the callback through a temporary proc var and copy its method reference
    new FpcBaseProcVarType(instance, "tsbpgpProgressEventCallback",
        new Class[] {
          TObject.class, Long.TYPE, Long.TYPE, ObnoRix.Base.TSBBoolean.class
        }).method.fpcDeepCopy(method);
  }

  public interface Callback
  {

    void tsbpgpProgressEventCallback(TObject Sender, long Processed, long Total, TSBBoolean Cancel);
  }
}
