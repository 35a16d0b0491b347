/*
 * Holds a revocation reason code and a free-text comment, and converts them to and from a
 * subpacket body. The body's first byte is the code and the remaining bytes are the comment in
 * UTF-8. loadFromBuffer parses that body, saveToBuffer writes it using a query-then-write size
 * protocol, and assign/assignTo copy both fields between instances. The stored code is an internal
 * index from 0 to 4, not the wire byte, so the two buffer methods translate through matching
 * switch tables. Instances come from create, which reaches create__fpcvirtualclassmethod__ through
 * the nested ProcVarCall.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPReasonForRevocationSignatureSubpacket extends TElPGPSignatureSubpacket 
{
    /**
     * Internal index 0 to 4; loadFromBuffer never stores any other value, but setReason accepts
     * any int.
     */
    int FReason;
    String FComment = "";
    
    byte getPacketType() 
    {
        byte Result = 0;
        Result = 29;
        return Result;
    }
    
    protected void loadFromBuffer(byte[] Buffer, int Size) 
    {
        // An empty body is rejected because the reason byte is required; the comment after it is
        // optional.
        if (Size < 1)
            throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
        
        // Wire bytes 0 to 3 keep their value and 32 becomes index 4; any other byte falls back to
        // 0 instead of failing, so that byte is lost and a later save writes 0.
        switch (Buffer[0] & 0xFF) 
        {
            case 0:
                FReason = 0;
                break;
            case 1:
                FReason = 1;
                break;
            case 2:
                FReason = 2;
                break;
            case 3:
                FReason = 3;
                break;
            case 32:
                FReason = 4;
                break;
            default:
                FReason = 0;
                break;
        }
        // With Size 1 the comment keeps its previous value rather than being cleared. Example:
        // body {32, 0x61, 0x62} with Size 3 gives FReason 4 and FComment "ab".
        if (Size > 1)
            FComment = SBStrUtils.utf8ToStr(SBStrUtils.copy(Buffer, 1, Size - 1));
    }
    
    protected void saveToBuffer(byte[][] Buffer, int[] Size) 
    {
        int ResSize;
        byte[] CmtBuf = new byte[0];
        
        CmtBuf = SBStrUtils.strToUTF8(FComment);
        
        try
        {
            // One byte for the reason plus the encoded comment, so comment "ab" gives 3.
            ResSize = (CmtBuf != null ? CmtBuf.length : 0) + 1;
            // Size query: when no buffer is given or it is too small, only the needed size is
            // reported and nothing is written, so the caller allocates that many bytes and calls
            // again.
            if (((Buffer[0] != null ? Buffer[0].length : 0) == 0) || (Size[0] < ResSize))
            {
                Size[0] = ResSize;
                return;
            }
            
            // Inverse of the table in loadFromBuffer: index 4 goes back out as 32, and any value
            // outside 0 to 4 is written as 0.
            switch(FReason) 
            {
                case 0:
                    Buffer[0][0] = 0;
                    break;
                case 1:
                    Buffer[0][0] = 1;
                    break;
                case 2:
                    Buffer[0][0] = 2;
                    break;
                case 3:
                    Buffer[0][0] = 3;
                    break;
                case 4:
                    Buffer[0][0] = 32;
                    break;
                default:
                    Buffer[0][0] = 0;
                    break;
            }
            
            // Places the comment bytes right after the reason byte; an empty comment leaves a
            // one-byte body.
            if ((FComment != null ? FComment.length() : 0) > 0)
                SBUtils.sbMove(CmtBuf, 0, Buffer[0], 1, ResSize - 1);
            
            Size[0] = ResSize;
        }
        finally
        {
            // Also runs on the size-query return; the one-element array lets releaseArray hand
            // back a replacement reference.
            byte[][] CmtRef = new byte[][] { CmtBuf };
            SBUtils.releaseArray(CmtRef);
            CmtBuf = CmtRef[0];
        }
    }
    
    public void Destroy() 
    {
        // Same one-element holder pattern, releasing the comment before the base class teardown
        // runs.
        String[] CommentRef = new String[] { FComment };
        SBUtils.releaseString(CommentRef);
        FComment = CommentRef[0];
        super.Destroy();
    }
    
    public void assign(TObject Source)    
    {
        // The base fields are copied before the type check, so a wrong Source type throws only
        // after that part of this object has already changed.
        super.assign(Source);
        
        if (!(Source instanceof TElPGPReasonForRevocationSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        
        FReason = ((TElPGPReasonForRevocationSignatureSubpacket)Source).FReason;
        FComment = SBStrUtils.copy(((TElPGPReasonForRevocationSignatureSubpacket)Source).FComment);
    }
    
    public void assignTo(TObject Dest) 
    {
        // Copying always runs through the destination's assign, so the list of copied fields lives
        // in one place.
        if (!(Dest instanceof TElPGPReasonForRevocationSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        
        ((TElPGPReasonForRevocationSignatureSubpacket)Dest).assign(this);
    }
    
    public int getReason() 
    {
        int Result = 0;
        Result = FReason;
        return Result;
    }
    
    public void setReason(int __fpc_newval__) 
    {
        FReason = __fpc_newval__;
    }
    
    public String getComment() 
    {
        String Result = "";
        Result = FComment;
        return Result;
    }
    
    public void setComment(String __fpc_newval__) 
    {
        FComment = __fpc_newval__;
    }  
    
    /**
     * Ignores c and always builds this exact class.
     */
    public static TElPGPReasonForRevocationSignatureSubpacket create__fpcvirtualclassmethod__(Class c) 
    {
        return new TElPGPReasonForRevocationSignatureSubpacket();
    }
    
    public static TElPGPReasonForRevocationSignatureSubpacket create(Class c)
    {
        // Wraps create__fpcvirtualclassmethod__ on c as a callable with one Class parameter,
        // deep-copies it into ms, then invokes ms with no arguments and casts the result.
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
    
    /**
     * Typed wrapper whose invoke casts the result of invokeObjectFunc to this subpacket class.
     */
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
        public TElPGPReasonForRevocationSignatureSubpacket invoke()
        {
            return (TElPGPReasonForRevocationSignatureSubpacket) this.invokeObjectFunc(new Object[0]);
        }       
    }
}
