package ObnoRix.PGP;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAESSymmetricCrypto;
import ObnoRix.Base.TElECDHPublicKeyCrypto;
import ObnoRix.Base.TElElGamalPublicKeyCrypto;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPCustomSecretKey extends TObject
{
	protected TElPGPSecretKeyEntity FKey;
	protected TElPublicKeyMaterial FKeyMaterial;
	/**
	 * Recovers the session-key block from a public-key encrypted session key packet, choosing the
	 * scheme by this key's algorithm identifier. Any unlisted identifier throws
	 * EElPGPUnsupportedAlgorithmException.
	 */
	public final byte[] decrypt(TSBPGPEncryptedSymmetricKey eData)
	{
		byte[] result = new byte[0];
		TElPublicKeyCrypto crypto;
		short blockType;
		byte[] mpInt = new byte[0];
		int mSize = 0;
		byte[] m = new byte[0];
		TElPublicKeyMaterial keyMaterial;
		int resSize = 0;
		int aSize = 0;
		int bSize = 0;
		byte[] buf = new byte[0];
		byte[] res = new byte[0];
		byte[] fP = new byte[0];
		byte[] c = new byte[0];
		byte[] p = new byte[0];
		TElSymmetricCrypto aESCrypto = null;
		TElSymmetricKeyMaterial aESKey = null;
		int i = 0;
		int j = 0;
		int k = 0;
		int n = 0;
		TElHashFunction hashFunction = null;
		fP = new byte[0];
		try
		{
			crypto = null;
			blockType = 0;
			mpInt = SBUtils.emptyArray();
			switch (getPublicKeyAlgorithm())
			{
				case 1:
				case 2:
				{
					mpInt = eData.Value0;
					// Each MPI starts with a two-byte length header, so the value is read from
					// offset 2 and is two bytes shorter than mpIntSize.
					mSize = SBPGPUtils.mpIntSize(mpInt, 0, (mpInt != null ? mpInt.length : 0)) - 2;
					m = SBUtils.subArray(mpInt, 2, mSize);
					// Cached material is reused only when it holds the secret part. Otherwise a
					// temporary copy is exported, and this method owns it.
					if (FKeyMaterial != null && FKeyMaterial.getSecretKey())
						keyMaterial = FKeyMaterial;
					else
						keyMaterial = exportKeyMaterial(false);
					crypto = new TElRSAPublicKeyCrypto(0, null);
					((TElRSAPublicKeyCrypto)crypto).setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
					((TElRSAPublicKeyCrypto)crypto).setUseAlgorithmPrefix(true);
					((TElRSAPublicKeyCrypto)crypto).setKeyMaterial(keyMaterial);
					try
					{
						resSize = 0;
						// The first call, with a zero-length output, only reports the needed size.
						// The second call fills the buffer, and the final resize trims it to the
						// length actually written.
						resSize = crypto.decrypt(m, 0, mSize, result, 0, resSize);
						result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[resSize], false, true);
						resSize = crypto.decrypt(m, 0, mSize, result, 0, resSize);
						result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[resSize], false, true);
					}
					finally
					{
						{
							Object[] aCrypto = new Object[1];
							aCrypto[0] = crypto;
							SBUtils.freeAndNil(aCrypto);
							crypto = (TElPublicKeyCrypto)aCrypto[0];
						}
						// Only exported material is freed. FKeyMaterial stays owned by this
						// object.
						if (FKeyMaterial != keyMaterial)
						{
							Object[] aKeyMaterial = new Object[1];
							aKeyMaterial[0] = keyMaterial;
							SBUtils.freeAndNil(aKeyMaterial);
							keyMaterial = (TElPublicKeyMaterial)aKeyMaterial[0];
						}
					}
					break;
				}
				case 3:
				case 17:
					throw new EElPGPUnsupportedAlgorithmException("Invalid encryption algorithm");
				
				case 16:
				case 20:
				{
					aSize = SBPGPUtils.mpIntSize(eData.Value0, 0, (eData.Value0 != null ? eData.Value0.length : 0)) - 2;
					bSize = SBPGPUtils.mpIntSize(eData.Value1, 0, (eData.Value1 != null ? eData.Value1.length : 0)) - 2;
					if (FKeyMaterial != null && FKeyMaterial.getSecretKey())
						keyMaterial = FKeyMaterial;
					else
						keyMaterial = exportKeyMaterial(false);
					crypto = new TElElGamalPublicKeyCrypto(14, null);
					((TElElGamalPublicKeyCrypto)crypto).setKeyMaterial(keyMaterial);
					try
					{
						// encodeResult uses the same size-then-fill pattern as decrypt, combining
						// both MPIs into one buffer.
						resSize = 0;
						{
							byte[][] aBuf = new byte[1][];
							system.fpc_initialize_array_dynarr(aBuf, 0);
							aBuf[0] = buf;
							int[] aResSize = new int[1];
							aResSize[0] = resSize;
							((TElElGamalPublicKeyCrypto)crypto).encodeResult(eData.Value0, 2, aSize, eData.Value1, 2, bSize, aBuf, 0, aResSize);
							buf = aBuf[0];
							resSize = aResSize[0];
						}
						buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[resSize], false, true);
						{
							byte[][] aBuf = new byte[1][];
							system.fpc_initialize_array_dynarr(aBuf, 0);
							aBuf[0] = buf;
							int[] aResSize = new int[1];
							aResSize[0] = resSize;
							((TElElGamalPublicKeyCrypto)crypto).encodeResult(eData.Value0, 2, aSize, eData.Value1, 2, bSize, aBuf, 0, aResSize);
							buf = aBuf[0];
							resSize = aResSize[0];
						}
						buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[resSize], false, true);
						resSize = 0;
						resSize = crypto.decrypt(buf, 0, (buf != null ? buf.length : 0), res, 0, resSize);
						res = (byte[])system.fpc_setlength_dynarr_generic(res, new byte[resSize], false, true);
						resSize = crypto.decrypt(buf, 0, (buf != null ? buf.length : 0), res, 0, resSize);
						res = (byte[])system.fpc_setlength_dynarr_generic(res, new byte[resSize], false, true);
					}
					finally
					{
						{
							Object[] aCrypto = new Object[1];
							aCrypto[0] = crypto;
							SBUtils.freeAndNil(aCrypto);
							crypto = (TElPublicKeyCrypto)aCrypto[0];
						}
						if (FKeyMaterial != keyMaterial)
						{
							Object[] aKeyMaterial = new Object[1];
							aKeyMaterial[0] = keyMaterial;
							SBUtils.freeAndNil(aKeyMaterial);
							keyMaterial = (TElPublicKeyMaterial)aKeyMaterial[0];
						}
					}
					{
						byte[] aBlockType = new byte[1];
						aBlockType[0] = (byte)blockType;
						// blockType is passed in and out through a one-element array. Any padding
						// block type other than 2 is rejected.
						result = SBPGPUtils.unformatPKCS1(res, aBlockType);
						blockType = (short)(aBlockType[0] & 255);
					}
					if (blockType != 2)
					{
						Object[] loc1 = new Object[1];
						loc1[0] = (int)blockType;
						throw new EElPGPException(SBStrUtils.format("Unexpected block type: [%d]", loc1));
					}
					break;
				}
				case 18:
				{
					// The KEK comes from a single hash output truncated to its key size, so that
					// key may not be longer than the KDF digest. The wrapped key must also be a
					// whole number of 8-byte blocks.
					if (SBPGPUtils.skGetKeySize(((TElPGPPublicKeyEntity)FKey).getKEKSymmetricAlgorithm() & 255) <= SBPGPMD.mdGetDigestSize(((TElPGPPublicKeyEntity)FKey).getKDFHashAlgorithm() & 255))
						if (((eData.Value1 != null ? eData.Value1.length : 0) & 7) == 0)
						{
							mpInt = eData.Value0;
							mSize = SBPGPUtils.mpIntSize(mpInt, 0, (mpInt != null ? mpInt.length : 0)) - 2;
							m = SBUtils.subArray(mpInt, 2, mSize);
							if (FKeyMaterial != null && FKeyMaterial.getSecretKey())
								keyMaterial = FKeyMaterial;
							else
								keyMaterial = exportKeyMaterial(false);
							crypto = new TElECDHPublicKeyCrypto(29705, null);
							((TElECDHPublicKeyCrypto)crypto).setKeyMaterial(keyMaterial);
							try
							{
								resSize = 0;
								resSize = crypto.decrypt(m, 0, mSize, result, 0, resSize);
								result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[resSize], false, true);
								resSize = crypto.decrypt(m, 0, mSize, result, 0, resSize);
								result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[resSize], false, true);
							}
							finally
							{
								{
									Object[] aCrypto = new Object[1];
									aCrypto[0] = crypto;
									SBUtils.freeAndNil(aCrypto);
									crypto = (TElPublicKeyCrypto)aCrypto[0];
								}
								if (FKeyMaterial != keyMaterial)
								{
									Object[] aKeyMaterial = new Object[1];
									aKeyMaterial[0] = keyMaterial;
									SBUtils.freeAndNil(aKeyMaterial);
									keyMaterial = (TElPublicKeyMaterial)aKeyMaterial[0];
								}
							}
							// KDF parameters: curve OID, algorithm ids, sender label and key fingerprint
							mSize = ((TElPGPPublicKeyEntity)FKey).getCurveOID() != null ? ((TElPGPPublicKeyEntity)FKey).getCurveOID().length : 0;
							// Layout for a 10-byte OID: m is 56 bytes. Byte 0 is the OID length,
							// bytes 1..10 hold the OID, byte 11 the algorithm, bytes 12..15 are 03
							// 01 hash KEK, bytes 16..35 the 20-byte sender string, and bytes
							// 36..55 the fingerprint.
							m = (byte[])system.fpc_setlength_dynarr_generic(m, new byte[16 + 4 + mSize + 26], false, true);
							m[0] = (byte)(mSize & 255);
							SBUtils.sbMove(((TElPGPPublicKeyEntity)FKey).getCurveOID(), 0, m, 1, mSize);
							m[mSize + 1] = (byte)(((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm() & 255);
							m[mSize + 2] = 3;
							m[mSize + 3] = 1;
							m[mSize + 4] = (byte)(((TElPGPPublicKeyEntity)FKey).getKDFHashAlgorithm() & 255);
							m[mSize + 5] = (byte)(((TElPGPPublicKeyEntity)FKey).getKEKSymmetricAlgorithm() & 255);
							buf = SBUtils.bytesOfString("Anonymous Sender    ");
							SBUtils.sbMove(buf, 0, m, mSize + 6, 20);
							fP = keyFP();
							SBUtils.sbMove(fP, 0, m, mSize + 16 + 10, 20);
							// counter value for the single-pass KDF
							buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[4], false, true);
							buf[0] = 0;
							buf[1] = 0;
							buf[2] = 0;
							buf[3] = 1;
							{
								TElHashFunction[] aHashFunction = new TElHashFunction[1];
								SBPGPMD.mdInitialize(aHashFunction, ((TElPGPPublicKeyEntity)FKey).getKDFHashAlgorithm() & 255);
								hashFunction = aHashFunction[0];
							}
							// The hash input order is counter, then the decrypted shared value
							// held in result, then the parameter block.
							hashFunction.update(buf, 0, 4);
							hashFunction.update(result, 0, (result != null ? result.length : 0));
							hashFunction.update(m, 0, (m != null ? m.length : 0));
							{
								TElHashFunction[] aHashFunction = new TElHashFunction[1];
								aHashFunction[0] = hashFunction;
								m = SBPGPMD.mdFinalize(aHashFunction);
								hashFunction = aHashFunction[0];
							}
							// The digest is cut down to the KEK key size. The check above
							// guarantees it is at least that long.
							mSize = SBPGPUtils.skGetKeySize(((TElPGPPublicKeyEntity)FKey).getKEKSymmetricAlgorithm() & 255);
							m = (byte[])system.fpc_setlength_dynarr_generic(m, new byte[mSize], false, true);
							mpInt = eData.Value1;
							aESKey = new TElSymmetricKeyMaterial(null);
							aESCrypto = new TElAESSymmetricCrypto(SBPGPUtils.translateSKAlgorithmFromPGP(((TElPGPPublicKeyEntity)FKey).getKEKSymmetricAlgorithm() & 255), TSBSymmetricCryptoMode.cmECB, null);
							aESCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
							try
							{
								aESKey.setKey(m);
								aESCrypto.setKeyMaterial(aESKey);
								aESCrypto.initializeDecryption();
								// n counts the 64-bit data blocks after the leading check block. A
								// 40-byte input gives n = 4.
								n = ((mpInt != null ? mpInt.length : 0) >>> 3) - 1;
								c = (byte[])system.fpc_setlength_dynarr_generic(c, new byte[16], false, true);
								p = (byte[])system.fpc_setlength_dynarr_generic(p, new byte[16], false, true);
								// buf refers to eData.Value1 itself, so the unwrap overwrites the
								// caller's array in place.
								buf = eData.Value1;
								// AES key unwrap of the session key
								for (j = 5; j >= 0; j--)
								{
									for (i = n; i >= 1; i--)
									{
										SBUtils.sbMove(buf, 0, c, 0, 8);
										SBUtils.sbMove(buf, i << 3, c, 8, 8);
										// The step counter n*j + i runs from 6n down to 1 (24..1
										// for n = 4). Only its low 32 bits are XORed, big-endian,
										// into bytes 4..7 of the check block.
										k = i + n * j;
										c[4] = (byte)((c[4] & 255 ^ (k >>> 24 & 255)) & 255);
										c[5] = (byte)((c[5] & 255 ^ (k >>> 16 & 255)) & 255);
										c[6] = (byte)((c[6] & 255 ^ (k >>> 8 & 255)) & 255);
										c[7] = (byte)((c[7] & 255 ^ (k & 255)) & 255);
										// k is reused here as the output length for one 16-byte
										// ECB block.
										k = 16;
										{
											byte[][] aP = new byte[1][];
											system.fpc_initialize_array_dynarr(aP, 0);
											aP[0] = p;
											aESCrypto.decrypt(c, 0, 16, aP, 0, k);
											p = aP[0];
										}
										SBUtils.sbMove(p, 0, buf, 0, 8);
										SBUtils.sbMove(p, 8, buf, i << 3, 8);
									}
								}
								k = 0;
								{
									byte[][] aP = new byte[1][];
									system.fpc_initialize_array_dynarr(aP, 0);
									aP[0] = p;
									aESCrypto.finalizeDecryption(aP, 0, k);
									p = aP[0];
								}
							}
							finally
							{
								{
									Object[] aAESKey = new Object[1];
									aAESKey[0] = aESKey;
									SBUtils.freeAndNil(aAESKey);
									aESKey = (TElSymmetricKeyMaterial)aAESKey[0];
								}
								{
									Object[] aAESCrypto = new Object[1];
									aAESCrypto[0] = aESCrypto;
									SBUtils.freeAndNil(aAESCrypto);
									aESCrypto = (TElSymmetricCrypto)aAESCrypto[0];
								}
							}
							// integrity check value of the unwrapped key
							i = 0;
							do
							{
								i++;
								// Every one of the first eight unwrapped bytes must equal 0xA6, or
								// the KEK or the data is wrong.
								if ((buf[i - 1] & 255) != 166)
									throw new EElPGPException("Invalid PGP key data");
							}
							while (!(i >= 8));
							i = (buf != null ? buf.length : 0) - 1;
							j = buf[i] & 255;
							// The last byte gives the padding length. It must be non-zero and
							// leave at least one byte after the eight check bytes.
							if ((j == 0) || (((buf != null ? buf.length : 0) - 8) <= j))
								throw new EElPGPException("Invalid PGP key data");
							// With a 40-byte buffer ending in 5, 40 - 8 - 5 = 27 bytes are copied
							// from offset 8.
							result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[((buf != null ? buf.length : 0) - 8) - j], false, true);
							SBUtils.sbMove(buf, 8, result, 0, (result != null ? result.length : 0));
						}
						else
							throw new EElPGPException("Invalid PGP key data");
					else
						throw new EElPGPException("Invalid key size");
					break;
				}
				default:
					throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");
			}
			return result;
		}
		finally
		{
			{
				byte[][] aC = new byte[1][];
				system.fpc_initialize_array_dynarr(aC, 0);
				aC[0] = c;
				byte[][] aP = new byte[1][];
				system.fpc_initialize_array_dynarr(aP, 0);
				aP[0] = p;
				byte[][] aM = new byte[1][];
				system.fpc_initialize_array_dynarr(aM, 0);
				aM[0] = m;
				byte[][] aBuf = new byte[1][];
				system.fpc_initialize_array_dynarr(aBuf, 0);
				aBuf[0] = buf;
				byte[][] aRes = new byte[1][];
				system.fpc_initialize_array_dynarr(aRes, 0);
				aRes[0] = res;
				// The temporaries, including the derived KEK in m, go to releaseArrays on every
				// exit, whether normal or by exception.
				SBUtils.releaseArrays(aC, aP, aM, aBuf, aRes);
				c = (byte[])aC[0];
				p = (byte[])aP[0];
				m = (byte[])aM[0];
				buf = (byte[])aBuf[0];
				res = (byte[])aRes[0];
			}
		}
	}

}
