/*
 * Typed event reference that takes a sender, a boundary string and a header list. invoke places
 * them in an argument array for invokeObjectFunc.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPArmoredEvent extends FpcBaseProcVarType
{
    public TSBPGPArmoredEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBPGPArmoredEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBPGPArmoredEvent()
    {
    }

    public final void invoke(TObject Sender, String Boundary, TElStringList Headers)
    {
        Object[] args = new Object[3];
        args[0] = Sender;
        args[1] = Boundary;
        args[2] = Headers;
        invokeObjectFunc(args);
    }

    /**
     * Binds a Callback by copying the method reference of a temporary proc var built for
     * tsbpgpArmoredEventCallback. The Class array must match the interface signature.
     */
    public TSBPGPArmoredEvent(Callback callback)
    {
        new FpcBaseProcVarType(callback, "tsbpgpArmoredEventCallback", new Class[] {TObject.class, String.class, TElStringList.class}).method.fpcDeepCopy(method);
    }

    public interface Callback
    {
        void tsbpgpArmoredEventCallback(TObject Sender, String Boundary, TElStringList Headers);

    }
}
