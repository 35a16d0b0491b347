/*
 * Converts a passphrase into a symmetric key using the OpenPGP string-to-key specifiers: simple
 * (type 0), salted (type 1) and iterated-and-salted (type 3). load reads the type byte and hands
 * the rest to parse, which fills the hash algorithm, salt and count fields; save and write rebuild
 * the same bytes from those fields. getSymmetricKey reads the same fields to pick the derivation.
 * The salt is always an 8-byte array, allocated in the constructor and overwritten in place by
 * parse and assign.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElPGPS2K extends org.freepascal.rtl.TObject  {
	/**
	 * Hash algorithm identifier passed to SBPGPMD for digest size and hashing; defaults to 2.
	 */
	protected int FHashAlgorithm;
	protected byte[] FSalt;
	/**
	 * Coded iteration count byte, used only by type 3.
	 */
	protected byte FCount;
	/**
	 * S2K specifier type; chooses the branch in write and getSymmetricKey.
	 */
	protected byte FType;
	
	
	/**
	 * Reads the fields that follow the type byte and returns how many bytes it consumed: 1 for
	 * type 0, 9 for type 1 and 10 for type 3. Any other type, or a buffer too short for its type,
	 * throws before any field is changed.
	 */
	protected int parse(byte[] Buffer, int Offset, byte S2KType) {
		int result = 0;
		
		int Index = 0; int Size = 0;
		Index = Offset;
		// Bytes available from Offset to the end; a null buffer counts as length 0, so it fails
		// the size checks.
		Size = (Buffer != null ? Buffer.length : 0) - Index;
		
		switch (S2KType & 0xFF) {
			case 0:  {
				{
					if (Size < 1)
						  throw new EElPGPInvalidPacketException("Invalid PGP packet");
					
					
					this.FHashAlgorithm = Buffer[Index] & 0xFF;
					Index++;
				}
				break; }
			case 1:  {
				{
					if (Size < 9)
						  throw new EElPGPInvalidPacketException("Invalid PGP packet");
					
					this.FHashAlgorithm = Buffer[Index] & 0xFF;
					
					{SBUtils.sbMove(Buffer, Index + 1, this.FSalt, 0, 8);}
					
					// Skips the hash byte plus the 8 salt bytes.
					Index += 9;
				}
				break; }
			case 3:  {
				{
					if (Size < 10)
						  throw new EElPGPInvalidPacketException("Invalid PGP packet");
					
					this.FHashAlgorithm = Buffer[Index] & 0xFF;
					
					{SBUtils.sbMove(Buffer, Index + 1, this.FSalt, 0, 8);}
					
					// The count byte follows the hash byte and the 8-byte salt.
					this.FCount = Buffer[Index + 9];
					Index += 10;
				}
				break; }
			default: {
				throw new EElPGPInvalidPacketException("Invalid PGP packet");
			}
		}
		
		result = (Index) - (Offset);
		return result;
	}
	
	/**
	 * Serialises the type byte, hash byte and, where the type uses them, salt and count, giving 2,
	 * 10 or 11 bytes; any other type yields an empty array.
	 */
	protected byte[] write() {
		byte[] result = {};
		
		switch (this.FType & 0xff) {
			case 0:  {
				{
					result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[2], false, true);
					result[0] = (byte)(0);
					result[1] = (byte)(this.FHashAlgorithm & 0xFF);
				}
				break; }
			case 1:  {
				{
					result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[10], false, true);
					result[0] = (byte)(1);
					result[1] = (byte)(this.FHashAlgorithm & 0xFF);
					
					{SBUtils.sbMove(this.FSalt, 0, result, 2, 8);}
				}
				break; }
			case 3:  {
				{
					result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[11], false, true);
					result[0] = (byte)(3);
					result[1] = (byte)(this.FHashAlgorithm & 0xFF);
					
					{SBUtils.sbMove(this.FSalt, 0, result, 2, 8);}
					
					result[10] = this.FCount;
				}
				break; }
		}
		
		return result;
	}
	
	/**
	 * Stores a copy, so later changes to the caller's array do not reach this object.
	 */
	public final void setSalt(byte[] value) {
		this.FSalt = SBUtils.cloneArray(value);
	}
	
	public TElPGPS2K() {
		this.FHashAlgorithm = 2;
		this.FType = 0;
		// Pre-sizes the salt to 8 bytes, because parse and assign copy into it rather than
		// replacing it.
		this.FSalt = (byte[]) system.fpc_setlength_dynarr_generic(this.FSalt, new byte[8], false, true);
	}
	
	@Override
	public void Destroy() {
		// The one-element holder lets releaseArray replace the field's reference.
		byte[][] Vars = {this.FSalt};
		SBUtils.releaseArray(Vars);
		this.FSalt = Vars[0];
		
		super.Destroy();
	}
	
	/**
	 * Copies every field, the salt included, byte by byte into this object's own 8-byte array;
	 * throws if Source is not a TElPGPS2K.
	 */
	public void assign(org.freepascal.rtl.TObject Source) {
		if (!(Source instanceof TElPGPS2K))
			 throw new EElPGPInvalidTypeCastException("Invalid type cast");
		
		this.FHashAlgorithm = (int)(((TElPGPS2K)(Source)).FHashAlgorithm);
		this.FCount         = (byte)(((TElPGPS2K)(Source)).FCount);
		
		{SBUtils.sbMove(((TElPGPS2K)(Source)).FSalt, 0, this.FSalt, 0, 8);}
		
		this.FType          = (byte)(((TElPGPS2K)(Source)).FType);
	}
	
	public void assignTo(org.freepascal.rtl.TObject Dest) {
		if (!(Dest instanceof TElPGPS2K))
			 throw new EElPGPInvalidTypeCastException("Invalid type cast");
		
		((TElPGPS2K)(Dest)).assign(this);
	}
	
	/**
	 * Returns the total bytes consumed, the type byte included, so a caller can advance its own
	 * offset.
	 */
	public final int load(byte[] Buffer, int Offset) {
		int result = 0;
		
		int Index = 0; int Size = 0;
		int S2KSize = 0;
		short type = 0;
		Index = Offset;
		Size = (Buffer != null ? Buffer.length : 0) - Index;
		
		if (Size < 1)
			 throw new EElPGPInvalidPacketException("Invalid PGP packet");
		
		
		type = (short)(Buffer[Index] & 0xFF);
		Index++;
		
		
		// Type 2 is rejected here, although parse would reject it too.
		if (type == 2)
			 throw new EElPGPInvalidPacketException("Invalid PGP packet");
		
		
		S2KSize = parse(Buffer, Index, (byte)type);
		// Set only after parse succeeds, so a malformed specifier leaves the type unchanged.
		this.FType = (byte)type;
		
		Index += S2KSize;
		result = (Index) - (Offset);
		return result;
	}
	
	public final byte[] save() {
		byte[] result = {};
		result = write();
		return result;
	}
	
	/**
	 * Builds Needed key bytes by hashing the passphrase once per digest-sized block. Block Index
	 * is hashed with Index leading zero bytes, so each block differs.
	 */
	public byte[] getSymmetricKey(String Passphrase, int Needed) {
		byte[] result = {};
		
		byte[] Buf = {};
		byte[] Data = {};
		byte[] PPBuf = {};
		int DigestSize = 0; int Count = 0; int Index = 0; int ItSize = 0; int PaddIndex = 0; int PassLen = 0;
		TElHashFunction HashFunction;
		HashFunction = null;
		Buf = new byte[0];
		try {
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Needed], false, true);
			
			
			DigestSize = SBPGPMD.mdGetDigestSize(this.FHashAlgorithm);
			
			// Number of hash passes, rounded up: for Needed=32 and DigestSize=20, (31/20)+1 = 2.
			Count = ((Needed - 1)/(DigestSize)) + 1;
			
			
			PPBuf = SBPGPUtils.encodePassword(Passphrase);
			
			PassLen = (PPBuf != null ? PPBuf.length : 0);
			// Large enough for the most zero-prefix bytes (Count-1), the 8-byte salt and the
			// encoded passphrase.
			Data = (byte[]) system.fpc_setlength_dynarr_generic(Data, new byte[(PassLen + Count - 1) + 8], false, true);
			
			switch (this.FType & 0xFF) {
				case 0:  {
					{
						for (Index = 0; (Index <= (Count - 1)); Index++) {{
							
							// Zeros the prefix for this pass; the passphrase is then copied right
							// after it.
							for (PaddIndex = 0; (PaddIndex <= (Index - 1)); PaddIndex++)
								Data[PaddIndex] = 0;
							
							if (PassLen > 0)
								 {SBUtils.sbMove(PPBuf, 0, Data, Index, PassLen);}
							
							Buf = SBPGPMD.mdHash(this.FHashAlgorithm, Data, PassLen + Index);
							
							// Only the last block can overflow. With Needed=32 and DigestSize=20,
							// the second block copies 32%20 = 12 bytes. When Needed is an exact
							// multiple, the else branch copies whole digests.
							if (DigestSize * (Index + 1) > Needed)
								 {SBUtils.sbMove(Buf, 0, result, Index * DigestSize, Needed % DigestSize);}
							else {SBUtils.sbMove(Buf, 0, result, Index * DigestSize, DigestSize);}
							
						}}
					}
					break; }
				case 1:  {
					{
						for (Index = 0; (Index <= (Count - 1)); Index++) {{
							for (PaddIndex = 0; (PaddIndex <= (Index - 1)); PaddIndex++)
								Data[PaddIndex] = 0;
							
							{SBUtils.sbMove(this.FSalt, 0, Data, Index, 8);}
							
							if (PassLen > 0)
								 {SBUtils.sbMove(PPBuf, 0, Data, Index + 8, PassLen);}
							
							
							Buf = SBPGPMD.mdHash(this.FHashAlgorithm, Data, Index + (PassLen + 8));
							
							if (DigestSize * (Index + 1) > Needed)
								 {SBUtils.sbMove(Buf, 0, result, Index * DigestSize, Needed % DigestSize);}
							else {SBUtils.sbMove(Buf, 0, result, Index * DigestSize, DigestSize);}
							
						}}
					}
					break; }
				case 3:  {
					{
						for (Index = 0; (Index <= (Count - 1)); Index++) {{
							
							for (PaddIndex = 0; (PaddIndex <= (Index - 1)); PaddIndex++)
								Data[PaddIndex] = 0;
							
							
							{
								// A new hash context is made for each block, so the passes do not
								// share state.
								TElHashFunction[] Functions = new TElHashFunction[1];
								SBPGPMD.mdInitialize(Functions, this.FHashAlgorithm);
								HashFunction = Functions[0];
							}
							
							// The zero prefix is fed to the hash before the salt overwrites the
							// start of Data.
							if (Index > 0)
								 {HashFunction.update(Data, 0, Index);}
							
							
							{SBUtils.sbMove(this.FSalt, 0, Data, 0, 8);}
							
							if (PassLen > 0)
								 {SBUtils.sbMove(PPBuf, 0, Data, 8, PassLen);}
							
							
							// decode the iteration octet count from the coded count byte
							ItSize = ((16 + (this.FCount & 15)) << (((this.FCount & 0xFF) >>> 4) + 6));
							
							// Feeds salt and passphrase repeatedly until fewer than one whole copy
							// of the decoded count remains. With count byte 0x60 the total is
							// (16+0)<<(6+6) = 65536 bytes.
							while (PassLen + 8 < ItSize) {
								HashFunction.update(Data, 0, PassLen + 8);
								ItSize = ItSize - 8 - PassLen;
							}
							
							// The remaining bytes are a leading part of salt plus passphrase.
							if (ItSize > 0)
								 {HashFunction.update(Data, 0, ItSize);}
							
							{
								TElHashFunction[] Functions = {HashFunction};
								Buf = SBPGPMD.mdFinalize(Functions);
								HashFunction = Functions[0];
							}
							
							
							if (DigestSize * (Index + 1) > Needed)
								 {SBUtils.sbMove(Buf, 0, result, Index * DigestSize, Needed % DigestSize);}
							else {SBUtils.sbMove(Buf, 0, result, Index * DigestSize, DigestSize);}
							
						}}
					}
					break; }
				default: {
					// Types 100 to 110 give a different message from all other unknown types.
					if (((this.FType & 0xFF) < (100)) || ((this.FType & 0xFF) > 110))
						 throw new EElPGPInvalidS2KException("Invalid S2K type");
					else throw new EElPGPInvalidS2KException("Unsupported S2K type");
				}
			}
			
			{int stop = (Buf != null ? Buf.length : 0) - 1; for (int i = 0; (i <= stop); i++) Buf[i] = (byte)(0); }
		}
		finally {
			{
				// Releases the digest and working buffers whether derivation succeeds or throws.
				byte[][] Vars = {Buf};
				byte[][] Vars2 = {Data};
				SBUtils.releaseArrays(Vars, Vars2);
				Buf = Vars[0];
				Data = Vars2[0];
			}
			
			{
				byte[][] Vars1 = {PPBuf};
				SBUtils.releaseArray(Vars1);
				PPBuf = Vars1[0];
			}
		}
		
		return result;
	}
	
	public byte getS2KType() {
		short result = 0;
		result = (short)(this.FType & 0xFF);
		return (byte)result ;
	}
	
	public void setS2KType(byte value) {
		this.FType = (byte)(value & 0xFF);
	}
	
	/**
	 * Returns the internal salt array itself, so writes to it change this object.
	 */
	public byte[] getSalt() {
		byte[] result = {};
		result = this.FSalt;
		return result;
	}
	
	public byte getCount() {
		short result = 0;
		result = (short)(this.FCount & 0xFF);
		return (byte)result ;
	}
	
	public void setCount(byte value) {
		this.FCount = (byte)(value & 0xFF);
	}
	
	public int getHashAlgorithm() {
		int result = 0;
		result = this.FHashAlgorithm;
		return result;
	}
	
	public void setHashAlgorithm(int value) {
		this.FHashAlgorithm = value;
	}
	
	public static TElPGPS2K create__fpcvirtualclassmethod__(Class clsOfSelf) {
		TElPGPS2K result = null;
		TElPGPS2K self = null;
		result = new TElPGPS2K();
		return result;
	}
	
	/**
	 * Creates the object by calling create__fpcvirtualclassmethod__ on clsOfSelf through the
	 * procedure-variable wrapper, so the class passed in chooses which method runs.
	 */
	public static TElPGPS2K create(Class clsOfSelf) {
		FpcBaseProcVarType pv = new VirtualClassMethodProcVar();
		TElPGPS2K self = null;
		((FpcBaseProcVarType)(new VirtualClassMethodProcVar(clsOfSelf, "create__fpcvirtualclassmethod__", new Class[]{Class.class}))).fpcDeepCopy(pv);
		
		TElPGPS2K result = ((VirtualClassMethodProcVar)(pv)).invoke();
		return result;
	}
	static {
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper() {
	}
	private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType {
		public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
		public VirtualClassMethodProcVar(TMethod meth) { super(meth); }
		public VirtualClassMethodProcVar() { super(); }
		
		/**
		 * Calls the bound method with no arguments and casts its result to TElPGPS2K.
		 */
		public final TElPGPS2K invoke() {
			TElPGPS2K result = null;
			
			Object[] os = {};
			result = (TElPGPS2K)this.invokeObjectFunc(os);
			return result;
		}
	}
	
}
