/*
 * Manages an ordered array of one-byte preference values for the subpacket with type code 11, and
 * moves it between that array and a raw byte buffer. loadFromBuffer replaces the array from input
 * bytes, while saveToBuffer copies it out or, if the caller's buffer is missing or short, only
 * reports the size needed. The count and index accessors change the same array, assign and
 * assignTo copy it between instances of this class, and Destroy releases it. create produces
 * instances by calling a class method resolved by name.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket extends TElPGPSignatureSubpacket
{
    
    /**
     * Returns the constant type code 11 that the base class uses to identify this subpacket.
     */
    @Override
    byte getPacketType()
    {
        byte result = 0;
        result = 11;
        return result;
    }
    
    /**
     * Ordered preference bytes; a null array is read as zero entries everywhere in this class.
     */
    byte[] FPreferred;
    
    /**
     * Sets the number of entries; existing ones stay and added ones are zeroed. Going from 3 to 4
     * gives stop = 4 - 3 - 1 = 0, so the loop runs once and zeroes index 3. A negative Value makes
     * the allocation throw.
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
     * Only the first Size bytes of Buffer are used, and they replace the whole array.
     */
    @Override
    protected void loadFromBuffer(byte[] Buffer, int Size)
    {
        FPreferred = (byte[])system.fpc_setlength_dynarr_generic(FPreferred, new byte[Size], false,true);
        SBUtils.sbMove(Buffer, 0, FPreferred, 0, Size);
    }
    
    /**
     * Two-step size protocol: an empty Buffer[0] or a Size[0] below the array length copies
     * nothing and sets Size[0] to the needed length. With 2 preferences and Size[0] = 0, Size[0]
     * becomes 2; a call with a 2-byte buffer and Size[0] = 2 then copies both bytes.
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
     * Ignores an Index at or beyond the count, so call setPreferredCount first to make room.
     */
    public final void setPreferred(int Index, byte Value)
    {
        if ((FPreferred != null ? FPreferred.length : 0) > Index)
            FPreferred[Index] = Value;
    }
    
    /**
     * Returns 0 past the end rather than throwing, so 0 doubles as the no-entry value; only the
     * upper bound is checked.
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
     * Sends the array through a one-element holder to SBUtils.releaseArray, keeps the reference it
     * leaves, then calls the base Destroy.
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
     * The base class copies first and the type check follows, so a wrong Source throws after
     * super.assign has run; the array is then set from SBStrUtils.copy of the source's bytes.
     */
    @Override
    public void assign(TObject Source) 
    {
        super.assign(Source);
        if (!(Source instanceof TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        FPreferred = SBStrUtils.copy(((TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket)Source).FPreferred);
    }
    
    /**
     * Implemented as Dest.assign(this), so it shares assign's type rule and copying.
     */
    @Override
    public void assignTo(TObject Dest)
    {
        if (!(Dest instanceof TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        ((TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket)Dest).assign(this);
    }
    
    /**
     * Found by name from create; it ignores classType and returns a new instance.
     */
    public static TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket create__fpcvirtualclassmethod__(final Class classType)
    {
        TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket result = null;
        result = new TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket();
        return result;
    }
    
    /**
     * Resolves create__fpcvirtualclassmethod__ on classType, deep-copies the binding into
     * virtualCls and invokes it, so classType decides which version runs.
     */
    public static TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket create(final Class classType)
    {
        TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket result = null;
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
     * Wrapper create uses to call the resolved class method and return it typed as this subpacket.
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
         * Invokes with no arguments and casts the returned object; any other class fails the cast.
         */
        public final TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket invoke()
        {
            TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket result = null;
            Object[] parameters = new Object[]{};
            result = (TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket)invokeObjectFunc(parameters);
            return result;
        }
    }
}
