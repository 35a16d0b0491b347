package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * <p> The key usage flags subpacket. This packet contains flags for the key it is assigned with,
 * showing which operations using this key are allowed. </p>
 */
public class TElPGPKeyFlagsSignatureSubpacket extends TElPGPSignatureSubpacket
{
	boolean FCertifyOtherKeys;
	boolean FSignData;
	boolean FEncryptData;
	boolean FEncryptStorage;
	boolean FSplitKey;
	boolean FGroupKey;
	// the authentication bit (0x20): no property shows it, but it is saved back as loaded
	boolean FAuthentication;
	int FOctets;

	/**
	 * Signature subpacket type 27 marks this subpacket as key flags.
	 */
	@Override
    byte getPacketType() {
		byte result = 0;
		result = (byte)27;
		return result;
	}

	@Override
    protected void loadFromBuffer(byte[] Buffer, int Size) {
		short B1 = 0;
		if (Size > 0) {
			B1 = (short)(Buffer[0] & 0xFF);
			if ((B1 & 0x01) != 0x01) {
				FCertifyOtherKeys = false;
			} else {
				FCertifyOtherKeys = true;
			}
			if ((B1 & 0x02) != 0x02) {
				FSignData = false;
			} else {
				FSignData = true;
			}
			if ((B1 & 0x04) != 0x04) {
				FEncryptData = false;
			} else {
				FEncryptData = true;
			}
			if ((B1 & 0x08) != 0x08) {
				FEncryptStorage = false;
			} else {
				FEncryptStorage = true;
			}
			if ((B1 & 0x10) != 0x10) {
				FSplitKey = false;
			} else {
				FSplitKey = true;
			}
			if ((B1 & 0x80) != 0x80) {
				FGroupKey = false;
			} else {
				FGroupKey = true;
			}
			FAuthentication = (B1 & 0x20) == 0x20;
			// Keeps the loaded length so that saving writes back as many octets as were read. For
			// example, a 3-octet subpacket saves as 3 octets.
			FOctets = Size;
		}

	}

	@Override
    protected void saveToBuffer(byte[][] Buffer, int[] Size) {
		short B1 = 0;
		int i = 0;
		// If the buffer is empty or too small, only the needed size is reported and nothing is
		// written. Callers can use this to ask for the size first.
		if (((Buffer[0] != null) ? Buffer[0].length : 0) == 0 || FOctets > Size[0]) {
			Size[0] = FOctets;
			return;
		}
		B1 = 0;
		if (FCertifyOtherKeys) {
			B1 |= (short)0x01;
		}
		if (FSignData) {
			B1 |= (short)0x02;
		}
		if (FEncryptData) {
			B1 |= (short)0x04;
		}
		if (FEncryptStorage) {
			B1 |= (short)0x08;
		}
		if (FSplitKey) {
			B1 |= (short)0x10;
		}
		if (FGroupKey) {
			B1 |= (short)0x80;
		}
		if (FAuthentication) {
			B1 |= (short)0x20;
		}
		// Bit 0x40 is always written as zero, because no field holds it.
		Buffer[0][0] = (byte)(B1);
		
		// Octets after the first are always saved as zero. With FOctets = 3, bytes 1 and 2 become
		// 0x00 and Size becomes 3.
		int last = FOctets - 1;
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
		// The base part is copied first. A Source of another type still reaches the base copy
		// before the cast check throws.
		super.assign(Source);
		if (!(Source instanceof TElPGPKeyFlagsSignatureSubpacket)) 
			throw new EElPGPInvalidTypeCastException("Invalid type cast");

		FCertifyOtherKeys = ((TElPGPKeyFlagsSignatureSubpacket)(Source)).FCertifyOtherKeys;
		FSignData = ((TElPGPKeyFlagsSignatureSubpacket)(Source)).FSignData;
		FEncryptData = ((TElPGPKeyFlagsSignatureSubpacket)(Source)).FEncryptData;
		FEncryptStorage = ((TElPGPKeyFlagsSignatureSubpacket)(Source)).FEncryptStorage;
		FSplitKey = ((TElPGPKeyFlagsSignatureSubpacket)(Source)).FSplitKey;
		FGroupKey = ((TElPGPKeyFlagsSignatureSubpacket)(Source)).FGroupKey;
		FAuthentication = ((TElPGPKeyFlagsSignatureSubpacket)(Source)).FAuthentication;
		// FOctets is copied as well, so the target saves to the same length as the source.
		FOctets = ((TElPGPKeyFlagsSignatureSubpacket)(Source)).FOctets;
	}
	
