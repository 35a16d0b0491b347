/*
 * Typed event reference that takes a sender and an array of key IDs. invoke puts both in an
 * argument array and calls the bound method through invokeObjectFunc.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPKeyIDsEvent extends FpcBaseProcVarType
{
    public TSBPGPKeyIDsEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBPGPKeyIDsEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBPGPKeyIDsEvent()
    {
    }

    public final void invoke(TObject Sender, byte[][] KeyIDs)
    {
        Object[] args = new Object[2];
        args[0] = Sender;
        args[1] = KeyIDs;
        invokeObjectFunc(args);
    }

    public TSBPGPKeyIDsEvent(Callback callback)
    {
        try
        {
            // "[[B" names byte[][], so the lookup matches the second parameter of the interface.
            // The method reference is then copied into this object.
            new FpcBaseProcVarType(callback, "tsbpgpKeyIDsEventCallback", new Class[] {TObject.class, Class.forName("[[B")}).method.fpcDeepCopy(method);
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    public interface Callback
    {
        void tsbpgpKeyIDsEventCallback(TObject Sender, byte[][] KeyIDs);

    }
    /**
     * Rethrows the checked exception from forName unchanged, because the generic cast is erased at
     * run time.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
