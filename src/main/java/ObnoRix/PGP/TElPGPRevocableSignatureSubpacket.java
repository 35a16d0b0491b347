/*
 * Holds a single boolean and maps it to a one-byte subpacket body, where zero means false and
 * anything else true. loadFromBuffer insists on exactly one byte, and saveToBuffer uses the same
 * query-then-write size protocol as the sibling subpackets. assign/assignTo copy the flag, and
 * create reaches create__fpcvirtualclassmethod__ through the nested ProcVarCall.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPRevocableSignatureSubpacket extends TElPGPSignatureSubpacket 
{
    boolean FRevocable;
    
    byte getPacketType() 
    {
        byte Result = 0;
        Result = 7;
        return Result;
    }
    
    protected void loadFromBuffer(byte[] Buffer, int Size) 
    {
        // Any other length, including 0 or 2, is rejected rather than reading only the first byte.
        if (Size != 1)
            throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");

        // Any nonzero byte counts as true; for example, 0x05 gives true.
        FRevocable = !((Buffer[0] & 0xFF) == 0); 
    }
    
    protected void saveToBuffer(byte[][] Buffer, int[] Size) 
    {
        // Query path: with no buffer or a declared Size under 1, nothing is written and Size
        // becomes 1 for the second call.
        if (((Buffer[0] != null ? Buffer[0].length : 0) == 0) || (Size[0] < 1 )) 
        {
            Size[0] = 1;
            return;
        }
        
        // Only 0 or 1 is ever written, so a loaded 0x05 is saved back as 0x01.
        if (!FRevocable)
            Buffer[0][0] = 0;
        else
            Buffer[0][0] = 1;
        
        Size[0] = 1;
    }

    public void assign(TObject Source) 
    {
        // The base part is copied before the type check, so a wrong Source type throws after it
        // has changed.
        super.assign(Source);
        
        if (!(Source instanceof TElPGPRevocableSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        
        FRevocable = ((TElPGPRevocableSignatureSubpacket)Source).FRevocable;
    }
    
    public void assignTo(TObject Dest) 
    {
        if (!(Dest instanceof TElPGPRevocableSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        
        ((TElPGPRevocableSignatureSubpacket)Dest).assign(this);
    }
    
    public boolean getRevocable() 
    {
        boolean Result = false;
        Result = FRevocable;
        return Result;
    }
    
    public void setRevocable(boolean __fpc_newval__) 
    {
        FRevocable = __fpc_newval__;
    }  
    
    public static TElPGPRevocableSignatureSubpacket create__fpcvirtualclassmethod__(Class c) 
    {
        return new TElPGPRevocableSignatureSubpacket();
    }
    
    public static TElPGPRevocableSignatureSubpacket create(Class c)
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
        public TElPGPRevocableSignatureSubpacket invoke()
        {
            return (TElPGPRevocableSignatureSubpacket) this.invokeObjectFunc(new Object[0]);
        }       
    }
    
}
