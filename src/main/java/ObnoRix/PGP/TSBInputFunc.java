/*
 * Typed input callback reference. invoke packs the buffer holder, the size and the Last flag into
 * an argument array, runs the bound method through invokeObjectFunc, and returns its int result.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TSBInputFunc extends FpcBaseProcVarType
{
    public TSBInputFunc(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBInputFunc(TMethod meth)
    {
        super(meth);
    }

    public TSBInputFunc()
    {
    }

    public final int invoke(byte[][] Buffer, int Size, TSBBoolean Last)
    {
        Object[] args = new Object[3];
        args[0] = Buffer;
        args[1] = Size;
        args[2] = Last;
        return (int) (int)invokeObjectFunc(args);
    }

    /**
     * Binds a Callback by copying the method reference of a temporary proc var built for
     * tsbInputFuncCallback. "[[B" is the JVM name for byte[][], and the checked exception from
     * forName leaves through sneakyThrow.
     */
    public TSBInputFunc(Callback callback)
    {
        try
        {
            new FpcBaseProcVarType(callback, "tsbInputFuncCallback", new Class[] {Class.forName("[[B"), Integer.TYPE, TSBBoolean.class}).method.fpcDeepCopy(method);
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    public interface Callback
    {
        int tsbInputFuncCallback(byte[][] Buffer, int Size, TSBBoolean Last);

    }
    /**
     * Rethrows any Throwable without a throws clause, because the cast to T is erased at run time.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
