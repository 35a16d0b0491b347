package ObnoRix.PGP;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TSBInteger;

import java.util.Date;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPCustomSecretKey  extends TObject
{
    int FKeyHashAlgorithm;
	protected TElPGPCustomPublicKey FPublicKey;

	protected TElPGPSecretKeyEntity FKey;
	
    protected TElPublicKeyMaterial FKeyMaterial;

	public final void importKeyMaterial(TElPublicKeyMaterial KeyMaterial) {
		// The same object serves as both secret and public material, so the class-consistency
		// check always passes.
		importKeyMaterial(KeyMaterial, KeyMaterial);
	}

	public final void importKeyMaterial(TElPublicKeyMaterial SecKeyMaterial, TElPublicKeyMaterial PubKeyMaterial) {
		// The classes must match exactly, not just be compatible, so a subclass paired with its
		// parent class is rejected.
		if (PubKeyMaterial.getClass() != SecKeyMaterial.getClass())
			throw new EElPGPKeyException("Inconsistent public and secret keys");
		if (!((SecKeyMaterial instanceof TElRSAKeyMaterial) || (SecKeyMaterial instanceof TElDSAKeyMaterial) || (SecKeyMaterial instanceof TElElGamalKeyMaterial)|| (SecKeyMaterial instanceof TElECKeyMaterial)))
			throw new EElPGPKeyException("Unsupported key material");
		// The public part is required only when a public key is attached. With no public key this
		// check is skipped.
		if (!(FPublicKey == null || PubKeyMaterial.getPublicKey()))
			throw new EElPGPKeyException("No public key found");
		acquireLock();
		try {
			// The material already held is freed before the clone replaces it. The whole swap runs
			// under the lock, which is released in the finally even if the clone or the public
			// import throws.
			if (FKeyMaterial != null) {
				Object[] keyMaterialRef = new Object[] { FKeyMaterial };
				SBUtils.freeAndNil(keyMaterialRef);
				FKeyMaterial = (TElPublicKeyMaterial) keyMaterialRef[0];
			}
			// The field holds the result of clone(), not the caller's object.
			FKeyMaterial = (TElPublicKeyMaterial) SecKeyMaterial.clone();
			if (FPublicKey != null) {
                FPublicKey.importKeyMaterial(PubKeyMaterial);
				// When the secret material carries no public part, the DSA public values are
				// copied into FKey from the public key entity. This must follow
				// FPublicKey.importKeyMaterial so that the values copied are the newly imported
				// ones.
				if ((!SecKeyMaterial.getPublicKey()) && (SecKeyMaterial instanceof TElDSAKeyMaterial)) {
					((TElPGPPublicKeyEntity) FKey).setDSAPublicPrime(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicPrime()));
					((TElPGPPublicKeyEntity) FKey).setDSAPublicGroupOrder(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicGroupOrder()));
					((TElPGPPublicKeyEntity) FKey).setDSAPublicGroupGenerator(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicGroupGenerator()));
					((TElPGPPublicKeyEntity) FKey).setDSAPublicKeyValue(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicKeyValue()));
				}
			}
		} finally {
			releaseLock();
		}
	}

	public final void importKeyMaterial(TElPublicKeyMaterial KeyMaterial, java.util.Date Timestamp, int KeyVersion, int Expires) {
		importKeyMaterial(KeyMaterial, KeyMaterial, Timestamp, KeyVersion, Expires);
	}

    /**
     * Fills KeyMaterial from FKey's public MPIs and the secret MPIs in getSecretData().
     * KeyMaterial must be the subclass that matches the key's algorithm, or the cast throws
     * ClassCastException.
     */
    public final void exportSecretKeyMaterial(TElPublicKeyMaterial KeyMaterial)
    {
    	TSBInteger blobSize = new TSBInteger(); 
        byte []M = new byte[0];
    	byte []E = new byte[0];
        byte []D = new byte[0];
        byte []P = new byte[0];
        byte []Q = new byte[0];
        byte []G = new byte[0];
        byte []X = new byte[0];
        byte []Y = new byte[0];
        byte []Blob = new byte[0];
        byte []KeyData =  new byte[0] ;
        byte []MPInt =  new byte[0];
        int Size = 0;
        int Index = 0;
        KeyData = getSecretData();
        // Null secret data counts as length 0. At least 2 bytes, one MPI header, are required
        // before any parsing starts.
        if ((KeyData != null ? KeyData.length : 0) < 2)
            throw new EElPGPKeyException("Invalid PGP key data");
        MPInt = new byte[0];
        try {
            
            // The algorithm is read as an unsigned byte and matched against OpenPGP algorithm IDs.
            // Any other ID leaves KeyMaterial unchanged and raises no exception.
            switch(((TElPGPPublicKeyEntity)(FKey)).getPublicKeyAlgorithm() & 0xFF)
            {
            case 1:
            case 2:
            case 3:
                //RSA keys
                //export public key modulus and exponent
                MPInt = ((TElPGPPublicKeyEntity)(FKey)).getRSAPublicModulus();
                // An OpenPGP MPI starts with a 2-byte bit count, which mpIntSize includes in its
                // result. For example, a 17-bit value has 3 value bytes, so the MPI is 5 bytes
                // long, Size = 3, and the copy starts at offset 2.
                Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
        		M = (byte[])(system.fpc_setlength_dynarr_generic(M, new byte[Size], false, true));
        		SBUtils.sbMove(MPInt, 2, M, 0, Size);
                MPInt = ((TElPGPPublicKeyEntity)(FKey)).getRSAPublicExponent();
                Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
        		E = (byte[])(system.fpc_setlength_dynarr_generic(E, new byte[Size], false, true));
        		SBUtils.sbMove(MPInt, 2, E, 0, Size);
                //export secret key material
                Size = SBPGPUtils.mpIntSize(KeyData, 0, KeyData != null ? KeyData.length : 0) - 2;
        		D = (byte[])(system.fpc_setlength_dynarr_generic(D, new byte[Size], false, true));
        		SBUtils.sbMove(KeyData, 2, D, 0, Size);
                // The secret data holds the MPIs d, p and q back to back. Index skips the whole
                // MPI, value plus its 2-byte header, so the next read starts at the following one.
                // Any MPIs after q are not read.
                Index+=(Size + 2);
                Size = SBPGPUtils.mpIntSize(KeyData, Index, (KeyData != null ? KeyData.length : 0) - Index) - 2;
        		P = (byte[])(system.fpc_setlength_dynarr_generic(P, new byte[Size], false, true));
        		SBUtils.sbMove(KeyData, Index+2, P, 0, Size);
                Index+=(Size + 2);
                Size = SBPGPUtils.mpIntSize(KeyData, Index, (KeyData != null ? KeyData.length : 0) - Index) - 2;
        		Q = (byte[])(system.fpc_setlength_dynarr_generic(Q, new byte[Size], false, true));
        		SBUtils.sbMove(KeyData, Index+2, Q, 0, Size);
                //prepare output buffers to store exported tuple
                TSBInteger.assign(0).fpcDeepCopy(blobSize);
                //call RSA key export to get the required size of the buffer for tuple representation
                ((TElRSAKeyMaterial)(KeyMaterial)).encodePrivateKey(M, 0, M != null ? M.length : 0, E, 0, E != null ? E.length : 0, D, 0, D != null ? D.length : 0, P, 0, P != null ? P.length : 0, Q, 0, Q!= null ? Q.length : 0, Blob, 0, blobSize);
              	Blob = (byte[])(system.fpc_setlength_dynarr_generic(Blob, new byte[TSBInteger.assign(blobSize)], false, true));
                //now export tuple
                ((TElRSAKeyMaterial)(KeyMaterial)).encodePrivateKey(M, 0, M != null ? M.length : 0, E, 0, E != null ? E.length : 0, D, 0, D != null ? D.length : 0, P, 0, P != null ? P.length : 0, Q, 0, Q!= null ? Q.length : 0, Blob, 0, blobSize);
              	// The second resize trims the blob to the size encodePrivateKey actually wrote,
              	// which can be smaller than the size it first reported.
              	Blob = (byte[])(system.fpc_setlength_dynarr_generic(Blob, new byte[TSBInteger.assign(blobSize)], false, true));
                //load the encoded blob into the key material
                KeyMaterial.loadSecret(Blob, 0, Blob != null ? Blob.length : 0);
                break;
            case 17:
                //DSA keys
                MPInt = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicPrime();
                Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
          		P = (byte[])(system.fpc_setlength_dynarr_generic(P, new byte[Size], false, true));
        		SBUtils.sbMove(MPInt, 2, P, 0, Size);
                MPInt = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicGroupOrder();
                Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
           		Q = (byte[])(system.fpc_setlength_dynarr_generic(Q, new byte[Size], false, true));
        		SBUtils.sbMove(MPInt, 2, Q, 0, Size);
                MPInt = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicGroupGenerator();
                Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
          		G = (byte[])(system.fpc_setlength_dynarr_generic(G, new byte[Size], false, true));
        		SBUtils.sbMove(MPInt, 2, G, 0, Size);
                MPInt = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicKeyValue();
                Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
          		Y = (byte[])(system.fpc_setlength_dynarr_generic(Y, new byte[Size], false, true));
        		SBUtils.sbMove(MPInt, 2, Y, 0, Size);
                //export secret key material
                Size = SBPGPUtils.mpIntSize(KeyData, 0, KeyData != null ? KeyData.length : 0) - 2;
         		X = (byte[])(system.fpc_setlength_dynarr_generic(X, new byte[Size], false, true));
        		SBUtils.sbMove(KeyData, 2, X, 0, Size);
                //prepare output buffers to store exported tuple
                Size = 0;
                // The DSA encoder returns the blob and its size through one-element arrays, so
                // both are copied back after each call.
                byte[][] blobRef = new byte[][] { Blob };
                int[] sizeRef = new int[] { Size };
                //call DSA key export to get the required size of the buffer for tuple representation
                ((TElDSAKeyMaterial)(KeyMaterial)).encodePrivateKey(P, 0, P != null ? P.length : 0, Q, 0, Q!= null ? Q.length : 0, G, 0, G != null ? G.length : 0, Y, 0, Y != null ? Y.length : 0, X, 0, X != null ? X.length : 0, blobRef, 0, sizeRef);
                Blob = blobRef[0];
                Size = sizeRef[0];
            	Blob = (byte[])(system.fpc_setlength_dynarr_generic(Blob, new byte[Size], false, true));
                //now export tuple
                blobRef = new byte[][] { Blob };
                sizeRef = new int[] { Size };
                ((TElDSAKeyMaterial)(KeyMaterial)).encodePrivateKey(P, 0, P != null ? P.length : 0, Q, 0, Q!= null ? Q.length : 0, G, 0, G != null ? G.length : 0, Y, 0, Y != null ? Y.length : 0, X, 0, X != null ? X.length : 0, blobRef, 0, sizeRef);
                Blob = blobRef[0];
                Size = sizeRef[0];
            	Blob = (byte[])(system.fpc_setlength_dynarr_generic(Blob, new byte[Size], false, true));
                //load the encoded blob into the key material
                KeyMaterial.loadSecret(Blob, 0, Blob != null ? Blob.length : 0);
                //apply the key's hash algorithm, if one is set
                if (FKeyHashAlgorithm != -1)
                    ((TElDSAKeyMaterial)(KeyMaterial)).setHashAlgorithm(SBPGPUtils.translateMDAlgorithmFromPGP(FKeyHashAlgorithm));
                break;
            case 16:
            case 20:
                //DH/ElGamal
                //get DH/ElGamal parameters
                MPInt = ((TElPGPPublicKeyEntity)(FKey)).getElGamalPrime();
                Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
          		P = (byte[])(system.fpc_setlength_dynarr_generic(P, new byte[Size], false, true));
        		SBUtils.sbMove(MPInt, 2, P, 0, Size);
                MPInt = ((TElPGPPublicKeyEntity)(FKey)).getElGamalGroupGenerator();
                Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
          		G = (byte[])(system.fpc_setlength_dynarr_generic(G, new byte[Size], false, true));
        		SBUtils.sbMove(MPInt, 2, G, 0, Size);
                MPInt = ((TElPGPPublicKeyEntity)(FKey)).getElGamalPublicKeyValue();
                Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
          		Y = (byte[])(system.fpc_setlength_dynarr_generic(Y, new byte[Size], false, true));
        		SBUtils.sbMove(MPInt, 2, Y, 0, Size);
                //get DH/ElGamal private key material (X)
                Size = SBPGPUtils.mpIntSize(KeyData, 0, KeyData != null ? KeyData.length : 0) - 2;
         		X = (byte[])(system.fpc_setlength_dynarr_generic(X, new byte[Size], false, true));
        		SBUtils.sbMove(KeyData, 2, X, 0, Size);
                //load key to TElElGamalKeyMaterial
                ((TElElGamalKeyMaterial)(KeyMaterial)).loadSecret(P, 0, P != null ? P.length : 0, G, 0, G != null ? G.length : 0, Y, 0, Y != null ? Y.length : 0, X, 0, X != null ? X.length : 0);
                break;
			case 18:
			case 19:
				//ECDSA/ECDH
				((TElECKeyMaterial)(KeyMaterial)).setCurveOID(((TElPGPPublicKeyEntity)(FKey)).getCurveOID());
                // The EC public point is MPI 0 of the public key material. D is the first MPI of
                // the secret data.
                MPInt = ((TElPGPPublicKeyEntity)(FKey)).getKeyMaterial(0);
                Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
          		Q = (byte[])(system.fpc_setlength_dynarr_generic(Q, new byte[Size], false, true));
        		SBUtils.sbMove(MPInt, 2, Q, 0, Size);
        		((TElECKeyMaterial)(KeyMaterial)).setQ(Q);
                //get EC private key material (D)
                Size = SBPGPUtils.mpIntSize(KeyData, 0, KeyData != null ? KeyData.length : 0) - 2;
         		D = (byte[])(system.fpc_setlength_dynarr_generic(D, new byte[Size], false, true));
        		SBUtils.sbMove(KeyData, 2, D, 0, Size);
        		((TElECKeyMaterial)(KeyMaterial)).setD(D);
				break;
            }// case
        } finally {
            //cleanup
            SBUtils.releaseArrays(new byte[][] { KeyData }, new byte[][] { Blob });
            SBUtils.releaseArrays(new byte[][] { M }, new byte[][] { E }, new byte[][] { D }, new byte[][] { P }, new byte[][] { Q }, new byte[][] { G }, new byte[][] { X }, new byte[][] { Y });
        }
    }
}
