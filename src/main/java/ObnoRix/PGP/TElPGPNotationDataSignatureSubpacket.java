/*
 * Reads and writes the body of a signature subpacket of type 20, which holds a name/value pair and
 * a human-readable flag. The body is an 8-byte header followed by the UTF-8 name and then the
 * UTF-8 value. The header is one flag byte, three zero bytes, and the name and value lengths as
 * big-endian 16-bit numbers. loadFromBuffer parses this layout into FName, FValue and
 * FHumanReadable, and saveToBuffer rebuilds it from the same fields using a two-call size query.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

public class TElPGPNotationDataSignatureSubpacket extends TElPGPSignatureSubpacket
{
	String FName;
	String FValue;
	/**
	 * Taken from, and written to, the 0x80 bit of the first body byte; other flag bits are dropped
	 * on load and written as zero on save.
	 */
	boolean FHumanReadable;

	byte getPacketType()
	{
		short result = 0;
		result = 20;
		return (byte)result;
	}

	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		byte[] TmpBuf = new byte[0];
		int LenName = 0;
		int LenValue = 0;
		// Eight bytes is the fixed header, so a body of exactly 8 bytes is accepted and gives an
		// empty name and value.
		if (Size < 8)
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
		// First byte contains flags:
    // 	- 80 - human-readable
    // Bytes 1-3 are reserved
		if (((((short)Buffer[0]) & 255 & 128) != 128))
			FHumanReadable = false;
		else
			FHumanReadable = true;
		// Reserved bytes 1 to 3 must all be zero, or the subpacket is rejected.
		if (((short)Buffer[1] & 255) != 0 || ((short)Buffer[2] & 255) != 0 || ((short)Buffer[3] & 255) != 0)
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
		// Big-endian: bytes 0x01 and 0x2C give 256 + 44 = 300.
		LenName = ((int)((short)Buffer[4] & 255) << 8) | ((short)Buffer[5] & 255); // Len of notation name
		LenValue = ((int)((short)Buffer[6] & 255) << 8) | ((short)Buffer[7] & 255); // Len of notation value
		// Both strings must fit inside Size: LenName 2 and LenValue 3 need a Size of at least 13.
		// Any bytes after that point are ignored.
		if ((LenName + LenValue + 8) > Size)
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
		TmpBuf = ((byte[])(new byte[LenName]));
		SBUtils.sbMove(Buffer, 8, TmpBuf, 0, LenName);
		FName = ObnoRix.Base.SBStrUtils.utf8ToStr(TmpBuf);
		TmpBuf = ((byte[])(new byte[LenValue]));
		// The value starts right after the name, at offset 8 + LenName.
		SBUtils.sbMove(Buffer, 8 + LenName, TmpBuf, 0, LenValue);
		FValue = ObnoRix.Base.SBStrUtils.utf8ToStr(TmpBuf);
		// Passes the value scratch buffer to releaseArray through a one-element array and takes
		// back whatever it leaves there.
		byte[][] A = new byte[1][];
		org.freepascal.rtl.system.fpc_initialize_array_dynarr(A, 0);
		A[0] = TmpBuf;
		SBUtils.releaseArray(A);
		TmpBuf = A[0];
	}

	/**
	 * Two-call protocol: if Buffer[0] is null or empty, or Size[0] is below the needed length,
	 * only Size[0] is set and nothing is written. The caller then supplies a large enough buffer
	 * and calls again, and afterwards Size[0] holds the bytes written.
	 */
	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		byte[] TmpBuf = new byte[0];
		int NeedSize = 0;
		int LenName = 0;
		int LenValue = 0;
		try
		{
			TmpBuf = ObnoRix.Base.SBStrUtils.strToUTF8(FName);
      LenName = TmpBuf != null ? TmpBuf.length : 0;
			TmpBuf = ObnoRix.Base.SBStrUtils.strToUTF8(FValue);
      LenValue = TmpBuf != null ? TmpBuf.length : 0;
			// Name "ab" and value "xyz" need 2 + 8 + 3 = 13 bytes.
			NeedSize = LenName + 8 + LenValue;
			if ((((Buffer[0] != null) ? Buffer[0].length : 0) == 0) || (Size[0] < NeedSize))
			{
				Size[0] = NeedSize;
				return;
			}
			// Each length goes into a 16-bit field, so more than 65535 bytes cannot be encoded.
			// This check runs only on the writing call, not on the size query.
			if (LenName > 65535)
				throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
			if (LenValue > 65535)
				throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
			// (byte)-128 is 0x80, the human-readable bit that loadFromBuffer tests.
			if (!FHumanReadable)
				Buffer[0][0] = 0;
			else
				Buffer[0][0] = (byte)(-128);
			Buffer[0][1] = 0;
			Buffer[0][2] = 0;
			Buffer[0][3] = 0;
			// High byte then low byte of each length, matching the big-endian decode in
			// loadFromBuffer; 300 is written as 1, 44.
			Buffer[0][4] = (byte)(((int)(LenName >>> 8)) & 255);
			Buffer[0][5] = (byte)(((short)((byte)LenName) & 255) & 255);
			Buffer[0][6] = (byte)(((int)(LenValue >>> 8)) & 255);
			Buffer[0][7] = (byte)(((short)((byte)LenValue) & 255) & 255);
			// The name is encoded again because TmpBuf was overwritten with the value bytes while
			// the lengths were measured.
			TmpBuf = ObnoRix.Base.SBStrUtils.strToUTF8(FName);
			SBUtils.sbMove(TmpBuf, 0, Buffer[0], 8, LenName);
			TmpBuf = ObnoRix.Base.SBStrUtils.strToUTF8(FValue);
			SBUtils.sbMove(TmpBuf, 0, Buffer[0], 8 + LenName, LenValue);
			// All OK
			Size[0] = NeedSize;
		}
		finally
		{
			// Runs on every exit, including the early size-query return and any exception.
			byte[][] A = new byte[1][];
			org.freepascal.rtl.system.fpc_initialize_array_dynarr(A, 0);
			A[0] = TmpBuf;
			SBUtils.releaseArray(A);
			TmpBuf = A[0];
		}
	}

	@Override
	public void Destroy()
	{
		// Passes each string field through releaseString via a one-element array and stores back
		// what it leaves, then lets the base class finish.
		String[] A = new String[1];
		org.freepascal.rtl.system.fpc_initialize_array_unicodestring(A, 0);
		A[0] = this.FName;
		SBUtils.releaseString(A);
		this.FName = A[0];
		A[0] = this.FValue;
		SBUtils.releaseString(A);
		this.FValue = A[0];
		super.Destroy();
	}

	@Override
	public void assign(org.freepascal.rtl.TObject Source)
	{
		// The base class copies its own state first, so a wrongly typed Source has already gone
		// through super.assign when the exception is thrown.
		super.assign(Source);
		if (!(Source instanceof TElPGPNotationDataSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		this.FHumanReadable = ((TElPGPNotationDataSignatureSubpacket)Source).FHumanReadable;
		this.FName = ObnoRix.Base.SBStrUtils.copy(((TElPGPNotationDataSignatureSubpacket)Source).FName);
		this.FValue = ObnoRix.Base.SBStrUtils.copy(((TElPGPNotationDataSignatureSubpacket)Source).FValue);
	}

	@Override
	public void assignTo(org.freepascal.rtl.TObject  Dest)
	{
		// Delegates to Dest.assign(this), so the copying rules live only in assign.
		if (!(Dest instanceof TElPGPNotationDataSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		((TElPGPNotationDataSignatureSubpacket)Dest).assign(this);
	}

	public boolean getHumanReadable() { boolean result = false; result = this.FHumanReadable; return result; }

	public void setHumanReadable(boolean __fpc_newval__) { this.FHumanReadable = __fpc_newval__; }

	public String getName() { String result = ""; result = this.FName; return result; }

	public void setName(String __fpc_newval__) { this.FName = __fpc_newval__; }

	public String getValue() { String result = ""; result = this.FValue; return result; }

	public void setValue(String __fpc_newval__) { this.FValue = __fpc_newval__; }

	public TElPGPNotationDataSignatureSubpacket()
	{
		super();
		this.FName = "";
		this.FValue = "";
	}

	public static TElPGPNotationDataSignatureSubpacket create__fpcvirtualclassmethod__(Class cls)
	{
		TElPGPNotationDataSignatureSubpacket result = null;
		result = new TElPGPNotationDataSignatureSubpacket();
		return result;
	}

	/**
	 * Binds the method create__fpcvirtualclassmethod__ by name on _cls through a proc-var object,
	 * copies that binding into m, and returns the instance produced by invoking it.
	 */
	public static TElPGPNotationDataSignatureSubpacket create(Class _cls)
	{
		TElPGPNotationDataSignatureSubpacket result = null;
		NotationVirtualClassMethodProcVar m = null;
		m = new NotationVirtualClassMethodProcVar();
		(new NotationVirtualClassMethodProcVar(_cls, "create__fpcvirtualclassmethod__", new Class[] { Class.class })).fpcDeepCopy(m);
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

	private static final class NotationVirtualClassMethodProcVar extends org.freepascal.rtl.FpcBaseProcVarType
	{
		public NotationVirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public NotationVirtualClassMethodProcVar(org.freepascal.rtl.TMethod meth)
		{
			super(meth);
		}

		public NotationVirtualClassMethodProcVar()
		{
		}

		/**
		 * Calls the bound method with an empty argument list and casts the result to this class.
		 */
		public final TElPGPNotationDataSignatureSubpacket invoke()
		{
			TElPGPNotationDataSignatureSubpacket result = null;
			Object[] p = null;
			p = new Object[] { };
			result = (TElPGPNotationDataSignatureSubpacket)this.invokeObjectFunc(p);
			return result;
		}

	}

}
