package ObnoRix.PGP;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRandom;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Secret half of a PGP key: holds the secret key packet, its public counterpart and the state of
 * an asynchronous key generation. FGenerationKM is non-null exactly while a generation is in
 * progress.
 */
public class TElPGPCustomSecretKey extends TObject {
	TElRandom FRandom;
	byte[] FPacketData;
	boolean FReadOnly;
	protected TElPGPCustomPublicKey FPublicKey;
	protected TElPGPSecretKeyEntity FKey;
	protected TElPublicKeyMaterial FGenerationKM = null;
	protected int FQBits;
	protected int FCurve;
	protected int FGenerationBits;
	protected int FGenerationAlgorithm;

	/**
	 * Preconditions are the license check, that neither this key nor its public key is read-only,
	 * and that no generation is already running. An unknown Algorithm throws only after
	 * FGenerationBits and FGenerationAlgorithm have been overwritten.
	 */
	public final void beginGenerate(int Bits, int Algorithm) {
		int ACurve = 0;
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(2)) {
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if ((FReadOnly) || (FPublicKey.FReadOnly)) {
			throw new EElPGPKeyException("Cannot modify key");
		}
		if (FGenerationKM != null) {
			throw new EElPGPUserException("Key is already prepared for the cryptographic operation");
		}
		FGenerationBits = Bits;
		FGenerationAlgorithm = Algorithm;
		// Start the asynchronous generation of the key material matching the public key algorithm
		switch (Algorithm) {
			case 1:
			case 2:
			case 3:
				FGenerationKM = new TElRSAKeyMaterial();
				((TElRSAKeyMaterial)FGenerationKM).beginGenerate(Bits);
				break;
			case 16:
			case 20:
				FGenerationKM = new TElElGamalKeyMaterial();
				((TElElGamalKeyMaterial)FGenerationKM).beginGenerate(Bits);
				break;
			case 17:
				FGenerationKM = new TElDSAKeyMaterial();
				((TElDSAKeyMaterial)FGenerationKM).beginGenerate(Bits, FQBits);
				break;
			case 18:
			case 19:
				// FCurve of 0 means no explicit curve, so one is derived from Bits. Otherwise Bits
				// does not affect which curve is used.
				if (FCurve == 0)
					ACurve = SBPGPUtils.pgpCurveByBits(Bits);
				else 
					ACurve = FCurve;
				FGenerationKM = new TElECKeyMaterial();
				((TElECKeyMaterial)FGenerationKM).setCurveOID(SBPGPUtils.oidByPGPCurve(ACurve));
				((TElECKeyMaterial)FGenerationKM).beginGenerate(0);
				break;
			default: 
				throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");
		}
	}
	
	public final void endGenerate(String Password, boolean UseOldFormat, int Expires) {
		if (FGenerationKM == null)
			throw new EElPGPKeyException("Key is not being generated, use BeginGenerate() method");
		// Generation continues from the material started in beginGenerate.
		generate(Password, 0, 0, UseOldFormat, Expires);
	}
	
	/**
	 * Does nothing when no generation is running. A pending subkey generation is cancelled and
	 * freed before this key's own one.
	 */
	public final void cancelGeneration() {
		TElPGPSecretSubkey SubKey;
		SubKey = null;
		if (FGenerationKM != null) {
			try {
				if (this instanceof TElPGPSecretKey) {
					if (((TElPGPSecretKey)this).FGeneratedSubkey != null) {
						((TElPGPCustomSecretKey)((TElPGPSecretKey)this).FGeneratedSubkey).cancelGeneration();
						SubKey = ((TElPGPSecretKey)this).FGeneratedSubkey;
						Object[] subKeyRef = new Object[] { SubKey };
						SBUtils.freeAndNil(subKeyRef);
						SubKey = (TElPGPSecretSubkey)subKeyRef[0];
						((TElPGPSecretKey)this).FGeneratedSubkey = null;
					}
				}
				FGenerationKM.cancelAsyncOperation();
			}
			finally { 
				// Runs even if cancelling throws, so FGenerationKM ends up null and beginGenerate
				// can be called again.
				Object[] kmRef = new Object[] { FGenerationKM };
				SBUtils.freeAndNil(kmRef);
				FGenerationKM = (TElPublicKeyMaterial)kmRef[0];
			}
		}
	}
	
	/**
	 * Throws unless FReadOnly is set. Keeps the current cipher and hash and changes only the
	 * passphrase and protection type.
	 */
	public final void changePassphrase(String NewPassphrase, TSBPGPProtectionType ProtectionType) {
		if (!FReadOnly) {
			throw new EElPGPKeyException("Key data not set");
		}
		changeProtection(NewPassphrase, ProtectionType, getEncryptionAlgorithm(), getHashAlgorithm());
	}
	
