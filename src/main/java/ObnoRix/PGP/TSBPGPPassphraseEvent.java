/*
 * Wraps a bindable handler that receives a sender, a passphrase holder and a cancel flag, without
 * any key argument. It is bound through the Callback interface or the generic constructors, and
 * invoke passes the three arguments straight through.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPPassphraseEvent extends FpcBaseProcVarType
{

  public TSBPGPPassphraseEvent(Object instance, String methodName, Class[] argTypes)
  {
    super(instance, methodName, argTypes);
  }

  public TSBPGPPassphraseEvent(TMethod method)
  {
    super(method);
  }

  public TSBPGPPassphraseEvent()
  {
  }

  /**
   * Passphrase is a TSBString object and Cancel is a TSBBoolean object, so the handler receives
   * the same objects the caller holds. The caller can read them after invoke returns, and invoke
   * itself returns nothing.
   */
  public final void invoke(TObject Sender, TSBString Passphrase, TSBBoolean Cancel)
  {
    Object func_args[] = {Sender, Passphrase, Cancel};
    invokeObjectFunc(func_args);
  }

  public TSBPGPPassphraseEvent(ObnoRix.PGP.TSBPGPPassphraseEvent.Callback instance)
  {
    // bind the callback through a temporary proc var and copy its method reference
    new FpcBaseProcVarType(instance, "tsbpgpPassphraseEventCallback",
        new Class[] {
          TObject.class, ObnoRix.Base.TSBString.class, ObnoRix.Base.TSBBoolean.class
        }).method.fpcDeepCopy(method);
  }

  public interface Callback
  {

    void tsbpgpPassphraseEventCallback(TObject Sender, TSBString Passphrase, TSBBoolean Cancel);
  }
}
