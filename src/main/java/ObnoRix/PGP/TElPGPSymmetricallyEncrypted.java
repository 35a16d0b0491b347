/*
 * Handles PGP packets of type 9 and type 18, where type 18 carries one leading version byte before
 * the encrypted data. The packet type and FIntegrityProtected are kept in step:
 * setIntegrityProtected picks the type from the flag, and loadHeader sets the flag from the type.
 * On reading, loadHeader takes off the version byte, passes the rest of the buffer on through
 * doWrite and raises FOnHeaderProcessed. On saving, saveDeterminedPart writes the version byte
 * only for type 18.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElPGPSymmetricallyEncrypted extends TElPGPStreamingEntity
{
    /**
     * Set only from the first body byte of a type 18 packet, or through setVersion.
     */
    byte FVersion;
    boolean FIntegrityProtected;

    static
    {
        fpc_init_typed_consts_helper();
    }

    protected boolean isValidType(byte PacketType)
    {
        boolean result = false;
        switch ((short)(PacketType & 0xFF)) {
            case 9: // symmetrically encrypted data
            case 18: // integrity-protected symmetrically encrypted data
                result = true;
                break;
            default: 
                result = false;
        }
        return result;
    }


    /**
     * Type 18 gets the single byte 1 as its fixed part, which is the constant and not FVersion;
     * type 9 gets nothing.
     */
    protected void saveDeterminedPart()
    {
        if (!FIntegrityProtected) {
            FBuffer = new byte[0];
        } else {
            FBuffer = new byte[1];
            FBuffer[0] = 1;
        }
    }

    /**
     * Changing the flag also changes the packet type, so type 18 is saved with a version byte and
     * type 9 without one.
     */
    public final void setIntegrityProtected(boolean Value)
    {

        if ( ! Value) {
            this.FPacketType = 9;
        } else {
            this.FPacketType = 18;
        }
        FIntegrityProtected = Value;
    }

    /**
     * Returns false with the buffer untouched when a type 18 packet has no bytes yet, so the
     * header can be tried again once data arrives.
     */
    protected boolean loadHeader()
    {
        boolean result = false;
        if (((FPacketType) & 0xFF) != 18) {
            FIntegrityProtected = false;
        } else {
            FIntegrityProtected = true;
        }
        if (FIntegrityProtected) {
            if (((FBuffer != null) ? FBuffer.length : 0) < 1) {
                return false;
            } else {
                FVersion = (byte)((FBuffer[0]) & 0xFF);
                // Shifts the body left by one and drops the last byte: a buffer of 1, a, b gives
                // FVersion 1 and leaves a, b.
                SBUtils.sbMove(FBuffer, 1, FBuffer, 0, ((FBuffer != null) ? FBuffer.length : 0) - 1);
                FBuffer = (byte[])system.fpc_setlength_dynarr_generic(FBuffer, new byte[((FBuffer != null) ? FBuffer.length : 0) - 1], false, true);
            }
        }

        result = true;
        // Whatever is left after the header goes on as data, and the buffer is then emptied so
        // those bytes are not passed on again.
        this.doWrite(FWriteUserData, FBuffer, 0, (FBuffer != null) ? FBuffer.length : 0);
        FBuffer = new byte[0];
        // The event is raised only when a handler has been set.
        if (((TNotifyEvent)this.FOnHeaderProcessed).method.code!=null) {
            ((TNotifyEvent)this.FOnHeaderProcessed).invoke(this);
        }

        return result;
    }

    public TElPGPSymmetricallyEncrypted()
    {
        super();
        this.FPacketType = 9;
        FIntegrityProtected = false;
    }

    public void Destroy()
    {
        super.Destroy();
    }

    /**
     * Copies the packet type and the flag, but not FVersion.
     */
    public void assign(org.freepascal.rtl.TObject Source)
    {
        super.assign(Source);
        if (!(Source instanceof TElPGPSymmetricallyEncrypted)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }
        this.FPacketType = (byte)((((TElPGPSymmetricallyEncrypted)Source).FPacketType) & 0xFF);
        FIntegrityProtected = ((TElPGPSymmetricallyEncrypted)Source).FIntegrityProtected;
    }

    public void assignTo(org.freepascal.rtl.TObject Dest)
    {
        if (!(Dest instanceof TElPGPSymmetricallyEncrypted)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }
        ((TElPGPSymmetricallyEncrypted)Dest).assign(this);
    }

    public boolean getIntegrityProtected()
    {
        boolean result = false;
        result = FIntegrityProtected;
        return result;
    }

    /**
     * The mask and casts give back the stored byte unchanged.
     */
    public byte getVersion()
    {
        short result = 0;
        result = (short)(FVersion & 0xFF);
        return (byte)result;
    }

    public void setVersion(byte b)
    {
        short newValue = (short)(b & 0xFF);
        FVersion = (byte)newValue;
    }

    static public TElPGPSymmetricallyEncrypted create__fpcvirtualclassmethod__(java.lang.Class c) 
    {
        Object o = null;
        TElPGPSymmetricallyEncrypted result = new TElPGPSymmetricallyEncrypted();
        return result;
    }

    static public TElPGPSymmetricallyEncrypted create(java.lang.Class c) 
    {
        VirtualClassMethodPv pv = new VirtualClassMethodPv();
        Object o = null;
        // Resolves create__fpcvirtualclassmethod__ on the given class by reflection
        (new VirtualClassMethodPv(c,"create__fpcvirtualclassmethod__",new Class[]{java.lang.Class.class})).fpcDeepCopy(pv);
        TElPGPSymmetricallyEncrypted result = pv.invoke();
        return result;
    }

    static public void fpc_init_typed_consts_helper()
    {
    }

    private static final class VirtualClassMethodPv extends FpcBaseProcVarType
    {
        public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public VirtualClassMethodPv(TMethod meth)
        {
            super(meth);
        }

        public VirtualClassMethodPv()
        {
            super();
        }

        public final TElPGPSymmetricallyEncrypted invoke()
        {
            TElPGPSymmetricallyEncrypted result = null;
            Object[] args = new Object[0];
            result = (TElPGPSymmetricallyEncrypted)invokeObjectFunc(args);
            return result;
        }
    }

}
