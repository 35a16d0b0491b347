/*
 * Wraps a bindable handler that receives a sender, a secret key, a passphrase holder and a cancel
 * flag. The handler can be bound by instance, method name and parameter types, by an existing
 * TMethod, or by a Callback object. invoke forwards its four arguments to whatever was bound.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPKeyPassphraseEvent extends FpcBaseProcVarType
{

  public TSBPGPKeyPassphraseEvent(Object instance, String methodName, Class[] argTypes)
  {
    super(instance, methodName, argTypes);
  }

  public TSBPGPKeyPassphraseEvent(TMethod method)
  {
    super(method);
  }

  public TSBPGPKeyPassphraseEvent()
  {
  }

  public final void invoke(TObject Sender, TElPGPCustomSecretKey Key, TSBString Passphrase, TSBBoolean Cancel)
  {
    // The order of this array must match the Class array in the Callback constructor and the
    // parameter list of the Callback method.
    Object func_args[] = {Sender, Key, Passphrase, Cancel};
    invokeObjectFunc(func_args);
  }

  public TSBPGPKeyPassphraseEvent(ObnoRix.PGP.TSBPGPKeyPassphraseEvent.Callback instance)
  {
    // bind the callback through a temporary proc var and copy its method reference
    new FpcBaseProcVarType(instance, "tsbpgpKeyPassphraseEventCallback",
        new Class[] {
          TObject.class, ObnoRix.PGP.TElPGPCustomSecretKey.class, ObnoRix.Base.TSBString.class, ObnoRix.Base.TSBBoolean.class
        }).method.fpcDeepCopy(method);
  }

  public interface Callback
  {

    void tsbpgpKeyPassphraseEventCallback(TObject Sender, TElPGPCustomSecretKey Key, TSBString Passphrase, TSBBoolean Cancel);
  }
}
