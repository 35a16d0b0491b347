/*
 * Holds a method reference for the temporary-stream event: the constructors hand a target, a
 * method name and parameter types to the base class, and invoke forwards Sender and Params to that
 * target.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPTemporaryStreamEvent extends FpcBaseProcVarType  {

  public TSBPGPTemporaryStreamEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
  public TSBPGPTemporaryStreamEvent(TMethod meth) { super(meth); }
  public TSBPGPTemporaryStreamEvent() {}

  /**
   * Packs the arguments into an Object array in the same order as the declared parameter types and
   * passes it to the base class.
   */
  public final void invoke(TObject Sender, TElPGPCreateStreamEventParams Params) {
    invokeObjectFunc(new Object[] { Sender, Params });
  }

  public interface Callback {
    void tsbpgpTemporaryStreamEventCallback(TObject Sender, TElPGPCreateStreamEventParams Params);
  }
  /**
   * Binds a Callback by method name, so the string and the Class array must stay in step with the
   * Callback method's name and parameters.
   */
  public TSBPGPTemporaryStreamEvent(final Callback __intf) {
    super(__intf, "tsbpgpTemporaryStreamEventCallback", new Class[] { TObject.class, TElPGPCreateStreamEventParams.class });
  }
}
