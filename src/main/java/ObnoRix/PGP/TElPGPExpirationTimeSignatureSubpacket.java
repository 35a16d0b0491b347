package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Signature subpacket of type 3 holding the signature expiration time (seconds after the signature
 * creation time) as a 4-byte big-endian value. Loading, saving and copying are those of the key
 * expiration subpacket; only the type differs.
 */
public class TElPGPExpirationTimeSignatureSubpacket extends TElPGPKeyExpirationTimeSignatureSubpacket
{
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	byte getPacketType()
	{
		byte result = 0;
		result = (byte)(3);
		return result;
	}
	
	/**
	 * The signature lifetime in seconds; 0 means it never expires.
	 */
	public int getExpirationTime()
	{
		return getExpires();
	}
	
	public void setExpirationTime(int __fpc_newval__)
	{
		setExpires(__fpc_newval__);
	}
	
	public static TElPGPExpirationTimeSignatureSubpacket create__fpcvirtualclassmethod__(Class c)
	{
		TElPGPExpirationTimeSignatureSubpacket result = null;
		
		result = new TElPGPExpirationTimeSignatureSubpacket();
		return result;
	}
	
	public static TElPGPExpirationTimeSignatureSubpacket create(Class c)
	{
		TElPGPExpirationTimeSignatureSubpacket result = null;
		__fpc_virtualclassmethod_pv_t482 pv = new __fpc_virtualclassmethod_pv_t482();
		
		((__fpc_virtualclassmethod_pv_t482)new __fpc_virtualclassmethod_pv_t482(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class})).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	private static final class __fpc_virtualclassmethod_pv_t482 extends FpcBaseProcVarType
	{
		
		public __fpc_virtualclassmethod_pv_t482(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public __fpc_virtualclassmethod_pv_t482()
		{
			super();
		}
		
		public final TElPGPExpirationTimeSignatureSubpacket invoke()
		{
			TElPGPExpirationTimeSignatureSubpacket result = null;
			Object[] argsCopy = new Object[0];
			result = (TElPGPExpirationTimeSignatureSubpacket)invokeObjectFunc(argsCopy);
			return result;
		}
		
	}
	
}
