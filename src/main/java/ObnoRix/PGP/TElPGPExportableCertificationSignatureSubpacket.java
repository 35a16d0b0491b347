/*
 * Stores one true/false flag as a one-byte signature subpacket body with type code 4.
 * loadFromBuffer parses a received body. saveToBuffer either reports the size it needs or writes
 * the byte. assign and assignTo copy the flag between instances of this class.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPExportableCertificationSignatureSubpacket extends TElPGPSignatureSubpacket
{
	/**
	 * Set from the body byte on load: zero gives false and any other value gives true, so 0x02
	 * reads as true and is written back as 1.
	 */
	boolean FExportable;
	@Override
	byte getPacketType() {
		int result = 0;
		result = 4;
		return (byte) result;
	}

	@Override
	protected void loadFromBuffer(byte [] Buffer, int Size) {
		// Exactly one body byte is accepted, so an empty or longer body throws before the flag is
		// touched.
		if (Size != 1)
		{
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
		}

		if ((Buffer[0] & 0xFF) == 0)
		{
			FExportable = false;
		}
		else
		{
			FExportable = true;
		}
	}

	@Override
	protected void saveToBuffer(byte [][]Buffer, int []Size) {
		// An empty buffer or a Size below 1 is handled as a size query: only the needed length 1
		// is returned and nothing is written.
		if (((Buffer[0] == null ? 0 : Buffer[0].length) == 0) || (Size[0] < 1))
		{
			Size[0] = 1;
		}
		else
		{
			if (!FExportable)
			{
				Buffer[0][0] = 0;
			}
			else
			{
				Buffer[0][0] = 1;
			}

			Size[0] = 1;
		}
	}

	@Override
	public void assign(TObject Source) {
		// The base state is copied before the type check, so a source of another class throws only
		// after that copy has run.
		super.assign(Source);
		if (!(Source instanceof TElPGPExportableCertificationSignatureSubpacket))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}

		FExportable = ((TElPGPExportableCertificationSignatureSubpacket)Source).FExportable;
	}

	@Override
	public void assignTo(TObject Dest) {
		if (!(Dest instanceof TElPGPExportableCertificationSignatureSubpacket))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		((TElPGPExportableCertificationSignatureSubpacket)Dest).assign(this);
	}

	public boolean getExportable()
	{
		boolean result = false;
		result = FExportable;
		return result;
	}

	public void setExportable(boolean value)	{
		FExportable = value;
	}

	public static TElPGPExportableCertificationSignatureSubpacket create__fpcvirtualclassmethod__(Class tclass)
	{
		Object o = null;
		TElPGPExportableCertificationSignatureSubpacket result = new TElPGPExportableCertificationSignatureSubpacket();
		return result;
	}

	public static TElPGPExportableCertificationSignatureSubpacket create(Class tclass)
	{
		TElPGPExportableCertificationSignatureSubpacket result = null;
		final class ClassMethodProcVar extends FpcBaseProcVarType
		{
			public final TElPGPExportableCertificationSignatureSubpacket invoke()
			{
				Object result = null;
				result = (TElPGPExportableCertificationSignatureSubpacket)invokeObjectFunc(new Object[] {});
				return (TElPGPExportableCertificationSignatureSubpacket)result;
			}

			public ClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
			{
				super(inst, methodName, argTypes);
			}

			public ClassMethodProcVar(TMethod meth)
			{
				super(meth);
			}

			ClassMethodProcVar()
			{
			}

		}

		// the virtual class method is looked up by name on the given class
		ClassMethodProcVar pv = new ClassMethodProcVar();
		// The bound method is the one named create__fpcvirtualclassmethod__ on tclass, so passing
		// a subclass that declares its own such method yields that subclass's object, cast to this
		// type.
		new ClassMethodProcVar(
			tclass,
			"create__fpcvirtualclassmethod__",
			new Class[] { Class.class}
			).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static {
		fpc_init_typed_consts_helper();
	}
}
