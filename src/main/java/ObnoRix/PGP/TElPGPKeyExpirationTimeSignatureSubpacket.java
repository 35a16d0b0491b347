/*
 * Holds a key expiration time as a signature subpacket with type code 9, stored as a 32-bit
 * integer and carried in the body as 4 big-endian bytes. loadFromBuffer decodes a body of exactly
 * 4 bytes. saveToBuffer encodes the value back, or only reports the 4 bytes it needs when the
 * buffer is empty or too small. assign copies the value between two subpackets of this type.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPKeyExpirationTimeSignatureSubpacket extends TElPGPSignatureSubpacket
{
	/**
	 * A Java int, so encoded values of 0x80000000 and above read back as negative numbers.
	 */
	int FExpires;
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	byte getPacketType()
	{
		byte result = 0;
		result = (byte)(9);
		return result;
	}
	protected void loadFromBuffer(byte [] Buffer, int Size)
	{
		// A body of any other length, including 0, raises an error instead of being padded or cut.
		if (Size == 4)
		{
			// Most significant byte first; for example, bytes 00 01 51 80 decode to 0x00015180 =
			// 86400.
			FExpires = ((0xFF & Buffer[0]) << 24 | (0xFF & Buffer[1]) << 16 | (0xFF & Buffer[2]) << 8 | (0xFF & Buffer[3]));
		}
		else
		{
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
		}
	}
	protected void saveToBuffer(byte [][] Buffer, int [] Size)
	{
		// Size[0] holds the capacity on entry and is always set to 4 on exit. An empty buffer or a
		// capacity below 4 writes nothing, so a caller can query the size first.
		if ((Buffer[0] == null ? 0 : (Buffer[0]).length) != 0 && Size[0] >= 4)
		{
			// The unsigned shift keeps the sign bit from spreading, so a negative value still
			// splits into the same 4 bytes that loadFromBuffer would rebuild it from.
			Buffer[0][0] = (byte)((FExpires >>> 24) & 0xFF);
			Buffer[0][1] = (byte)((FExpires >>> 16) & 0xFF & 0xFF);
			Buffer[0][2] = (byte)((FExpires >>> 8) & 0xFF & 0xFF);
			Buffer[0][3] = (byte)(FExpires & 0xFF & 0xFF);
			Size[0] = 4;
		}
		else
		{
			Size[0] = 4;
		}
	}
	public void assign(TObject Source)
	{
		super.assign(Source);
		// Only the same subpacket type can supply the value; any other source raises an
		// invalid-type-cast error.
		if (!(Source instanceof TElPGPKeyExpirationTimeSignatureSubpacket))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		FExpires = ((TElPGPKeyExpirationTimeSignatureSubpacket)Source).FExpires;
	}
	public void assignTo(TObject Dest)
	{
		if (!(Dest instanceof TElPGPKeyExpirationTimeSignatureSubpacket))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		((TElPGPKeyExpirationTimeSignatureSubpacket)Dest).assign(this);
	}
	public int getExpires()
	{
		int result = 0;
		result = FExpires;
		return result;
	}
	
	public void setExpires(int __fpc_newval__)
	{
		
		FExpires = __fpc_newval__;
	}
	
	public static TElPGPKeyExpirationTimeSignatureSubpacket create__fpcvirtualclassmethod__(Class c)
	{
		TElPGPKeyExpirationTimeSignatureSubpacket result = null;
		
		result = new TElPGPKeyExpirationTimeSignatureSubpacket();
		return result;
	}
	
	public static TElPGPKeyExpirationTimeSignatureSubpacket create(Class c)
	{
		TElPGPKeyExpirationTimeSignatureSubpacket result = null;
		// Binds create__fpcvirtualclassmethod__ on the given class by name through a procedure
		// variable, invokes it and casts the result to this type.
		__fpc_virtualclassmethod_pv_t481 pv = new __fpc_virtualclassmethod_pv_t481();
		
		((__fpc_virtualclassmethod_pv_t481)new __fpc_virtualclassmethod_pv_t481(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class})).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}
	
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	private static final class __fpc_virtualclassmethod_pv_t481 extends FpcBaseProcVarType
	{
		
		public __fpc_virtualclassmethod_pv_t481(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public __fpc_virtualclassmethod_pv_t481(TMethod meth)
		{
			super(meth);
		}
		
		public __fpc_virtualclassmethod_pv_t481()
		{
			super();
		}
		
		public final TElPGPKeyExpirationTimeSignatureSubpacket invoke()
		{
			TElPGPKeyExpirationTimeSignatureSubpacket result = null;
			Object[] argsCopy = new Object[0];
			result = (TElPGPKeyExpirationTimeSignatureSubpacket)invokeObjectFunc(argsCopy);
			return result;
		}
		
	}
	
}
