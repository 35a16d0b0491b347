/*
 * Holds an 8-byte key identifier as a signature subpacket with type code 16, and moves it to and
 * from a raw subpacket body. loadFromBuffer accepts only a body of exactly 8 bytes. saveToBuffer
 * either copies the identifier out or, when the buffer is empty or too small, only reports the 8
 * bytes it needs, so a caller can ask for the size first and then write. getKeyID copies the
 * identifier into a new array on each call.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPIssuerKeyIDSignatureSubpacket extends TElPGPSignatureSubpacket
{
	/**
	 * loadFromBuffer and saveToBuffer always move exactly 8 bytes to and from this array.
	 */
	byte [] FKeyID = new byte[8];
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	byte getPacketType()
	{
		byte result = 0;
		result = (byte)(16);
		return result;
	}
	protected void loadFromBuffer(byte [] Buffer, int Size)
	{
		// A body of any other length, including 0 or 9, raises an error; it is not truncated or
		// padded.
		if (Size == 8)
		{
			SBUtils.sbMove(Buffer, 0, FKeyID, 0, 8);
		}
		else
		{
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
		}
	}
	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		// Size[0] is both input and output: it holds the capacity on entry and 8 on exit. A null
		// or empty Buffer[0], or a capacity below 8, turns the call into a size query that writes
		// nothing.
		if ((Buffer[0] == null ? 0 : (Buffer[0]).length) != 0 && Size[0] >= 8)
		{
			SBUtils.sbMove(FKeyID, 0, Buffer[0], 0, 8);
			Size[0] = 8;
		}
		else
		{
			Size[0] = 8;
		}
	}
	public void assign(TObject Source)
	{
		super.assign(Source);
		// Only another issuer key ID subpacket can supply the identifier; any other source raises
		// an invalid-type-cast error.
		if (!(Source instanceof TElPGPIssuerKeyIDSignatureSubpacket))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		system.fpc_copy_shallow_array(((TElPGPIssuerKeyIDSignatureSubpacket)Source).FKeyID, FKeyID, -1, -1);
	}
	public void assignTo(TObject Dest)
	{
		if (!(Dest instanceof TElPGPIssuerKeyIDSignatureSubpacket))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		((TElPGPIssuerKeyIDSignatureSubpacket)Dest).assign(this);
	}
	public byte [] getKeyID()
	{
		byte [] result = new byte[8];
		system.fpc_copy_shallow_array(FKeyID, result, -1, -1);
		return result;
	}
	
	public void setKeyID(byte [] __fpc_newval__)
	{
		
		system.fpc_copy_shallow_array(__fpc_newval__, FKeyID, -1, -1);
	}
	
	public static TElPGPIssuerKeyIDSignatureSubpacket create__fpcvirtualclassmethod__(Class c)
	{
		TElPGPIssuerKeyIDSignatureSubpacket result = null;
		
		result = new TElPGPIssuerKeyIDSignatureSubpacket();
		return result;
	}
	
	public static TElPGPIssuerKeyIDSignatureSubpacket create(Class c)
	{
		TElPGPIssuerKeyIDSignatureSubpacket result = null;
		// Builds a procedure variable bound by name to create__fpcvirtualclassmethod__ on the
		// given class, copies it into pv and invokes it, then casts the result to this type.
		__fpc_virtualclassmethod_pv_t563 pv = new __fpc_virtualclassmethod_pv_t563();
		
		((__fpc_virtualclassmethod_pv_t563)new __fpc_virtualclassmethod_pv_t563(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class})).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}
	
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	private static final class __fpc_virtualclassmethod_pv_t563 extends FpcBaseProcVarType
	{
		
		public __fpc_virtualclassmethod_pv_t563(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public __fpc_virtualclassmethod_pv_t563(TMethod meth)
		{
			super(meth);
		}
		
		public __fpc_virtualclassmethod_pv_t563()
		{
			super();
		}
		
		public final TElPGPIssuerKeyIDSignatureSubpacket invoke()
		{
			TElPGPIssuerKeyIDSignatureSubpacket result = null;
			Object[] argsCopy = new Object[0];
			result = (TElPGPIssuerKeyIDSignatureSubpacket)invokeObjectFunc(argsCopy);
			return result;
		}
		
	}
	
}
