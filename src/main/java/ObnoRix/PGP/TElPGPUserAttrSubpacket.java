/*
 * Base type for user attribute subpackets. It holds the subpacket type and length type and
 * supplies do-nothing defaults that subclasses override. loadFromBuffer ignores its input,
 * saveToBuffer reports a size of 0, and compare always answers false, so a plain instance never
 * writes or matches anything. assign copies the two byte fields, and assignTo routes through the
 * destination's assign.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPUserAttrSubpacket extends TObject {
    /**
     * Set to 0 here; subclasses set their own value in their constructors, as the image subpacket
     * sets 1.
     */
    protected byte FSubpacketType;
    /**
     * Starts at 0 and is carried across by assign.
     */
    protected byte FLengthType;

    static {
        fpc_init_typed_consts_helper();
    }

    protected void loadFromBuffer(byte[] Buffer, int Size) {
    }

    /**
     * Size is a one-element holder; reporting 0 tells the caller there is nothing to write.
     */
    protected void saveToBuffer(byte[][] Buffer, int[] Size) {
        Size[0] = 0;
    }

    public TElPGPUserAttrSubpacket() {
        FSubpacketType = 0;
        FLengthType = 0;
    }
    @Override
    public void Destroy() {
        super.Destroy();
    }

    /**
     * Accepts any user attribute subpacket, including subclasses, and copies only the two type
     * fields; subclasses call this first and then copy their own data.
     */
    public void assign(TObject Source) {
        if (!(Source instanceof TElPGPUserAttrSubpacket)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }

        FSubpacketType = (byte)((((TElPGPUserAttrSubpacket)Source).FSubpacketType) & 0xff);
        FLengthType = (byte)((((TElPGPUserAttrSubpacket)Source).FLengthType) & 0xff);

    }

    /**
     * Delegates to Dest.assign, so an overridden assign in the destination's class decides what is
     * copied.
     */
    public void assignTo(TObject Dest) {
        if (!(Dest instanceof TElPGPUserAttrSubpacket)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }

        ((TElPGPUserAttrSubpacket)Dest).assign(this);

    }

    public boolean compare(TElPGPUserAttrSubpacket Source) {
        boolean result = false;
        result = false;
        return result;
    }

    public byte getSubpacketType() {
        byte result = 0;
        result = (byte)((FSubpacketType) & 0xff);
        return result;
    }

    public void setSubpacketType(byte subpacketType) {
        FSubpacketType = (byte)((subpacketType) & 0xff);
    }

    public static TElPGPUserAttrSubpacket create__fpcvirtualclassmethod__(Class AClass) {
        TElPGPUserAttrSubpacket result = null;
        Object AObject = null;
        result = new TElPGPUserAttrSubpacket ();
        return result;
    }

    /**
     * Resolves create__fpcvirtualclassmethod__ on AClass by name and calls it through a procedure
     * variable.
     */
    public static TElPGPUserAttrSubpacket create(Class AClass) {
        TElPGPUserAttrSubpacket result = null;
        CreateProcVar AProc = new CreateProcVar();
        Object AObject = null;
        (new CreateProcVar(AClass, "create__fpcvirtualclassmethod__", new Class[] { Class.class })).fpcDeepCopy(AProc);
        result = AProc.invoke();
        return result;
    }

    public static void fpc_init_typed_consts_helper() {
    }

    private static final class CreateProcVar extends FpcBaseProcVarType {
        public CreateProcVar(Object obj, String method, Class[] args) {
            super(obj, method, args);
        }
        public CreateProcVar(TMethod tmethod) {
            super(tmethod);
        }
        public CreateProcVar() {
            super();
        }

        public final TElPGPUserAttrSubpacket invoke() {
            TElPGPUserAttrSubpacket invoke_result = null;
            Object[] arguments = new Object[0];
            invoke_result = (TElPGPUserAttrSubpacket)((FpcBaseProcVarType)this).invokeObjectFunc(arguments);
            return invoke_result;
        }
    }
}
