/*
 * Holds a packet of type 4 whose 13-byte body maps to six fields: version, signature class, hash
 * algorithm, public-key algorithm, eight key ID bytes and a nested flag, in that order. bodyLoaded
 * parses FBuffer into these fields. beforeSave lays the fields out in a new FInternalBuffer, so a
 * save writes their current values. assign copies every field and the raw body from another
 * instance of this class.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

public class TElPGPOnePassSignatureEntity extends TElPGPEntity
{
	protected byte FVersion;
	protected byte FSignatureClass;
	protected int FHashAlgorithm;
	protected int FPublicKeyAlgorithm;
	/**
	 * setKeyID and assign copy into this array instead of replacing it.
	 */
	protected byte[] FKeyID = new byte[8];
	protected byte FNested;

	/**
	 * Only packet type 4 is accepted.
	 */
	protected boolean isValidType(byte PacketType)
	{
		boolean result = false;
		switch (PacketType)
		{
			case 4:
				result = true;
				break;
			default:
				result = false;
		}
		return result;
	}

	protected void bodyLoaded()
	{
		int Size = 0;
		Size = this.FBuffer != null ? this.FBuffer.length : 0;
		// Bodies shorter than 13 bytes are rejected, and any bytes after the 13th are ignored.
		if (Size < 13)
			throw new EElPGPInvalidPacketException("Invalid PGP packet");
		this.FVersion = (byte)(((short)this.FBuffer[0]) & 255);
		this.FSignatureClass = (byte)(((short)this.FBuffer[1]) & 255);
		// Masking with 255 keeps the algorithm ids in 0..255, so byte 0xFE gives 254 rather than
		// -2.
		this.FHashAlgorithm = ((short)this.FBuffer[2]) & 255;
		this.FPublicKeyAlgorithm = ((short)this.FBuffer[3]) & 255;
		// Body bytes 4 to 11 are the key ID.
		SBUtils.sbMove(FBuffer, 4, this.FKeyID, 0, 8);
		this.FNested = (byte)(((short)this.FBuffer[12]) & 255);
	}

	protected void beforeSave()
	{
		// A new array of exactly 13 bytes is allocated on each call.
		this.FInternalBuffer = ((byte[])(new byte[13]));
		this.FInternalBuffer[0] = (byte)(((short)this.FVersion) & 255);
		this.FInternalBuffer[1] = (byte)(((short)this.FSignatureClass) & 255);
		// Only the low byte of each int algorithm id is written, so 264 would be saved as 8.
		this.FInternalBuffer[2] = (byte)(((short)this.FHashAlgorithm) & 255);
		this.FInternalBuffer[3] = (byte)(((short)this.FPublicKeyAlgorithm) & 255);
		SBUtils.sbMove(FKeyID, 0, this.FInternalBuffer, 4, 8);
		this.FInternalBuffer[12] = this.FNested;
	}

	@Override
	public void Destroy()
	{
		super.Destroy();
	}

	@Override
	public void assign(org.freepascal.rtl.TObject Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElPGPOnePassSignatureEntity))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		this.FVersion = (byte)(((short)((TElPGPOnePassSignatureEntity)Source).FVersion) & 255);
		this.FSignatureClass = (byte)(((short)((TElPGPOnePassSignatureEntity)Source).FSignatureClass) & 255);
		this.FHashAlgorithm = ((TElPGPOnePassSignatureEntity)Source).FHashAlgorithm;
		this.FPublicKeyAlgorithm = ((TElPGPOnePassSignatureEntity)Source).FPublicKeyAlgorithm;
		this.FNested = (byte)(((short)((TElPGPOnePassSignatureEntity)Source).FNested) & 255);
		// The raw body is copied as well, sized to match the source; a null source buffer leaves
		// an empty array here.
		this.FBuffer = ((byte[])(new byte[((((TElPGPOnePassSignatureEntity)Source).FBuffer != null) ? ((TElPGPOnePassSignatureEntity)Source).FBuffer.length : 0)]));
		// The length comes from this.FBuffer, which was just sized to match the source.
		SBUtils.sbMove(((TElPGPOnePassSignatureEntity)Source).FBuffer, 0, this.FBuffer, 0, ((FBuffer != null) ? FBuffer.length : 0));
		SBUtils.sbMove(((TElPGPOnePassSignatureEntity)Source).FKeyID, 0, this.FKeyID, 0, 8);
	}

	@Override
	public void assignTo(org.freepascal.rtl.TObject  Dest)
	{
		if (!(Dest instanceof TElPGPOnePassSignatureEntity))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		((TElPGPOnePassSignatureEntity)Dest).assign(this);
	}

	public byte getSignatureClass() { byte result = 0; result = (byte)(((short)this.FSignatureClass) & 255); return result; }

	public void setSignatureClass(byte value) { this.FSignatureClass = (byte)(((short)value) & 255); }

	public int getHashAlgorithm() { int result = 0; result = this.FHashAlgorithm; return result; }

	public void setHashAlgorithm(int value) { this.FHashAlgorithm = value; }

	public int getPublicKeyAlgorithm() { int result = 0; result = this.FPublicKeyAlgorithm; return result; }

	public void setPublicKeyAlgorithm(int value) { this.FPublicKeyAlgorithm = value; }

	/**
	 * Returns a new 8-byte array, so changes the caller makes to it do not reach FKeyID.
	 */
	public byte[] getKeyID() { byte[] result = new byte[8]; org.freepascal.rtl.system.fpc_copy_shallow_array(this.FKeyID, result, -1, -1); return result; }

	/**
	 * Copies into the existing FKeyID array rather than keeping a reference to value.
	 */
	public void setKeyID(byte[] value) { org.freepascal.rtl.system.fpc_copy_shallow_array(value, this.FKeyID, -1, -1); }

	public byte getVersion() { byte result = 0; result = (byte)(((short)this.FVersion) & 255); return result; }

	public void setVersion(byte value) { this.FVersion = (byte)(((short)value) & 255); }

	public byte getNested() { byte result = 0; result = (byte)(((short)this.FNested) & 255); return result; }

	public void setNested(byte value) { this.FNested = (byte)(((short)value) & 255); }

	public TElPGPOnePassSignatureEntity()
	{
		super();
		// Sets the type to 4, the only type isValidType accepts.
		this.FPacketType = 4;
	}

	public static TElPGPOnePassSignatureEntity create__fpcvirtualclassmethod__(Class cls)
	{
		TElPGPOnePassSignatureEntity result = null;
		result = new TElPGPOnePassSignatureEntity();
		return result;
	}

	/**
	 * Binds create__fpcvirtualclassmethod__ by name on _cls, copies the binding into m, and
	 * returns the instance the invocation yields.
	 */
	public static TElPGPOnePassSignatureEntity create(Class _cls)
	{
		TElPGPOnePassSignatureEntity result = null;
		OnePassVirtualClassMethodProcVar m = null;
		m = new OnePassVirtualClassMethodProcVar();
		(new OnePassVirtualClassMethodProcVar(_cls, "create__fpcvirtualclassmethod__", new Class[] { Class.class })).fpcDeepCopy(m);
		result = m.invoke();
		return result;
	}


	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	private static final class OnePassVirtualClassMethodProcVar extends org.freepascal.rtl.FpcBaseProcVarType
	{
		public OnePassVirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public OnePassVirtualClassMethodProcVar(org.freepascal.rtl.TMethod meth)
		{
			super(meth);
		}

		public OnePassVirtualClassMethodProcVar()
		{
		}

		/**
		 * Invokes the bound method with no arguments and casts the result to this class.
		 */
		public final TElPGPOnePassSignatureEntity invoke()
		{
			TElPGPOnePassSignatureEntity result = null;
			Object[] p = null;
			p = new Object[] { };
			result = (TElPGPOnePassSignatureEntity)this.invokeObjectFunc(p);
			return result;
		}

	}

}
