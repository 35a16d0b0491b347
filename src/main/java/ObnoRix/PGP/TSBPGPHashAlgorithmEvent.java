/*
 * Typed event reference that takes a sender, a hash algorithm code and a signature class code.
 * invoke boxes the two ints into the argument array.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPHashAlgorithmEvent extends FpcBaseProcVarType
{
    public TSBPGPHashAlgorithmEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBPGPHashAlgorithmEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBPGPHashAlgorithmEvent()
    {
    }

    public final void invoke(TObject Sender, int HashAlg, int SigClass)
    {
        Object[] args = new Object[3];
        args[0] = Sender;
        args[1] = HashAlg;
        args[2] = SigClass;
        invokeObjectFunc(args);
    }

    /**
     * Binds a Callback's tsbpgpHashAlgorithmEventCallback by copying a temporary proc var's method
     * reference. Integer.TYPE selects the primitive int parameters.
     */
    public TSBPGPHashAlgorithmEvent(Callback callback)
    {
        new FpcBaseProcVarType(callback, "tsbpgpHashAlgorithmEventCallback", new Class[] {TObject.class, Integer.TYPE, Integer.TYPE}).method.fpcDeepCopy(method);
    }

    public interface Callback
    {
        void tsbpgpHashAlgorithmEventCallback(TObject Sender, int HashAlg, int SigClass);

    }
}
