/*
 * Wraps a bindable read handler that takes a sender, UserData, a buffer array of arrays, a
 * MaxSize, a Written array and a Last flag. invoke forwards all six in declaration order, and the
 * array arguments let the handler hand values back to the caller.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPReadEvent extends FpcBaseProcVarType
{

  public TSBPGPReadEvent(Object instance, String methodName, Class[] argTypes)
  {
    super(instance, methodName, argTypes);
  }

  public TSBPGPReadEvent(TMethod method)
  {
    super(method);
  }

  public TSBPGPReadEvent()
  {
  }

  public final void invoke(TObject Sender, TObject UserData, byte Buffer[][], int MaxSize, int Written[], TSBBoolean Last)
  {
    // Buffer and Written are arrays passed by reference. For example, if the handler sets
    // Written[0] to 512, the caller reads 512 there after invoke returns. MaxSize is boxed with
    // Integer.valueOf to match Integer.TYPE in the constructor's list.
    Object func_args[] = {Sender, UserData, Buffer, Integer.valueOf(MaxSize), Written, Last};
    invokeObjectFunc(func_args);
  }

  public TSBPGPReadEvent(ObnoRix.PGP.TSBPGPReadEvent.Callback instance)
  {
    // bind the callback through a temporary proc var and copy its method reference
    new FpcBaseProcVarType(instance, "tsbpgpReadEventCallback",
        new Class[] {
          TObject.class, TObject.class, byte[][].class, Integer.TYPE, int[].class, ObnoRix.Base.TSBBoolean.class
        }).method.fpcDeepCopy(method);
  }

  public interface Callback
  {

    void tsbpgpReadEventCallback(TObject Sender, TObject UserData, byte Buffer[][], int MaxSize, int Written[], TSBBoolean Last);
  }
}