	/**
	 * Both algorithms are validated before the lock is taken. The secret data is read out under
	 * the current protection, the protection fields are rewritten, and then the data is stored
	 * again.
	 */
	public final void changeProtection(String NewPassphrase, TSBPGPProtectionType PrType, int EncAlgorithm, int HshAlgorithm) {
		byte[] NewIV = new byte[0];
		byte[] Salt = new byte[0];
		byte[] KeyData = new byte[0];
		if (!SBPGPUtils.isCorrectSymmetricAlgorithm(EncAlgorithm))
			throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", new Object[] { EncAlgorithm }));
		if (!SBPGPUtils.isCorrectHashAlgorithm(HshAlgorithm))
			throw new EElPGPUnsupportedAlgorithmException("Unsupported hash algorithm");
		acquireLock();
		try {
			KeyData = getSecretData();
			if ((FKey.getVersion() == 3) || (FKey.getVersion() == 2)) {
				// Only a limited set of symmetric algorithms is accepted for v2/v3 keys
				switch (EncAlgorithm) {
					case 0:
					case 1:
					case 3:
					case 4:
					case 7:
					case 9:
						break;
					default: 
						throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", new Object[] { EncAlgorithm }));
					
				}
				FKey.setSymmetricAlgorithm((byte)(EncAlgorithm & 255));
			}
			else {
				FKey.setSymmetricAlgorithm((byte)(EncAlgorithm & 255));
			}
			// Salt is always 8 bytes. The IV is sized to the block size of the chosen cipher.
			Salt = (byte[])system.fpc_setlength_dynarr_generic(Salt, new byte[8], false, true);
			NewIV = (byte[])system.fpc_setlength_dynarr_generic(NewIV, new byte[SBPGPUtils.skGetBlockSize(EncAlgorithm)], false, true);
			FRandom.generate(NewIV, NewIV != null ? NewIV.length : 0);
			FKey.setIV(SBStrUtils.copy(NewIV));
			FKey.getS2K().setHashAlgorithm(HshAlgorithm);
			// An empty or null passphrase always forces ptNone, whatever PrType was passed.
			if ((NewPassphrase != null ? NewPassphrase.length() : 0) == 0) {
				PrType = TSBPGPProtectionType.ptNone;
			}
			if (FKey.getVersion() == 4) {
				switch (PrType.fpcOrdinal()) {
					case 0: 
						FKey.setSymmetricAlgorithm((byte)0);
						// Set string-to-key usage to zero
						FKey.setS2KUsage((byte)0);
						// Reset IV
						FKey.setIV(null);
						break;
					case 1: 
						// If protection is wanted but no cipher is set, algorithm 3 is used with a
						// new IV of its block size.
						if ((FKey.getSymmetricAlgorithm() & 255) == 0) {
							FKey.setSymmetricAlgorithm((byte)3);
							NewIV = (byte[])system.fpc_setlength_dynarr_generic(NewIV, new byte[SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm() & 255)], false, true);
							FRandom.generate(NewIV, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm() & 255));
							FKey.setIV(SBStrUtils.copy(NewIV));
						}
						// Simple string-to-key without salt
						FKey.setS2KUsage((byte)254);
						FKey.getS2K().setS2KType((byte)0);
						break;
					case 2: 
						if ((FKey.getSymmetricAlgorithm() & 255) == 0) {
							FKey.setSymmetricAlgorithm((byte)3);
							NewIV = (byte[])system.fpc_setlength_dynarr_generic(NewIV, new byte[SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm() & 255)], false, true);
							FRandom.generate(NewIV, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm() & 255));
							FKey.setIV(SBStrUtils.copy(NewIV));
						}
						// Iterated and salted string-to-key
						FKey.setS2KUsage((byte)255);
						FKey.getS2K().setS2KType((byte)3);
						FKey.getS2K().setCount((byte)96);
						FRandom.generate(Salt, Salt != null ? Salt.length : 0);
						FKey.getS2K().setSalt(Salt);
						break;
					case 3: 
						if ((FKey.getSymmetricAlgorithm() & 255) == 0) {
							FKey.setSymmetricAlgorithm((byte)3);
							NewIV = (byte[])system.fpc_setlength_dynarr_generic(NewIV, new byte[SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm() & 255)], false, true);
							FRandom.generate(NewIV, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm() & 255));
							FKey.setIV(SBStrUtils.copy(NewIV));
						}
						// Iterated and salted string-to-key
						FKey.setS2KUsage((byte)254);
						FKey.getS2K().setS2KType((byte)3);
						FKey.getS2K().setCount((byte)96);
						FRandom.generate(Salt, Salt != null ? Salt.length : 0);
						FKey.getS2K().setSalt(Salt);
						break;
					default: 
						break;
					
				}
			}
			else 
				if ((FKey.getVersion() == 3) || (FKey.getVersion() == 2)) {
					switch (PrType.fpcOrdinal()) {
						case 0: 
							FKey.setSymmetricAlgorithm((byte)0);
							FKey.setIV(SBUtils.emptyArray());
							break;
						case 1: 
						case 2: 
						case 3: 
							// v2/v3 keys fall back to algorithm 1 instead.
							if ((FKey.getSymmetricAlgorithm() & 255) == 0) {
								FKey.setSymmetricAlgorithm((byte)1);
								NewIV = (byte[])system.fpc_setlength_dynarr_generic(NewIV, new byte[SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm() & 255)], false, true);
								FRandom.generate(NewIV, SBPGPUtils.skGetBlockSize(FKey.getSymmetricAlgorithm() & 255));
								FKey.setIV(SBStrUtils.copy(NewIV));
							}
							break;
						default: 
							throw new EElPGPInvalidDataException("Invalid parameter");
						
					}
				}
			// The passphrase must be set before setSecretData, so the data is stored under the new
			// settings.
			setPassphrase(NewPassphrase);
			setSecretData(KeyData);
		}
		finally { 
			releaseLock();
			// Key data, IV and salt are released on every path, including failures.
			byte[][] keyDataRef = new byte[][] { KeyData };
			SBUtils.releaseArray(keyDataRef, true);
			KeyData = keyDataRef[0];
			byte[][] ivRef = new byte[][] { NewIV };
			byte[][] saltRef = new byte[][] { Salt };
			SBUtils.releaseArrays(ivRef, saltRef);
			NewIV = ivRef[0];
			Salt = saltRef[0];
		}
	}
	
	/**
	 * Creates a certification signature by User over PublicKey. CertType values 0..3 map to
	 * signature classes 16..19, so CertType 2 gives class 18. Requires FReadOnly to be set.
	 */
	public final void sign(TElPGPPublicKey PublicKey, TElPGPCustomUser User, TElPGPSignature Signature, int CertType) {
		try {
			TSBPGPWriteEvent OldWriteHandler;
			OldWriteHandler = new TSBPGPWriteEvent();
			int SigClass;
			TElPGPEntity Packet;
			TElHashFunction HashFunc;
			SigClass = 0;
			Packet = null;
			HashFunc = null;
			if (!FReadOnly) {
				throw new EElPGPKeyException("Key data not set");
			}
			HashFunc = null;
			switch (CertType) {
				case 0:
					SigClass = 16;
					break;
				case 1:
					SigClass = 17;
					break;
				case 2:
					SigClass = 18;
					break;
				case 3:
					SigClass = 19;
					break;
				default: 
					throw new EElPGPInvalidArgException("Invalid parameter");
				
			}
			Signature.setVersion((byte)(calculateSignatureVersion(Signature) & 255));
			Signature.FSignature.setSignatureClass((byte)(SigClass & 255));
			Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
			// FPacketData serves as a shared buffer for the packet bytes, so it is filled and
			// hashed while the lock is held.
			acquireLock();
			try {
				if ((Signature.getVersion() & 255) == 4) {
					TElHashFunction[] functions = new TElHashFunction[1];
					SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
					HashFunc = functions[0];
					FPacketData = new byte[0];
					Packet = ((TElPGPCustomPublicKey)PublicKey).FKey;
					((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
					Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, (new byte[1]).getClass(), int.class, int.class}));
					Packet.setWriteFlags(3);
					Packet.save(null/*TStream*/, null/*OnWrite*/);
					Packet.setWriteFlags(0);
					Packet.setOnWrite(OldWriteHandler);
					// v4 signatures accept a user ID or a user attribute. Any other user type
					// throws.
					if (User instanceof TElPGPUserID) {
						Packet = ((TElPGPUserID)User).FPacket;
					}
					else 
						if (User instanceof TElPGPUserAttr) {
							Packet = ((TElPGPUserAttr)User).FPacket;
						}
						else {
							throw new EElPGPUserException("Invalid parameter");
						}
					((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
					Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, (new byte[1]).getClass(), int.class, int.class}));
					Packet.setWriteFlags(3);
					Packet.save(null/*TStream*/, null/*OnWrite*/);
					Packet.setWriteFlags(0);
					Packet.setOnWrite(OldWriteHandler);
					HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
					FPacketData = new byte[0];
				}
				else 
					if ((Signature.getVersion() & 255) == 3) {
						TElHashFunction[] functions = new TElHashFunction[1];
						SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
						HashFunc = functions[0];
						FPacketData = new byte[0];
						Packet = ((TElPGPCustomPublicKey)PublicKey).FKey;
						((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
						Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, (new byte[1]).getClass(), int.class, int.class}));
						Packet.setWriteFlags(3);
						Packet.save(null/*TStream*/, null/*OnWrite*/);
						Packet.setWriteFlags(0);
						Packet.setOnWrite(OldWriteHandler);
						// v3 signatures accept only user IDs, and the user packet is saved with
						// write flags 1 instead of 3.
						if (!(User instanceof TElPGPUserID)) {
							throw new EElPGPUserException("Invalid parameter");
						}
						Packet = ((TElPGPUserID)User).FPacket;
						((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
						Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, (new byte[1]).getClass(), int.class, int.class}));
						Packet.setWriteFlags(1);
						Packet.save(null/*TStream*/, null/*OnWrite*/);
						Packet.setWriteFlags(0);
						Packet.setOnWrite(OldWriteHandler);
						HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
						FPacketData = new byte[0];
					}
			}
			finally { 
				releaseLock();
			}
			// Don't free user object, just clean up variables
			Packet = null;
			// The user becomes read-only once it has been hashed into a certification.
			User.FReadOnly = true;
			sign(HashFunc, Signature, 255);
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

}
