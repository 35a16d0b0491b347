/*
 * Typed event reference that takes a sender, a signature and a subject object. invoke forwards
 * them in order through invokeObjectFunc.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPBeforeSignEvent extends FpcBaseProcVarType
{
    public TSBPGPBeforeSignEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBPGPBeforeSignEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBPGPBeforeSignEvent()
    {
    }

    public final void invoke(TObject Sender, TElPGPSignature Signature, TObject Subject)
    {
        Object[] args = new Object[3];
        args[0] = Sender;
        args[1] = Signature;
        args[2] = Subject;
        invokeObjectFunc(args);
    }

    /**
     * Binds a Callback's tsbpgpBeforeSignEventCallback by copying a temporary proc var's method
     * reference into this object. The parameter classes must match the interface exactly.
     */
    public TSBPGPBeforeSignEvent(Callback callback)
    {
        new FpcBaseProcVarType(callback, "tsbpgpBeforeSignEventCallback", new Class[] {TObject.class, TElPGPSignature.class, TObject.class}).method.fpcDeepCopy(method);
    }

    public interface Callback
    {
        void tsbpgpBeforeSignEventCallback(TObject Sender, TElPGPSignature Signature, TObject Subject);

    }
}
