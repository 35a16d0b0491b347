/*
 * Handles a features signature subpacket with type code 30, keeping only the
 * modification-detection bit of its first octet and the body length. loadFromBuffer records the
 * bit and stores the received length in FOctets. saveToBuffer writes a body of that same length,
 * with the bit in the first octet and zeros after it. A new instance starts at one octet.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPFeaturesSignatureSubpacket extends TElPGPSignatureSubpacket
{
	boolean FModificationDetection;
	/**
	 * Body length in octets: 1 for a new instance, otherwise the Size last loaded, so a saved body
	 * keeps the received length.
	 */
	int FOctets;
	@Override
	byte getPacketType() {
		int result = 0;
		result = 30;
		return (byte) result;
	}

	@Override
	protected void loadFromBuffer(byte [] Buffer, int Size) {
		// An empty body is rejected, while any length of one or more is accepted.
		if (Size < 1)
		{
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
		}

		// The lowest bit of the first octet turns modification detection on; other set bits in
		// that octet do not affect it.
		if ((Buffer[0] & 0x01) == 0)
		{
			FModificationDetection = false;
		}
		else
		{
			FModificationDetection = true;
		}

		// Only bit 0 and the length survive a load: a body {0x03, 0x05} gives true and FOctets 2,
		// and is later saved as {0x01, 0x00}.
		FOctets = Size;
	}

	@Override
	protected void saveToBuffer(byte [][]Buffer, int []Size) {
		// A missing buffer, or one whose Size[0] is below FOctets, only gets the required length
		// back and nothing is written.
		if (((Buffer[0] == null ? 0 : Buffer[0].length) == 0) || (FOctets > Size[0]))
		{
			Size[0] = FOctets;
		}
		else
		{
			if (!FModificationDetection)
			{
				Buffer[0][0] = (byte)0;
			}
			else
			{
				Buffer[0][0] = (byte)1;
			}

			{
				// Octets 1 to FOctets-1 are zeroed, so feature bits beyond the first are not
				// reproduced; with FOctets 1 the loop does not run.
				int _stop_FORINRANGE3 = FOctets - 1;
				int J = 1;
				if (J <= _stop_FORINRANGE3)
					do
					{
						Buffer[0][J] = 0;
						J++;
					} while (J <= _stop_FORINRANGE3);
			}
			Size[0] = FOctets;
		}
	}

	@Override
	public void assign(TObject Source) {
		super.assign(Source);
		if (!(Source instanceof TElPGPFeaturesSignatureSubpacket))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}

		FModificationDetection = ((TElPGPFeaturesSignatureSubpacket)Source).FModificationDetection;
		// FOctets is copied too, so the copy saves a body of the same length.
		FOctets = ((TElPGPFeaturesSignatureSubpacket)Source).FOctets;
	}

	@Override
	public void assignTo(TObject Dest) {
		if (!(Dest instanceof TElPGPFeaturesSignatureSubpacket))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		((TElPGPFeaturesSignatureSubpacket)Dest).assign(this);
	}

	public boolean getModificationDetection()
	{
		boolean result = false;
		result = FModificationDetection;
		return result;
	}

	public void setModificationDetection(boolean value)	{
		FModificationDetection = value;
	}

	public static TElPGPFeaturesSignatureSubpacket create__fpcvirtualclassmethod__(Class tclass)
	{
		Object o = null;
		TElPGPFeaturesSignatureSubpacket result = new TElPGPFeaturesSignatureSubpacket();
		return result;
	}

	public static TElPGPFeaturesSignatureSubpacket create(Class tclass)
	{
		TElPGPFeaturesSignatureSubpacket result = null;
		final class ClassMethodProcVar extends FpcBaseProcVarType
		{
			public final TElPGPFeaturesSignatureSubpacket invoke()
			{
				Object result = null;
				result = (TElPGPFeaturesSignatureSubpacket)invokeObjectFunc(new Object[] {});
				return (TElPGPFeaturesSignatureSubpacket)result;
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
		new ClassMethodProcVar(
			tclass,
			"create__fpcvirtualclassmethod__",
			new Class[] { Class.class}
			).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}

	public TElPGPFeaturesSignatureSubpacket()
	{
		super();
		FOctets = 1;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static {
		fpc_init_typed_consts_helper();
	}
}
