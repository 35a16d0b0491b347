/*
 * Stores a list of one-byte preference values for the subpacket with type code 21, and converts it
 * to and from raw bytes. loadFromBuffer overwrites the list from a buffer; saveToBuffer writes it
 * back or, when the target is absent or too short, just reports the required length. The count and
 * per-index accessors work on the same array, assign and assignTo copy it between instances of
 * this class, and Destroy releases it. Instances can be built through create, which calls a class
 * method found by name.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPPreferredHashAlgorithmsSignatureSubpacket extends TElPGPSignatureSubpacket
{
    
    /**
     * Returns the constant type code 21 that identifies this subpacket to the base class.
     */
    @Override
    byte getPacketType()
    {
        byte result = 0;
        result = 21;
        return result;
    }
    
    /**
     * Preference bytes in order; null counts as an empty list throughout this class.
     */
    byte[] FPreferred;
    
    /**
     * Grows or shrinks the list to Value entries. SBUtils.fillChar zeroes the Value - OldSize new
     * slots starting at index OldSize, so growing from 1 to 4 zeroes indices 1 to 3. A negative
     * Value throws from new byte[Value].
     */
    public final void setPreferredCount(int Value)
    {
        int OldSize = 0;
        OldSize = FPreferred != null ? FPreferred.length : 0;
        FPreferred = (byte[])system.fpc_setlength_dynarr_generic(FPreferred, new byte[Value], false,true);
        if (OldSize < Value)
            SBUtils.fillChar(FPreferred, Value - OldSize, (byte) 0, OldSize);
    }
    
    public final int getPreferredCount()
    {
        int result = 0;
        result = FPreferred != null ? FPreferred.length : 0;
        return result;
    }
    
    /**
     * An Index at or past the count is silently dropped, so the list must already be long enough.
     */
    public final void setPreferred(int Index, byte Value)
    {
        if ((FPreferred != null ? FPreferred.length : 0) > Index)
            FPreferred[Index] = Value;
    }
    
    /**
     * Yields 0 for an out-of-range index at the top end instead of failing; negative indices are
     * not checked.
     */
    public final byte getPreferred(int Index)
    {
        byte result = 0;
        if ((FPreferred != null ? FPreferred.length : 0) <= Index)
            result = 0;
        else
            result = FPreferred[Index];
        return result;
    }
    
    /**
     * Takes exactly Size bytes from the start of Buffer as the new list, discarding the old one.
     */
    @Override
    protected void loadFromBuffer(byte[] Buffer, int Size)
    {
        FPreferred = (byte[])system.fpc_setlength_dynarr_generic(FPreferred, new byte[Size], false,true);
        SBUtils.sbMove(Buffer, 0, FPreferred, 0, Size);
    }
    
    /**
     * Copies only when Buffer[0] is non-empty and Size[0] is at least the list length; otherwise
     * it just sets Size[0] to that length so the caller can size a buffer and call again. Either
     * way Size[0] ends equal to the list length, e.g. 4 for four preferences.
     */
    @Override
    protected void saveToBuffer(byte[][] Buffer, int[] Size)
    {
        int PrefSize = 0;
        PrefSize = FPreferred != null ? FPreferred.length : 0;
        if (!((Buffer[0] != null ? Buffer[0].length : 0) == 0) && (Size[0] >= PrefSize))
        {
            SBUtils.sbMove(FPreferred, 0, Buffer[0], 0, PrefSize);
            Size[0] = PrefSize;
        }
        else
            Size[0] = PrefSize;
    }
    
    /**
     * Hands the array to SBUtils.releaseArray through a one-element holder and keeps the reference
     * it returns, then finishes with the base Destroy.
     */
    @Override
    public void Destroy() 
    {
        byte[][] além = new byte[1][];
        system.fpc_initialize_array_dynarr(além, 0);
        além[0] = FPreferred;
        SBUtils.releaseArray(além);
        FPreferred = além[0];
        super.Destroy();
    }
    
    /**
     * Base fields are assigned first; the type check comes after, and the list is taken from
     * SBStrUtils.copy of the source's array.
     */
    @Override
    public void assign(TObject Source) 
    {
        super.assign(Source);
        if (!(Source instanceof TElPGPPreferredHashAlgorithmsSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        FPreferred = SBStrUtils.copy(((TElPGPPreferredHashAlgorithmsSignatureSubpacket)Source).FPreferred);
    }
    
    /**
     * Reuses assign on the destination, so the same type check applies in this direction.
     */
    @Override
    public void assignTo(TObject Dest)
    {
        if (!(Dest instanceof TElPGPPreferredHashAlgorithmsSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        ((TElPGPPreferredHashAlgorithmsSignatureSubpacket)Dest).assign(this);
    }
    
    /**
     * Looked up by name from create; it ignores classType and returns a new instance.
     */
    public static TElPGPPreferredHashAlgorithmsSignatureSubpacket create__fpcvirtualclassmethod__(final Class classType)
    {
        TElPGPPreferredHashAlgorithmsSignatureSubpacket result = null;
        result = new TElPGPPreferredHashAlgorithmsSignatureSubpacket();
        return result;
    }
    
    /**
     * Resolves create__fpcvirtualclassmethod__ on classType into a procedure variable, deep-copies
     * it into virtualCls and invokes it.
     */
    public static TElPGPPreferredHashAlgorithmsSignatureSubpacket create(final Class classType)
    {
        TElPGPPreferredHashAlgorithmsSignatureSubpacket result = null;
        VirtualClassMethodProcVar virtualCls = new VirtualClassMethodProcVar();
        // the virtual class method is looked up by name on the given class
        new VirtualClassMethodProcVar(classType, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(virtualCls);
        result = ((VirtualClassMethodProcVar)virtualCls).invoke();
        return result;
    }
    
    static {
        fpc_init_typed_consts_helper();
    }
    
    public static void fpc_init_typed_consts_helper()
    {
    }
    
    /**
     * Adapter that create uses to call the resolved class method and cast the result to this
     * class.
     */
    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
    {
        public VirtualClassMethodProcVar(Object inst, String procName, Class[] argTypes) 
        {
            super(inst, procName, argTypes);
        }
        
        public VirtualClassMethodProcVar(TMethod meth) 
        {
            super(meth);
        }
        
        public VirtualClassMethodProcVar()
        {
        }
        
        /**
         * Invokes with no arguments and casts the returned object to this subpacket type.
         */
        public final TElPGPPreferredHashAlgorithmsSignatureSubpacket invoke()
        {
            TElPGPPreferredHashAlgorithmsSignatureSubpacket result = null;
            Object[] parameters = new Object[]{};
            result = (TElPGPPreferredHashAlgorithmsSignatureSubpacket)invokeObjectFunc(parameters);
            return result;
        }
    }
}
