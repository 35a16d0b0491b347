/*
 * Typed event reference that takes a sender, a file name, a timestamp and a params object. invoke
 * forwards all four, in order, through invokeObjectFunc.
 */
package ObnoRix.PGP;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPCreateOutputStreamEvent extends FpcBaseProcVarType
{
    public TSBPGPCreateOutputStreamEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBPGPCreateOutputStreamEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBPGPCreateOutputStreamEvent()
    {
    }

    public final void invoke(TObject Sender, String Filename, Date TimeStamp, TElPGPCreateStreamEventParams Params)
    {
        Object[] args = new Object[4];
        args[0] = Sender;
        args[1] = Filename;
        args[2] = TimeStamp;
        args[3] = Params;
        invokeObjectFunc(args);
    }

    /**
     * Binds a Callback by copying the method reference of a temporary proc var built for
     * tsbpgpCreateOutputStreamEventCallback. The four Class entries follow the interface parameter
     * order.
     */
    public TSBPGPCreateOutputStreamEvent(Callback callback)
    {
        new FpcBaseProcVarType(callback, "tsbpgpCreateOutputStreamEventCallback", new Class[] {TObject.class, String.class, Date.class, TElPGPCreateStreamEventParams.class}).method.fpcDeepCopy(method);
    }

    public interface Callback
    {
        void tsbpgpCreateOutputStreamEventCallback(TObject Sender, String Filename, Date TimeStamp, TElPGPCreateStreamEventParams Params);

    }
}
