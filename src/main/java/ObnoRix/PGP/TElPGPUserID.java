/*
 * Represents a user ID as a custom user whose name is stored in a TElPGPUserIDEntity packet owned
 * by this object. Reads and writes of the name pass straight to that packet, and writes are
 * ignored while the user is read-only. Two user IDs compare equal when their names match, and
 * every signature is accepted as valid. assign copies the base user data before the packet, and
 * Destroy frees the owned packet.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElPGPUserID extends TElPGPCustomUser {
    /**
     * Created together with the object and freed in Destroy; assign copies into it rather than
     * replacing it.
     */
    protected TElPGPUserIDEntity FPacket = new TElPGPUserIDEntity();

    static {
        fpc_init_typed_consts_helper();
    }

    /**
     * Accepts every signature without inspecting it.
     */
    @Override
    protected boolean isValidSignature(TElPGPSignature Signature) {
        boolean result = false;
        result = true;
        return result;
    }

    /**
     * Equal only when Source is also a user ID and the two names compare equal as Unicode strings;
     * any other custom user type gives false.
     */
    @Override
    protected boolean compare(TElPGPCustomUser Source) {
        boolean result = false;
        result = false;
        if ((Source instanceof TElPGPUserID) && system.fpc_unicodestr_compare_equal(((TElPGPUserID)Source).getName(), getName()) == 0) {
            result = true;
        }
        return result;
    }

    public final String getName() {
        String result = "";
        result = FPacket.getName();
        return result;
    }

    public final void setName(String Name) {
        // In read-only mode the call is silently ignored, so the name keeps its old value.
        if (FReadOnly) {
            return;
        }
        FPacket.setName(Name);
    }

    @Override
    public void Destroy() {
        // The packet goes through a one-element holder so freeAndNil can free it and clear the
        // field before the base cleanup.
        Object[] oxFPacket = {FPacket};
        SBUtils.freeAndNil(oxFPacket);
        FPacket = (TElPGPUserIDEntity)oxFPacket[0];
        super.Destroy();
    }

    @Override
    public void assign(TElPGPCustomUser Source) {
        // The base assign runs before the type check, so a mismatched Source is rejected only
        // after that step has run.
        super.assign(Source);
        if (!(Source instanceof TElPGPUserID)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }

        FPacket.assign(((TElPGPUserID)Source).FPacket);

    }

    @Override
    public void assignTo(TElPGPCustomUser Dest) {
        // The base assignTo runs before the destination check and before Dest.assign.
        super.assignTo(Dest);
        if (!(Dest instanceof TElPGPUserID)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }

        ((TElPGPUserID)Dest).assign(this);


    }

    /**
     * Returns the trust object held in the inherited FTrust field.
     */
    public TElPGPTrust getTrust() {
        TElPGPTrust result = null;
        result = FTrust;
        return result;
    }

    public static TElPGPUserID create__fpcvirtualclassmethod__(Class AClass) {
        TElPGPUserID result = null;
        Object AObject = null;
        result = new TElPGPUserID ();
        return result;
    }

    /**
     * Resolves create__fpcvirtualclassmethod__ on AClass by name and calls it to build the user
     * ID.
     */
    public static TElPGPUserID create(Class AClass) {
        TElPGPUserID result = null;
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

        public final TElPGPUserID invoke() {
            TElPGPUserID invoke_result = null;
            Object[] arguments = new Object[0];
            invoke_result = (TElPGPUserID)((FpcBaseProcVarType)this).invokeObjectFunc(arguments);
            return invoke_result;
        }
    }
}
