/*
 * Holds a method reference for a write event: the target is given at construction, and invoke
 * forwards Sender, UserData, Buffer, Index and Size to it in declaration order.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPWriteEvent extends FpcBaseProcVarType  {

  public TSBPGPWriteEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
  public TSBPGPWriteEvent(TMethod meth) { super(meth); }
  public TSBPGPWriteEvent() {}

  /**
   * Index and Size are autoboxed to Integer in the array, while the Class array below declares
   * them as int.class.
   */
  public final void invoke(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size) {
    invokeObjectFunc(new Object[] { Sender, UserData, Buffer, Index, Size });
  }

  public interface Callback {
    void tsbpgpWriteEventCallback(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size);
  }
  /**
   * The method name string and the five-entry Class array must match the Callback method exactly,
   * since they are passed by name and type.
   */
  public TSBPGPWriteEvent(final Callback __intf) {
    super(__intf, "tsbpgpWriteEventCallback", new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class });
  }
}
