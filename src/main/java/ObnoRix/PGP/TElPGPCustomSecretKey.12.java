package ObnoRix.PGP;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElSharedResource;

import java.util.Date;
import java.util.Objects;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Base class for PGP secret keys: importing key material, key identifiers and fingerprints,
 * preparing and cancelling signing operations, and simple property access.
 */
public class TElPGPCustomSecretKey
	extends TObject
{
	boolean FUseOldPackets;
	
	String FPassphrase;
	
	boolean FReadOnly;
	
	boolean FEnabled;
    
	TElSharedResource FLock;
	
	protected TElPGPCustomPublicKey FPublicKey;

	protected TElPGPSecretKeyEntity FKey;

	protected TElPublicKeyMaterial FPreparedKM = null;

	protected TElPublicKeyMaterial FGenerationKM = null;

	protected boolean FDestroyPreparedKM;

	protected int FQBits;

	protected TElPublicKeyMaterial FKeyMaterial;

	public final void importKeyMaterial(TElPublicKeyMaterial SecKeyMaterial, TElPublicKeyMaterial PubKeyMaterial, Date Timestamp, int KeyVersion, int Expires) {
		int Alg = 0;
		boolean SetKeyProps = false;

		// Both materials must be the same concrete class; a mismatch throws before the lock is
		// taken, so the key is left unchanged.
		if (PubKeyMaterial.getClass() != SecKeyMaterial.getClass()) {
			throw new EElPGPKeyException("Inconsistent public and secret keys");
		}

		// detect algorithm (OpenPGP public-key algorithm IDs)
		if (SecKeyMaterial instanceof TElRSAKeyMaterial) {
			Alg = 1;
		} else if (SecKeyMaterial instanceof TElDSAKeyMaterial) {
			Alg = 17;
		} else if (SecKeyMaterial instanceof TElElGamalKeyMaterial) {
			Alg = 20;
		} else if (SecKeyMaterial instanceof TElECKeyMaterial) {
			Alg = 19;
		} else {
			throw new EElPGPKeyException("Unsupported key material");
		}

		// The public-part check applies only when a public key object is attached, since only then
		// is the public material imported.
		if (FPublicKey != null && !PubKeyMaterial.getPublicKey()) {
			throw new EElPGPKeyException("No public key found");
		}

		// The lock is taken only after all validation, and the finally block releases it even if
		// the clone or the import throws.
		acquireLock();
		try {
			// KeyVersion -2 leaves the key properties untouched
			SetKeyProps = KeyVersion != -2;
			// The old material is freed before it is replaced. A clone is stored, so the caller
			// keeps its own SecKeyMaterial object.
			if (FKeyMaterial != null) {
				Object[] os = new Object[1];
				os[0] = FKeyMaterial;
				SBUtils.freeAndNil(os);
				FKeyMaterial = (TElPublicKeyMaterial) os[0];
			}
			FKeyMaterial = (TElPublicKeyMaterial) SecKeyMaterial.clone();

			if (FPublicKey != null) {
				FPublicKey.importKeyMaterial(PubKeyMaterial, Timestamp, KeyVersion, Expires);
				// DSA secret material without its public part gets the prime, group order,
				// generator and public value from the attached public key. Each array is copied,
				// so the two entities never share one.
				if (!SecKeyMaterial.getPublicKey() && (SecKeyMaterial instanceof TElDSAKeyMaterial)) {
					((TElPGPPublicKeyEntity)FKey).setDSAPublicPrime(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicPrime()));
					((TElPGPPublicKeyEntity)FKey).setDSAPublicGroupOrder(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicGroupOrder()));
					((TElPGPPublicKeyEntity)FKey).setDSAPublicGroupGenerator(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicGroupGenerator()));
					((TElPGPPublicKeyEntity)FKey).setDSAPublicKeyValue(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicKeyValue()));
				}
			}

			if (SetKeyProps) {
				// KeyVersion -1 selects the default version 4
				if (KeyVersion == -1) {
					((TElPGPPublicKeyEntity)FKey).setVersion(4);
				} else {
					((TElPGPPublicKeyEntity)FKey).setVersion(KeyVersion);
				}
				((TElPGPPublicKeyEntity)FKey).setPublicKeyAlgorithm((byte)(Alg & 0xFF));
				FKey.setSymmetricAlgorithm((byte) 3);
				FKey.getS2K().setS2KType((byte) 0);
				FKey.setS2KUsage((byte) 0);
				FKey.setIV(SBUtils.emptyArray());
				FKey.setEncryptedKey(SBUtils.emptyArray());
				// A timestamp equal to OA date 0.0 counts as unset and is replaced with the
				// current UTC time.
				if (Objects.equals(SBUtils.dateTimeFromOADate(0.0), Timestamp)) {
					((TElPGPPublicKeyEntity)FKey).setTimestamp(SBUtils.utcNow());
				} else {
					((TElPGPPublicKeyEntity)FKey).setTimestamp(Timestamp);
				}
				((TElPGPPublicKeyEntity)FKey).setExpires(Expires);
				// The read-only flag is set only when properties were written; with KeyVersion -2
				// it keeps its previous value.
				this.FReadOnly = true;
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Both the ID and the fingerprint come from the attached public key, so one must be set.
	 */
	public final byte[] keyID() {
		byte[] result = new byte[8];
		result = FPublicKey.keyID();
		return result;
	}

	public final byte[] keyFP() {
		byte[] result = new byte[0];
		result = FPublicKey.keyFP();
		return result;
	}

	public void prepareForSigning(boolean MultiUse) {
		if (this.isSigningKey(false)) {
			// Only DSA (17) and ElGamal (20) signing keys get prepared material. Any other key
			// returns without effect.
			switch (getPublicKeyAlgorithm()) {
				case 17:
				case 20:
				{
					// Preparing twice without cancelPreparation in between throws.
					if (this.FPreparedKM != null) {
						throw new EElPGPInvalidOperationException("Key is already prepared for the cryptographic operation");
					}
					this.FPreparedKM = exportKeyMaterial(true);
					this.FPreparedKM.prepareForSigning(MultiUse);
					// Single-use material is marked for destruction after use; multi-use material
					// is kept.
					this.FDestroyPreparedKM = MultiUse != true;
				}
				break;
			}
		}
	}

	public void cancelPreparation() {
		if (FPreparedKM != null) {
			FPreparedKM.cancelAsyncOperation();
			Object[] os = new Object[1];
			os[0] = FPreparedKM;
			SBUtils.freeAndNil(os);
			FPreparedKM = (TElPublicKeyMaterial) os[0];
		}
	}

	/**
	 * Prepared material takes precedence over generation material. With neither present, the
	 * result is false.
	 */
	public boolean asyncOperationFinished() {
		boolean result = false;
		if (FPreparedKM == null) {
			if (FGenerationKM == null) {
				result = false;
			} else {
				result = FGenerationKM.getAsyncOperationFinished();
			}
		} else {
			result = FPreparedKM.getAsyncOperationFinished();
		}
		return result;
	}

	/**
	 * This takes an exclusive write lock, and every call must be paired with releaseLock.
	 */
	public final void acquireLock() {
		FLock.waitToWrite();
	}

	public final void releaseLock() {
		FLock.done();
	}

	public boolean getUseOldPackets() {
		boolean result;
		result = this.FUseOldPackets;
		return result;
	}

	public void setQBits(int Value) {
		FQBits = Value;
	}

	public String getPassphrase() {
		String result = "";
		result = FPassphrase;
		return result;
	}

	public void setPassphrase(String Value) {
		FPassphrase = Value;
	}

	public boolean getEnabled() {
		boolean result;
		result = FEnabled;
		return result;
	}

	public void setEnabled(boolean Value) {
		FEnabled = Value;
	}

    public static TElPGPCustomSecretKey create(Class<? extends TElPGPCustomSecretKey> cls) {
        __fpc_virtualclassmethod_pv_t513 procVar = new __fpc_virtualclassmethod_pv_t513();
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        new __fpc_virtualclassmethod_pv_t513(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
        return procVar.invoke();
    }
	private static final class __fpc_virtualclassmethod_pv_t513 extends FpcBaseProcVarType {
		public __fpc_virtualclassmethod_pv_t513(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}
	    public __fpc_virtualclassmethod_pv_t513(TMethod meth) {
	        super(meth);
	    }
	    public __fpc_virtualclassmethod_pv_t513() {
	    }
		
		public final TElPGPCustomSecretKey invoke() {
			TElPGPCustomSecretKey result = null;
			Object[] localParams = new Object[0];
			result = (TElPGPCustomSecretKey) invokeObjectFunc( localParams );
			return result;
		}
	}

    public static TElPGPCustomSecretKey create__fpcvirtualclassmethod__(Class<? extends TElPGPCustomSecretKey> _cls) {
        TElPGPCustomSecretKey result = new TElPGPCustomSecretKey();
        return result;
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T { throw (T) t; }
    public static void fpc_init_typed_consts_helper() {
    }

}
