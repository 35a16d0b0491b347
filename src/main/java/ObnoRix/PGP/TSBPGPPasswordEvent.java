/*
 * Wraps a bindable handler that takes a sender, an opaque UserData object and a TSBString result.
 * invoke packs the three values for the inherited invokeObjectFunc in the same order as the
 * Callback method.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPPasswordEvent extends FpcBaseProcVarType
{

  public TSBPGPPasswordEvent(Object instance, String methodName, Class[] argTypes)
  {
    super(instance, methodName, argTypes);
  }

  public TSBPGPPasswordEvent(TMethod method)
  {
    super(method);
  }

  public TSBPGPPasswordEvent()
  {
  }

  public final void invoke(TObject Sender, TObject UserData, TSBString Res)
  {
    // UserData is forwarded untouched as the second argument, and Res is the same TSBString
    // instance the caller passed.
    Object func_args[] = {Sender, UserData, Res};
    invokeObjectFunc(func_args);
  }

  public TSBPGPPasswordEvent(ObnoRix.PGP.TSBPGPPasswordEvent.Callback instance)
  {
    // bind the callback through a temporary proc var and copy its method reference
    new FpcBaseProcVarType(instance, "tsbpgpPasswordEventCallback",
        new Class[] {
          TObject.class, TObject.class, ObnoRix.Base.TSBString.class
        }).method.fpcDeepCopy(method);
  }

  public interface Callback
  {

    void tsbpgpPasswordEventCallback(TObject Sender, TObject UserData, TSBString Res);
  }
}
