package ObnoRix.PGP;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TLInt;
import ObnoRix.Base.TSBInteger;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Secret half of a PGP key pair. FKey holds the secret entity and FPublicKey the matching public
 * key, and generate writes every public field into both so the two stay in step.
 */
public class TElPGPCustomSecretKey extends TObject 
{
	/**
	 * Set once generate has filled the key; generate refuses to run again while this or the public
	 * key's flag is set.
	 */
	boolean FReadOnly;
	protected TElPGPCustomPublicKey FPublicKey;
	protected TElPGPSecretKeyEntity FKey;
	/**
	 * Optional key material prepared before generate. When set, its type must match Algorithm, it
	 * is finished with endGenerate instead of generating anew, and generate frees it and sets this
	 * field to null on success.
	 */
	protected TElPublicKeyMaterial FGenerationKM = null;
	/**
	 * Passed as the second size argument when DSA key material is generated here; unused by the
	 * other algorithms.
	 */
	protected int FQBits;
	/**
	 * EC curve to use; 0 means the curve is chosen from Bits.
	 */
	protected int FCurve;

	/**
	 * Fills both entities, stores the secret MPIs with a 2-byte checksum, marks both keys
	 * read-only and then protects the secret part with Password. Bits is range-checked even when
	 * FGenerationKM supplies the key material. Unknown Algorithm values throw after the lock is
	 * taken; the finally block still releases it.
	 */
	public final void generate(String Password, int Bits, int Algorithm, boolean UseOldFormat, int Expires)
	
	/*
	Generates a new PGP secret key of the given algorithm and size and protects it
	with Password. UseOldFormat produces a version 3 key; it is ignored for
	ElGamal, DSA and EC keys.
	*/

