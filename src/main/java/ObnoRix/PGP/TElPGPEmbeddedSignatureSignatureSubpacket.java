/*
 * Wraps a complete PGP signature, held as a TElPGPSignatureEntity, inside a signature subpacket
 * whose type code is 32. Loading copies the subpacket body into the entity's buffer and lets the
 * entity parse it. Saving asks the entity to rebuild its internal buffer and copies it out under a
 * size-query protocol. The subpacket owns its entity: it creates one in the constructor, copies
 * into it on assign and frees it in Destroy.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPEmbeddedSignatureSignatureSubpacket extends TElPGPSignatureSubpacket
{
    static 
    {
        fpc_init_typed_consts_helper();
    };

    /**
     * setSignature can replace this reference without freeing the entity it held before; Destroy
     * frees whatever the field holds at that time.
     */
    TElPGPSignatureEntity FSignature;


    @Override
    byte getPacketType()
    {
        short result = 0;
        result= 32;
        return (byte)result;
    };

    @Override
    protected void loadFromBuffer(byte[] Buffer, int Size)
    {
        super.loadFromBuffer(Buffer, Size);
        // The entity buffer is resized to exactly Size bytes, so only the first Size bytes of
        // Buffer are copied and bodyLoaded parses just those.
        FSignature.FBuffer = (byte[])system.fpc_setlength_dynarr_generic(FSignature.FBuffer, new byte[Size], false, true);
        SBUtils.sbMove(Buffer, 0, FSignature.FBuffer, 0, Size);
        FSignature.bodyLoaded();
    };

    @Override
    protected void saveToBuffer(byte[][] Buffer, int[] Size)
    {
        int NeedSize = 0;
        FSignature.beforeSave();
        // A null internal buffer counts as 0 bytes.
        NeedSize = (FSignature.FInternalBuffer != null ? FSignature.FInternalBuffer.length : 0);
        // If the caller's space is too small or its array is empty, only the needed size is
        // reported and nothing is copied. For example, a 40-byte entity with Size[0] = 16 returns
        // Size[0] = 40, so the caller can allocate that much and call again.
        if (((Size[0] < NeedSize) || ((Buffer[0] != null ? Buffer[0].length : 0) == 0)))
        {
            Size[0] = NeedSize;
            return;
        };
        SBUtils.sbMove(FSignature.FInternalBuffer, 0, Buffer[0], 0, NeedSize);
        Size[0] = NeedSize;
    };

    @Override
	public void Destroy() 
	{
		Object[] signatureRef = new Object[1];
		signatureRef[0] = FSignature;
        SBUtils.freeAndNil(signatureRef);
        FSignature = (TElPGPSignatureEntity)signatureRef[0];
        super.Destroy();
    }


    @Override
    public void assign(TObject Source)
    {
        // Base fields are copied first. The source entity's content is then copied into this
        // subpacket's own entity, so the two subpackets do not share one entity.
        super.assign(Source);
        if (!(Source instanceof TElPGPEmbeddedSignatureSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        FSignature.assign(((TElPGPEmbeddedSignatureSignatureSubpacket)Source).FSignature);
    };


    @Override
    public void assignTo(TObject Dest)
    {
        if (!(Dest instanceof TElPGPEmbeddedSignatureSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        ((TElPGPEmbeddedSignatureSignatureSubpacket)Dest).assign(this);
    };

    /* Property accessors */
    
    public TElPGPSignatureEntity getSignature()
    {
        TElPGPSignatureEntity result = null;
        result= FSignature;
        return result;
    };

    public void setSignature(TElPGPSignatureEntity __fpc_newval__)
    {
        FSignature = __fpc_newval__;
    };

    static public void fpc_init_typed_consts_helper()
    {
    };

    public TElPGPEmbeddedSignatureSignatureSubpacket()
    {
        super();
        FSignature = new TElPGPSignatureEntity();
    };



	public static TElPGPEmbeddedSignatureSignatureSubpacket create__fpcvirtualclassmethod__(Class __fpcvirtualclassparam)
	{
		TElPGPEmbeddedSignatureSignatureSubpacket __fpclocalinstance=null;
		__fpclocalinstance = new TElPGPEmbeddedSignatureSignatureSubpacket();
		return __fpclocalinstance;
	}
	static private final class VirtualCreateProcVar extends FpcBaseProcVarType
	{
		public VirtualCreateProcVar(Object instance, String methodName, Class[] paramTypes)
		{
			super(instance, methodName,paramTypes);
		}
		public VirtualCreateProcVar(TMethod m) {super(m);}
		public VirtualCreateProcVar(){}

		public final TElPGPEmbeddedSignatureSignatureSubpacket invoke()
		{
			TElPGPEmbeddedSignatureSignatureSubpacket retval = null;
			Object[] args = new Object[0];
			retval = (TElPGPEmbeddedSignatureSignatureSubpacket)invokeObjectFunc(args);
			return retval;
		}
	}

	public static TElPGPEmbeddedSignatureSignatureSubpacket create(Class clazz)
	{
		VirtualCreateProcVar procvar = new VirtualCreateProcVar();
		VirtualCreateProcVar otherProcVar = new VirtualCreateProcVar(
			clazz, "create__fpcvirtualclassmethod__", new Class[] {Class.class});
		otherProcVar.fpcDeepCopy(procvar);
		TElPGPEmbeddedSignatureSignatureSubpacket res = procvar.invoke();
		return res;
	}
}
