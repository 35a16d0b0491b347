/*
 * Holds a single string for the subpacket with type code 24 and converts it to and from UTF-8
 * bytes. loadFromBuffer decodes the incoming buffer into the string, and saveToBuffer encodes it,
 * copying the bytes when the caller's buffer is big enough and otherwise only reporting the byte
 * count. getURL and setURL read and replace the same field, assign and assignTo copy it between
 * instances of this class, and Destroy releases it. create builds instances through a class method
 * looked up by name.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPPreferredKeyServerSignatureSubpacket extends TElPGPSignatureSubpacket
{
    
    /**
     * Returns the fixed type code 24 that tags this subpacket for the base class.
     */
    @Override
    byte getPacketType()
    {
        byte result = 0;
        result = 24;
        return result;
    }
    
    /**
     * The stored text; starts as an empty string and is encoded to UTF-8 only when saved.
     */
    String FURL = "";
    
    /**
     * Decodes all of Buffer as UTF-8; the Size argument is not consulted.
     */
    @Override
    protected void loadFromBuffer(byte[] Buffer, int Size)
    {
        FURL = SBStrUtils.utf8ToStr(Buffer);
    }
    
    /**
     * The size check uses the UTF-8 byte length, not the string length, so non-ASCII text needs
     * more room: a 5-character string with one 2-byte character needs Size[0] of at least 6. When
     * the buffer is empty or too small, only Size[0] is set to that byte count.
     */
    @Override
    protected void saveToBuffer(byte[][] Buffer, int[] Size)
    {
        byte[] URLBuf = new byte[0];
        int URLSize = 0;
        URLBuf = SBStrUtils.strToUTF8(FURL);
        URLSize = URLBuf != null ? URLBuf.length : 0;
        if (!((Buffer[0] != null ? Buffer[0].length : 0) == 0) && (Size[0] >= URLSize))
        {
            SBUtils.sbMove(URLBuf, 0, Buffer[0], 0, URLSize);
            Size[0] = URLSize;
            // The temporary encoded buffer is released through a one-slot holder after its bytes
            // are copied out.
            byte[][] além2 = new byte[1][];
            system.fpc_initialize_array_dynarr(além2, 0);
            além2[0] = URLBuf;
            SBUtils.releaseArray(além2);
            URLBuf = além2[0];
        }
        else
            Size[0] = URLSize;
    }
    
    /**
     * Routes the string through a one-element holder so SBUtils.releaseString can replace it, then
     * runs the base Destroy.
     */
    @Override
    public void Destroy() 
    {
        String[] além = new String[1];
        system.fpc_initialize_array_unicodestring(além, 0);
        além[0] = FURL;
        SBUtils.releaseString(além);
        FURL = além[0];
        super.Destroy();
    }
    
    /**
     * super.assign runs before the type check, so a mismatched Source throws only after the base
     * state has been assigned; the string then comes from SBStrUtils.copy of the source's value.
     */
    @Override
    public void assign(TObject Source) 
    {
        super.assign(Source);
        if (!(Source instanceof TElPGPPreferredKeyServerSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        FURL = SBStrUtils.copy(((TElPGPPreferredKeyServerSignatureSubpacket)Source).FURL);
    }
    
    /**
     * Calls assign on Dest with this object, keeping one copying path for both directions.
     */
    @Override
    public void assignTo(TObject Dest)
    {
        if (!(Dest instanceof TElPGPPreferredKeyServerSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        ((TElPGPPreferredKeyServerSignatureSubpacket)Dest).assign(this);
    }
    
    public String getURL()
    {
        String result;
        result = FURL;
        return result;
    }
    
    /**
     * Stores the value as given; it is converted to UTF-8 only in saveToBuffer.
     */
    public void setURL(String value)
    {
        FURL = value;
    }
    
    /**
     * Reached through create's by-name lookup; classType is unused and a new instance is returned.
     */
    public static TElPGPPreferredKeyServerSignatureSubpacket create__fpcvirtualclassmethod__(final Class classType)
    {
        TElPGPPreferredKeyServerSignatureSubpacket result = null;
        result = new TElPGPPreferredKeyServerSignatureSubpacket();
        return result;
    }
    
    /**
     * Binds create__fpcvirtualclassmethod__ on classType, deep-copies the binding into virtualCls
     * and calls it.
     */
    public static TElPGPPreferredKeyServerSignatureSubpacket create(final Class classType)
    {
        TElPGPPreferredKeyServerSignatureSubpacket result = null;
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
     * Procedure-variable type create uses to call the bound class method and type its result.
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
         * Calls with an empty argument list and casts the returned object to this class.
         */
        public final TElPGPPreferredKeyServerSignatureSubpacket invoke()
        {
            TElPGPPreferredKeyServerSignatureSubpacket result = null;
            Object[] parameters = new Object[]{};
            result = (TElPGPPreferredKeyServerSignatureSubpacket)invokeObjectFunc(parameters);
            return result;
        }
    }
}
