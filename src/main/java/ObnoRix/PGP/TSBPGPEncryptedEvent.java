/*
 * Typed event reference that takes a sender, an array of key IDs and two flags. invoke boxes the
 * booleans into the argument array before calling invokeObjectFunc.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPEncryptedEvent extends FpcBaseProcVarType
{
    public TSBPGPEncryptedEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBPGPEncryptedEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBPGPEncryptedEvent()
    {
    }

    public final void invoke(TObject Sender, byte[][] KeyIDs, boolean IntegrityProtected, boolean PassphraseUsed)
    {
        Object[] args = new Object[4];
        args[0] = Sender;
        args[1] = KeyIDs;
        args[2] = IntegrityProtected;
        args[3] = PassphraseUsed;
        invokeObjectFunc(args);
    }

    public TSBPGPEncryptedEvent(Callback callback)
    {
        try
        {
            // Boolean.TYPE selects primitive boolean parameters, matching the interface. "[[B"
            // names byte[][] for the key ID array.
            new FpcBaseProcVarType(callback, "tsbpgpEncryptedEventCallback", new Class[] {TObject.class, Class.forName("[[B"), Boolean.TYPE, Boolean.TYPE}).method.fpcDeepCopy(method);
        }
        catch (Throwable e)
        {
            // Class.forName declares a checked exception, so any Throwable is rethrown unchecked
            // through sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    public interface Callback
    {
        void tsbpgpEncryptedEventCallback(TObject Sender, byte[][] KeyIDs, boolean IntegrityProtected, boolean PassphraseUsed);

    }
    /**
     * Throws t as it is, because the cast to T is erased, so no throws clause is needed.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
