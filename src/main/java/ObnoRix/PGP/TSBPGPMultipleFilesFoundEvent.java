/*
 * Holds a bound handler that takes a sender, a tar file name and an extract flag. A Callback
 * implementation is bound by method name and parameter types. invoke packs the three arguments
 * into an Object array for the inherited invokeObjectFunc.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPMultipleFilesFoundEvent extends FpcBaseProcVarType
{

  public TSBPGPMultipleFilesFoundEvent(Object instance, String methodName, Class[] argTypes)
  {
    super(instance, methodName, argTypes);
  }

  public TSBPGPMultipleFilesFoundEvent(TMethod method)
  {
    super(method);
  }

  public TSBPGPMultipleFilesFoundEvent()
  {
  }

  public final void invoke(TObject Sender, String TarFilename, TSBBoolean ExtractFiles)
  {
    Object func_args[] = {Sender, TarFilename, ExtractFiles};
    invokeObjectFunc(func_args);
  }

  /**
   * Nothing at compile time ties the name string below to the Callback method. Renaming the
   * interface method without changing the string is therefore not caught by the compiler.
   */
  public TSBPGPMultipleFilesFoundEvent(ObnoRix.PGP.TSBPGPMultipleFilesFoundEvent.Callback instance)
  {
    // bind the callback through a temporary proc var and copy its method reference
    new FpcBaseProcVarType(instance, "tsbpgpMultipleFilesFoundEventCallback",
        new Class[] {
          TObject.class, String.class, ObnoRix.Base.TSBBoolean.class
        }).method.fpcDeepCopy(method);
  }

  public interface Callback
  {

    void tsbpgpMultipleFilesFoundEventCallback(TObject Sender, String TarFilename, TSBBoolean ExtractFiles);
  }
}
