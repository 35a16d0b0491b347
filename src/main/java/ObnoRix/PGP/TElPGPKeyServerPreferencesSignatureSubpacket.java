/*
 * Reads and writes the key server preferences subpacket (type 23), whose only modelled setting is
 * the no-modify flag in bit 0x80 of the first octet. loadFromBuffer rejects empty data and any
 * nonzero octet after the first, then sets the flag. saveToBuffer writes the flag octet followed
 * by zero octets, FOctets in all, and with a missing or too small buffer only reports the length
 * it needs. assign copies the flag and length from another instance of this class, and assignTo
 * routes through it.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * <p> The key server preferences subpacket. This subpacket can be used to provide the key server with different
 * preferences related to storing and updating keys. </p>
 */
public class TElPGPKeyServerPreferencesSignatureSubpacket extends TElPGPSignatureSubpacket
{
	/**
	 * Taken only from bit 0x80 of the first octet; other bits of that octet are ignored on load
	 * and written as zero on save.
	 */
	boolean FNoModify;

	/**
	 * Count of octets saveToBuffer writes; the constructor sets it to 1 and assign copies it.
	 */
	int FOctets;

	@Override
    byte getPacketType() {
		byte result = 0;
		result = (byte)23;
		return result;
	}

	@Override
    protected void loadFromBuffer(byte[] Buffer, int Size) {
		int i = 0;
		// The flag octet is required, so Size 0 throws instead of leaving the flag unchanged.
		if (Size < 1) {
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
		}
		// Any type of non-zero values in the reserved area result in the exception.
		
		int last = Size - 1;
		// For example, {0x80, 0x00} with Size 2 loads with the flag set, while {0x80, 0x01}
		// throws.
		for(i = 1; i <= last; i++)
		{
			if ((Buffer[i] & 0xFF) != 0) {
				throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
			}
		}
		
		if ((Buffer[0] & 0xFF & 0x80) != 0x80) {
			FNoModify = false;
		} else {
			FNoModify = true;
		}
	}

	@Override
    protected void saveToBuffer(byte[][] Buffer, int[] Size) {
		int i = 0;
		// Acts as a size query: a null or empty buffer, or a Size[0] below FOctets, writes nothing
		// and only sets Size[0] to FOctets.
		if (((Buffer[0] != null) ? Buffer[0].length : 0) == 0 || FOctets > Size[0]) {
			Size[0] = FOctets;
			return;
		}
		if (!FNoModify) {
			Buffer[0][0] = 0;
		} else {
			Buffer[0][0] = (byte)0x80;
		}
		
		int last = FOctets - 1;
		// Zero-fills the octets after the first, which loadFromBuffer requires when reading them
		// back.
		for(i = 1; i <= last; i++)
		{
			Buffer[0][i] = 0x00;
		}
		Size[0] = FOctets;
	}

	/**
	 * Assigns to this instance.
	 */ 
	public void assign(TObject Source)
	{
		// The base-class assign runs before the type check below.
		super.assign(Source);
		if (!(Source instanceof TElPGPKeyServerPreferencesSignatureSubpacket)) 
			throw new EElPGPInvalidTypeCastException("Invalid type cast");

		FNoModify = ((TElPGPKeyServerPreferencesSignatureSubpacket)(Source)).FNoModify;
		FOctets = ((TElPGPKeyServerPreferencesSignatureSubpacket)(Source)).FOctets;
	}
	
	/**
	 * Assigns this object to the Dest object.
	 */ 
	public void assignTo(TObject Dest) {
		if (!(Dest instanceof TElPGPKeyServerPreferencesSignatureSubpacket)) 
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		
		((TElPGPKeyServerPreferencesSignatureSubpacket)(Dest)).assign(this);
	}

	/**
	 * The key server must not modify the key.
	 */
	public boolean getNoModify() {
		boolean result = false;
		result = FNoModify;
		return result;
	}

	/**
	 * The key server must not modify the key.
	 */
	public void setNoModify(boolean value) {
		FNoModify = value;
	}

	public static void fpc_init_typed_consts_helper() {
	}

	/**
	 * The constructor.
	 */
	public TElPGPKeyServerPreferencesSignatureSubpacket() {
		super();
		FOctets = 1;
	}

	/**
	 * The constructor.
	 */
	public static TElPGPKeyServerPreferencesSignatureSubpacket create(Class c) {
		// Looks up create__fpcvirtualclassmethod__ by name on class c, copies that proc var into
		// pv and invokes it.
		VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
		Object instance = null;
		((FpcBaseProcVarType)(new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class}))).fpcDeepCopy(pv);
		TElPGPKeyServerPreferencesSignatureSubpacket result = pv.invoke();
		return result;
	}
	
	public static TElPGPKeyServerPreferencesSignatureSubpacket create__fpcvirtualclassmethod__(Class c) {
		Object instance = null;
		TElPGPKeyServerPreferencesSignatureSubpacket result = new TElPGPKeyServerPreferencesSignatureSubpacket();
		return result;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

    private static final class  VirtualClassMethodProcVar extends FpcBaseProcVarType {
		public  VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}
        
		public VirtualClassMethodProcVar(TMethod meth) {
			super(meth);
		}

		public VirtualClassMethodProcVar() {
		}

        public final TElPGPKeyServerPreferencesSignatureSubpacket invoke() {
			TElPGPKeyServerPreferencesSignatureSubpacket result = null;
			Object[] args = new Object[0];
			Object[] args1 = args;
			result = (TElPGPKeyServerPreferencesSignatureSubpacket)invokeObjectFunc(args);
			return result;
        }
    
	}
}
