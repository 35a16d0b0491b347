/*
 * Represents a signature creation-time subpacket (type 2) that holds a Date stored on the wire as
 * a 4-byte big-endian timestamp. loadFromBuffer decodes exactly four bytes through SBPGPUtils.
 * saveToBuffer encodes into the caller's buffer and always reports a size of 4. Copies go through
 * assign and assignTo, which both require the other object to be this class. The static create
 * builds instances through a reflective procedure-variable wrapper.
 */
package ObnoRix.PGP;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPCreationTimeSignatureSubpacket extends TElPGPSignatureSubpacket
{
	Date FCreationTime;

	byte getPacketType()
	{
		short result = 0;
		// signature creation time subpacket
		result = 2;
		return (byte) result;
	}
	
	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		int r = 0;
		// Any size other than 4 is rejected.
		if (Size == 4)
		{
			// Bytes are read most-significant first, and the order of the OR terms does not
			// matter. Masking with 0xFF stops negative bytes from sign-extending. Bytes 00 00 01
			// 00 give r = 256.
			r = ((int)Buffer[1] & 0x000000FF) << 16 | ((int)Buffer[0] & 0x000000FF) << 24
				| ((int)Buffer[2] & 0x000000FF) << 8 | ((int)Buffer[3] & 0x000000FF);
			FCreationTime = SBPGPUtils.timestampToDateTime(r);
			return;
		}
		else
		{
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
		}
	}
	
	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		int r = 0;
		// Bytes are written only when the buffer is non-empty and Size is at least 4.
		if ((Buffer[0] != null ? Buffer[0].length : 0) != 0 && Size[0] >= 4)
		{
			r = SBPGPUtils.dateTimeToTimestamp(FCreationTime);
			// The value is encoded most-significant byte first, so r = 256 is written as 00 00 01
			// 00.
			Buffer[0][0] = (byte)(r  >>> 24 & 0x000000FF & 0x000000FF);
			Buffer[0][1] = (byte)(r  >>> 16 & 0x000000FF  & 0x000000FF);
			Buffer[0][2] = (byte)(r  >>> 8 & 0x000000FF  & 0x000000FF);
			Buffer[0][3] = (byte)(r  & 0x000000FF  & 0x000000FF);
		}
		
		// Size becomes 4 even when nothing was written, which tells the caller how much room is
		// needed.
		Size[0] = 4;
	}
	
	public void assign(TObject Source)
	{
		super.assign(Source);
		// super.assign runs before the type check, and then the source must be this class.
		if (false == (Source instanceof TElPGPCreationTimeSignatureSubpacket))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		
		// The same Date object is shared, not cloned.
		FCreationTime = ((TElPGPCreationTimeSignatureSubpacket)Source).FCreationTime;
	}

	public void assignTo(TObject Dest)
	{
		// After the type check, copying is delegated to Dest.assign(this).
		if (false == (Dest instanceof TElPGPCreationTimeSignatureSubpacket))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		
		((TElPGPCreationTimeSignatureSubpacket)Dest).assign(this);
	}

	public Date getCreationTime()
	{
		Date Result = null;
		Result = FCreationTime;
		return Result;
	}

	public void setCreationTime(Date newValue)
	{
		FCreationTime = newValue;
	}

	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String name, Class[] args)
		{
			super(inst, name, args);
		}

		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateProcVar()
		{
		}

		public final TElPGPCreationTimeSignatureSubpacket invoke()
		{
			TElPGPCreationTimeSignatureSubpacket result = null;
			Object[] args = new Object[] {};
			result = (TElPGPCreationTimeSignatureSubpacket)this.invokeObjectFunc(args);
			return result;
		}
	}

	public static TElPGPCreationTimeSignatureSubpacket create__fpcvirtualclassmethod__(Class cls)
	{
		TElPGPCreationTimeSignatureSubpacket result;
		Object self = null;
		result = new TElPGPCreationTimeSignatureSubpacket();
		return result;
	}

	/**
	 * The wrapper reflectively calls create__fpcvirtualclassmethod__, which ignores its class
	 * argument and returns a new instance.
	 */
	public static TElPGPCreationTimeSignatureSubpacket create(final Class cls)
	{
		CreateProcVar creator = new CreateProcVar();
		new CreateProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(creator);
		return creator.invoke();
	}
	public static void fpc_init_typed_consts_helper()
	{
	}
	static
	{
		fpc_init_typed_consts_helper();
	}

}
