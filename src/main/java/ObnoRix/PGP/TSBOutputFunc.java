/*
 * Typed output callback reference. invoke hands the bound method a byte array together with the
 * Index and Size of the slice to use, and returns nothing.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TSBOutputFunc extends FpcBaseProcVarType
{
    public TSBOutputFunc(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBOutputFunc(TMethod meth)
    {
        super(meth);
    }

    public TSBOutputFunc()
    {
    }

    public final void invoke(byte[] Buffer, int Index, int Size)
    {
        Object[] args = new Object[3];
        args[0] = Buffer;
        args[1] = Index;
        args[2] = Size;
        invokeObjectFunc(args);
    }

    /**
     * Binds a Callback by copying the method reference of a temporary proc var built for
     * tsbOutputFuncCallback. "[B" names byte[] so the signature lookup matches.
     */
    public TSBOutputFunc(Callback callback)
    {
        try
        {
            new FpcBaseProcVarType(callback, "tsbOutputFuncCallback", new Class[] {Class.forName("[B"), Integer.TYPE, Integer.TYPE}).method.fpcDeepCopy(method);
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    public interface Callback
    {
        void tsbOutputFuncCallback(byte[] Buffer, int Index, int Size);

    }
    /**
     * Rethrows the Throwable unchanged, because the generic cast is erased, and lets the caller
     * write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
