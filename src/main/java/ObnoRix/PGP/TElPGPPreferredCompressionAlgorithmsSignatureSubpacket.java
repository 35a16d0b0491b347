/*
 * Keeps an ordered list of one-byte preference values for a signature subpacket tagged with type
 * code 22, and moves that list to and from raw byte buffers. loadFromBuffer replaces the list with
 * incoming bytes. saveToBuffer either copies the list out or, when the caller's buffer is missing
 * or too small, only reports the length it needs. The count and index accessors edit the same
 * array in place, assign and assignTo copy it between instances of this class, and Destroy
 * releases it. create builds an instance through a method looked up by name on a Class object.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPPreferredCompressionAlgorithmsSignatureSubpacket extends TElPGPSignatureSubpacket
{
    
    /**
     * Returns the fixed type code 22 that the base class uses to tag this subpacket.
     */
    @Override
    byte getPacketType()
    {
        byte result = 0;
        result = 22;
        return result;
    }
    
    /**
     * The preference bytes, kept in order; may be null, which every accessor here treats as an
     * empty list of length 0.
     */
    byte[] FPreferred;
    
    /**
     * Resizes the list, keeping the existing entries and setting any added slots to 0. For
     * example, growing from 2 to 5 gives stop = 5 - 2 - 1 = 2, so the loop zeroes indices 2, 3 and
     * 4. A negative Value makes new byte[Value] throw.
     */
    public final void setPreferredCount(int Value)
    {
        int OldSize = 0;
        int i = 0;
        OldSize = FPreferred != null ? FPreferred.length : 0;
        FPreferred = (byte[])system.fpc_setlength_dynarr_generic(FPreferred, new byte[Value], false,true);
        if (OldSize < Value)
        {
            i = 0;
            int stop = Value - OldSize - 1;
            if (i <= stop)
            {
                do
                {
                    FPreferred[OldSize + i] = 0;
                    i++;
                } while (i != stop + 1);
            }
        }
    }
    
    public final int getPreferredCount()
    {
        int result = 0;
        result = FPreferred != null ? FPreferred.length : 0;
        return result;
    }
    
    /**
     * Writes only when Index is below the current count; a larger index is ignored rather than
     * growing the list, so setPreferredCount must come first.
     */
    public final void setPreferred(int Index, byte Value)
    {
        if ((FPreferred != null ? FPreferred.length : 0) > Index)
            FPreferred[Index] = Value;
    }
    
    /**
     * Returns 0 for any index at or past the end instead of throwing, so 0 also serves as the
     * no-entry value; only the upper bound is checked.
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
     * Size, not Buffer.length, sets the new count; the first Size bytes of Buffer become the whole
     * list.
     */
    @Override
    protected void loadFromBuffer(byte[] Buffer, int Size)
    {
        FPreferred = (byte[])system.fpc_setlength_dynarr_generic(FPreferred, new byte[Size], false,true);
        SBUtils.sbMove(Buffer, 0, FPreferred, 0, Size);
    }
    
    /**
     * Works as a two-call size query: if Buffer[0] is empty or Size[0] is smaller than the list,
     * nothing is copied and Size[0] is set to the length needed. With 3 preferences and Size[0] =
     * 2, Size[0] becomes 3; a retry with a 3-byte buffer and Size[0] = 3 copies the bytes and
     * leaves Size[0] at 3.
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
     * Passes the array through a one-slot holder so SBUtils.releaseArray can replace the
     * reference, and stores what it leaves back before the base class runs its own Destroy.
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
     * super.assign runs before the type check, so a Source of another class throws
     * EElPGPInvalidTypeCastException only after the base state has been assigned; the list then
     * comes from SBStrUtils.copy of the source's bytes.
     */
    @Override
    public void assign(TObject Source) 
    {
        super.assign(Source);
        if (!(Source instanceof TElPGPPreferredCompressionAlgorithmsSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        FPreferred = SBStrUtils.copy(((TElPGPPreferredCompressionAlgorithmsSignatureSubpacket)Source).FPreferred);
    }
    
    /**
     * Delegates to Dest.assign(this), so both directions share one copying path and the same type
     * rule.
     */
    @Override
    public void assignTo(TObject Dest)
    {
        if (!(Dest instanceof TElPGPPreferredCompressionAlgorithmsSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        ((TElPGPPreferredCompressionAlgorithmsSignatureSubpacket)Dest).assign(this);
    }
    
    /**
     * Target of the by-name lookup in create; classType is ignored and a new instance of this
     * class is returned.
     */
    public static TElPGPPreferredCompressionAlgorithmsSignatureSubpacket create__fpcvirtualclassmethod__(final Class classType)
    {
        TElPGPPreferredCompressionAlgorithmsSignatureSubpacket result = null;
        result = new TElPGPPreferredCompressionAlgorithmsSignatureSubpacket();
        return result;
    }
    
    /**
     * Binds the method named create__fpcvirtualclassmethod__ on classType, deep-copies the binding
     * into virtualCls, then invokes it, so which class's version runs depends on classType.
     */
    public static TElPGPPreferredCompressionAlgorithmsSignatureSubpacket create(final Class classType)
    {
        TElPGPPreferredCompressionAlgorithmsSignatureSubpacket result = null;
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
     * Procedure-variable wrapper that create uses to call the looked-up class method and type its
     * result.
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
         * Calls the bound method with an empty argument array and casts the returned object; a
         * result of another class fails that cast.
         */
        public final TElPGPPreferredCompressionAlgorithmsSignatureSubpacket invoke()
        {
            TElPGPPreferredCompressionAlgorithmsSignatureSubpacket result = null;
            Object[] parameters = new Object[]{};
            result = (TElPGPPreferredCompressionAlgorithmsSignatureSubpacket)invokeObjectFunc(parameters);
            return result;
        }
    }
}
