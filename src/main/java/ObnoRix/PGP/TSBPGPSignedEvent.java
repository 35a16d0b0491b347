/*
 * Wraps a bindable handler that receives the sender, a byte array of arrays named KeyIDs, and a
 * TSBPGPSignatureType. invoke forwards the three values in that order.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPSignedEvent extends FpcBaseProcVarType
{

  public TSBPGPSignedEvent(Object instance, String methodName, Class[] argTypes)
  {
    super(instance, methodName, argTypes);
  }

  public TSBPGPSignedEvent(TMethod method)
  {
    super(method);
  }

  public TSBPGPSignedEvent()
  {
  }

  public final void invoke(TObject Sender, byte KeyIDs[][], TSBPGPSignatureType SignatureType)
  {
    // KeyIDs is passed without a copy, unlike the arrays in the signatures event, so the handler
    // sees the caller's inner arrays and can change them.
    Object func_args[] = {Sender, KeyIDs, SignatureType};
    invokeObjectFunc(func_args);
  }

  public TSBPGPSignedEvent(ObnoRix.PGP.TSBPGPSignedEvent.Callback instance)
  {
    // bind the callback through a temporary proc var and copy its method reference
    new FpcBaseProcVarType(instance, "tsbpgpSignedEventCallback",
        new Class[] {
          TObject.class, byte[][].class, ObnoRix.PGP.TSBPGPSignatureType.class
        }).method.fpcDeepCopy(method);
  }

  public interface Callback
  {

    void tsbpgpSignedEventCallback(TObject Sender, byte KeyIDs[][], TSBPGPSignatureType SignatureType);
  }
}
