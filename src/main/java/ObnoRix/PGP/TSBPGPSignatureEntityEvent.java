/*
 * Wraps a bindable handler that receives a sender and a single TElPGPSignatureEntity. It is bound
 * through the Callback interface, a TMethod, or a name and type list, and invoke forwards both
 * arguments.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPSignatureEntityEvent extends FpcBaseProcVarType
{

  public TSBPGPSignatureEntityEvent(Object instance, String methodName, Class[] argTypes)
  {
    super(instance, methodName, argTypes);
  }

  public TSBPGPSignatureEntityEvent(TMethod method)
  {
    super(method);
  }

  public TSBPGPSignatureEntityEvent()
  {
  }

  public final void invoke(TObject Sender, TElPGPSignatureEntity Sig)
  {
    // The array holds exactly two entries, in the order of the constructor's Class array. A null
    // Sig is forwarded as a null element.
    Object func_args[] = {Sender, Sig};
    invokeObjectFunc(func_args);
  }

  public TSBPGPSignatureEntityEvent(ObnoRix.PGP.TSBPGPSignatureEntityEvent.Callback instance)
  {
    // bind the callback through a temporary proc var and copy its method reference
    new FpcBaseProcVarType(instance, "tsbpgpSignatureEntityEventCallback",
        new Class[] {
          TObject.class, ObnoRix.PGP.TElPGPSignatureEntity.class
        }).method.fpcDeepCopy(method);
  }

  public interface Callback
  {

    void tsbpgpSignatureEntityEventCallback(TObject Sender, TElPGPSignatureEntity Sig);
  }
}
