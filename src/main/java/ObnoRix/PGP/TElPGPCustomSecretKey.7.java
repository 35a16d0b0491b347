package ObnoRix.PGP;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElElGamalPublicKeyCrypto;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Base class for PGP secret keys. It signs with the key it holds and collects serialized packet
 * bytes through writePacketData.
 */
public class TElPGPCustomSecretKey extends TObject
{
	/**
	 * Collects the bytes written by writePacketData while a signature packet is saved. It is reset
	 * before each save and after its length is read.
	 */
	byte[] FPacketData;
	boolean FReadOnly;
	/**
	 * When set, sign frees FPreparedKM after use and sets it to null.
	 */
	protected boolean FDestroyPreparedKM;
	protected TElPublicKeyMaterial FKeyMaterial;

	/**
	 * Fills in the signature's fields and hash algorithm, hashes the serialized signature packet
	 * plus any version trailer, signs the digest, and stores the result as MPIs. A SignatureClass
	 * of 255 keeps the signature's current class. The caller's hash function is finalized by this
	 * call.
	 */
	public final void sign(TElHashFunction HashFunction, TElPGPSignature Signature, int SignatureClass)
	{
		try
		{
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		TSBPGPSignatureMaterial SigMaterial = new TSBPGPSignatureMaterial();
		byte[] HashData;
		byte[] Hash;
		byte[] Res;
		byte[] R;
		byte[] S;
		int cBodySize;
		int ResSize;
		int RSize;
		int SSize;
		TElPublicKeyMaterial KeyMaterial;
		TElRSAPublicKeyCrypto RSACrypto;
		TElDSAPublicKeyCrypto DSACrypto;
		TElECDSAPublicKeyCrypto ECDSACrypto;
		TElElGamalPublicKeyCrypto ElGamalCrypto;
		HashData = new byte[0];
		Hash = new byte[0];
		Res = new byte[0];
		R = new byte[0];
		S = new byte[0];
		cBodySize = 0;
		ResSize = 0;
		RSize = 0;
		SSize = 0;
		KeyMaterial = null;
		RSACrypto = null;
		DSACrypto = null;
		ECDSACrypto = null;
		ElGamalCrypto = null;
		setSignatureFields(Signature);
		Signature.setHashAlgorithm(SBPGPUtils.translateMDAlgorithmToPGP(HashFunction.getAlgorithm()));
		// 255 is the value that means "leave the class unchanged"; any other value is truncated to
		// one byte.
		if (SignatureClass != 255)
		{
			Signature.FSignature.setSignatureClass((byte)(SignatureClass & (int) 0xff));
		}
		// The lock covers the whole sequence of hashing, key selection and signing, so FPacketData
		// and FPreparedKM are not shared mid-call.
		acquireLock();
		try
		{
			if ((Signature.FSignature.getVersion() & (int) 0xff) == 4)
			{
				// The serialized signature packet is collected through writePacketData and hashed
				FPacketData = new byte[0];
				((FpcBaseProcVarType)((TElPGPEntity)Signature.FSignature).getOnWrite()).fpcDeepCopy(OldWriteHandler);
				((TElPGPEntity)Signature.FSignature).setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
				((TElPGPEntity)Signature.FSignature).setWriteFlags(9);
				((TElPGPEntity)Signature.FSignature).save(null, null);
				((TElPGPEntity)Signature.FSignature).setWriteFlags(0);
				((TElPGPEntity)Signature.FSignature).setOnWrite(OldWriteHandler);
				HashFunction.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
				// The array is sized for the six-byte v4 trailer written below.
				HashData = (byte[])system.fpc_setlength_dynarr_generic(HashData, new byte[6], false, true);
				// The length must be read before FPacketData is cleared on the next line, or the
				// trailer would record 0.
				cBodySize = (FPacketData != null) ? FPacketData.length : 0;
				FPacketData = new byte[0];
				// Trailer: version, 0xFF, big-endian length of the hashed packet data
				HashData[0] = (byte)4;
				HashData[1] = (byte)255;
				// For a 300-byte body (0x0000012C), the trailer bytes are 04 FF 00 00 01 2C.
				HashData[2] = (byte)((cBodySize >>> 24) & (int) 0xff);
				HashData[3] = (byte)(((cBodySize >>> 16) & (int) 0xff) & (int)0xff);
				HashData[4] = (byte)(((cBodySize >>> 8) & (int) 0xff) & (int)0xff);
				HashData[5] = (byte)((cBodySize & (int) 0xff) & (int)0xff);
				HashFunction.update(HashData, 0, 6);
			}
			else
			{
				// Versions 2 and 3 hash only the packet data, with no length trailer.
				if ((((Signature.FSignature.getVersion() & (int) 0xff) == 3) || ((Signature.FSignature.getVersion() & (int) 0xff) == 2)))
				{
					FPacketData = new byte[0];
					((FpcBaseProcVarType)((TElPGPEntity)Signature.FSignature).getOnWrite()).fpcDeepCopy(OldWriteHandler);
					((TElPGPEntity)Signature.FSignature).setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
					((TElPGPEntity)Signature.FSignature).setWriteFlags(9);
					((TElPGPEntity)Signature.FSignature).save(null, null);
					((TElPGPEntity)Signature.FSignature).setWriteFlags(0);
					((TElPGPEntity)Signature.FSignature).setOnWrite(OldWriteHandler);
					HashFunction.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
				}
				else
				{
					// Any other version fails before the digest is finalized and before any key
					// material is touched.
					throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
				}
			}
			{
				TElHashFunction[] tempRef_HashFunction = new TElHashFunction[1];
				tempRef_HashFunction[0] = HashFunction;
				// mdFinalize takes the hash function by reference, so the possibly replaced
				// instance is read back.
				Hash = SBPGPMD.mdFinalize(tempRef_HashFunction);
				HashFunction = tempRef_HashFunction[0];
			}
			((TElPGPSignatureEntity)Signature.FSignature).setLeftBits((short) ((short) ((((Hash[0] & (int) 0xff)) << 8) + ((Hash[1] & (int) 0xff)))));
			// The prefix test reads the algorithm from FKey, while the switch below uses
			// getPublicKeyAlgorithm(). Both must report 1 or 3 for RSA input to carry the prefix.
			if ((((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm() & (int) 0xff) == 1 || (((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm() & (int) 0xff) == 3)
			{
				{
					Hash = SBPGPUtils.addPKCS1Prefix(Hash, Signature.getHashAlgorithm());
				}
			}
			SSize = 0;
			ResSize = 0;
			RSize = 0;
			switch (getPublicKeyAlgorithm())
			{
				case 1 :
				case 3 :
					// Unlocked material in FKeyMaterial is used directly. Otherwise a copy is
					// exported, and the finally block frees it.
					if (FKeyMaterial != null && FKeyMaterial.getSecretKey())
					{
						KeyMaterial = FKeyMaterial;
					}
					else
					{
						KeyMaterial = exportKeyMaterial(false);
					}

					RSACrypto = new TElRSAPublicKeyCrypto(0, null);
					RSACrypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
					// The algorithm prefix was already added above, so it is turned off here to
					// avoid adding it twice.
					RSACrypto.setUseAlgorithmPrefix(false);
					RSACrypto.setInputIsHash(true);
					RSACrypto.setKeyMaterial(KeyMaterial);

					try
					{
						// This is a two-pass call. The first call, with a size of 0, returns the
						// size needed; the second fills Res. Res is then trimmed to the size
						// actually written.
						ResSize = 0;
						ResSize = RSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, Res, 0, ResSize);
						Res = (byte[])system.fpc_setlength_dynarr_generic(Res, new byte[ResSize], false, true);
						ResSize = RSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, Res, 0, ResSize);
						Res = (byte[])system.fpc_setlength_dynarr_generic(Res, new byte[ResSize], false, true);
					}
					finally
					{
						{
							Object[] tempRef_RSACrypto = new Object[1];
							tempRef_RSACrypto[0] = RSACrypto;
							SBUtils.freeAndNil(tempRef_RSACrypto);
							RSACrypto = (TElRSAPublicKeyCrypto)tempRef_RSACrypto[0];
						}
						// FKeyMaterial belongs to this object and is never freed here. Only
						// material exported for this call is released.
						if (FKeyMaterial != KeyMaterial)
						{
							Object[] tempRef_KeyMaterial = new Object[1];
							tempRef_KeyMaterial[0] = KeyMaterial;
							SBUtils.freeAndNil(tempRef_KeyMaterial);
							KeyMaterial = (TElPublicKeyMaterial)tempRef_KeyMaterial[0];
						}
					}

					// RSA yields one value, written as a single MPI. DSA, ECDSA and ElGamal store
					// R and S as two MPIs.
					SigMaterial.Value0 = SBPGPUtils.writeMPInt2(Res);

					break;
				// Algorithms 2, 16 and 18 are rejected for signing.
				case 2 :
				case 16 :
				case 18 :
					throw new EElPGPUnsupportedAlgorithmException("Invalid signing algorithm");
				case 17 :
					// Prepared key material takes priority over FKeyMaterial. It must match the
					// algorithm's material type, or the call throws before any crypto object is
					// created.
					if (FPreparedKM != null)
					{
						if (FPreparedKM instanceof TElDSAKeyMaterial)
						{
							KeyMaterial = FPreparedKM;
							exportSecretKeyMaterial(KeyMaterial);
						}
						else
						{
							throw new EElPGPInvalidOperationException("Invalid PGP key data");
						}
					}
					else
					{
						if (FKeyMaterial != null && FKeyMaterial.getSecretKey())
						{
							KeyMaterial = FKeyMaterial;
						}
						else
						{
							KeyMaterial = exportKeyMaterial(false);
						}
					}

					DSACrypto = new TElDSAPublicKeyCrypto(4, null);
					DSACrypto.setInputIsHash(true);
					DSACrypto.setKeyMaterial(KeyMaterial);

					try
					{
						ResSize = 0;
						ResSize = DSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, Res, 0, ResSize);
						Res = (byte[])system.fpc_setlength_dynarr_generic(Res, new byte[ResSize], false, true);
						ResSize = DSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, Res, 0, ResSize);
						Res = (byte[])system.fpc_setlength_dynarr_generic(Res, new byte[ResSize], false, true);
						RSize = 0;
						SSize = 0;

						{
							byte[][] tempRef_R = new byte[1][];
							system.fpc_initialize_array_dynarr(tempRef_R, 0);
							tempRef_R[0] = R;
							int[] tempRef_RSize = new int[1];
							tempRef_RSize[0] = RSize;
							byte[][] tempRef_S = new byte[1][];
							system.fpc_initialize_array_dynarr(tempRef_S, 0);
							tempRef_S[0] = S;
							int[] tempRef_SSize = new int[1];
							tempRef_SSize[0] = SSize;
							// decodeSignature is also two-pass. The first call reports RSize and
							// SSize, R and S are sized to match, and the second call fills them.
							DSACrypto.decodeSignature(Res, 0, ResSize, tempRef_R, 0, tempRef_RSize, tempRef_S, 0, tempRef_SSize);
							R = tempRef_R[0];
							RSize = tempRef_RSize[0];
							S = tempRef_S[0];
							SSize = tempRef_SSize[0];
						}

						R = (byte[])system.fpc_setlength_dynarr_generic(R, new byte[RSize], false, true);
						S = (byte[])system.fpc_setlength_dynarr_generic(S, new byte[SSize], false, true);

						{
							byte[][] tempRef_R2 = new byte[1][];
							system.fpc_initialize_array_dynarr(tempRef_R2, 0);
							tempRef_R2[0] = R;
							int[] tempRef_RSize2 = new int[1];
							tempRef_RSize2[0] = RSize;
							byte[][] tempRef_S2 = new byte[1][];
							system.fpc_initialize_array_dynarr(tempRef_S2, 0);
							tempRef_S2[0] = S;
							int[] tempRef_SSize2 = new int[1];
							tempRef_SSize2[0] = SSize;
							DSACrypto.decodeSignature(Res, 0, ResSize, tempRef_R2, 0, tempRef_RSize2, tempRef_S2, 0, tempRef_SSize2);
							R = tempRef_R2[0];
							RSize = tempRef_RSize2[0];
							S = tempRef_S2[0];
							SSize = tempRef_SSize2[0];
						}

					}
					finally
					{
						{
							Object[] tempRef_DSACrypto = new Object[1];
							tempRef_DSACrypto[0] = DSACrypto;
							SBUtils.freeAndNil(tempRef_DSACrypto);
							DSACrypto = (TElDSAPublicKeyCrypto)tempRef_DSACrypto[0];
						}
						// Prepared material is freed only when FDestroyPreparedKM is set.
						// Otherwise, material that was exported only for this call is freed, and
						// material held in FKeyMaterial is kept.
						if (FDestroyPreparedKM && FPreparedKM != null)
						{
							Object[] tempRef_FPreparedKM = new Object[1];
							tempRef_FPreparedKM[0] = FPreparedKM;
							SBUtils.freeAndNil(tempRef_FPreparedKM);
							FPreparedKM = (TElPublicKeyMaterial)tempRef_FPreparedKM[0];
						}
						else
						{
							// When prepared material exists but is not to be destroyed, neither it
							// nor KeyMaterial is freed, because both refer to the same object.
							if (FPreparedKM == null && FKeyMaterial != KeyMaterial)
							{
								Object[] tempRef_KeyMaterial = new Object[1];
								tempRef_KeyMaterial[0] = KeyMaterial;
								SBUtils.freeAndNil(tempRef_KeyMaterial);
								KeyMaterial = (TElPublicKeyMaterial)tempRef_KeyMaterial[0];
							}
						}
					}

					SigMaterial.Value0 = SBPGPUtils.writeMPInt2(R);
					SigMaterial.Value1 = SBPGPUtils.writeMPInt2(S);

					break;
				case 19 :
					if (FPreparedKM != null)
					{
						if (FPreparedKM instanceof TElECKeyMaterial)
						{
							KeyMaterial = FPreparedKM;
							exportSecretKeyMaterial(KeyMaterial);
						}
						else
						{
							throw new EElPGPInvalidOperationException("Invalid PGP key data");
						}
					}
					else
					{
						if (FKeyMaterial != null && FKeyMaterial.getSecretKey())
						{
							KeyMaterial = FKeyMaterial;
						}
						else
						{
							KeyMaterial = exportKeyMaterial(false);
						}
					}

					ECDSACrypto = new TElECDSAPublicKeyCrypto(15, null);
					ECDSACrypto.setInputIsHash(true);
					ECDSACrypto.setKeyMaterial(KeyMaterial);

					try
					{
						ResSize = 0;
						ResSize = ECDSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, Res, 0, ResSize);
						Res = (byte[])system.fpc_setlength_dynarr_generic(Res, new byte[ResSize], false, true);
						ResSize = ECDSACrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, Res, 0, ResSize);
						Res = (byte[])system.fpc_setlength_dynarr_generic(Res, new byte[ResSize], false, true);
						RSize = 0;
						SSize = 0;

						{
							byte[][] tempRef_R3 = new byte[1][];
							system.fpc_initialize_array_dynarr(tempRef_R3, 0);
							tempRef_R3[0] = R;
							int[] tempRef_RSize3 = new int[1];
							tempRef_RSize3[0] = RSize;
							byte[][] tempRef_S3 = new byte[1][];
							system.fpc_initialize_array_dynarr(tempRef_S3, 0);
							tempRef_S3[0] = S;
							int[] tempRef_SSize3 = new int[1];
							tempRef_SSize3[0] = SSize;
							ECDSACrypto.decodeSignature(Res, 0, ResSize, tempRef_R3, 0, tempRef_RSize3, tempRef_S3, 0, tempRef_SSize3);
							R = tempRef_R3[0];
							RSize = tempRef_RSize3[0];
							S = tempRef_S3[0];
							SSize = tempRef_SSize3[0];
						}

						R = (byte[])system.fpc_setlength_dynarr_generic(R, new byte[RSize], false, true);
						S = (byte[])system.fpc_setlength_dynarr_generic(S, new byte[SSize], false, true);

						{
							byte[][] tempRef_R4 = new byte[1][];
							system.fpc_initialize_array_dynarr(tempRef_R4, 0);
							tempRef_R4[0] = R;
							int[] tempRef_RSize4 = new int[1];
							tempRef_RSize4[0] = RSize;
							byte[][] tempRef_S4 = new byte[1][];
							system.fpc_initialize_array_dynarr(tempRef_S4, 0);
							tempRef_S4[0] = S;
							int[] tempRef_SSize4 = new int[1];
							tempRef_SSize4[0] = SSize;
							ECDSACrypto.decodeSignature(Res, 0, ResSize, tempRef_R4, 0, tempRef_RSize4, tempRef_S4, 0, tempRef_SSize4);
							R = tempRef_R4[0];
							RSize = tempRef_RSize4[0];
							S = tempRef_S4[0];
							SSize = tempRef_SSize4[0];
						}

					}
					finally
					{
						{
							Object[] tempRef_ECDSACrypto = new Object[1];
							tempRef_ECDSACrypto[0] = ECDSACrypto;
							SBUtils.freeAndNil(tempRef_ECDSACrypto);
							ECDSACrypto = (TElECDSAPublicKeyCrypto)tempRef_ECDSACrypto[0];
						}
						if (FDestroyPreparedKM && FPreparedKM != null)
						{
							Object[] tempRef_FPreparedKM = new Object[1];
							tempRef_FPreparedKM[0] = FPreparedKM;
							SBUtils.freeAndNil(tempRef_FPreparedKM);
							FPreparedKM = (TElPublicKeyMaterial)tempRef_FPreparedKM[0];
						}
						else
						{
							if (FPreparedKM == null && FKeyMaterial != KeyMaterial)
							{
								Object[] tempRef_KeyMaterial = new Object[1];
								tempRef_KeyMaterial[0] = KeyMaterial;
								SBUtils.freeAndNil(tempRef_KeyMaterial);
								KeyMaterial = (TElPublicKeyMaterial)tempRef_KeyMaterial[0];
							}
						}
					}

					SigMaterial.Value0 = SBPGPUtils.writeMPInt2(R);
					SigMaterial.Value1 = SBPGPUtils.writeMPInt2(S);

					break;
				case 20 :
					if (FPreparedKM != null)
					{
						if (FPreparedKM instanceof TElElGamalKeyMaterial)
						{
							KeyMaterial = FPreparedKM;
							exportSecretKeyMaterial(KeyMaterial);
						}
						else
						{
							throw new EElPGPInvalidOperationException("Invalid PGP key data");
						}
					}
					else
					{
						// Case 20 never reuses FKeyMaterial, so without prepared material the key
						// is always exported.
						KeyMaterial = exportKeyMaterial(false);
					}

					ElGamalCrypto = new TElElGamalPublicKeyCrypto(14, null);
					ElGamalCrypto.setInputIsHash(true);
					ElGamalCrypto.setKeyMaterial(KeyMaterial);

					try
					{
						ResSize = 0;
						ResSize = ElGamalCrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, Res, 0, ResSize);
						Res = (byte[])system.fpc_setlength_dynarr_generic(Res, new byte[ResSize], false, true);
						ResSize = ElGamalCrypto.signDetached(Hash, 0, (Hash != null) ? Hash.length : 0, Res, 0, ResSize);
						Res = (byte[])system.fpc_setlength_dynarr_generic(Res, new byte[ResSize], false, true);
						RSize = 0;
						SSize = 0;

						{
							byte[][] tempRef_R5 = new byte[1][];
							system.fpc_initialize_array_dynarr(tempRef_R5, 0);
							tempRef_R5[0] = R;
							int[] tempRef_RSize5 = new int[1];
							tempRef_RSize5[0] = RSize;
							byte[][] tempRef_S5 = new byte[1][];
							system.fpc_initialize_array_dynarr(tempRef_S5, 0);
							tempRef_S5[0] = S;
							int[] tempRef_SSize5 = new int[1];
							tempRef_SSize5[0] = SSize;
							// ElGamal splits its output with decodeResult instead of
							// decodeSignature, using the same two-pass sizing.
							ElGamalCrypto.decodeResult(Res, 0, ResSize, tempRef_R5, 0, tempRef_RSize5, tempRef_S5, 0, tempRef_SSize5);
							R = tempRef_R5[0];
							RSize = tempRef_RSize5[0];
							S = tempRef_S5[0];
							SSize = tempRef_SSize5[0];
						}

						R = (byte[])system.fpc_setlength_dynarr_generic(R, new byte[RSize], false, true);
						S = (byte[])system.fpc_setlength_dynarr_generic(S, new byte[SSize], false, true);

						{
							byte[][] tempRef_R6 = new byte[1][];
							system.fpc_initialize_array_dynarr(tempRef_R6, 0);
							tempRef_R6[0] = R;
							int[] tempRef_RSize6 = new int[1];
							tempRef_RSize6[0] = RSize;
							byte[][] tempRef_S6 = new byte[1][];
							system.fpc_initialize_array_dynarr(tempRef_S6, 0);
							tempRef_S6[0] = S;
							int[] tempRef_SSize6 = new int[1];
							tempRef_SSize6[0] = SSize;
							ElGamalCrypto.decodeResult(Res, 0, ResSize, tempRef_R6, 0, tempRef_RSize6, tempRef_S6, 0, tempRef_SSize6);
							R = tempRef_R6[0];
							RSize = tempRef_RSize6[0];
							S = tempRef_S6[0];
							SSize = tempRef_SSize6[0];
						}

					}
					finally
					{
						{
							Object[] tempRef_ElGamalCrypto = new Object[1];
							tempRef_ElGamalCrypto[0] = ElGamalCrypto;
							SBUtils.freeAndNil(tempRef_ElGamalCrypto);
							ElGamalCrypto = (TElElGamalPublicKeyCrypto)tempRef_ElGamalCrypto[0];
						}
						if (FDestroyPreparedKM && FPreparedKM != null)
						{
							Object[] tempRef_FPreparedKM = new Object[1];
							tempRef_FPreparedKM[0] = FPreparedKM;
							SBUtils.freeAndNil(tempRef_FPreparedKM);
							FPreparedKM = (TElPublicKeyMaterial)tempRef_FPreparedKM[0];
						}
						else
						{
							// Because case 20 never takes FKeyMaterial, the exported material is
							// freed whenever no prepared material is set.
							if (FPreparedKM == null)
							{
								Object[] tempRef_KeyMaterial = new Object[1];
								tempRef_KeyMaterial[0] = KeyMaterial;
								SBUtils.freeAndNil(tempRef_KeyMaterial);
								KeyMaterial = (TElPublicKeyMaterial)tempRef_KeyMaterial[0];
							}
						}
					}

					SigMaterial.Value0 = SBPGPUtils.writeMPInt2(R);
					SigMaterial.Value1 = SBPGPUtils.writeMPInt2(S);

					break;
				default :
					throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");
			}

