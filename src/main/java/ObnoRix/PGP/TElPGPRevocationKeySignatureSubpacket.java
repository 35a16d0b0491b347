/*
 * Holds a class byte, an algorithm byte and a 20-byte fingerprint, and packs them in that order
 * into a fixed 22-byte subpacket body. loadFromBuffer rejects any other length, and saveToBuffer
 * reports 22 on a size query and otherwise writes the three parts. assign/assignTo copy all three
 * fields between instances. The fingerprint array passes by reference through the setter, the
 * getter and assign, so several instances can share one array.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPRevocationKeySignatureSubpacket extends TElPGPSignatureSubpacket 
{
    /**
     * Java bytes are signed, so wire values 128 to 255 read back negative (0x80 is -128); mask
     * with 0xFF to get the unsigned value. The & 0xFF casts in the accessors leave the stored byte
     * unchanged.
     */
    byte FRevClass;
    byte FAlgID;
    /**
     * Stays null until loadFromBuffer or setFingerprint runs; saveToBuffer needs at least 20 bytes
     * here.
     */
    byte[] FFingerprint;
    
    byte getPacketType() 
    {
        byte Result = 0;
        Result = 12;
        return Result;
    }
    
    protected void loadFromBuffer(byte[] Buffer, int Size) 
    {
        // The body is 1 + 1 + 20 = 22 bytes; a body of any other length cannot be loaded.
        if (Size != 22)
            throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
            
        FRevClass = (byte)(Buffer[0] & 0xFF);
        FAlgID = (byte)(Buffer[1] & 0xFF);
        // A fresh array, so later changes to Buffer do not reach the stored fingerprint.
        FFingerprint = new byte[20];
        // fingerprint follows the class and algorithm bytes
        SBUtils.sbMove(Buffer, 2, FFingerprint, 0, 20);
    }
    
    protected void saveToBuffer(byte[][] Buffer, int[] Size) 
    {
        // Size query: without a buffer of at least 22 bytes, only the required size is reported.
        if (((Buffer[0] != null ? Buffer[0].length : 0) == 0)|| (Size[0] < 22 ))    
        {
            Size[0] = 22;
            return;
        }
        
        Buffer[0][0] =(byte) (FRevClass & 0xFF);
        Buffer[0][1] =(byte) (FAlgID & 0xFF);
        // Reads exactly 20 bytes from FFingerprint, so a shorter or null array fails here, after
        // the first two bytes have already been written.
        SBUtils.sbMove(FFingerprint, 0, Buffer[0], 2, 20);
        
        Size[0] = 22;
    }
    
    public void assign(TObject Source) 
    {
        super.assign(Source);
        
        if (!(Source instanceof TElPGPRevocationKeySignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        
        FRevClass = (byte)(((TElPGPRevocationKeySignatureSubpacket)Source).FRevClass & 0xFF);
        FAlgID = (byte)(((TElPGPRevocationKeySignatureSubpacket)Source).FAlgID & 0xFF);
        // Shares the source's array rather than copying it, so changes to its contents show in
        // both objects.
        FFingerprint = ((TElPGPRevocationKeySignatureSubpacket)Source).FFingerprint;
    }
    
    public void assignTo(TObject Dest) 
    {
        if (!(Dest instanceof TElPGPRevocationKeySignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        
        ((TElPGPRevocationKeySignatureSubpacket)Dest).assign(this);
    }
    
    public byte getRevClass() 
    {
        byte Result = 0;
        Result = (byte)(FRevClass & 0xFF);
        return Result;
    }
    
    public void setRevClass(byte __fpc_newval__) 
    {
        FRevClass = (byte)(__fpc_newval__ & 0xFF);
    }
    
    public byte getAlgID() 
    {
        byte Result = 0;
        Result = (byte)(FAlgID & 0xFF);
        return Result;
    }
    
    
    public void setAlgID(byte __fpc_newval__) 
    {
        FAlgID = (byte)(__fpc_newval__ & 0xFF);
    }
    
    
    /**
     * Returns the internal array itself, so writes to it change this subpacket.
     */
    public byte[] getFingerprint() 
    {
        byte[] Result = new byte[0];
        Result = FFingerprint;
        return Result;
    }
    
    /**
     * Stored as given, with no length check; the length only matters when saveToBuffer copies 20
     * bytes.
     */
    public void setFingerprint(byte[] __fpc_newval__) 
    {
        FFingerprint = __fpc_newval__;
    }  
    
    public static TElPGPRevocationKeySignatureSubpacket create__fpcvirtualclassmethod__(Class c) 
    {
        return new TElPGPRevocationKeySignatureSubpacket();
    }
    
    public static TElPGPRevocationKeySignatureSubpacket create(Class c)
    {
        // Builds the callable for create__fpcvirtualclassmethod__ on c, deep-copies it into ms and
        // invokes ms.
        ProcVarCall ms = new ProcVarCall();
        Class[] args = new Class[1];
        args[0] = Class.class;
        ProcVarCall cm = new ProcVarCall(c, "create__fpcvirtualclassmethod__", args);
        cm.fpcDeepCopy(ms);
        return ms.invoke();
    }  
    
    public static void fpc_init_typed_consts_helper ()
    {
    }
    
    static
    {
        fpc_init_typed_consts_helper();
    }
    
    private final static class ProcVarCall extends FpcBaseProcVarType
    {
        public ProcVarCall(){
            super();
        }
        public ProcVarCall(TMethod m) {
            super(m);
        }
        public ProcVarCall(Object Instance, String MethodName, Class[] ParameterTypes) {
            super(Instance, MethodName, ParameterTypes);
        }
        public TElPGPRevocationKeySignatureSubpacket invoke()
        {
            return (TElPGPRevocationKeySignatureSubpacket) this.invokeObjectFunc(new Object[0]);
        }       
    }
    
}
