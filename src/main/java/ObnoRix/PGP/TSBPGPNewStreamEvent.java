/*
 * Wraps a bindable handler that is told about a new TElPGPStream and given an Atomic flag. It is
 * bound through any of the four constructors, and invoke hands the sender, the stream and the flag
 * to the bound handler in that order.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPNewStreamEvent extends FpcBaseProcVarType
{

  public TSBPGPNewStreamEvent(Object instance, String methodName, Class[] argTypes)
  {
    super(instance, methodName, argTypes);
  }

  public TSBPGPNewStreamEvent(TMethod method)
  {
    super(method);
  }

  public TSBPGPNewStreamEvent()
  {
  }

  public final void invoke(TObject Sender, TElPGPStream Stream, TSBBoolean Atomic)
  {
    // All three arguments are passed as references. Any change the handler makes inside the Atomic
    // object is visible to the caller once invoke returns.
    Object func_args[] = {Sender, Stream, Atomic};
    invokeObjectFunc(func_args);
  }

  public TSBPGPNewStreamEvent(ObnoRix.PGP.TSBPGPNewStreamEvent.Callback instance)
  {
    // bind the callback through a temporary proc var and copy its method reference
    new FpcBaseProcVarType(instance, "tsbpgpNewStreamEventCallback",
        new Class[] {
          TObject.class, ObnoRix.PGP.TElPGPStream.class, ObnoRix.Base.TSBBoolean.class
        }).method.fpcDeepCopy(method);
  }

  public interface Callback
  {

    void tsbpgpNewStreamEventCallback(TObject Sender, TElPGPStream Stream, TSBBoolean Atomic);
  }
}