	{
		int KeyDataSize;
		byte[] KeyData = new byte[0];
		byte[] MPIntBuf = new byte[0];
		int MPIntSize;
		int CheckSum;

		// DSA and ElGamal key material (P and Q are shared with RSA)
		byte[] Gen  = new byte[0];
		byte[] PubValue  = new byte[0];
		byte[] PrivValue  = new byte[0];
		int DSAPLen;
		int DSAQLen;
		int DSAGLen;
		int DSAYLen;
		int DSAXLen;
		// RSA key material
		byte[] PubExp  = new byte[0];
		byte[] Modulus  = new byte[0];
		byte[] PrivExp  = new byte[0];
		byte[] P  = new byte[0];
		byte[] Q  = new byte[0];
		byte[] DP  = new byte[0];
		byte[] DQ  = new byte[0];
		byte[] QInv  = new byte[0];
		int NSize;
		int ESize;
		int DSize;
		int PSize;
		int QSize;
		int DPSize;
		int DQSize;
		int QInvSize;

		// ElGamal key material

		TLInt ElGamalP = null;
		TLInt ElGamalG = null;
		TLInt ElGamalX = null;
		TLInt ElGamalY = null;

		// RSA key material

		TLInt RSAPublicModulus = null;
		TLInt RSAPrivateExponent = null;
		TLInt RSAPublicExponent = null;
		TLInt RSAP = null;
		TLInt RSAQ = null;
		TLInt RSAU = null;
		TLInt Tmp = null;

		// EC key material
		int ACurve;

		TElPublicKeyMaterial KeyMaterial = null;
		byte[] Blob = new byte[0]; //an array to hold the keys
		TSBInteger BlobSize = new TSBInteger();
		int SymAlg;
		int HshAlg;

		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(2))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		// A key that was generated or loaded read-only cannot be overwritten; this also makes
		// generate one-shot per object.
		if (FReadOnly || FPublicKey.FReadOnly)
			throw new EElPGPKeyException("Cannot modify key");
		// Every exit path below, including exceptions, reaches releaseLock in the outer finally.
		acquireLock();
		try
		{
			MPIntBuf = new byte[0];
			setPassphrase("");
			ACurve = 0;
			switch (Algorithm) 
			{
			case 1:
			case 2:
			case 3:
				// RSA
				if ((Bits > 8192) || (Bits < 512))
					throw new EElPGPUserException("Invalid key size");
				// Generating or assigning a key
				TLInt[] tempRef_RSAPublicModulus = new TLInt[1];
				SBMath.lCreate(tempRef_RSAPublicModulus);
				RSAPublicModulus = tempRef_RSAPublicModulus[0];
				TLInt[] tempRef_RSAPublicExponent = new TLInt[1];
				SBMath.lCreate(tempRef_RSAPublicExponent);
				RSAPublicExponent = tempRef_RSAPublicExponent[0];
				TLInt[] tempRef_RSAPrivateExponent = new TLInt[1];
				SBMath.lCreate(tempRef_RSAPrivateExponent);
				RSAPrivateExponent = tempRef_RSAPrivateExponent[0];
				TLInt[] tempRef_RSAP = new TLInt[1];
				SBMath.lCreate(tempRef_RSAP);
				RSAP = tempRef_RSAP[0];
				TLInt[] tempRef_RSAQ = new TLInt[1];
				SBMath.lCreate(tempRef_RSAQ);
				RSAQ = tempRef_RSAQ[0];
				TLInt[] tempRef_RSAU = new TLInt[1];
				SBMath.lCreate(tempRef_RSAU);
				RSAU = tempRef_RSAU[0];
				TLInt[] tempRef_Tmp = new TLInt[1];
				SBMath.lCreate(tempRef_Tmp);
				Tmp = tempRef_Tmp[0];
				try
				{
					// Supplied material of the wrong type is rejected instead of being cast, so a
					// DSA material cannot be used for an RSA request.
					if (FGenerationKM != null)
					{
						if (!(FGenerationKM instanceof TElRSAKeyMaterial))
							throw new EElPGPKeyException("Invalid data");
						KeyMaterial = FGenerationKM;
						((TElRSAKeyMaterial)KeyMaterial).endGenerate();
					}
					else
					{
						KeyMaterial = new TElRSAKeyMaterial();
						((TElRSAKeyMaterial)KeyMaterial).generate(Bits);
					}
					// Size query: saveSecret is called with an empty buffer and BlobSize 0 to
					// learn the needed length, then again into a buffer of exactly that size.
					TSBInteger.assign(0).fpcDeepCopy(BlobSize);
					((TElRSAKeyMaterial)KeyMaterial).saveSecret(Blob, 0, BlobSize);
					Blob = new byte[TSBInteger.assign(BlobSize)];
					((TElRSAKeyMaterial)KeyMaterial).saveSecret(Blob, 0, BlobSize);
					// decodePrivateKey is also used in two passes. The first pass, with empty
					// arrays and zero sizes, reports the length of each component, and the arrays
					// are sized from those lengths before the second pass fills them.
					NSize = 0;
					ESize = 0;
					DSize = 0;
					PSize = 0;
					QSize = 0;
					DPSize = 0;
					DQSize = 0;
					QInvSize = 0;
					byte[][] tempRef_Modulus = new byte[][]{Modulus};
					int[] tempRef_NSize = new int[]{NSize};
					byte[][] tempRef_PubExp = new byte[][]{PubExp};
					int[] tempRef_ESize = new int[]{ESize};
					byte[][] tempRef_PrivExp = new byte[][]{PrivExp};
					int[] tempRef_DSize = new int[]{DSize};
					byte[][] tempRef_P = new byte[][]{P};
					int[] tempRef_PSize = new int[]{PSize};
					byte[][] tempRef_Q = new byte[][]{Q};
					int[] tempRef_QSize = new int[]{QSize};
					byte[][] tempRef_DP = new byte[][]{DP};
					int[] tempRef_DPSize = new int[]{DPSize};
					byte[][] tempRef_DQ = new byte[][]{DQ};
					int[] tempRef_DQSize = new int[]{DQSize};
					byte[][] tempRef_QInv = new byte[][]{QInv};
					int[] tempRef_QInvSize = new int[]{QInvSize};
					((TElRSAKeyMaterial)KeyMaterial).decodePrivateKey(Blob, 0,
						TSBInteger.assign(BlobSize), tempRef_Modulus, 0, tempRef_NSize, tempRef_PubExp, 0, tempRef_ESize,
						tempRef_PrivExp, 0, tempRef_DSize, tempRef_P, 0, tempRef_PSize,
						tempRef_Q, 0, tempRef_QSize, tempRef_DP, 0, tempRef_DPSize,
						tempRef_DQ, 0, tempRef_DQSize, tempRef_QInv, 0, tempRef_QInvSize);
					Modulus = tempRef_Modulus[0];
					NSize = tempRef_NSize[0];
					PubExp = tempRef_PubExp[0];
					ESize = tempRef_ESize[0];
					PrivExp = tempRef_PrivExp[0];
					DSize = tempRef_DSize[0];
					P = tempRef_P[0];
					PSize = tempRef_PSize[0];
					Q = tempRef_Q[0];
					QSize = tempRef_QSize[0];
					DP = tempRef_DP[0];
					DPSize = tempRef_DPSize[0];
					DQ = tempRef_DQ[0];
					DQSize = tempRef_DQSize[0];
					QInv = tempRef_QInv[0];
					QInvSize = tempRef_QInvSize[0];
					// Each array is set to the length reported by the first pass, so the second
					// pass has room for every component.
					Modulus = (byte[])system.fpc_setlength_dynarr_generic(Modulus, new byte[NSize], false, true);
					PubExp = (byte[])system.fpc_setlength_dynarr_generic(PubExp, new byte[ESize], false, true);
					PrivExp = (byte[])system.fpc_setlength_dynarr_generic(PrivExp, new byte[DSize], false, true);
					P = (byte[])system.fpc_setlength_dynarr_generic(P, new byte[PSize], false, true);
					Q = (byte[])system.fpc_setlength_dynarr_generic(Q, new byte[QSize], false, true);
					DP = (byte[])system.fpc_setlength_dynarr_generic(DP, new byte[DPSize], false, true);
					DQ = (byte[])system.fpc_setlength_dynarr_generic(DQ, new byte[DQSize], false, true);
					QInv = (byte[])system.fpc_setlength_dynarr_generic(QInv, new byte[QInvSize], false, true);
					byte[][] tempRef_Modulus2 = new byte[][]{Modulus};
					int[] tempRef_NSize2 = new int[]{NSize};
					byte[][] tempRef_PubExp2 = new byte[][]{PubExp};
					int[] tempRef_ESize2 = new int[]{ESize};
					byte[][] tempRef_PrivExp2 = new byte[][]{PrivExp};
					int[] tempRef_DSize2 = new int[]{DSize};
					byte[][] tempRef_P2 = new byte[][]{P};
					int[] tempRef_PSize2 = new int[]{PSize};
					byte[][] tempRef_Q2 = new byte[][]{Q};
					int[] tempRef_QSize2 = new int[]{QSize};
					byte[][] tempRef_DP2 = new byte[][]{DP};
					int[] tempRef_DPSize2 = new int[]{DPSize};
					byte[][] tempRef_DQ2 = new byte[][]{DQ};
					int[] tempRef_DQSize2 = new int[]{DQSize};
					byte[][] tempRef_QInv2 = new byte[][]{QInv};
					int[] tempRef_QInvSize2 = new int[]{QInvSize};
					((TElRSAKeyMaterial)KeyMaterial).decodePrivateKey(Blob, 0,
						TSBInteger.assign(BlobSize), tempRef_Modulus2, 0, tempRef_NSize2, tempRef_PubExp2, 0, tempRef_ESize2,
						tempRef_PrivExp2, 0, tempRef_DSize2, tempRef_P2, 0, tempRef_PSize2,
						tempRef_Q2, 0, tempRef_QSize2, tempRef_DP2, 0, tempRef_DPSize2,
						tempRef_DQ2, 0, tempRef_DQSize2, tempRef_QInv2, 0, tempRef_QInvSize2);
					Modulus = tempRef_Modulus2[0];
					NSize = tempRef_NSize2[0];
					PubExp = tempRef_PubExp2[0];
					ESize = tempRef_ESize2[0];
					PrivExp = tempRef_PrivExp2[0];
					DSize = tempRef_DSize2[0];
					P = tempRef_P2[0];
					PSize = tempRef_PSize2[0];
					Q = tempRef_Q2[0];
					QSize = tempRef_QSize2[0];
					DP = tempRef_DP2[0];
					DPSize = tempRef_DPSize2[0];
					DQ = tempRef_DQ2[0];
					DQSize = tempRef_DQSize2[0];
					QInv = tempRef_QInv2[0];
					QInvSize = tempRef_QInvSize2[0];
					// Private key data formatting
					TLInt[] tempRef_RSAPublicModulus2 = new TLInt[]{RSAPublicModulus};
					SBUtils.pointerToLInt(tempRef_RSAPublicModulus2, Modulus, 0, NSize);
					RSAPublicModulus = tempRef_RSAPublicModulus2[0];
					TLInt[] tempRef_RSAPublicExponent2 = new TLInt[]{RSAPublicExponent};
					SBUtils.pointerToLInt(tempRef_RSAPublicExponent2, PubExp, 0, ESize);
					RSAPublicExponent = tempRef_RSAPublicExponent2[0];
					TLInt[] tempRef_RSAPrivateExponent2 = new TLInt[]{RSAPrivateExponent};
					SBUtils.pointerToLInt(tempRef_RSAPrivateExponent2, PrivExp, 0, DSize);
					RSAPrivateExponent = tempRef_RSAPrivateExponent2[0];
					TLInt[] tempRef_RSAP2 = new TLInt[]{RSAP};
					SBUtils.pointerToLInt(tempRef_RSAP2, P, 0, PSize);
					RSAP = tempRef_RSAP2[0];
					TLInt[] tempRef_RSAQ2 = new TLInt[]{RSAQ};
					SBUtils.pointerToLInt(tempRef_RSAQ2, Q, 0, QSize);
					RSAQ = tempRef_RSAQ2[0];
					// compute RSAU from the primes
					TLInt[] tempRef_Tmp2 = new TLInt[]{Tmp};
					TLInt[] tempRef_RSAU2 = new TLInt[]{RSAU};
					// Tmp only receives the other output of lgcd and is freed unused. RSAU is the
					// value written as the fourth secret MPI.
					SBMath.lgcd(RSAP, RSAQ, tempRef_Tmp2, tempRef_RSAU2);
					Tmp = tempRef_Tmp2[0];
					RSAU = tempRef_RSAU2[0];
					// Key data formatting
					MPIntBuf = SBPGPUtils.writeMPInt(RSAPublicModulus);
					((TElPGPPublicKeyEntity)FKey).setRSAPublicModulus(MPIntBuf);
					// The public key gets its own copy so the two entities never share one array.
					FPublicKey.FKey.setRSAPublicModulus(
						SBStrUtils.copy(MPIntBuf));
					MPIntBuf = SBPGPUtils.writeMPInt(RSAPublicExponent);
					((TElPGPPublicKeyEntity)FKey).setRSAPublicExponent(MPIntBuf);
					FPublicKey.FKey.setRSAPublicExponent(
						SBStrUtils.copy(MPIntBuf));
					// The secret MPIs are appended in the order d, p, q, u, which is the OpenPGP
					// RSA secret-key layout; changing the order makes the key unreadable
					// elsewhere. For example, MPIs of 258, 130, 130 and 130 bytes give KeyDataSize
					// 648 and a 650-byte buffer once the checksum is added.
					KeyDataSize = 0;
					MPIntBuf = SBPGPUtils.writeMPInt(RSAPrivateExponent);
					// A null result counts as length 0, so nothing is copied and KeyDataSize does
					// not move.
					MPIntSize = (MPIntBuf == null ? 0 : MPIntBuf.length);
					KeyData = (byte[])system.fpc_setlength_dynarr_generic(KeyData, new byte[KeyDataSize + MPIntSize], false, true);
					SBUtils.sbMove(MPIntBuf, 0, KeyData, KeyDataSize, MPIntSize);
					KeyDataSize += MPIntSize;
					MPIntBuf = SBPGPUtils.writeMPInt(RSAP);
					MPIntSize = (MPIntBuf== null?0:MPIntBuf.length);
					KeyData = (byte[])system.fpc_setlength_dynarr_generic(KeyData, new byte[KeyDataSize + MPIntSize], false, true);
					SBUtils.sbMove(MPIntBuf, 0, KeyData, KeyDataSize, MPIntSize);
					KeyDataSize += MPIntSize;
					MPIntBuf = SBPGPUtils.writeMPInt(RSAQ);
					MPIntSize = (MPIntBuf== null?0:MPIntBuf.length);
					KeyData = (byte[])system.fpc_setlength_dynarr_generic(KeyData, new byte[KeyDataSize + MPIntSize], false, true);
					SBUtils.sbMove(MPIntBuf, 0, KeyData, KeyDataSize, MPIntSize);
					KeyDataSize += MPIntSize;
					MPIntBuf = SBPGPUtils.writeMPInt(RSAU);
					MPIntSize = (MPIntBuf== null?0:MPIntBuf.length);
					KeyData = (byte[])system.fpc_setlength_dynarr_generic(KeyData, new byte[KeyDataSize + MPIntSize], false, true);
					SBUtils.sbMove(MPIntBuf, 0, KeyData, KeyDataSize, MPIntSize);
					KeyDataSize += MPIntSize;
					// Calculating checksum
					CheckSum = SBPGPUtils.calculateChecksum(KeyData) & 0xffff;
					KeyData = (byte[])system.fpc_setlength_dynarr_generic(KeyData, new byte[KeyDataSize + 2], false, true);
					// Stored high byte first: a CheckSum of 0xABCD gives 0xAB then 0xCD after the
					// MPIs.
					KeyData[KeyDataSize] = (byte)(CheckSum >>> 8 & 0xff);
					KeyData[KeyDataSize + 1] = (byte)((CheckSum & 0xff) & 0xff);
					// importKeyMaterial must run before the material is freed below.
					importKeyMaterial(KeyMaterial);
					// Whichever object holds the material is freed. Passed-in FGenerationKM is
					// consumed, so a later generate call would create fresh material.
					if (FGenerationKM == null)
					{
						Object[] tempRef_KeyMaterial_ = new Object[]{KeyMaterial};
						SBUtils.freeAndNil(tempRef_KeyMaterial_);
						KeyMaterial = (TElPublicKeyMaterial)tempRef_KeyMaterial_[0];
					}
					else
					{
						Object[] tempRef_FGenerationKM_ = new Object[]{FGenerationKM};
						SBUtils.freeAndNil(tempRef_FGenerationKM_);
						FGenerationKM = (TElPublicKeyMaterial)tempRef_FGenerationKM_[0];
					}
				}
				finally
				{
					TLInt[] tempRef_RSAPublicModulus3 = new TLInt[]{RSAPublicModulus};
					SBMath.lDestroy(tempRef_RSAPublicModulus3);
					RSAPublicModulus = tempRef_RSAPublicModulus3[0];
					TLInt[] tempRef_RSAPublicExponent3 = new TLInt[]{RSAPublicExponent};
					SBMath.lDestroy(tempRef_RSAPublicExponent3);
					RSAPublicExponent = tempRef_RSAPublicExponent3[0];
					TLInt[] tempRef_RSAPrivateExponent3 = new TLInt[]{RSAPrivateExponent};
					SBMath.lDestroy(tempRef_RSAPrivateExponent3);
					RSAPrivateExponent = tempRef_RSAPrivateExponent3[0];
					TLInt[] tempRef_RSAP3 = new TLInt[]{RSAP};
					SBMath.lDestroy(tempRef_RSAP3);
					RSAP = tempRef_RSAP3[0];
					TLInt[] tempRef_RSAQ3 = new TLInt[]{RSAQ};
					SBMath.lDestroy(tempRef_RSAQ3);
					RSAQ = tempRef_RSAQ3[0];
					TLInt[] tempRef_RSAU3 = new TLInt[]{RSAU};
					SBMath.lDestroy(tempRef_RSAU3);
					RSAU = tempRef_RSAU3[0];
					TLInt[] tempRef_Tmp3 = new TLInt[]{Tmp};
					SBMath.lDestroy(tempRef_Tmp3);
					Tmp = tempRef_Tmp3[0];
				}
				break;
			case 16:
			case 20:
				// ElGamal
				if ((Bits > 8192) || (Bits < 512))
					throw new EElPGPUserException("Invalid key size");
				// Only RSA may produce an old-format key; clearing the flag sends this branch to
				// version 4 at the version switch below.
				if (UseOldFormat)
					UseOldFormat = false;
				TLInt[] tempRef_ElGamalP = new TLInt[1];
				SBMath.lCreate(tempRef_ElGamalP);
				ElGamalP = tempRef_ElGamalP[0];
				TLInt[] tempRef_ElGamalG = new TLInt[1];
				SBMath.lCreate(tempRef_ElGamalG);
				ElGamalG = tempRef_ElGamalG[0];
				TLInt[] tempRef_ElGamalX = new TLInt[1];
				SBMath.lCreate(tempRef_ElGamalX);
				ElGamalX = tempRef_ElGamalX[0];
				TLInt[] tempRef_ElGamalY = new TLInt[1];
				SBMath.lCreate(tempRef_ElGamalY);
				ElGamalY = tempRef_ElGamalY[0];
				if (FGenerationKM != null)
				{
					if (!(FGenerationKM instanceof TElElGamalKeyMaterial))
						throw new EElPGPKeyException("Invalid data");
					KeyMaterial = FGenerationKM;
					((TElElGamalKeyMaterial)KeyMaterial).endGenerate();
				}
				else
				{
					KeyMaterial = new TElElGamalKeyMaterial();
					((TElElGamalKeyMaterial)KeyMaterial).generate(Bits);
				}
				// Copies are taken because the key material is freed before these values are used.
				P = SBStrUtils.copy(((TElElGamalKeyMaterial)KeyMaterial).getP());
				Gen = SBStrUtils.copy(((TElElGamalKeyMaterial)KeyMaterial).getG());
				PubValue = SBStrUtils.copy(((TElElGamalKeyMaterial)KeyMaterial).getY());
				PrivValue = SBStrUtils.copy(((TElElGamalKeyMaterial)KeyMaterial).getX());
				importKeyMaterial(KeyMaterial);
				if (FGenerationKM == null)
				{
					Object[] tempRef_KeyMaterial_2 = new Object[]{KeyMaterial};
					SBUtils.freeAndNil(tempRef_KeyMaterial_2);
					KeyMaterial = (TElPublicKeyMaterial)tempRef_KeyMaterial_2[0];
				}
				else
				{
					Object[] tempRef_FGenerationKM_2 = new Object[]{FGenerationKM};
					SBUtils.freeAndNil(tempRef_FGenerationKM_2);
					FGenerationKM = (TElPublicKeyMaterial)tempRef_FGenerationKM_2[0];
				}

				TLInt[] tempRef_ElGamalP2 = new TLInt[]{ElGamalP};
				// A null array is passed with length 0 rather than dereferenced.
				SBUtils.pointerToLInt(tempRef_ElGamalP2, P, 0, (P == null?0:P.length));
				ElGamalP = tempRef_ElGamalP2[0];
				TLInt[] tempRef_ElGamalG2 = new TLInt[]{ElGamalG};
				SBUtils.pointerToLInt(tempRef_ElGamalG2, Gen, 0, (Gen == null?0:Gen.length));
				ElGamalG = tempRef_ElGamalG2[0];
				TLInt[] tempRef_ElGamalY2 = new TLInt[]{ElGamalY};
				SBUtils.pointerToLInt(tempRef_ElGamalY2, PubValue, 0, (PubValue == null?0:PubValue.length));
				ElGamalY = tempRef_ElGamalY2[0];
				TLInt[] tempRef_ElGamalX2 = new TLInt[]{ElGamalX};
				SBUtils.pointerToLInt(tempRef_ElGamalX2, PrivValue, 0, (PrivValue == null?0:PrivValue.length));
				ElGamalX = tempRef_ElGamalX2[0];

				// Key data formatting
				MPIntBuf = SBPGPUtils.writeMPInt(ElGamalP);
				((TElPGPPublicKeyEntity)FKey).setElGamalPrime(MPIntBuf);
				FPublicKey.FKey.setElGamalPrime(
					SBStrUtils.copy(MPIntBuf));
				MPIntBuf = SBPGPUtils.writeMPInt(ElGamalG);
				((TElPGPPublicKeyEntity)FKey).setElGamalGroupGenerator(MPIntBuf);
				FPublicKey.FKey.setElGamalGroupGenerator(
					SBStrUtils.copy(MPIntBuf));
				MPIntBuf = SBPGPUtils.writeMPInt(ElGamalY);
				((TElPGPPublicKeyEntity)FKey).setElGamalPublicKeyValue(MPIntBuf);
				FPublicKey.FKey.setElGamalPublicKeyValue(
					SBStrUtils.copy(MPIntBuf));
				MPIntBuf = SBPGPUtils.writeMPInt(ElGamalX);
				MPIntSize = (MPIntBuf == null ? 0 : MPIntBuf.length);
				// The buffer already has the two checksum bytes, so the checksum here is taken
				// over the MPI followed by two zero bytes.
				KeyData = new byte[MPIntSize + 2];
				SBUtils.sbMove(MPIntBuf, 0, KeyData, 0, MPIntSize);
				CheckSum = SBPGPUtils.calculateChecksum(KeyData) & 0xffff;
				KeyData[MPIntSize] = (byte)(CheckSum >>> 8 & 0xff);
				KeyData[MPIntSize + 1] = (byte)((CheckSum & 0xff) & 0xff);

				TLInt[] tempRef_ElGamalP3 = new TLInt[]{ElGamalP};
				SBMath.lDestroy(tempRef_ElGamalP3);
				ElGamalP = tempRef_ElGamalP3[0];
				TLInt[] tempRef_ElGamalG3 = new TLInt[]{ElGamalG};
				SBMath.lDestroy(tempRef_ElGamalG3);
				ElGamalG = tempRef_ElGamalG3[0];
				TLInt[] tempRef_ElGamalX3 = new TLInt[]{ElGamalX};
				SBMath.lDestroy(tempRef_ElGamalX3);
				ElGamalX = tempRef_ElGamalX3[0];
				TLInt[] tempRef_ElGamalY3 = new TLInt[]{ElGamalY};
				SBMath.lDestroy(tempRef_ElGamalY3);
				ElGamalY = tempRef_ElGamalY3[0];
				break;
			case 17:
				// DSA
				if ((Bits > 8192) || (Bits % 128 != 0))
					throw new EElPGPUserException("Invalid key size");
				if (UseOldFormat)
					UseOldFormat = false;
				if (FGenerationKM != null)
				{
					if (!(FGenerationKM instanceof TElDSAKeyMaterial))
						throw new EElPGPKeyException("Invalid data");
					KeyMaterial = FGenerationKM;
					((TElDSAKeyMaterial)KeyMaterial).endGenerate();
				}
				else
				{
					KeyMaterial = new TElDSAKeyMaterial();
					((TElDSAKeyMaterial)KeyMaterial).generate(Bits, FQBits);
				}
				// Same two-pass size query as in the RSA branch.
				TSBInteger.assign(0).fpcDeepCopy(BlobSize);
				((TElDSAKeyMaterial)KeyMaterial).saveSecret(Blob, 0, BlobSize);
				Blob = new byte[TSBInteger.assign(BlobSize)];
				((TElDSAKeyMaterial)KeyMaterial).saveSecret(Blob, 0,
					BlobSize);

				DSAPLen = 0;
				DSAQLen = 0;
				DSAGLen = 0;
				DSAYLen = 0;
				DSAXLen = 0;
				byte[][] tempRef_P3 = new byte[][]{P};
				int[] tempRef_DSAPLen = new int[]{DSAPLen};
				byte[][] tempRef_Q3 = new byte[][]{Q};
				int[] tempRef_DSAQLen = new int[]{DSAQLen};
				byte[][] tempRef_Gen = new byte[][]{Gen};
				int[] tempRef_DSAGLen = new int[]{DSAGLen};
				byte[][] tempRef_PubValue = new byte[][]{PubValue};
				int[] tempRef_DSAYLen = new int[]{DSAYLen};
				byte[][] tempRef_PrivValue = new byte[][]{PrivValue};
				int[] tempRef_DSAXLen = new int[]{DSAXLen};
				((TElDSAKeyMaterial)KeyMaterial).decodePrivateKey(Blob, 0,
					TSBInteger.assign(BlobSize), tempRef_P3, 0, tempRef_DSAPLen, tempRef_Q3, 0, tempRef_DSAQLen,
					tempRef_Gen, 0, tempRef_DSAGLen, tempRef_PubValue, 0, tempRef_DSAYLen, tempRef_PrivValue, 0, tempRef_DSAXLen);
				P = tempRef_P3[0];
				DSAPLen = tempRef_DSAPLen[0];
				Q = tempRef_Q3[0];
				DSAQLen = tempRef_DSAQLen[0];
				Gen = tempRef_Gen[0];
				DSAGLen = tempRef_DSAGLen[0];
				PubValue = tempRef_PubValue[0];
				DSAYLen = tempRef_DSAYLen[0];
				PrivValue = tempRef_PrivValue[0];
				DSAXLen = tempRef_DSAXLen[0];
				P = (byte[])system.fpc_setlength_dynarr_generic(P, new byte[DSAPLen], false, true);
				Q = (byte[])system.fpc_setlength_dynarr_generic(Q, new byte[DSAQLen], false, true);
				Gen = (byte[])system.fpc_setlength_dynarr_generic(Gen, new byte[DSAGLen], false, true);
				PubValue = (byte[])system.fpc_setlength_dynarr_generic(PubValue, new byte[DSAYLen], false, true);
				PrivValue = (byte[])system.fpc_setlength_dynarr_generic(PrivValue, new byte[DSAXLen], false, true);
				byte[][] tempRef_P4 = new byte[][]{P};
				int[] tempRef_DSAPLen2 = new int[]{DSAPLen};
				byte[][] tempRef_Q4 = new byte[][]{Q};
				int[] tempRef_DSAQLen2 = new int[]{DSAQLen};
				byte[][] tempRef_Gen2 = new byte[][]{Gen};
				int[] tempRef_DSAGLen2 = new int[]{DSAGLen};
				byte[][] tempRef_PubValue2 = new byte[][]{PubValue};
				int[] tempRef_DSAYLen2 = new int[]{DSAYLen};
				byte[][] tempRef_PrivValue2 = new byte[][]{PrivValue};
				int[] tempRef_DSAXLen2 = new int[]{DSAXLen};
				((TElDSAKeyMaterial)KeyMaterial).decodePrivateKey(Blob, 0,
					TSBInteger.assign(BlobSize), tempRef_P4, 0, tempRef_DSAPLen2, tempRef_Q4, 0, tempRef_DSAQLen2,
					tempRef_Gen2, 0, tempRef_DSAGLen2, tempRef_PubValue2, 0, tempRef_DSAYLen2, tempRef_PrivValue2, 0, tempRef_DSAXLen2);
				P = tempRef_P4[0];
				DSAPLen = tempRef_DSAPLen2[0];
				Q = tempRef_Q4[0];
				DSAQLen = tempRef_DSAQLen2[0];
				Gen = tempRef_Gen2[0];
				DSAGLen = tempRef_DSAGLen2[0];
				PubValue = tempRef_PubValue2[0];
				DSAYLen = tempRef_DSAYLen2[0];
				PrivValue = tempRef_PrivValue2[0];
				DSAXLen = tempRef_DSAXLen2[0];
				// After the second pass the arrays are set to the lengths it reported, so no
				// trailing bytes are carried into the MPIs.
				P = (byte[])system.fpc_setlength_dynarr_generic(P, new byte[DSAPLen], false, true);
				Q = (byte[])system.fpc_setlength_dynarr_generic(Q, new byte[DSAQLen], false, true);
				Gen = (byte[])system.fpc_setlength_dynarr_generic(Gen, new byte[DSAGLen], false, true);
				PubValue = (byte[])system.fpc_setlength_dynarr_generic(PubValue, new byte[DSAYLen], false, true);
				PrivValue = (byte[])system.fpc_setlength_dynarr_generic(PrivValue, new byte[DSAXLen], false, true);
				importKeyMaterial(KeyMaterial);
				if (FGenerationKM == null)
				{
					Object[] tempRef_KeyMaterial_3 = new Object[]{KeyMaterial};
					SBUtils.freeAndNil(tempRef_KeyMaterial_3);
					KeyMaterial = (TElPublicKeyMaterial)tempRef_KeyMaterial_3[0];
				}
				else
				{
					Object[] tempRef_FGenerationKM_3 = new Object[]{FGenerationKM};
					SBUtils.freeAndNil(tempRef_FGenerationKM_3);
					FGenerationKM = (TElPublicKeyMaterial)tempRef_FGenerationKM_3[0];
				}
				((TElPGPPublicKeyEntity)FKey).setDSAPublicPrime(
					SBPGPUtils.writeMPInt2(P));
				((TElPGPPublicKeyEntity)FKey).setDSAPublicGroupOrder(
					SBPGPUtils.writeMPInt2(Q));
				((TElPGPPublicKeyEntity)FKey).setDSAPublicGroupGenerator(
					SBPGPUtils.writeMPInt2(Gen));
				((TElPGPPublicKeyEntity)FKey).setDSAPublicKeyValue(
					SBPGPUtils.writeMPInt2(PubValue));
				// The public entity gets copies of the values just stored in FKey, so both hold
				// identical MPIs without sharing arrays.
				FPublicKey.FKey.setDSAPublicPrime(
					SBStrUtils.copy(((TElPGPPublicKeyEntity)FKey).getDSAPublicPrime()));
				FPublicKey.FKey.setDSAPublicGroupOrder(
					SBStrUtils.copy(((TElPGPPublicKeyEntity)FKey).getDSAPublicGroupOrder()));
				FPublicKey.FKey.setDSAPublicGroupGenerator(
					SBStrUtils.copy(((TElPGPPublicKeyEntity)FKey).getDSAPublicGroupGenerator()));
				FPublicKey.FKey.setDSAPublicKeyValue(
					SBStrUtils.copy(((TElPGPPublicKeyEntity)FKey).getDSAPublicKeyValue()));
				// The DSA secret part holds a single MPI, x, followed by the checksum.
				KeyData = SBPGPUtils.writeMPInt2(PrivValue);
				KeyDataSize = (KeyData == null ? 0 : KeyData.length);
				CheckSum = SBPGPUtils.calculateChecksum(KeyData) & 0xffff;
				KeyData = (byte[])system.fpc_setlength_dynarr_generic(KeyData, new byte[KeyDataSize + 2], false, true);
				KeyData[KeyDataSize] = (byte)(CheckSum >>> 8 & 0xff);
				KeyData[KeyDataSize + 1] = (byte)((CheckSum & 0xff) & 0xff);
				break;
			case 18:
			case 19:
				// ECDH and ECDSA
				if (FCurve == 0)
					// derive the curve from the key size
					ACurve = SBPGPUtils.pgpCurveByBits(Bits);
				else
					ACurve = FCurve;
				if (UseOldFormat)
					UseOldFormat = false;
				// Supplied EC material keeps its own curve, and no curve OID is set on it. The
				// curve OID written to both entities still comes from ACurve.
				if (FGenerationKM != null)
				{
					if (!(FGenerationKM instanceof TElECKeyMaterial))
						throw new EElPGPKeyException("Invalid data");
					KeyMaterial = FGenerationKM;
					((TElECKeyMaterial)KeyMaterial).endGenerate();
				}
				else
				{
					KeyMaterial = new TElECKeyMaterial();
					((TElECKeyMaterial)KeyMaterial).setCurveOID(SBPGPUtils.oidByPGPCurve(ACurve));
					((TElECKeyMaterial)KeyMaterial).generate();
				}
				importKeyMaterial(KeyMaterial);
				((TElPGPPublicKeyEntity)FKey).setECPublicKey(
					SBPGPUtils.writeMPInt2(((TElECKeyMaterial)KeyMaterial).getQ()));
				// The public MPI is encoded a second time rather than copied, giving the public
				// entity a separate array.
				FPublicKey.FKey.setECPublicKey(
					SBPGPUtils.writeMPInt2(((TElECKeyMaterial)KeyMaterial).getQ()));
				((TElPGPPublicKeyEntity)FKey).setCurveOID(SBPGPUtils.oidByPGPCurve(ACurve));
				// Read back from FKey so both entities carry the same OID value.
				FPublicKey.FKey.setCurveOID(((TElPGPPublicKeyEntity)FKey).getCurveOID());
				// Only algorithm 18 needs the KDF hash and key-wrap algorithm parameters; 19
				// leaves them unset.
				if (Algorithm == 18)
				{
					((TElPGPPublicKeyEntity)FKey).setKDFHashAlgorithm(
						(byte)(SBPGPUtils.hashAlgorithmByPGPCurve(ACurve) & 0xff));
					((TElPGPPublicKeyEntity)FKey).setKEKSymmetricAlgorithm(
						(byte)(SBPGPUtils.symmetricAlgorithmByPGPCurve(ACurve) & 0xff));
					FPublicKey.FKey.setKDFHashAlgorithm(
						(byte)(((TElPGPPublicKeyEntity)FKey).getKDFHashAlgorithm() & 0xff));
					FPublicKey.FKey.setKEKSymmetricAlgorithm(
						(byte)(((TElPGPPublicKeyEntity)FKey).getKEKSymmetricAlgorithm() & 0xff));
				}
				// The EC secret part is the single MPI d plus the checksum.
				KeyData = SBPGPUtils.writeMPInt2(((TElECKeyMaterial)KeyMaterial).getD());
				KeyDataSize = (KeyData == null ? 0 : KeyData.length);
				CheckSum = SBPGPUtils.calculateChecksum(KeyData) & 0xffff;
				KeyData = (byte[])system.fpc_setlength_dynarr_generic(KeyData, new byte[KeyDataSize + 2], false, true);
				KeyData[KeyDataSize] = (byte)(CheckSum >>> 8 & 0xff);
				KeyData[KeyDataSize + 1] = (byte)((CheckSum & 0xff) & 0xff);
				// Freed after getD, since the secret value is read from the material above.
				if (FGenerationKM == null)
				{
					Object[] tempRef_KeyMaterial_4 = new Object[]{KeyMaterial};
					SBUtils.freeAndNil(tempRef_KeyMaterial_4);
					KeyMaterial = (TElPublicKeyMaterial)tempRef_KeyMaterial_4[0];
				}
				else
				{
					Object[] tempRef_FGenerationKM_4 = new Object[]{FGenerationKM};
					SBUtils.freeAndNil(tempRef_FGenerationKM_4);
					FGenerationKM = (TElPublicKeyMaterial)tempRef_FGenerationKM_4[0];
				}
				break;
			default:
				throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");
			
			}
			// Entity key init
			FKey.setS2KUsage((byte)0);
			FKey.setIV(null);
			FKey.setSymmetricAlgorithm((byte)0);
			((TElPGPPublicKeyEntity)FKey).setTimestamp(SBPGPUtils.utcTime());
			// The public key takes its timestamp from the secret entity, so both carry the same
			// value from a single utcTime call.
			FPublicKey.setTimeStamp(((TElPGPPublicKeyEntity)FKey).getTimestamp());
			((TElPGPPublicKeyEntity)FKey).setExpires(Expires);
			FPublicKey.setExpires(Expires);
			((TElPGPPublicKeyEntity)FKey).setPublicKeyAlgorithm((byte)(Algorithm & 0xff));
			FPublicKey.FKey.setPublicKeyAlgorithm((byte)(Algorithm & 0xff));
			if (!UseOldFormat)
			{
				((TElPGPPublicKeyEntity)FKey).setVersion(4);
				FPublicKey.FKey.setVersion(4);
				// EC keys take the protection algorithms from the curve, matching the values
				// stored for algorithm 18. ACurve is 0 for every other algorithm.
				if ((Algorithm == 19) || (Algorithm == 18))
				{
					HshAlg = SBPGPUtils.hashAlgorithmByPGPCurve(ACurve);
					SymAlg = SBPGPUtils.symmetricAlgorithmByPGPCurve(ACurve);
				}
				else
				{
					SymAlg = 3;
					HshAlg = 2;
				}
			}
			else
			{
				((TElPGPPublicKeyEntity)FKey).setVersion(3);
				FPublicKey.FKey.setVersion(3);
				((TElPGPEntity)FKey).setOldPacket(true);
				((TElPGPEntity)FPublicKey.FKey).setOldPacket(true);
				SymAlg = 1;
				HshAlg = 1;
			}
			// KeyData now holds the secret MPIs followed by the 2-byte checksum.
			FKey.setEncryptedKey(KeyData);
			// Both keys are marked read-only before protection is applied, so a failure in
			// changeProtection still leaves them locked against a second generate.
			FReadOnly = true;
			FPublicKey.FReadOnly = true;
			// Protect key with the passphrase
			changeProtection(Password, TSBPGPProtectionType.ptNormal, SymAlg, HshAlg);
		}
		finally
		{
				// Free up memory
			releaseLock();
			byte[][] tempRef_KeyData = new byte[][]{KeyData};
			byte[][] tempRef_MPIntBuf = new byte[][]{MPIntBuf};
			byte[][] tempRef_Blob = new byte[][]{Blob};
			SBUtils.releaseArrays(tempRef_KeyData, tempRef_MPIntBuf, tempRef_Blob);
			KeyData = tempRef_KeyData[0];
			MPIntBuf = tempRef_MPIntBuf[0];
			Blob = tempRef_Blob[0];
			byte[][] tempRef_PubExp_ = new byte[][]{PubExp};
			byte[][] tempRef_Modulus_ = new byte[][]{Modulus};
			byte[][] tempRef_PrivExp_ = new byte[][]{PrivExp};
			byte[][] tempRef_P_ = new byte[][]{P};
			byte[][] tempRef_Q_ = new byte[][]{Q};
			byte[][] tempRef_Gen_ = new byte[][]{Gen};
			SBUtils.releaseArrays(tempRef_PubExp_, tempRef_Modulus_, tempRef_PrivExp_, tempRef_P_, tempRef_Q_, tempRef_Gen_);
			PubExp = tempRef_PubExp_[0];
			Modulus = tempRef_Modulus_[0];
			PrivExp = tempRef_PrivExp_[0];
			P = tempRef_P_[0];
			Q = tempRef_Q_[0];
			Gen = tempRef_Gen_[0];
			byte[][] tempRef_DP_ = new byte[][]{DP};
			byte[][] tempRef_DQ_ = new byte[][]{DQ};
			byte[][] tempRef_QInv_ = new byte[][]{QInv};
			byte[][] tempRef_PrivValue_ = new byte[][]{PrivValue};
			byte[][] tempRef_PubValue_ = new byte[][]{PubValue};
			SBUtils.releaseArrays(tempRef_DP_, tempRef_DQ_, tempRef_QInv_,
						tempRef_PrivValue_, tempRef_PubValue_);
			DP = tempRef_DP_[0];
			DQ = tempRef_DQ_[0];
			QInv = tempRef_QInv_[0];
			PrivValue = tempRef_PrivValue_[0];
			PubValue = tempRef_PubValue_[0];
		}
	}

}
