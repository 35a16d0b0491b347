/*
 * Reads and writes the secret-key part of a PGP secret key or subkey packet body. bodyLoaded
 * parses FBuffer in this order: the inherited public-key fields, a usage byte, then an algorithm
 * byte and an S2K specifier if the usage calls for them, then an IV as long as the cipher's block
 * size, and finally every remaining byte as the encrypted key. beforeSave appends the same layout
 * to FInternalBuffer after savePublicKeyFields has filled it. Both methods use the same usage
 * test, so only usage values 254 and 255 carry an S2K block.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPSecretKeyEntity extends TElPGPPublicKeyEntity
{
	/**
	 * After loading, this is 0 when the body had no S2K block, because the usage byte was then
	 * taken as the algorithm.
	 */
	protected byte FS2KUsage;
	protected byte FSymmetricAlgorithm;
	protected TElPGPS2K FS2K;
	protected byte[] FIV;
	/**
	 * Holds every byte that follows the IV, so it can be empty when the IV ends the body.
	 */
	protected byte[] FEncryptedKey;
	
	/**
	 * Only types 5 and 7 pass, and these are the two values the constructors assign.
	 */
	protected boolean isValidType(byte type)
	{
		boolean result;
		result = false;
		switch ((short)(type & (short)0xff))
		{
			case 5:
			case 7:
				result = true;
				break;
		}
		return result;
	}
	
	/**
	 * Parsing stops with EElPGPInvalidPacketException if the usage byte, the algorithm byte or the
	 * full IV is missing.
	 */
	protected void bodyLoaded()
	{
		int Index = 0;
		int Size = 0;
		int S2KSize = 0;
		int i = 0;
		
		Size = (FBuffer != null) ? FBuffer.length : 0;
		Index = 0;
		// One-element holders let loadPublicKeyFields move Index and Size. Afterwards the code
		// treats them as the read position and the count of bytes left.
		int[] indexHolder = new int[1];
		indexHolder[0] = Index;
		int[] sizeHolder = new int[1];
		sizeHolder[0] = Size;
		loadPublicKeyFields(indexHolder, sizeHolder);
		Index = indexHolder[0];
		Size = sizeHolder[0];
		if (Size >= 1)
		{
			FS2KUsage = (byte)(FBuffer[Index] & 0xff);
			Index++;
			Size--;
			int IVSize;
			// Usage other than 254/255: the byte is the symmetric algorithm itself, no S2K follows
			if ((((FS2KUsage & 0xff) - 0xfe) ^ 0x80000000) >= -2147483646)
			{
				// Worked example: usage 9 gives 9-254 = -245, and flipping its sign bit yields a
				// large positive value, so 9 becomes the algorithm. Usage 255 gives 1, which flips
				// to -2147483647, below the bound, so it takes the S2K branch.
				FSymmetricAlgorithm = (byte)(FS2KUsage & 0xff);
				FS2KUsage = 0;
			}
			else
			{
				if (Size < 1)
				{
					throw new EElPGPInvalidPacketException("Invalid PGP packet");
				}
				FSymmetricAlgorithm = (byte)(FBuffer[Index] & 0xff);
				Index++;
				Size--;
				// load returns how many bytes the specifier used, and Index and Size skip past
				// them. IVSize only holds this count until it is reassigned below.
				IVSize = FS2K.load(FBuffer, Index);
				S2KSize = IVSize;
				Index = Index + S2KSize;
				Size = Size - S2KSize;
			}
			// In both branches the IV length comes from FSymmetricAlgorithm.
			IVSize = SBPGPUtils.skGetBlockSize((int)(FSymmetricAlgorithm & 0xff));
			// An IV of 0 bytes is allowed and skips the copy. If more IV bytes are needed than
			// remain, the packet is rejected.
			if (IVSize <= Size)
			{
				FIV = (byte[])system.fpc_setlength_dynarr_generic(FIV, new byte[IVSize], false, true);
				if (IVSize > 0)
					SBUtils.sbMove(FBuffer, Index, FIV, 0, IVSize);
				Index = Index + IVSize;
				Size = Size - IVSize;
				// No length is stored for the encrypted key. It is whatever is left, possibly 0
				// bytes.
				FEncryptedKey = (byte[])system.fpc_setlength_dynarr_generic(FEncryptedKey, new byte[Size], false, true);
				SBUtils.sbMove(FBuffer, Index, FEncryptedKey, 0, Size);
			}
			else
			{
				throw new EElPGPInvalidPacketException("Invalid PGP packet");
			}
		}
		else
		{
			throw new EElPGPInvalidPacketException("Invalid PGP packet");
		}
	}
	
	/**
	 * Must run after savePublicKeyFields, because the secret fields are appended at the end of
	 * FInternalBuffer as it stands after that call.
	 */
	protected void beforeSave()
	{
		byte[] S2KBuf = new byte[0];
		int Size = 0;
		int AddLen = 0;
		int S2KLen = 0;
		
		savePublicKeyFields();
		Size = (FInternalBuffer != null) ? FInternalBuffer.length : 0;
		S2KBuf = new byte[0];
		// AddLen counts the key, the IV and one leading byte, and a null array counts as 0.
		AddLen = ((FEncryptedKey != null) ? FEncryptedKey.length : 0) + ((FIV != null) ? FIV.length : 0) + 1;
		// Usage other than 254/255: only the symmetric algorithm byte is written, no S2K
		if ((((FS2KUsage & 0xff) - 0xfe) ^ 0x80000000) >= -2147483646)
		{
			// Without S2K, the one byte counted in AddLen is the algorithm byte.
			FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInternalBuffer, new byte[Size + AddLen], false, true);
			FInternalBuffer[Size] = (byte)(FSymmetricAlgorithm & 0xff);
			Size++;
		}
		else
		{
			S2KBuf = FS2K.save();
			S2KLen = (S2KBuf != null) ? S2KBuf.length : 0;
			// Worked example: 10 public bytes, an 11-byte S2K, a 16-byte IV and a 40-byte key give
			// 10+57+11+1 = 79. The usage byte goes at 10, the algorithm at 11, S2K at 12..22, IV
			// at 23..38 and the key at 39..78.
			FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInternalBuffer, new byte[Size + AddLen + S2KLen + 1], false, true);
			FInternalBuffer[Size] = (byte)(FS2KUsage & 0xff);
			FInternalBuffer[Size + 1] = (byte)(FSymmetricAlgorithm & 0xff);
			Size = Size + 2;
			SBUtils.sbMove(S2KBuf, 0, FInternalBuffer, Size, S2KLen);
			Size = Size + S2KLen;
			// After its bytes have been copied, the S2K buffer is passed through a holder to
			// releaseArray.
			byte[][] s2kRef = new byte[1][];
			system.fpc_initialize_array_dynarr(s2kRef, 0);
			byte[][] s2kRefAlias = s2kRef;
			s2kRefAlias[0] = S2KBuf;
			SBUtils.releaseArray(s2kRefAlias);
			S2KBuf = s2kRefAlias[0];
		}
		// The IV is copied only when it is non-empty. The key follows directly after the IV, or
		// after the header when there is no IV.
		if ((FIV != null ? FIV.length : 0) > 0)
		{
			SBUtils.sbMove(FIV, 0, FInternalBuffer, Size, (FIV != null) ? FIV.length : 0);
			Size = Size + ((FIV != null) ? FIV.length : 0);
		}
		SBUtils.sbMove(FEncryptedKey, 0, FInternalBuffer, Size, (FEncryptedKey != null) ? FEncryptedKey.length : 0);
	}
	
	public final void setEncryptedKey(byte[] EncKey)
	{
		FEncryptedKey = SBUtils.cloneArray(EncKey);
	}
	
	public final void setIV(byte[] IV)
	{
		FIV = SBUtils.cloneArray(IV);
	}
	
	/**
	 * Defaults to packet type 5 and algorithm 3, and creates an S2K object that Destroy later
	 * frees.
	 */
	public TElPGPSecretKeyEntity()
	{
		super();
		FPacketType = 5;
		FSymmetricAlgorithm = 3;
		FS2K = new TElPGPS2K();
	}
	
	/**
	 * Subkey picks packet type 7 instead of 5.
	 */
	public TElPGPSecretKeyEntity(boolean Subkey)
	{
		super();
		if (!Subkey)
			FPacketType = 5;
		else
			FPacketType = 7;
		FS2K = new TElPGPS2K();
	}
	
	/**
	 * Frees the S2K object and releases both arrays through holders so that the cleared references
	 * are written back, and only then destroys the base part.
	 */
	public void Destroy()
	{
		Object[] s2kHolder = new Object[1];
		s2kHolder[0] = FS2K;
		SBUtils.freeAndNil(s2kHolder);
		FS2K = (TElPGPS2K)s2kHolder[0];
		byte[][] ivHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(ivHolder, 0);
		byte[][] ivRef = ivHolder;
		ivRef[0] = FIV;
		SBUtils.releaseArray(ivRef);
		FIV = ivRef[0];
		byte[][] keyHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(keyHolder, 0);
		byte[][] keyRef = keyHolder;
		keyRef[0] = FEncryptedKey;
		SBUtils.releaseArray(keyRef);
		FEncryptedKey = keyRef[0];
		super.Destroy();
	}

	/**
	 * super.assign runs before the type check, so base fields may already be copied when the cast
	 * exception is thrown. IV and key are copied into freshly sized arrays, and null source arrays
	 * give length 0. The S2K settings are assigned into this object's own FS2K instead of sharing
	 * the source's object.
	 */
	public void assign(TObject Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElPGPSecretKeyEntity))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		FIV = (byte[])system.fpc_setlength_dynarr_generic(FIV, new byte[(((TElPGPSecretKeyEntity)(Source)).FIV != null) ? ((TElPGPSecretKeyEntity)(Source)).FIV.length : 0], false, true);
		SBUtils.sbMove(((TElPGPSecretKeyEntity)(Source)).FIV, 0, FIV, 0, (((TElPGPSecretKeyEntity)(Source)).FIV != null) ? ((TElPGPSecretKeyEntity)(Source)).FIV.length : 0);
		FEncryptedKey = (byte[])system.fpc_setlength_dynarr_generic(FEncryptedKey, new byte[(((TElPGPSecretKeyEntity)(Source)).FEncryptedKey != null) ? ((TElPGPSecretKeyEntity)(Source)).FEncryptedKey.length : 0], false, true);
		SBUtils.sbMove(((TElPGPSecretKeyEntity)(Source)).FEncryptedKey, 0, FEncryptedKey, 0, (((TElPGPSecretKeyEntity)(Source)).FEncryptedKey != null) ? ((TElPGPSecretKeyEntity)(Source)).FEncryptedKey.length : 0);
		FS2KUsage = (byte)(((TElPGPSecretKeyEntity)(Source)).FS2KUsage & 0xff);
		FSymmetricAlgorithm = (byte)(((TElPGPSecretKeyEntity)(Source)).FSymmetricAlgorithm & 0xff);
		FS2K.assign(((TElPGPSecretKeyEntity)(Source)).FS2K);
	}

	/**
	 * Routes through Dest.assign so the copy rules live in one place.
	 */
	public void assignTo(TObject Dest)
	{
		if (!(Dest instanceof TElPGPSecretKeyEntity))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		((TElPGPSecretKeyEntity)(Dest)).assign(this);
	}
	
	public byte getSymmetricAlgorithm()
	{
		short result = 0;
		result = (short)(FSymmetricAlgorithm & 0xff);
		return (byte)result;
	}
	
	public void setSymmetricAlgorithm(byte algorithm)
	{
		short value = (short)(algorithm & 0xff);
		FSymmetricAlgorithm = (byte)value;
	}
	
	public TElPGPS2K getS2K()
	{
		TElPGPS2K result = null;
		result = FS2K;
		return result;
	}
	
	/**
	 * Replaces the held object, and Destroy frees whatever object FS2K holds at that time.
	 */
	public void setS2K(TElPGPS2K value)
	{
		FS2K = value;
	}
	
	public byte getS2KUsage()
	{
		short result = 0;
		result = (short)(FS2KUsage & 0xff);
		return (byte)result;
	}
	
	public void setS2KUsage(byte usage)
	{
		short value = (short)(usage & 0xff);
		FS2KUsage = (byte)value;
	}
	
	/**
	 * Returns the stored array itself, so writes by the caller change this entity.
	 */
	public byte[] getIV()
	{
		byte[] result = new byte[0];
		result = FIV;
		return result;
	}
	
	public byte[] getEncryptedKey()
	{
		byte[] result = new byte[0];
		result = FEncryptedKey;
		return result;
	}
	
	/**
	 * Wraps a method looked up by name and parameter types, and invoke casts the result of
	 * invokeObjectFunc.
	 */
	private static final class ProcVarNoArgs extends FpcBaseProcVarType
	{
		public ProcVarNoArgs(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public ProcVarNoArgs(TMethod meth)
		{
			super(meth);
		}
		
		public ProcVarNoArgs()
		{
		}
		
		public final TElPGPSecretKeyEntity invoke()
		{
			TElPGPSecretKeyEntity result = null;
			Object[] args = new Object[0];
			Object[] argsAlias = args;
			result = (TElPGPSecretKeyEntity)(invokeObjectFunc(argsAlias));
			return result;
		}
	}
	
	public static TElPGPSecretKeyEntity create__fpcvirtualclassmethod__(Class c)
	{
		Object o = null;
		TElPGPSecretKeyEntity result = new TElPGPSecretKeyEntity();
		return result;
	}
	
	/**
	 * Binds a ProcVarNoArgs to c and the name create__fpcvirtualclassmethod__ with one Class
	 * parameter, copies it into pv and invokes it.
	 */
	public static TElPGPSecretKeyEntity create(Class c)
	{
		ProcVarNoArgs pv = new ProcVarNoArgs();
		{
			Object o = null;
			Class[] argTypes = new Class[1];
			Class[] argTypesAlias = argTypes;
			argTypesAlias[0] = Class.class;
			new ProcVarNoArgs(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		}
		TElPGPSecretKeyEntity result = pv.invoke();
		return result;
	}
	
	private static final class ProcVarWithSubkey extends FpcBaseProcVarType
	{
		public ProcVarWithSubkey(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public ProcVarWithSubkey(TMethod meth)
		{
			super(meth);
		}
		
		public ProcVarWithSubkey()
		{
		}
		
		public final TElPGPSecretKeyEntity invoke(boolean Subkey)
		{
			TElPGPSecretKeyEntity result = null;
			Object[] args = new Object[1];
			args[0] = Subkey;
			result = (TElPGPSecretKeyEntity)(invokeObjectFunc(args));
			return result;
		}
	}
	
	/**
	 * Ignores c and builds the entity with the given Subkey flag.
	 */
	public static TElPGPSecretKeyEntity create__fpcvirtualclassmethod__(Class c, boolean Subkey)
	{
		Object o = null;
		TElPGPSecretKeyEntity result = new TElPGPSecretKeyEntity(Subkey);
		return result;
	}
	
	/**
	 * Same as the one-argument create, except that the lookup also lists a boolean parameter and
	 * Subkey is passed to invoke.
	 */
	public static TElPGPSecretKeyEntity create(Class c, boolean Subkey)
	{
		ProcVarWithSubkey pv = new ProcVarWithSubkey();
		{
			Object o = null;
			Class[] argTypes = new Class[2];
			Class[] argTypesAlias = argTypes;
			argTypesAlias[0] = Class.class;
			argTypesAlias[1] = boolean.class;
			new ProcVarWithSubkey(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		}
		TElPGPSecretKeyEntity result = pv.invoke(Subkey);
		return result;
	}
	
	/**
	 * Has an empty body and is only called from the static initializer.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	static
	{
		fpc_init_typed_consts_helper();
	}
}
