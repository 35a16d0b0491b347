/*
 * Models a PGP compressed-data packet (tag 8) whose body starts with a one-byte algorithm
 * identifier. On save, saveDeterminedPart reduces the buffer to just that byte. On load,
 * loadHeader reads the byte into FAlgorithm, passes the rest of the buffer to doWrite, empties the
 * buffer and fires the header-processed event. The static create builds instances through a
 * procedure-variable wrapper that reflectively calls create__fpcvirtualclassmethod__.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPCompressed extends TElPGPStreamingEntity
{
	protected byte FAlgorithm;

	
	/**
	 * Only tag 8 gives true. The value is masked to 0..255 first, so a negative byte is compared
	 * as its unsigned value.
	 */
	protected boolean isValidType(byte Value)
	{
		boolean Result = false;
		Result = false;
		switch ((short) ((short)Value & 0x00FF))
		{
			// compressed data packet
			case 8:
				Result = true;
				break;
		}
		return Result;
	}
	
	protected void saveDeterminedPart()
	{
		// The buffer is resized to exactly one byte, and FAlgorithm is its only content.
		FBuffer = (byte[])(system.fpc_setlength_dynarr_generic(FBuffer, new byte[1], false, true));
		FBuffer[0] = (byte)((short)FAlgorithm & 0x00FF);
	}
	
	protected boolean loadHeader() 
	{
		boolean Result = false;
		int oldSize = 0;
		// An empty buffer returns false and changes no state.
		if ((FBuffer != null ? FBuffer.length : 0) >= 1)
		{ 
			oldSize = (FBuffer != null ? FBuffer.length : 0);
			FAlgorithm = (byte)((short)FBuffer[0] & 0x00FF);
			Result = true;
			// Byte 0 is the algorithm and the rest is data. For example, a 10-byte buffer sends
			// bytes 1..9 (9 bytes) to doWrite.
			doWrite(this.FWriteUserData, FBuffer, 1, (oldSize - 1));
			// The buffer is cleared so the consumed header and data are not handled a second time.
			FBuffer = new byte[0];
			if (this.FOnHeaderProcessed.method.code != null)
			{
				this.FOnHeaderProcessed.invoke(this);
			}
			
		}
		else
		{
			Result = false;
		}
		return Result;
	}
	
	public TElPGPCompressed()
	{
		super();
		FPacketType = 8;
		// The algorithm defaults to 1 until setAlgorithm changes it.
		FAlgorithm = 1;
	}

	public void Destroy()
	{
		super.Destroy();
	}

	public void assign(TObject Source)
	{
		super.assign(Source);
	}

	public void assignTo(TObject Dest)
	{
		super.assignTo(Dest);
	}

	public byte getAlgorithm()
	{
		byte Result = 0;
		Result = (byte)((short)FAlgorithm & 0x00FF);
		return Result;
	}

	public void setAlgorithm(byte newValue)
	{
		FAlgorithm = (byte)((short)newValue & 0x00FF);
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

		public final TElPGPCompressed invoke()
		{
			TElPGPCompressed result = null;
			Object[] args = new Object[] {};
			result = (TElPGPCompressed)this.invokeObjectFunc(args);
			return result;
		}
	}

	public static TElPGPCompressed create__fpcvirtualclassmethod__(Class cls)
	{
		TElPGPCompressed result;
		Object self = null;
		result = new TElPGPCompressed();
		return result;
	}

	/**
	 * The wrapper is bound to create__fpcvirtualclassmethod__ and deep-copied into creator, then
	 * invoked. That method ignores its class argument and returns a new TElPGPCompressed.
	 */
	public static TElPGPCompressed create(final Class cls)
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
