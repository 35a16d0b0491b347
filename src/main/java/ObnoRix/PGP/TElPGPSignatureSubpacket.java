/*
 * Base class for signature subpackets. It holds the hashed and critical flags and a length type,
 * and it has default no-op load and save. getSubpacketType reports whatever getPacketType returns,
 * which is 0 here. loadFromBuffer and saveToBuffer do nothing beyond reporting a saved size of 0.
 * An instance initializer sets the defaults: hashed true, critical false and length type 0.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPSignatureSubpacket extends TObject
{
	boolean FHashed;
	boolean FCritical;
	int FLengthType;
	
	/**
	 * Returns 0 here. getSubpacketType forwards to this method, so a different value must come
	 * from an override.
	 */
	byte getPacketType()
	{
		short result = 0;
		result = 0;
		return (byte)result;
	}
	
	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
	}
	
	/**
	 * Size is a one-element out parameter. Here it is set to 0 and Buffer is left untouched.
	 */
	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		Size[0] = 0;
	}
	
	public void Destroy()
	{
		super.Destroy();
	}

	/**
	 * Copies only the three flag fields and does not call super.assign. It throws if Source is not
	 * a subpacket.
	 */
	public void assign(TObject Source)
	{
		if (!(Source instanceof TElPGPSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		FHashed = ((TElPGPSignatureSubpacket)(Source)).FHashed;
		FCritical = ((TElPGPSignatureSubpacket)(Source)).FCritical;
		FLengthType = ((TElPGPSignatureSubpacket)(Source)).FLengthType;
	}

	/**
	 * Copies by calling assign on Dest.
	 */
	public void assignTo(TObject Dest)
	{
		if (!(Dest instanceof TElPGPSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		((TElPGPSignatureSubpacket)(Dest)).assign(this);
	}
	
	public byte getSubpacketType()
	{
		int i = 0;
		// Masks the byte to 0..255 before narrowing it back.
		short result = (short)(getPacketType() & 0xff);
		return (byte)result;
	}
	
	public boolean getHashed()
	{
		boolean result = false;
		result = FHashed;
		return result;
	}
	
	public void setHashed(boolean value)
	{
		FHashed = value;
	}
	
	public boolean getCritical()
	{
		boolean result = false;
		result = FCritical;
		return result;
	}
	
	public void setCritical(boolean value)
	{
		FCritical = value;
	}
	
	{
		// These defaults apply before any constructor body runs, so every instance starts out
		// hashed and non-critical.
		FHashed = true;
		FCritical = false;
		FLengthType = 0;
	}
	private static final class ProcVarNoArg extends FpcBaseProcVarType
	{
		public ProcVarNoArg(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public ProcVarNoArg(TMethod meth)
		{
			super(meth);
		}
		
		public ProcVarNoArg()
		{
		}
		
		public final TElPGPSignatureSubpacket invoke()
		{
			TElPGPSignatureSubpacket result = null;
			Object[] args = new Object[0];
			Object[] argsAlias = args;
			result = (TElPGPSignatureSubpacket)(invokeObjectFunc(argsAlias));
			return result;
		}
	}
	
	public static TElPGPSignatureSubpacket create__fpcvirtualclassmethod__(Class c)
	{
		Object o = null;
		TElPGPSignatureSubpacket result = new TElPGPSignatureSubpacket();
		return result;
	}
	
	/**
	 * Invokes create__fpcvirtualclassmethod__ looked up on c with a Class parameter, and that
	 * method ignores c and builds a base subpacket.
	 */
	public static TElPGPSignatureSubpacket create(Class c)
	{
		ProcVarNoArg pv = new ProcVarNoArg();
		{
			Object o = null;
			Class[] argTypes = new Class[1];
			Class[] argTypesAlias = argTypes;
			argTypesAlias[0] = Class.class;
			new ProcVarNoArg(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		}
		TElPGPSignatureSubpacket result = pv.invoke();
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	static
	{
		fpc_init_typed_consts_helper();
	}
}