			// The material is attached, and the signature made read-only, only when signing
			// succeeds. A failure leaves it writable.
			Signature.FSignature.setSignatureMaterial(SigMaterial);
			Signature.FReadOnly = true;
		}
		finally
		{
			// The lock is released, and the temporary buffers are released, on both success and
			// failure.
			releaseLock();

			{
				byte[][] tempRef_HashData = new byte[1][];
				system.fpc_initialize_array_dynarr(tempRef_HashData, 0);
				tempRef_HashData[0] = HashData;
				byte[][] tempRef_Hash = new byte[1][];
				system.fpc_initialize_array_dynarr(tempRef_Hash, 0);
				tempRef_Hash[0] = Hash;
				byte[][] tempRef_Res = new byte[1][];
				system.fpc_initialize_array_dynarr(tempRef_Res, 0);
				tempRef_Res[0] = Res;
				byte[][] tempRef_R7 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempRef_R7, 0);
				tempRef_R7[0] = R;
				byte[][] tempRef_S7 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempRef_S7, 0);
				tempRef_S7[0] = S;
				// The digest, trailer and signature buffers are handed to releaseArrays so they do
				// not outlive the call.
				SBUtils.releaseArrays(tempRef_HashData, tempRef_Hash, tempRef_Res, tempRef_R7, tempRef_S7);
				HashData = tempRef_HashData[0];
				Hash = tempRef_Hash[0];
				Res = tempRef_Res[0];
				R = tempRef_R7[0];
				S = tempRef_S7[0];
			}

		}
		}
		catch (Throwable undeclared$)
		{
			// Every Throwable, including checked ones such as those from Class.forName, is passed
			// through rethrow$.
			throw rethrow$(undeclared$);
		}

	}
	protected TElPGPSecretKeyEntity FKey;
	/**
	 * Optional key material set before signing. For algorithms 17, 19 and 20 it is used instead of
	 * FKeyMaterial.
	 */
	protected TElPublicKeyMaterial FPreparedKM = null;
}
