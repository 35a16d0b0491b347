/*
 * Holds the text of a user ID packet and converts it to and from the packet body. After a body is
 * read, bodyLoaded decodes the UTF-8 bytes in FBuffer into FName. Before saving, beforeSave
 * encodes FName into FInternalBuffer. The only packet type accepted is 13, the same type the
 * constructor sets, and assign copies the name after the base entity data.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPUserIDEntity extends TElPGPEntity {
    /**
     * Decoded name; it is empty after a zero-length body.
     */
    protected String FName;

    static {
        fpc_init_typed_consts_helper();
    }

    @Override
    protected void bodyLoaded() {
        // An empty or null body yields an empty name instead of being passed to the decoder.
        if ((super.FBuffer == null ? 0 : super.FBuffer.length) <= 0) {
            FName = "";
        }
        else {
            FName = SBStrUtils.utf8ToStr(super.FBuffer);
        }
    }

    /**
     * Any type byte other than 13 is rejected; the byte is masked to 0..255 before the switch, so
     * high values are not read as negative.
     */
    @Override
    protected boolean isValidType(byte b) {
        final short PacketType = (short)((b) & 0xff);
        boolean result = false;
        switch (PacketType) {
            case 13 :
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    protected void beforeSave() {
        // Re-encodes the current name on every save, so a name changed through setName is what
        // gets written.
        super.FInternalBuffer = SBStrUtils.strToUTF8(FName);
    }

    public TElPGPUserIDEntity() {
        super();
        super.FPacketType = 13;
    }

    @Override
    public void Destroy() {
        // Clears the name through a one-element holder so releaseString can replace the reference,
        // then runs the base cleanup.
        String[] oxFName = {FName};
        SBUtils.releaseString(oxFName);
        FName = oxFName[0];
        super.Destroy();
    }

    @Override
    public void assign(TObject Source) {
        // The base assign runs first; Source must then be a user ID entity before its name is
        // taken.
        super.assign(Source);
        if (!(Source instanceof TElPGPUserIDEntity)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }

        FName = SBStrUtils.copy(((TElPGPUserIDEntity)Source).FName);

    }

    @Override
    public void assignTo(TObject Dest) {
        if (!(Dest instanceof TElPGPUserIDEntity)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }

        ((TElPGPUserIDEntity)Dest).assign(this);
    }

    public String getName() {
        String result = "";
        result = FName;
        return result;
    }

    /**
     * Stores the string as given, with no checks; it is turned into bytes only when beforeSave
     * runs.
     */
    public void setName(String name) {
        FName = name;
    }

    public static TElPGPUserIDEntity create__fpcvirtualclassmethod__(Class AClass) {
        TElPGPUserIDEntity result = null;
        Object AObject = null;
        result = new TElPGPUserIDEntity ();
        return result;
    }

    /**
     * Resolves create__fpcvirtualclassmethod__ on AClass by name and calls it through a procedure
     * variable.
     */
    public static TElPGPUserIDEntity create(Class AClass) {
        TElPGPUserIDEntity result = null;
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

        public final TElPGPUserIDEntity invoke() {
            TElPGPUserIDEntity invoke_result = null;
            Object[] arguments = new Object[0];
            invoke_result = (TElPGPUserIDEntity)((FpcBaseProcVarType)this).invokeObjectFunc(arguments);
            return invoke_result;
        }
    }
}
