package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRandom;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSymmetricCrypto;

import java.util.Date;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPCustomSecretKey extends TObject 
{
		boolean FUseOldPackets;

		TElRandom FRandom;

		String FPassphrase;
		byte[] FPacketData;
		TElSharedResource FLock;
		boolean FReadOnly;
		boolean FEnabled;
		int FKeyHashAlgorithm;

		protected TElPGPCustomPublicKey FPublicKey;
		protected TElPGPSecretKeyEntity FKey;
		protected TElPublicKeyMaterial FPreparedKM = null;
		protected TElPublicKeyMaterial FGenerationKM = null;
		protected boolean FDestroyPreparedKM;
		protected int FQBits;
		protected int FCurve;
		protected TElPublicKeyMaterial FKeyMaterial;
		protected int FGenerationBits;
		protected int FGenerationAlgorithm;

		/**
		 * This appends under the lock. A null buffer counts as empty. For example, 10 stored bytes
		 * plus Size 5 grow the buffer to 15, with the new bytes at 10..14.
		 */
		final void writePacketData(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
		{
			int OldLen = 0;
			acquireLock();
			try
			{
				OldLen = ((FPacketData != null) ? ((byte[])FPacketData).length  : 0);
				FPacketData = (byte[])system.fpc_setlength_dynarr_generic(FPacketData, new byte[OldLen+Size],false,true);
				SBUtils.sbMove(Buffer, Index, FPacketData, OldLen, Size);
			}
			finally
			{
				releaseLock();
			}
		}
		

		/**
		 * This returns true only when both keys share the class, algorithm, key ID, fingerprint,
		 * curve OID (algorithms 18 and 19) and every public MPI. A null Source gives false.
		 */
		final boolean compare(TElPGPCustomSecretKey Source)
		{
			boolean result = false;
			byte[] TmpKeyID1 = new byte[8];
			byte[] TmpKeyID2 = new byte[8];
			int Index = 0;
			int Len = 0;
			result = false;
			if (Source == null)
				return result;
			if (Source.getClass().getName() != this.getClass().getName())
				return result;
			if (Source.getPublicKeyAlgorithm() != getPublicKeyAlgorithm())
				return result;
			system.fpc_copy_shallow_array(keyID(), TmpKeyID1, -1,-1);
			system.fpc_copy_shallow_array(Source.keyID(), TmpKeyID2, -1,-1);
			if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
				return result;
			if (!SBPGPUtils.compareKeyFP(keyFP(), Source.keyFP()))
				return result;
			if ((getPublicKeyAlgorithm() == 18) || (getPublicKeyAlgorithm() == 19))
				if (!SBUtils.compareMem(((TElPGPPublicKeyEntity)(FKey)).getCurveOID(), ((TElPGPPublicKeyEntity)(Source.FKey)).getCurveOID()))
					return result;
			// compare every public MPI of both keys
			int stop001 = SBPGPUtils.algorithmMPIntsPublic(getPublicKeyAlgorithm()) - 1;
			Index = -1;
			if (stop001 >= 0)
				do
				{
					Index++;
					// A missing MPI counts as length 0, so two missing MPIs compare equal.
					Len = ((((TElPGPPublicKeyEntity)FKey).getKeyMaterial(Index) != null) ? (((TElPGPPublicKeyEntity)FKey).getKeyMaterial(Index)).length  : 0);
					if (((((TElPGPPublicKeyEntity)Source.FKey).getKeyMaterial(Index) != null) ? (((TElPGPPublicKeyEntity)Source.FKey).getKeyMaterial(Index)).length  : 0) != Len)
						return result;
					if (Len > 0)
					{
						if (!SBUtils.compareMem(((TElPGPPublicKeyEntity)FKey).getKeyMaterial(Index), 0, ((TElPGPPublicKeyEntity)Source.FKey).getKeyMaterial(Index), 0, Len))
							return result;
					}
				}
				while (Index < stop001);
			result = true;
			return result;
		}
		
        public final TSBPGPProtectionType getProtection()
		{
			TSBPGPProtectionType result = TSBPGPProtectionType.ptNone;
			// For version 2/3 keys, any nonzero cipher counts as ptLow, because they carry no S2K
			// specifier.
			if (((TElPGPPublicKeyEntity)FKey).getVersion() == 3 ||
					((TElPGPPublicKeyEntity)FKey).getVersion() == 2)
			{
				if (((FKey.getSymmetricAlgorithm()) & 0xff) != 0)
					result = TSBPGPProtectionType.ptLow;
				else
					result = TSBPGPProtectionType.ptNone;
			}
			else
				if (((TElPGPPublicKeyEntity)FKey).getVersion() == 4)
					if (((FKey.getSymmetricAlgorithm()) & 0xff) != 0)
						if (((FKey.getS2KUsage()) & 0xff) != 0)
							// only usage values 254 and 255 are followed by an S2K specifier
							if ((((FKey.getS2KUsage()) & 0xff) != 254) && (((FKey.getS2KUsage()) & 0xff) != 255))
								throw new EElPGPInvalidS2KException("Invalid S2K: Not enough data to calculate key material.");
							else
								switch(((FKey.getS2K().getS2KType()) & 0xff))
								{
									case 0 :
									{
										result = TSBPGPProtectionType.ptLow;
										break;
									}
									case 1 :
									{
										result = TSBPGPProtectionType.ptNormal;
										break;
									}
									case 2 :
									{
										result = TSBPGPProtectionType.ptHigh;
										break;
									}
									default:
										result = TSBPGPProtectionType.ptNone;
								}
						else
							result = TSBPGPProtectionType.ptLow;
					else
						result = TSBPGPProtectionType.ptNone;
				else
					throw new EElPGPInvalidKeyException("Unknown PGP key version");
			return result;
		}
		
        public final int getHashAlgorithm()
		{
			int result = 0;
			// This comes from the S2K specifier, not from any signature.
			result = FKey.getS2K().getHashAlgorithm();
			return result;
		}
		
        public final TElPGPTrust getTrust()
		{
			TElPGPTrust result = null;
			result = FPublicKey.FTrust;
			return result;
		}
		
		protected void update(TElPGPCustomSecretKey Source)
		{
			FPublicKey.update(Source.FPublicKey);
		}
		
		protected final int calculateSignatureVersion(TElPGPSignature Signature)
		{
			int result = 0;
			int Index = 0;
			// Version 4 keys sign with version 4, and 2/3 keys with version 3. Any other key
			// version throws.
			if (((TElPGPPublicKeyEntity)FKey).getVersion() == 4)
				result = 4;
			else
				if ((((TElPGPPublicKeyEntity)FKey).getVersion() == 3) ||
						(((TElPGPPublicKeyEntity)FKey).getVersion() == 2))
					result = 3;
				else
					throw new EElPGPInvalidKeyException("Invalid key version");
			// any subpacket other than types 2 and 16 needs a version 4 signature
			int stop001 = Signature.getExtensionCount(TSBPGPSignatureExtension.seUndefined) - 1;
			Index = -1;
			if (stop001 >= 0)
				do
				{
					Index++;
					if ((((Signature.getExtensions(Index).getSubpacketType()) & 0xff) != 2)
							&& (((Signature.getExtensions(Index).getSubpacketType()) & 0xff) != 16))
						return 4;
				}
				while (Index < stop001);
			return result;
		}
		
		protected final int calculateSignatureHashAlgorithm(TElPGPSignature Signature)
		{
			int result = 0;
			result = Signature.getHashAlgorithm();
			// Later rules override earlier ones. Algorithms 17 and 19 always use the key's own
			// hash algorithm, and 20 always uses 2, even for old-packet version 3 signatures.
			if (!SBPGPUtils.isCorrectHashAlgorithm(Signature.getHashAlgorithm()))
				result = 2;
			if (((Signature.getVersion()) & 0xff) == 3)
				if (getUseOldPackets())
					result = 1;
			if (((((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm()) & 0xff) == 17 ||
					((((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm()) & 0xff) ==
					19)
				result = getKeyHashAlgorithm();
			else
				if (((((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm()) & 0xff) ==
						20)
					result = 2;
			return result;
		}
		
		protected final void refreshKeyExpirationTime(TElPGPSignature Sig)
		{
			// A zero expiration means none is set, so the current value is kept. Otherwise the
			// seconds are stored as days.
			if (Sig.getKeyExpirationTime() != 0)
				doSetExpires(SBPGPUtils.convertSecondsToDays(Sig.getKeyExpirationTime()));
		}
		
        public final Date getTimeStamp()
		{
			Date result = null;
			result = ((TElPGPPublicKeyEntity)FKey).getTimestamp();
			return result;
		}
		
        public final void setTimeStamp(Date TimeStamp)
		{
			// Both the secret and the public entity are updated to keep them in sync, so a
			// read-only flag on either side blocks the change.
			if (FReadOnly || FPublicKey.FReadOnly)
				throw new EElPGPKeyException("Cannot modify key");
			((TElPGPPublicKeyEntity)FKey).setTimestamp(TimeStamp);
			FPublicKey.FKey.setTimestamp(TimeStamp);
		}
		
        public final int getExpires()
		{
			int result = 0;
			result = ((TElPGPPublicKeyEntity)FKey).getExpires();
			return result;
		}
		
        public final void setExpires(int Expires)
		{
			if (FReadOnly || FPublicKey.FReadOnly)
				throw new EElPGPKeyException("Cannot modify key");
			doSetExpires(Expires);
		}
		
		/**
		 * This skips the read-only check, so signature refresh can apply expiry to a read-only
		 * key.
		 */
		protected final void doSetExpires(int Expires)
		{
			((TElPGPPublicKeyEntity)FKey).setExpires(Expires);
			FPublicKey.FKey.setExpires(Expires);
		}
		
        public final int getBitsInKey()
		{
			int result = 0;
			result = FPublicKey.getBitsInKey();
			return result;
		}

        public final int getPublicKeyAlgorithm()
		{
			int result = 0;
			result = ((((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm()) & 0xff);
			return result;
		}
		
        public final int getEncryptionAlgorithm()
		{
			int result = 0;
			result = (((FKey.getSymmetricAlgorithm()) & 0xff));
			return result;
		}

		static
		{
			fpc_init_typed_consts_helper();
		}
		
		/**
		 * This returns the decrypted secret key material without its trailing checksum or hash.
		 * Unsupported ciphers and malformed data throw EElPGPInvalidKeyException, and a failed
		 * integrity check throws EElPGPUserException.
		 */
		protected final byte[] getSecretData()
		{
			byte[] result = new byte[0];
			byte[] KeyData = new byte[0];
			byte[] SymKey = new byte[0];
			byte[] EncrData = new byte[0];
			byte[] Digest = new byte[0];
			byte[] SHAHash = new byte[0];
			byte[] SHATrueHash = new byte[0];
			byte[] LastIV = new byte[0];
			String HashStr = "";
			int EncrLength = 0;
			int Size = 0;
			int IVSize = 0;
			int ResLen = 0;
			int ChkSum = 0;
			int TrueChkSum = 0;
			int Index = 0;
			int Position = 0;
			int MPILen = 0;
			int KeyLen = 0;
			TElSymmetricCrypto Crypto = null;
			try
			{
				Digest = SBUtils.emptyArray();
				SHATrueHash = SBUtils.emptyArray();
				LastIV = SBUtils.emptyArray();
				KeyData = SBStrUtils.copy(FKey.getEncryptedKey());
				SymKey = new byte[0];
				if (((TElPGPPublicKeyEntity)FKey).getVersion() == 3 ||
						((TElPGPPublicKeyEntity)FKey).getVersion() == 2)
				{
					if (((KeyData != null) ? KeyData.length : 0) < 2)
						throw new EElPGPInvalidKeyException("Invalid PGP key data");
					EncrLength = (((KeyData != null) ? KeyData.length : 0)-2);
					EncrData = (byte[])system.fpc_setlength_dynarr_generic(EncrData, new byte[EncrLength],false,true);
					SBUtils.sbMove(KeyData, 0, EncrData, 0, EncrLength);
					// In version 2/3 keys the final two bytes hold a big-endian checksum and are
					// not encrypted. For example, trailing bytes 0x12 0x34 give 0x1234.
					ChkSum = (((KeyData[EncrLength + 1]) & 0xff)
							+ (((KeyData[EncrLength]) & 0xff) << 8)) & 0xffff;
					result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[EncrLength],false,true);

					if (((FKey.getSymmetricAlgorithm()) & 0xff) ==
							0 ||
							((FKey.getSymmetricAlgorithm()) & 0xff) ==
							1 ||
							((FKey.getSymmetricAlgorithm()) & 0xff) ==
							3 ||
							((FKey.getSymmetricAlgorithm()) & 0xff) ==
							4 ||
							((FKey.getSymmetricAlgorithm()) & 0xff) ==
							7 ||
							((FKey.getSymmetricAlgorithm()) & 0xff) ==
							9)
					{
					}
					else
						throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", 
								new Object[] {(((FKey.getSymmetricAlgorithm()) & 0xff))}));
					KeyLen = SBPGPUtils.skGetKeySize(((FKey.getSymmetricAlgorithm()) & 0xff));
					if (((FKey.getSymmetricAlgorithm()) & 0xff) != 0)
					{
						SymKey = (byte[])system.fpc_setlength_dynarr_generic(SymKey, new byte[KeyLen],false,true);
						Index = 0;
						HashStr = getPassphrase();
						// The key is filled in chunks of at most 16 digest bytes. Each later chunk
						// hashes the passphrase lengthened by one more zero character. For
						// example, a KeyLen of 24 takes 16 bytes from the first digest and 8 from
						// the second.
						while (KeyLen > Index)
						{
							if ((KeyLen - Index) <= 16)
								Size = KeyLen - Index;
							else
								Size = 16;
								
							Digest = SBPGPMD.mdHash(1, SBUtils.bytesOfString(HashStr), ((HashStr == null) ? 0  : HashStr.length()));
							SBUtils.sbMove(Digest, 0, SymKey, Index, Size);
							Index += Size;
							{
								String[] S2I = new String[1];
								system.fpc_initialize_array_unicodestring(S2I, 0);
								S2I[0] = HashStr;
								system.fpc_unicodestr_concat(S2I, "\0", HashStr);
								HashStr = S2I[0];
							}
						}
					}
					Position = 0;
					{
						TElSymmetricCrypto[] S2I = new TElSymmetricCrypto[]{Crypto};
						SBPGPUtils.symmetricInitialize(((FKey.getSymmetricAlgorithm()) & 0xff), S2I, SymKey, FKey.getIV());
						Crypto = S2I[0];
					}
					IVSize = ((FKey.getIV() != null) ? FKey.getIV().length : 0);
					LastIV = SBStrUtils.copy(FKey.getIV(), 0, IVSize);
					// each of the four secret MPIs is decrypted separately, resyncing the IV in between
					Index = 0;
					do
					{
						Index++;
						Crypto.getKeyMaterial().setIV(LastIV);
						if (Position + 2 > EncrLength)
							throw new EElPGPInvalidKeyException("Invalid PGP key data");
						// mpIntSize counts the two-byte prefix, so MPILen is the body length
						// alone. The bounds check keeps the body inside EncrData.
						MPILen = (SBPGPUtils.mpIntSize(EncrData, Position, EncrLength) - 2);
						if ((MPILen < 0) || (MPILen > EncrLength - Position - 2))
							throw new EElPGPInvalidKeyException("Invalid PGP key data");
						{
							byte[][] S2I = new byte[][]{result};
							system.fpc_initialize_array_dynarr(S2I, 0);
							S2I[0] = result;
							MPILen = Crypto.decrypt(EncrData, (Position + 2), MPILen, S2I, (Position + 2), MPILen);
							result = S2I[0];
						}
						// The two-byte MPI length prefix is stored unencrypted, so it is copied
						// into the result as is, and only the MPI body is decrypted.
						SBUtils.sbMove(EncrData, Position, result, Position, 2);
						if (IVSize <= MPILen && IVSize > 0)
							LastIV = SBStrUtils.copy(EncrData, ((Position + 2) + (((MPILen - IVSize) / IVSize) * IVSize)), IVSize);
						Position += (MPILen + 2);
					}
					while (!(Index == 4));
					{
						TElSymmetricCrypto[] S2I = new TElSymmetricCrypto[]{Crypto};
						SBPGPUtils.symmetricFinalize(S2I);
						Crypto = S2I[0];
					}
					// The checksum covers the whole decrypted buffer, length prefixes included. A
					// wrong passphrase shows up only as a mismatch here.
					TrueChkSum = SBPGPUtils.calculateChecksum(result) & 0xffff;
					if (TrueChkSum != ChkSum)
						throw new EElPGPUserException("Invalid password");
				}
				else
				{EncrLength = ((KeyData != null) ? KeyData.length : 0);
					EncrData = SBStrUtils.copy(KeyData);
					KeyLen = SBPGPUtils.skGetKeySize(((FKey.getSymmetricAlgorithm()) & 0xff));
					// Usage 254 and 255 derive the key through the S2K specifier. Any other usage
					// with a nonzero cipher falls back to the chunked passphrase hash. With cipher
					// 0, SymKey stays empty.
					if ((((FKey.getS2KUsage()) & 0xff) == 254) || (((FKey.getS2KUsage()) & 0xff) == 255))
						SymKey = FKey.getS2K().getSymmetricKey(getPassphrase(), KeyLen);
					else if (((FKey.getSymmetricAlgorithm()) & 0xff) != 0)
					{
						SymKey = (byte[])system.fpc_setlength_dynarr_generic(SymKey, new byte[KeyLen],false,true);
						Index = 0;
						HashStr = getPassphrase();
						while (KeyLen > Index)
						{
							if ((KeyLen - Index) <= 16)
								Size = KeyLen - Index;
							else
								Size = 16;
							Digest = SBPGPMD.mdHash(1, SBUtils.bytesOfString(HashStr), ((HashStr == null) ? 0  : HashStr.length()));
							SBUtils.sbMove(Digest, 0, SymKey, Index, Size);
							Index += Size;
							{
								String[] S2I = new String[1];
								system.fpc_initialize_array_unicodestring(S2I, 0);
								S2I[0] = HashStr;
								system.fpc_unicodestr_concat(S2I, "\0", HashStr);
								HashStr = S2I[0];
							}
						}
					}
					result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[EncrLength],false,true);
					ResLen = EncrLength;
					{
						TElSymmetricCrypto[] S2I = new TElSymmetricCrypto[]{Crypto};
						SBPGPUtils.symmetricInitialize(((FKey.getSymmetricAlgorithm()) & 0xff), S2I, SymKey, FKey.getIV());
						Crypto = S2I[0];
					}
					{
						byte[][] S2I = new byte[1][];
						system.fpc_initialize_array_dynarr(S2I, 0);
						S2I[0] = result;
						ResLen = Crypto.decrypt(EncrData, 0, EncrLength, S2I, 0, ResLen);
						result = S2I[0];
					}
					{
						TElSymmetricCrypto[] S2I = new TElSymmetricCrypto[]{Crypto};
						SBPGPUtils.symmetricFinalize(S2I);
						Crypto = S2I[0];
					}
					// Under usage 254 the last 20 decrypted bytes must equal the digest of
					// everything before them, and those 20 bytes are cut from the result.
					if (((FKey.getS2KUsage()) & 0xff) == 254)
					{
						if (((EncrData != null) ? EncrData.length : 0) < 20)
							throw new EElPGPInvalidKeyException("Invalid PGP key data");
						SHAHash = (byte[])system.fpc_setlength_dynarr_generic(SHAHash, new byte[20],false,true);
						SBUtils.sbMove(result, EncrLength - 20, SHAHash, 0, 20);
						ResLen = (EncrLength - 20);
						result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[ResLen],false,true);
						SHATrueHash = SBPGPMD.mdHash(2, result, ResLen);
						if (!SBUtils.compareMem(SHAHash, SHATrueHash))
							throw new EElPGPUserException("Invalid password");
					}
					else
					{
						if (((EncrData != null) ? EncrData.length : 0) < 2)
							throw new EElPGPInvalidKeyException("Invalid PGP key data");
						// Otherwise the last two decrypted bytes are a big-endian checksum of the
						// preceding plaintext. Unlike version 2/3, it is encrypted along with the
						// data.
						ChkSum = ((((result[EncrLength - 2]) & 0xff) << 8)
								+ ((result[EncrLength - 1]) & 0xff)) & 0xffff;
						ResLen = (EncrLength - 2);
						result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[ResLen],false,true);
						TrueChkSum = SBPGPUtils.calculateChecksum(result) & 0xffff;
						if (TrueChkSum != ChkSum)
							throw new EElPGPUserException("Invalid password");
					}
				}
			}
			finally
			{
				{
					String[] S2I = new String[1];
					system.fpc_initialize_array_unicodestring(S2I, 0);
					S2I[0] = HashStr;
					SBUtils.releaseString(S2I);
					HashStr = S2I[0];
				}
				{
					byte[][] S2I = new byte[1][];
					system.fpc_initialize_array_dynarr(S2I, 0);
					S2I[0] = KeyData;
					byte[][] S2I2 = new byte[1][];
					system.fpc_initialize_array_dynarr(S2I2, 0);
					S2I2[0] = SymKey;
					byte[][] S2I3 = new byte[1][];
					system.fpc_initialize_array_dynarr(S2I3, 0);
					S2I3[0] = EncrData;
					byte[][] S2I4 = new byte[1][];
					system.fpc_initialize_array_dynarr(S2I4, 0);
					S2I4[0] = Digest;
					byte[][] S2I5 = new byte[1][];
					system.fpc_initialize_array_dynarr(S2I5, 0);
					S2I5[0] = SHAHash;
					byte[][] S2I6 = new byte[1][];
					system.fpc_initialize_array_dynarr(S2I6, 0);
					S2I6[0] = SHATrueHash;
					byte[][] S2I7 = new byte[1][];
					system.fpc_initialize_array_dynarr(S2I7, 0);
					S2I7[0] = LastIV;
					SBUtils.releaseArrays(S2I, S2I2, S2I3, S2I4, S2I5, S2I6, S2I7);
					KeyData = S2I[0];
					SymKey = S2I2[0];
					EncrData = S2I3[0];
					Digest = S2I4[0];
					SHAHash = S2I5[0];
					SHATrueHash = S2I6[0];
					LastIV = S2I7[0];
				}
			}
			return result;
		}
		
}
