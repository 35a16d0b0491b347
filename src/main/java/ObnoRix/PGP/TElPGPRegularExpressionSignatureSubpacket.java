/*
 * Holds one expression string and moves it to and from a subpacket body made of exactly the
 * string's UTF-8 bytes, with no prefix or terminator. loadFromBuffer decodes the body, and
 * saveToBuffer either answers a size query or supplies the encoded bytes. assign/assignTo copy the
 * string between instances, and create builds instances through the nested ProcVarCall.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPRegularExpressionSignatureSubpacket extends TElPGPSignatureSubpacket 
{
    String FExpression = "";
    
    byte getPacketType() 
    {
        byte Result = 0;
        Result = 6;
        return Result;
    }
    
    protected void loadFromBuffer(byte[] Buffer, int Size) 
    {
        // Decodes the whole array and does not consult Size, so Buffer must hold exactly the body.
        FExpression = SBStrUtils.utf8ToStr(Buffer);
    }
    
    protected void saveToBuffer(byte[][] Buffer, int[] Size) 
    {
        int StSize = 0;
        byte[] Exp;
        
        Exp = SBStrUtils.strToUTF8(FExpression);
        
        // An empty expression yields 0, which any non-empty caller buffer satisfies.
        StSize = (Exp != null ? Exp.length : 0);
        
        // Size query: a missing or too-small buffer only gets the needed size reported, and the
        // caller calls again with enough room.
        if (((Buffer[0] != null ? Buffer[0].length : 0) == 0)||(Size[0] < StSize)) 
        {
            Size[0] = StSize;
            return;
        }
        
        // Replaces the caller's array reference with a freshly encoded array instead of filling
        // the one passed in. The caller must therefore read Buffer[0] again after the call; its
        // length equals StSize.
        Buffer[0] = SBStrUtils.strToUTF8(FExpression);
        Size[0] = StSize;
    }
    
    public void assign(TObject Source) 
    {
        // The base part is copied before the type check, so a wrong Source type throws after this
        // object has partly changed.
        super.assign(Source);
        
        if (!(Source instanceof TElPGPRegularExpressionSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        
        FExpression = SBStrUtils.copy(((TElPGPRegularExpressionSignatureSubpacket)Source).FExpression);
    }
    
    public void assignTo(TObject Dest) 
    {
        if (!(Dest instanceof TElPGPRegularExpressionSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        
        ((TElPGPRegularExpressionSignatureSubpacket)Dest).assign(this);
    }
    
    public String getExpression() 
    {
        String Result = "";
        Result = FExpression;
        return Result;
    }
    
    public void setExpression(String __fpc_newval__) 
    {
        FExpression = __fpc_newval__;
    }  
    
    /**
     * Ignores c and always builds this exact class.
     */
    public static TElPGPRegularExpressionSignatureSubpacket create__fpcvirtualclassmethod__(Class c) 
    {
        return new TElPGPRegularExpressionSignatureSubpacket();
    }
    
    public static TElPGPRegularExpressionSignatureSubpacket create(Class c)
    {
        // Wraps create__fpcvirtualclassmethod__ on c, deep-copies the callable into ms and invokes
        // that copy with no arguments.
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
        public TElPGPRegularExpressionSignatureSubpacket invoke()
        {
            return (TElPGPRegularExpressionSignatureSubpacket) this.invokeObjectFunc(new Object[0]);
        }       
    }
}
