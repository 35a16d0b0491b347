/*
 * Typed event reference that takes a sender, a file name and a timestamp. invoke places them in an
 * argument array and calls the bound method through invokeObjectFunc.
 */
package ObnoRix.PGP;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPFileExtractionStartEvent extends FpcBaseProcVarType
{
    public TSBPGPFileExtractionStartEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBPGPFileExtractionStartEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBPGPFileExtractionStartEvent()
    {
    }

    public final void invoke(TObject Sender, String Filename, Date TimeStamp)
    {
        Object[] args = new Object[3];
        args[0] = Sender;
        args[1] = Filename;
        args[2] = TimeStamp;
        invokeObjectFunc(args);
    }

    /**
     * Binds a Callback by copying the method reference of a temporary proc var built for
     * tsbpgpFileExtractionStartEventCallback. The Class array mirrors the interface parameters.
     */
    public TSBPGPFileExtractionStartEvent(Callback callback)
    {
        new FpcBaseProcVarType(callback, "tsbpgpFileExtractionStartEventCallback", new Class[] {TObject.class, String.class, Date.class}).method.fpcDeepCopy(method);
    }

    public interface Callback
    {
        void tsbpgpFileExtractionStartEventCallback(TObject Sender, String Filename, Date TimeStamp);

    }
}