	/**
	 * Assigns this object to the Dest object.
	 */
	public void assignTo(TObject Dest) {
		if (!(Dest instanceof TElPGPKeyFlagsSignatureSubpacket)) 
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		
		((TElPGPKeyFlagsSignatureSubpacket)(Dest)).assign(this);
	
	}

	/**
	 * The key may be used to certify other keys.
	 */
	public boolean getCertifyOtherKeys() {
		boolean result = false;
		result = FCertifyOtherKeys;
		return result;
	}

	/**
	 * The key may be used to certify other keys.
	 */
	public void setCertifyOtherKeys(boolean value) {
		FCertifyOtherKeys = value;
	}

	/**
	 * The key may be used to sign data.
	 */
	public boolean getSignData() {
		boolean result = false;
		result = FSignData;
		return result;
	}

	/**
	 * The key may be used to sign data.
	 */
	public void setSignData(boolean value) {
		FSignData = value;
	}

	/**
	 * The key may be used to encrypt data.
	 */
	public boolean getEncryptData() {
		boolean result = false;
		result = FEncryptData;
		return result;
	}

	/**
	 * The key may be used to encrypt data.
	 */
	public void setEncryptData(boolean value) {
		FEncryptData = value;
	}

	/**
	 * The key may be used to encrypt storage.
	 */
	public boolean getEncryptStorage() {
		boolean result = false;
		result = FEncryptStorage;
		return result;
	}

	/**
	 * The key may be used to encrypt storage.
	 */
	public void setEncryptStorage(boolean value) {
		FEncryptStorage = value;
	}

	/**
	 * The split key flag (bit 0x10).
	 */
	public boolean getSplitKey() {
		boolean result = false;
		result = FSplitKey;
		return result;
	}

	/**
	 * The split key flag (bit 0x10).
	 */
	public void setSplitKey(boolean value) {
		FSplitKey = value;
	}

	/**
	 * The group key flag (bit 0x80).
	 */
	public boolean getGroupKey() {
		boolean result = false;
		result = FGroupKey;
		return result;
	}

	/**
	 * The group key flag (bit 0x80).
	 */
	public void setGroupKey(boolean value) {
		FGroupKey = value;
	}

	public static void fpc_init_typed_consts_helper() {
	}

	/**
	 * The constructor.
	 */
	public TElPGPKeyFlagsSignatureSubpacket() {
        super();
        // The default length is one octet, enough for all six flags.
        FOctets = 1;
	}

	/**
	 * The constructor.
	 */
	public static TElPGPKeyFlagsSignatureSubpacket create(Class c) {
		VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
		Object instance = null;
		((FpcBaseProcVarType)(new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class}))).fpcDeepCopy(pv);
		TElPGPKeyFlagsSignatureSubpacket result = pv.invoke();
		return result;
	}
	
	public static TElPGPKeyFlagsSignatureSubpacket create__fpcvirtualclassmethod__(Class c) {
		Object instance = null;
		TElPGPKeyFlagsSignatureSubpacket result = new TElPGPKeyFlagsSignatureSubpacket();
		return result;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType {
		public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}
        
		public VirtualClassMethodProcVar(TMethod meth) {
			super(meth);
		}

		public VirtualClassMethodProcVar() {
		}

        public final TElPGPKeyFlagsSignatureSubpacket invoke() {
			TElPGPKeyFlagsSignatureSubpacket result = null;
			Object[] args = new Object[0];
			Object[] args1 = args;
			result = (TElPGPKeyFlagsSignatureSubpacket)invokeObjectFunc(args);
			return result;
        }
    
	}
}
