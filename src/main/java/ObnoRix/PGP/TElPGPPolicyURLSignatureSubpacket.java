/*
 * Reads and writes a signature subpacket of type 26 whose whole body is one UTF-8 string, kept in
 * FURL. There is no header or length field: loadFromBuffer decodes the entire Buffer array, and
 * saveToBuffer writes only the encoded bytes. saveToBuffer uses the same size-query pattern as the
 * notation subpacket. assign copies FURL from another instance of this class.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

public class TElPGPPolicyURLSignatureSubpacket extends TElPGPSignatureSubpacket
{
	String FURL;

	byte getPacketType()
	{
		short result = 0;
		result = 26;
		return (byte)result;
	}

	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		// Decodes the whole Buffer array as UTF-8; Size is not read here.
		this.FURL = ObnoRix.Base.SBStrUtils.utf8ToStr(Buffer);
	}

	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		byte[] URLBuf = new byte[0];
		int URLSize = 0;
		try
		{
			URLBuf = ObnoRix.Base.SBStrUtils.strToUTF8(FURL);
			URLSize = URLBuf != null ? URLBuf.length : 0;
			// If Buffer[0] is null or empty, or Size[0] is below the encoded length, only Size[0]
			// is set. For example, "a.b" needs 3 bytes, so a call with Size[0] = 2 gets 3 back and
			// nothing is written.
			if ((((Buffer[0] != null) ? Buffer[0].length : 0) == 0) || (Size[0] < URLSize))
			{
				Size[0] = URLSize;
				return;
			}
			// Copying starts at offset 0 because this body has no header.
			SBUtils.sbMove(URLBuf, 0, Buffer[0], 0, URLSize);
			Size[0] = URLSize;
		}
		finally
		{
			// Runs on both the early return and the normal exit, dropping the reference to the
			// encoded bytes.
			URLBuf = new byte[0];
		}
	}

	@Override
	public void Destroy()
	{
		// Passes FURL through releaseString via a one-element array and stores back what it
		// leaves, before the base class cleans up.
		String[] A = new String[1];
		org.freepascal.rtl.system.fpc_initialize_array_unicodestring(A, 0);
		A[0] = this.FURL;
		ObnoRix.Base.SBUtils.releaseString(A);
		this.FURL = A[0];
		super.Destroy();
	}

	@Override
	public void assign(org.freepascal.rtl.TObject Source)
	{
		// The base class copies its own state before the type check, so a wrongly typed Source has
		// already been through super.assign when the exception is thrown.
		super.assign(Source);
		if (!(Source instanceof TElPGPPolicyURLSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		this.FURL = SBStrUtils.copy(((TElPGPPolicyURLSignatureSubpacket)Source).FURL);
	}

	@Override
	public void assignTo(org.freepascal.rtl.TObject  Dest)
	{
		if (!(Dest instanceof TElPGPPolicyURLSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		((TElPGPPolicyURLSignatureSubpacket)Dest).assign(this);
	}

	public String getURL() { String result = ""; result = this.FURL; return result; }

	public void setURL(String value) { this.FURL = value; }

	public TElPGPPolicyURLSignatureSubpacket()
	{
		super();
		this.FURL = "";
	}

	public static TElPGPPolicyURLSignatureSubpacket create__fpcvirtualclassmethod__(Class cls)
	{
		TElPGPPolicyURLSignatureSubpacket result = null;
		result = new TElPGPPolicyURLSignatureSubpacket();
		return result;
	}

	/**
	 * Binds create__fpcvirtualclassmethod__ by name on _cls, copies the binding into m, and
	 * returns the instance the invocation yields.
	 */
	public static TElPGPPolicyURLSignatureSubpacket create(Class _cls)
	{
		TElPGPPolicyURLSignatureSubpacket result = null;
		PolicyURLVirtualClassMethodProcVar m = null;
		m = new PolicyURLVirtualClassMethodProcVar();
		(new PolicyURLVirtualClassMethodProcVar(_cls, "create__fpcvirtualclassmethod__", new Class[] { Class.class })).fpcDeepCopy(m);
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

	private static final class PolicyURLVirtualClassMethodProcVar extends org.freepascal.rtl.FpcBaseProcVarType
	{
		public PolicyURLVirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public PolicyURLVirtualClassMethodProcVar(org.freepascal.rtl.TMethod meth)
		{
			super(meth);
		}

		public PolicyURLVirtualClassMethodProcVar()
		{
		}

		public final TElPGPPolicyURLSignatureSubpacket invoke()
		{
			TElPGPPolicyURLSignatureSubpacket result = null;
			Object[] p = null;
			p = new Object[] { };
			result = (TElPGPPolicyURLSignatureSubpacket)this.invokeObjectFunc(p);
			return result;
		}

	}

}
