/*
 * Wraps a bindable handler for a sender, an array of signatures and an array of validities. Unlike
 * a plain forwarder, invoke first copies both arrays into new ones, so the handler works on its
 * own arrays. It then passes Sender and the two copies, in that order, to the bound method.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public final class TSBPGPSignaturesEvent extends FpcBaseProcVarType
{

  public TSBPGPSignaturesEvent(Object instance, String methodName, Class[] argTypes)
  {
    super(instance, methodName, argTypes);
  }

  public TSBPGPSignaturesEvent(TMethod method)
  {
    super(method);
  }

  public TSBPGPSignaturesEvent()
  {
  }

  public final void invoke(TObject Sender, TElPGPSignature Signatures[], TSBPGPSignatureValidity Validities[])
  {
    // A null Signatures gives a zero-length copy. Otherwise the copy has the same length, so 3
    // signatures give 3 slots. The copy is shallow, so the TElPGPSignature objects themselves stay
    // shared with the caller.
    TElPGPSignature signaturesCopy[] = new TElPGPSignature[((Signatures != null) ? Signatures.length : 0)];
    system.fpc_copy_shallow_array(Signatures, signaturesCopy, -1, -1);
    Signatures = signaturesCopy;
    TSBPGPSignatureValidity validitiesCopy[] = new TSBPGPSignatureValidity[((Validities != null) ? Validities.length : 0)];
    // The copy is first initialized, starting at index 0, with svValid before the elements of
    // Validities are copied over it.
    system.fpc_initialize_array_object(validitiesCopy, 0, TSBPGPSignatureValidity.svValid);
    system.fpc_copy_shallow_array(Validities, validitiesCopy, -1, -1);
    Validities = validitiesCopy;
    Object func_args[] = {Sender, Signatures, Validities};
    invokeObjectFunc(func_args);
  }

  public TSBPGPSignaturesEvent(ObnoRix.PGP.TSBPGPSignaturesEvent.Callback instance)
  {
    // bind the callback through a temporary proc var and copy its method reference
    new FpcBaseProcVarType(instance, "tsbpgpSignaturesEventCallback",
        new Class[] {
          TObject.class, ObnoRix.PGP.TElPGPSignature[].class, ObnoRix.PGP.TSBPGPSignatureValidity[].class
        }).method.fpcDeepCopy(method);
  }

  public interface Callback
  {

    void tsbpgpSignaturesEventCallback(TObject Sender, TElPGPSignature Signatures[], TSBPGPSignatureValidity Validities[]);
  }
}
