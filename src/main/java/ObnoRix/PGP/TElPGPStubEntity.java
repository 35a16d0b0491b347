/*
 * Declares a PGP entity that accepts any packet type byte and otherwise keeps the behaviour of
 * TElPGPEntity. Its create method builds an instance through a by-name lookup of the class's
 * static creation method.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElPGPStubEntity extends TElPGPEntity {
    static {
        fpc_init_typed_consts_helper();
    }
    /**
     * Returns true for each of the 256 possible byte values, so no packet type is rejected.
     */
    @Override
    protected boolean isValidType(byte aTypeByte) {
        short AType = (short)(aTypeByte & 0xff);
        boolean result = false;
        result = true;
        return result;
    }
    public static TElPGPStubEntity create__fpcvirtualclassmethod__(Class c) {
        Object o = null;
        TElPGPStubEntity result = new TElPGPStubEntity();
        return result;
    }
    /**
     * Looks up create__fpcvirtualclassmethod__ by name on the class passed in, so that class's own
     * static method chooses what is constructed.
     */
    public static TElPGPStubEntity create(Class c) {
        CreateProcVar pv = new CreateProcVar();
        Object o = null;
        // the class method is looked up by name on the given class
        new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class }).fpcDeepCopy(pv);
        TElPGPStubEntity result = pv.invoke();
        return result;
    }
    public static void fpc_init_typed_consts_helper() {
    }
    /**
     * Holds the looked-up method; invoke calls it with no arguments and casts the result to this
     * stub type.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType {
        public final TElPGPStubEntity invoke() {
            TElPGPStubEntity result = null;
            Object [] os = new Object[0];
            result = (TElPGPStubEntity)this.invokeObjectFunc(os);
            return result;
        }
        public CreateProcVar(Object inst, String methodName, Class [] argTypes) {
            super(inst, methodName, argTypes);
        }
        public CreateProcVar(TMethod meth) {
            super(meth);
        }
        public CreateProcVar() {
        }
    }
}
