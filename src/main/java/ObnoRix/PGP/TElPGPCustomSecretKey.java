package ObnoRix.PGP;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAESSymmetricCrypto;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDHPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElElGamalPublicKeyCrypto;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElRandom;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TLInt;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Objects;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPCustomSecretKey extends TObject 
{
		boolean FUseOldPackets;

		TElRandom FRandom;

		String FPassphrase;
    /**
     * Capture buffer filled by writePacketData while a packet is saved. It is reset to empty
     * before and after each capture.
	 * Collects the bytes written by writePacketData while a signature packet is saved. It is reset
	 * before each save and after its length is read.
	 */
		byte[] FPacketData;
		TElSharedResource FLock;
	/**
	 * Set once generate has filled the key; generate refuses to run again while this or the public
	 * key's flag is set.
	 */
		boolean FReadOnly;
		boolean FEnabled;
		int FKeyHashAlgorithm;

    /**
     * Public half of this key. The sign method hashes its packet before the other key's packet.
     */
		protected TElPGPCustomPublicKey FPublicKey;
		protected TElPGPSecretKeyEntity FKey;
	/**
	 * Optional key material set before signing. For algorithms 17, 19 and 20 it is used instead of
	 * FKeyMaterial.
	 */
		protected TElPublicKeyMaterial FPreparedKM = null;
	/**
	 * Optional key material prepared before generate. When set, its type must match Algorithm, it
	 * is finished with endGenerate instead of generating anew, and generate frees it and sets this
	 * field to null on success.
	 */
		protected TElPublicKeyMaterial FGenerationKM = null;
	/**
	 * When set, sign frees FPreparedKM after use and sets it to null.
	 */
		protected boolean FDestroyPreparedKM;
	/**
	 * Passed as the second size argument when DSA key material is generated here; unused by the
	 * other algorithms.
	 */
		protected int FQBits;
	/**
	 * EC curve to use; 0 means the curve is chosen from Bits.
	 */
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
									// iterated and salted: changeProtection writes usage 255 for ptNormal, 254 for ptHigh
									case 3 :
									{
										if (((FKey.getS2KUsage()) & 0xff) == 255)
											result = TSBPGPProtectionType.ptNormal;
										else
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
		

	public final int getVersion()
	{
		int result = 0;
		result = ((TElPGPPublicKeyEntity)FKey).getVersion();
		return result;
	}

	public final int getCurve()
	{
		int result = 0;
		result = FCurve;
		if ((result == 0) && (getPublicKeyAlgorithm() == 19 || 
			getPublicKeyAlgorithm() == 18))
		{
			result = SBPGPUtils.pgpCurveByOID(((TElPGPPublicKeyEntity)FKey).getCurveOID()
				);
		}
		return result;
	}

	public final void setCurve(int Value)
	{
		FCurve = Value;
	}

	protected final void setSecretData(byte[] Data)
	{


		byte[] SymKey = new byte[0];

		byte[] AData = new byte[0];

		byte[] EncData = new byte[0];

		byte[] LastIV = new byte[0];

		byte[] Digest = new byte[0];

		String HashStr = "";

		int SKSize = 0, Position = 0, Index = 0;

		int MPILen = 0;
		int Size = 0, DataSize = 0;
		int IVSize = 0;
		TElSymmetricCrypto Crypto = null;
		int CheckSum = 0, TmpLen = 0;
		acquireLock();
		try 
		{
			Crypto = null;
			Digest = SBUtils.emptyArray();
		
			LastIV = SBUtils.emptyArray();

			if (((TElPGPPublicKeyEntity)FKey).getVersion() != 4)
			{

				if ((((TElPGPPublicKeyEntity)FKey).getVersion() != 3) && (((TElPGPPublicKeyEntity)FKey).getVersion() != 2))
				{
					throw new EElPGPInvalidKeyException("Unknown PGP key version");
				}

				// v2/v3 keys accept only a fixed set of symmetric algorithms
				int SymAlg = FKey.getSymmetricAlgorithm() & 255;
				if (!(SymAlg == 0 || SymAlg == 1 || SymAlg == 3 || SymAlg == 4 
					|| SymAlg == 7 || SymAlg == 9) )
				{
					throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", 
						new Object[] {(FKey.getSymmetricAlgorithm() & 0xFF)}));

				}
				SKSize = SBPGPUtils.skGetKeySize(getEncryptionAlgorithm());

				if ((FKey.getSymmetricAlgorithm() & 255) != 0)
				{

					SymKey = (byte[])system.fpc_setlength_dynarr_generic(SymKey, new byte[SKSize], false, true);

					Index = 0;
					HashStr = getPassphrase();

					while (SKSize > Index)
					{
						if ((SKSize - Index) <= 16)
						{
							Size = (SKSize - Index);
						}
						else
						{
							Size = 16;
						}
						Digest = SBPGPMD.mdHash(1, SBUtils.bytesOfString(HashStr), 
							(HashStr == null ? 0 : HashStr.length()));
						SBUtils.sbMove(Digest, 0, SymKey, Index, Size);
						final String[] HashStrRef = new String[1];
						system.fpc_initialize_array_unicodestring(HashStrRef, 0);
						HashStrRef[0] = HashStr;
						system.fpc_unicodestr_concat(HashStrRef, "\u0000", HashStr);
						HashStr = HashStrRef[0];
						Index = Index + Size;
					}

				}
				DataSize = (Data != null ? Data.length : 0);

				EncData = (byte[])system.fpc_setlength_dynarr_generic(EncData, new byte[(Data != null ? Data.length : 0) + 2], false, true);

				Position = 0;

				final TElSymmetricCrypto[] CryptoRef = new TElSymmetricCrypto[1];
				SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 255, 
					CryptoRef, SymKey, FKey.getIV());
				Crypto = CryptoRef[0];

				IVSize = (FKey.getIV()!= null ? FKey.getIV().length : 0);
				LastIV = SBStrUtils.copy(FKey.getIV(), 0, IVSize);
				Index = 0-1;
				do
				{
					Index++;
					Crypto.getKeyMaterial().setIV(LastIV);
					MPILen = SBPGPUtils.mpIntSize(Data, Position, DataSize)
						 - 2;

					final byte[][] EncDataRef = new byte[1][];
					system.fpc_initialize_array_dynarr(EncDataRef, 0);
					EncDataRef[0] = EncData;
					MPILen = Crypto.encrypt(Data, Position + 2, MPILen, 
						EncDataRef, Position + 2, MPILen);
					EncData = EncDataRef[0];

					SBUtils.sbMove(Data, Position, EncData, Position, 2);

					if (IVSize <= MPILen && IVSize > 0)
					{
						LastIV = SBStrUtils.copy(EncData, 
							((Position + 2) + (MPILen - IVSize) / IVSize * IVSize), IVSize);
					}
					Position = Position + MPILen + 2;
				} while(!(Index >= 3));

				final TElSymmetricCrypto[] CryptoRef1 = new TElSymmetricCrypto[1];
				CryptoRef1[0] = Crypto;
				SBPGPUtils.symmetricFinalize(CryptoRef1);
				Crypto = CryptoRef1[0];

				CheckSum  = SBPGPUtils.calculateChecksum(Data) & 65535;
				EncData[DataSize] = (byte)(CheckSum >>> 8 & 255);
				EncData[DataSize + 1] = (byte)(CheckSum & 0xFF & 255);

				FKey.setEncryptedKey(EncData);
			}
			else
			{

				SKSize = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm() & 255);

				SymKey = new byte[0];

				if ((FKey.getSymmetricAlgorithm() & 255) != 0)
				{

					if ((FKey.getS2KUsage() & 255) == 0)
					{

						SymKey = (byte[])system.fpc_setlength_dynarr_generic(SymKey, new byte[SKSize], false, true);

						Index = 0;
						HashStr = getPassphrase();

						while (SKSize > Index)
						{
							if ((SKSize - Index) <= 16)
							{
								Size = (SKSize - Index);
							}
							else
							{
								Size = 16;
							}
							Digest = SBPGPMD.mdHash(1, SBUtils.bytesOfString(HashStr), 
								(HashStr == null ? 0 : HashStr.length()));
							SBUtils.sbMove(Digest, 0, SymKey, Index, Size);
							final String[] HashStrRef1 = new String[1];
							system.fpc_initialize_array_unicodestring(HashStrRef1, 0);
							HashStrRef1[0] = HashStr;
							system.fpc_unicodestr_concat(HashStrRef1, "\u0000", HashStr);
							HashStr = HashStrRef1[0];
							Index = Index + Size;
						}

					}
					else
					{

						SymKey = FKey.getS2K().getSymmetricKey(getPassphrase(), SKSize);

					}

				}

				DataSize = (Data != null ? Data.length : 0);

				AData = SBStrUtils.copy(Data);

				if ((FKey.getS2KUsage() & 255) != 254)
				{

					AData = (byte[])system.fpc_setlength_dynarr_generic(AData, new byte[DataSize + 2], false, true);

					CheckSum  = SBPGPUtils.calculateChecksum(Data) & 65535;
					AData[DataSize] = (byte)(CheckSum >>> 8 & 255);

					AData[DataSize + 1] = (byte)(CheckSum & 0xFF & 255);

					DataSize = DataSize + 2;


				}
				else
				{

					TmpLen = DataSize + 20;
					AData = (byte[])system.fpc_setlength_dynarr_generic(AData, new byte[TmpLen], false, true);

					Digest = SBPGPMD.mdHash(2, AData, TmpLen - 20);

					SBUtils.sbMove(Digest, 0, AData, DataSize, 20);

					DataSize = DataSize + 20;

				}
				EncData = (byte[])system.fpc_setlength_dynarr_generic(EncData, new byte[DataSize], false, true);

				final TElSymmetricCrypto[] CryptoRef2 = new TElSymmetricCrypto[1];
				SBPGPUtils.symmetricInitialize(FKey.getSymmetricAlgorithm() & 255, 
					CryptoRef2, SymKey, FKey.getIV());
				Crypto = CryptoRef2[0];

				final byte[][] EncDataRef1 = new byte[1][];
				system.fpc_initialize_array_dynarr(EncDataRef1, 0);
				EncDataRef1[0] = EncData;
				DataSize = Crypto.encrypt(AData, 0, DataSize, EncDataRef1, 0, DataSize);
				EncData = EncDataRef1[0];

				final TElSymmetricCrypto[] CryptoRef3 = new TElSymmetricCrypto[1];
				CryptoRef3[0] = Crypto;
				SBPGPUtils.symmetricFinalize(CryptoRef3);
				Crypto = CryptoRef3[0];

				FKey.setEncryptedKey(EncData);

			}
		}
		finally
		{
			releaseLock();
			final byte[][] SymKeyRef = new byte[1][];
			system.fpc_initialize_array_dynarr(SymKeyRef, 0);
			SymKeyRef[0] = SymKey;
			final byte[][] ADataRef = new byte[1][];
			system.fpc_initialize_array_dynarr(ADataRef, 0);
			ADataRef[0] = AData;
			final byte[][] EncDataRef2 = new byte[1][];
			system.fpc_initialize_array_dynarr(EncDataRef2, 0);
			EncDataRef2[0] = EncData;
			final byte[][] LastIVRef = new byte[1][];
			system.fpc_initialize_array_dynarr(LastIVRef, 0);
			LastIVRef[0] = LastIV;
			final byte[][] DigestRef = new byte[1][];
			system.fpc_initialize_array_dynarr(DigestRef, 0);
			DigestRef[0] = Digest;
			SBUtils.releaseArrays(SymKeyRef, ADataRef, EncDataRef2, 
				LastIVRef, DigestRef);
			SymKey = SymKeyRef[0];
			AData = ADataRef[0];
			EncData = EncDataRef2[0];
			LastIV = LastIVRef[0];
			Digest = DigestRef[0];
			final String[] HashStrRef2 = new String[1];
			system.fpc_initialize_array_unicodestring(HashStrRef2, 0);
			HashStrRef2[0] = HashStr;
			SBUtils.releaseString(HashStrRef2);
			HashStr = HashStrRef2[0];
		}
	}

	public final void setUseOldPackets(boolean Value)
	{
		FUseOldPackets = Value;
		((TElPGPEntity)FKey).setOldPacket(Value);
	}

	public final int getKeyHashAlgorithm()
	{
		int result = 0;
		int Len = 0;
		result = FKeyHashAlgorithm;
		if (result == -1)
		{
			if ((((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm() & 255) != 17)
			{
				if ((((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm() & 255) == 19)
				{
					Len = SBPGPUtils.pgpCurveByOID(((TElPGPPublicKeyEntity)FKey).getCurveOID());
					
					switch (Len)
					{
						case 1 : 
						{	
							result = 8;
							break;
						}
						case 2 : 
						{	
							result = 9;
							break;
						}
						case 3 : 
						{	
							result = 10;
							break;
						}
					}

				}

			}
			else
			{
				Len = ((TElPGPPublicKeyEntity)FKey).getDSAPublicGroupOrder()!= null ? ((TElPGPPublicKeyEntity)FKey).getDSAPublicGroupOrder().length : 0;
				Len = SBPGPUtils.mpIntSize(((TElPGPPublicKeyEntity)FKey).getDSAPublicGroupOrder(), 
					0, Len) - 2;
				if (Len == 20)
				{
					result = 2;
				}
				else if (Len <= 28)
				{
					result = 11;
				}
				else if (Len <= 32)
				{
					result = 8;
				}
				else if (Len <= 48)
				{
					result = 9;
				}
				else if (Len <= 64)
				{
					result = 10;
				}

			}
		}
		return result;
	}

	public final void setKeyHashAlgorithm(int Value)
	{
		FKeyHashAlgorithm = Value;
	}

	public final int getQBits()
	{
		int result = 0;
		result = FQBits;
		if ((result == 0) && (getPublicKeyAlgorithm() == 
			17))
		{
			result = SBPGPUtils.mpIntBitCount(((TElPGPPublicKeyEntity)FKey).getDSAPublicGroupOrder()
				);
		}
		return result;
	}

	protected final void setSignatureFields(TElPGPSignature Signature)
	{
		TElPGPSignatureSubpacket Subpacket = null;

		if (!Signature.FReadOnly)
		{
			if ((Signature.FSignature.getVersion() & 255) != 4)
			{
				if (((Signature.FSignature.getVersion() & 255) != 3) && (Signature.FSignature.getVersion() & 255) != 2)
				{
					throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
				}

				if (Signature.getCreationTime().compareTo(SBUtils.dateTimeFromOADate(
					0.0)) == 0)
				{
					Signature.setCreationTime(SBPGPUtils.utcTime());
				}

				Signature.FSignature.setCreationTime(Signature.getCreationTime());
				Signature.FSignature.setKeyID(keyID());
				Signature.clearExtensions();
				Signature.FSignature.setPublicKeyAlgorithm(((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm()
					 & 255);


			}
			else
			{

				if (Signature.getCreationTime().compareTo(SBUtils.dateTimeFromOADate(
					0.0)) == 0)
				{
					Signature.setCreationTime(SBPGPUtils.utcTime());
				}

				if (Signature.getExtensionCount(TSBPGPSignatureExtension.seIssuerKeyID) == 0)
				{
					Signature.addExtension(TSBPGPSignatureExtension.seIssuerKeyID, true, false);

				}
				Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seIssuerKeyID, 0);
				((TElPGPIssuerKeyIDSignatureSubpacket)Subpacket).setKeyID(keyID());

				Signature.FSignature.setPublicKeyAlgorithm(((TElPGPPublicKeyEntity)FKey).getPublicKeyAlgorithm()
					 & 255);


			}
		}
	}


	public TElPGPCustomSecretKey()
	{
		super();


		byte[] RndSeed = new byte[0];
	
		int Ticks = 0, Hash = 0, Index = 0;

		FLock = new TElSharedResource();
		try 
		{
			FRandom = new TElRandom();

			RndSeed = new byte[0];

			Index = 1024;
			RndSeed = (byte[])system.fpc_setlength_dynarr_generic(RndSeed, new byte[Index], false, true);
			new SecureRandom().nextBytes(RndSeed);
	
		

			RndSeed = (byte[])system.fpc_setlength_dynarr_generic(RndSeed, new byte[Index], false, true);

			FRandom.randomize(RndSeed);

			FPassphrase = "";
			FReadOnly = false;
			FKey = new TElPGPSecretKeyEntity();
			FEnabled = true;
			FKeyHashAlgorithm = -1;
			FQBits = 0;
			FCurve = 0;
			FKeyMaterial = null;
		}
		finally
		{
	
			final byte[][] RndSeedRef = new byte[1][];
			system.fpc_initialize_array_dynarr(RndSeedRef, 0);
			RndSeedRef[0] = RndSeed;
			SBUtils.releaseArray(RndSeedRef);
			RndSeed = RndSeedRef[0];
		}
	}

	@Override
	public void Destroy()
	{
		final Object[] KeyRef = new Object[1];
		KeyRef[0] = FKey;
		SBUtils.freeAndNil(KeyRef);
		FKey = (TElPGPSecretKeyEntity)KeyRef[0];
		final Object[] RandomRef = new Object[1];
		RandomRef[0] = FRandom;
		SBUtils.freeAndNil(RandomRef);
		FRandom = (TElRandom)RandomRef[0];
		if (FPreparedKM != null)
		{
			final Object[] PreparedKMRef = new Object[1];
			PreparedKMRef[0] = FPreparedKM;
			SBUtils.freeAndNil(PreparedKMRef);
			FPreparedKM = (TElPublicKeyMaterial)PreparedKMRef[0];
		}
		if (FGenerationKM != null)
		{
			final Object[] GenerationKMRef = new Object[1];
			GenerationKMRef[0] = FGenerationKM;
			SBUtils.freeAndNil(GenerationKMRef);
			FGenerationKM = (TElPublicKeyMaterial)GenerationKMRef[0];
		}
		final Object[] PublicKeyRef = new Object[1];
		PublicKeyRef[0] = FPublicKey;
		SBUtils.freeAndNil(PublicKeyRef);
		FPublicKey = (TElPGPCustomPublicKey)PublicKeyRef[0];
		if (FKeyMaterial != null)
		{
			final Object[] KeyMaterialRef = new Object[1];
			KeyMaterialRef[0] = FKeyMaterial;
			SBUtils.freeAndNil(KeyMaterialRef);
			FKeyMaterial = (TElPublicKeyMaterial)KeyMaterialRef[0];
		}
		final Object[] LockRef = new Object[1];
		LockRef[0] = FLock;
		SBUtils.freeAndNil(LockRef);
		FLock = (TElSharedResource)LockRef[0];
		final byte[][] PacketDataRef = new byte[1][];
		system.fpc_initialize_array_dynarr(PacketDataRef, 0);
		PacketDataRef[0] = FPacketData;
		SBUtils.releaseArray(PacketDataRef);
		FPacketData = PacketDataRef[0];
		final String[] PassphraseRef = new String[1];
		system.fpc_initialize_array_unicodestring(PassphraseRef, 0);
		PassphraseRef[0] = FPassphrase;
		SBUtils.releaseString(PassphraseRef);
		FPassphrase = PassphraseRef[0];
		super.Destroy();
	}

	public void assign(TElPGPCustomSecretKey Source)
	{
		if (!(Source instanceof TElPGPCustomSecretKey))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		FKey.assign(Source.FKey);
		FPublicKey.assign(Source.FPublicKey);
		FReadOnly = Source.FReadOnly;
		FPassphrase = Source.FPassphrase;
		FKeyHashAlgorithm = Source.FKeyHashAlgorithm;
		FQBits = Source.FQBits;
		FEnabled = Source.FEnabled;
		if (FKeyMaterial != null)
		{
			final Object[] KeyMaterialRef = new Object[1];
			KeyMaterialRef[0] = FKeyMaterial;
			SBUtils.freeAndNil(KeyMaterialRef);
			FKeyMaterial = (TElPublicKeyMaterial)KeyMaterialRef[0];
		}
		if (Source.FKeyMaterial != null)
		{
			FKeyMaterial = (TElPublicKeyMaterial) Source.FKeyMaterial.clone();
		}
	}

	public void assignTo(TElPGPCustomSecretKey Dest)
	{
		if (!(Dest instanceof TElPGPCustomSecretKey))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		((TElPGPCustomSecretKey)Dest).assign(this);
	}

/*
 * Secret half of a PGP key pair. FKey holds the secret entity and FPublicKey the matching public
 * key, and generate writes every public field into both so the two stay in step.
 */

	/**
	 * Fills both entities, stores the secret MPIs with a 2-byte checksum, marks both keys
	 * read-only and then protects the secret part with Password. Bits is range-checked even when
	 * FGenerationKM supplies the key material. Unknown Algorithm values throw after the lock is
	 * taken; the finally block still releases it.
	 */
	public final void generate(String Password, int Bits, int Algorithm, boolean UseOldFormat, int Expires)
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(2))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		internalGenerate(Password, Bits, Algorithm, UseOldFormat, Expires);
	}

	/**
	 * The work of generate behind the licence check.
	 */
	final void internalGenerate(String Password, int Bits, int Algorithm, boolean UseOldFormat, int Expires)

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

/*
 * Secret half of a PGP key: holds the secret key packet, its public counterpart and the state of
 * an asynchronous key generation. FGenerationKM is non-null exactly while a generation is in
 * progress.
 */

	/**
	 * Preconditions are the license check, that neither this key nor its public key is read-only,
	 * and that no generation is already running. An unknown Algorithm throws only after
	 * FGenerationBits and FGenerationAlgorithm have been overwritten.
	 */
	public final void beginGenerate(int Bits, int Algorithm) {
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(2)) {
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		internalBeginGenerate(Bits, Algorithm);
	}

	/**
	 * The work of beginGenerate behind the licence check.
	 */
	final void internalBeginGenerate(int Bits, int Algorithm) {
		int ACurve = 0;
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
		internalGenerate(Password, FGenerationBits, FGenerationAlgorithm, UseOldFormat, Expires);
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

// Key binding, direct-key and revocation signatures made with this secret key. The packets
// to be signed are written through writePacketData into FPacketData and fed to the hash.

    public final void sign(TElPGPCustomPublicKey Key, TElPGPSignature Signature, TElPGPSignature EmbeddedSignature) {
        try {
            TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            Class[] types;
            Class[] types1;
            TElPGPEntity Packet = null;
            TElPGPSignatureSubpacket Subpacket = null;
            TElHashFunction HashFunc = null;
            int Index = 0;
            if (!FReadOnly) {
                throw new EElPGPKeyException("Key data not set");
            }
            HashFunc = null;
            // Binding signatures are made only by version 4 keys. Any other version falls through
            // to the "Invalid key version" throw.
            if (((TElPGPPublicKeyEntity) FKey).getVersion() == 4) {
                Signature.setVersion((byte) 4);
                // Only two pairings are accepted. A primary secret key with a public subkey gets
                // class 0x18, subkey binding. A secret subkey with a public primary key gets 0x19,
                // primary key binding. Any other pairing throws.
                if (!(this instanceof TElPGPSecretKey) || !(Key instanceof TElPGPPublicSubkey)) {
                    if (!(this instanceof TElPGPSecretSubkey) || !(Key instanceof TElPGPPublicKey)) {
                        throw new EElPGPUserException("Invalid parameter");
                    }
                    Signature.FSignature.setSignatureClass((byte) 0x19);
                } else {
                    Signature.FSignature.setSignatureClass((byte) 0x18);
                }
                // The lock covers the temporary write handler swaps and the shared FPacketData
                // buffer. It is released in finally even when signing throws.
                acquireLock();
                try {
                    Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
                    TElHashFunction[] hashFunctions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(hashFunctions, Signature.getHashAlgorithm());
                    HashFunc = hashFunctions[0];
                    // The buffer is emptied before each capture, so each hash update sees only the
                    // packets saved since the last reset.
                    FPacketData = new byte[0];
                    Packet = (Signature.FSignature.getSignatureClass() & 0xFF) == 0x19 ? Key.FKey : FPublicKey.FKey;
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    // These parameter types pick the writePacketData method by reflection:
                    // (TObject, TObject, byte[], int, int). "[B" is the JVM name of byte[].
                    types = new Class[5];
                    Class[] classes = types;
                    classes[0] = TObject.class;
                    classes[1] = TObject.class;
                    classes[2] = Class.forName("[B");
                    classes[3] = Integer.TYPE;
                    classes[4] = Integer.TYPE;
                    Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types)));
                    // The flags are set only for this one save and reset to 0 straight after, so
                    // later saves of the same packet are unaffected.
                    Packet.setWriteFlags(3);
                    // Hashing order is the primary key packet first, then the subkey packet
                    // (RFC 4880 5.2.4), for 0x18 and 0x19 alike. The digest depends on this order.
                    TElPGPEntity ownKeyPacket = Packet;
                    ownKeyPacket.save(null, null);
                    ownKeyPacket.setWriteFlags(0);
                    ownKeyPacket.setOnWrite(OldWriteHandler);
                    TElHashFunction hash = HashFunc;
                    byte[] packetData = FPacketData;
                    // A null FPacketData is hashed as zero bytes instead of failing.
                    hash.update(packetData, 0, packetData != null ? packetData.length : 0);
                    FPacketData = new byte[0];
                    Packet = (Signature.FSignature.getSignatureClass() & 0xFF) == 0x19 ? FPublicKey.FKey : Key.FKey;
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    types1 = new Class[5];
                    Class[] classes2 = types1;
                    classes2[0] = TObject.class;
                    classes2[1] = TObject.class;
                    classes2[2] = Class.forName("[B");
                    classes2[3] = Integer.TYPE;
                    classes2[4] = Integer.TYPE;
                    Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types1)));
                    Packet.setWriteFlags(3);
                    TElPGPEntity boundKeyPacket = Packet;
                    boundKeyPacket.save(null, null);
                    boundKeyPacket.setWriteFlags(0);
                    boundKeyPacket.setOnWrite(OldWriteHandler);
                    hash = HashFunc;
                    packetData = FPacketData;
                    hash.update(packetData, 0, packetData != null ? packetData.length : 0);
                    FPacketData = new byte[0];
                    // 24 is the 0x18 set above, and masking with 0xFF reads the class as unsigned.
                    // The embedded signature is attached only for subkey binding, when Key's
                    // algorithm can sign and an embedded signature was given. Otherwise nothing is
                    // attached and no error is raised.
                    if ((Signature.FSignature.getSignatureClass() & 0xFF) == 24
                            && SBPGPUtils.algorithmCanSign(Key.getPublicKeyAlgorithm()) && EmbeddedSignature != null) {
                        Index = Signature.addExtension(TSBPGPSignatureExtension.seEmbeddedSig, true, false);
                        Subpacket = Signature.getExtensions(Index);
                        ((TElPGPEmbeddedSignatureSignatureSubpacket) Subpacket).getSignature().assign(EmbeddedSignature.FSignature);
                    }
                    sign(HashFunc, Signature, 255);
                } finally {
                    releaseLock();
                    Packet = null;
                    Subpacket = null;
                }
                return;
            }
            throw new EElPGPInvalidKeyException("Invalid key version");
        } catch (Throwable undeclared) {
            // Every Throwable, including checked ones such as ClassNotFoundException from
            // Class.forName, is passed to rethrow$.
            throw rethrow$(undeclared);
        }
    }

    public final void directSign(TElPGPCustomPublicKey Key, TElPGPSignature Signature) {
        try {
            TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            Class[] types;
            TElPGPEntity Packet = null;
            TElHashFunction HashFunc = null;
            // Every entry point requires FReadOnly to be true and throws "Key data not set"
            // otherwise.
            if (!FReadOnly) {
                throw new EElPGPKeyException("Key data not set");
            }
            // Direct-key signatures are always version 4 with class 0x1F, whatever the key's own
            // version.
            Signature.setVersion((byte) 4);
            Signature.FSignature.setSignatureClass((byte) 0x1F);
            Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
            HashFunc = null;
            TElHashFunction[] hashFunctions = new TElHashFunction[1];
            SBPGPMD.mdInitialize(hashFunctions, Signature.getHashAlgorithm());
            HashFunc = hashFunctions[0];
            // Here the hash is set up before taking the lock, and the final sign call runs after
            // releasing it. Only the packet capture is locked.
            acquireLock();
            try {
                FPacketData = new byte[0];
                Packet = Key.FKey;
                ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                types = new Class[5];
                Class[] classes = types;
                classes[0] = TObject.class;
                classes[1] = TObject.class;
                classes[2] = Class.forName("[B");
                classes[3] = Integer.TYPE;
                classes[4] = Integer.TYPE;
                Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types)));
                Packet.setWriteFlags(3);
                TElPGPEntity keyPacket = Packet;
                keyPacket.save(null, null);
                keyPacket.setWriteFlags(0);
                keyPacket.setOnWrite(OldWriteHandler);
                TElHashFunction hash = HashFunc;
                byte[] packetData = FPacketData;
                hash.update(packetData, 0, packetData != null ? packetData.length : 0);
                FPacketData = new byte[0];
            } finally {
                releaseLock();
            }
            Packet = null;
            sign(HashFunc, Signature, 255);
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    public final void revoke(TElPGPCustomPublicKey Key, TElPGPSignature Signature) {
        try {
            TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            Class[] types;
            TElPGPEntity Packet = null;
            TElPGPSignatureSubpacket Subpacket = null;
            TElHashFunction HashFunc = null;
            int Index = 0;
            if (!FReadOnly) {
                throw new EElPGPKeyException("Key data not set");
            }
            acquireLock();
            try {
                HashFunc = null;
                // The version comes from calculateSignatureVersion and keeps only its low byte.
                Signature.setVersion((byte) (calculateSignatureVersion(Signature) & 0xFF));
                // A public primary key gets class 0x20, key revocation. A public subkey gets 0x28,
                // subkey revocation. Any other key type throws.
                if (!(Key instanceof TElPGPPublicKey)) {
                    if (!(Key instanceof TElPGPPublicSubkey)) {
                        throw new EElPGPUserException("Invalid parameter");
                    }
                    Signature.FSignature.setSignatureClass((byte) 0x28);
                } else {
                    Signature.FSignature.setSignatureClass((byte) 0x20);
                }
                Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
                if ((Signature.getVersion() & 0xFF) != 4) {
                    // Version 3 signatures carry no subpackets, so this branch adds no reason for
                    // revocation and only hashes the key packet.
                    if ((Signature.getVersion() & 0xFF) == 3) {
                        TElHashFunction[] hashFunctions = new TElHashFunction[1];
                        SBPGPMD.mdInitialize(hashFunctions, Signature.getHashAlgorithm());
                        HashFunc = hashFunctions[0];
                        FPacketData = new byte[0];
                        Packet = Key.FKey;
                        ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                        types = new Class[5];
                        Class[] classes = types;
                        classes[0] = TObject.class;
                        classes[1] = TObject.class;
                        classes[2] = Class.forName("[B");
                        classes[3] = Integer.TYPE;
                        classes[4] = Integer.TYPE;
                        Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types)));
                        Packet.setWriteFlags(3);
                        TElPGPEntity keyPacket = Packet;
                        keyPacket.save(null, null);
                        keyPacket.setWriteFlags(0);
                        keyPacket.setOnWrite(OldWriteHandler);
                        TElHashFunction hash = HashFunc;
                        byte[] packetData = FPacketData;
                        hash.update(packetData, 0, packetData != null ? packetData.length : 0);
                        FPacketData = new byte[0];
                    }
                } else {
                    TElHashFunction[] hashFunctions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(hashFunctions, Signature.getHashAlgorithm());
                    HashFunc = hashFunctions[0];
                    FPacketData = new byte[0];
                    // A subkey revocation also covers the primary key's packet
                    if (Key instanceof TElPGPPublicSubkey) {
                        // FPacketData is not cleared between this save and the subkey save below.
                        // The single hash update after them therefore covers both packets, primary
                        // first. Clearing it here would drop the primary key from the digest.
                        Packet = ((TElPGPCustomPublicKey) ((TElPGPPublicSubkey) Key).getSupkey()).FKey;
                        ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                        types = new Class[5];
                        Class[] classes2 = types;
                        classes2[0] = TObject.class;
                        classes2[1] = TObject.class;
                        classes2[2] = Class.forName("[B");
                        classes2[3] = Integer.TYPE;
                        classes2[4] = Integer.TYPE;
                        Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types)));
                        Packet.setWriteFlags(3);
                        TElPGPEntity primaryKeyPacket = Packet;
                        primaryKeyPacket.save(null, null);
                        primaryKeyPacket.setWriteFlags(0);
                        primaryKeyPacket.setOnWrite(OldWriteHandler);
                    }
                    Packet = Key.FKey;
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    types = new Class[5];
                    Class[] classes3 = types;
                    classes3[0] = TObject.class;
                    classes3[1] = TObject.class;
                    classes3[2] = Class.forName("[B");
                    classes3[3] = Integer.TYPE;
                    classes3[4] = Integer.TYPE;
                    Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types)));
                    Packet.setWriteFlags(3);
                    TElPGPEntity keyPacket = Packet;
                    keyPacket.save(null, null);
                    keyPacket.setWriteFlags(0);
                    keyPacket.setOnWrite(OldWriteHandler);
                    TElHashFunction hash = HashFunc;
                    byte[] packetData = FPacketData;
                    hash.update(packetData, 0, packetData != null ? packetData.length : 0);
                    FPacketData = new byte[0];
                    // A default reason is added only when none is present, keeping any
                    // caller-supplied reason. Here the new subpacket is also appended to
                    // FSignature's subpacket list.
                    Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                    if (Subpacket == null) {
                        Index = Signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false);
                        Subpacket = Signature.getExtensions(Index);
                        ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setComment("");
                        ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setReason(0);
                        Signature.FSignature.getSubpackets().add(Subpacket);
                    }
                }
                sign(HashFunc, Signature, 255);
            } finally {
                releaseLock();
                Packet = null;
                Subpacket = null;
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    public final void revoke(TElPGPPublicKey Key, TElPGPCustomUser User, TElPGPSignature Signature, TElPGPSignature RevokedSignature) {
        try {
            TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            Class[] types;
            Class[] types1;
            Class[] types2;
            TElPGPEntity Packet = null;
            TElPGPSignatureSubpacket Subpacket = null;
            TElHashFunction HashFunc = null;
            int Index = 0;
            if (!FReadOnly) {
                throw new EElPGPKeyException("Key data not set");
            }
            acquireLock();
            try {
                HashFunc = null;
                Signature.setVersion((byte) (calculateSignatureVersion(Signature) & 0xFF));
                // Class 0x30 is certification revocation of a user ID or user attribute on Key.
                Signature.FSignature.setSignatureClass((byte) 0x30);
                Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
                if ((Signature.getVersion() & 0xFF) != 4) {
                    // Version 3 signatures carry no subpackets, so this branch adds neither reason
                    // nor target and only hashes the key and user packets.
                    if ((Signature.getVersion() & 0xFF) == 3) {
                        TElHashFunction[] hashFunctions = new TElHashFunction[1];
                        SBPGPMD.mdInitialize(hashFunctions, Signature.getHashAlgorithm());
                        HashFunc = hashFunctions[0];
                        FPacketData = new byte[0];
                        Packet = ((TElPGPCustomPublicKey) Key).FKey;
                        ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                        types = new Class[5];
                        Class[] classes = types;
                        classes[0] = TObject.class;
                        classes[1] = TObject.class;
                        classes[2] = Class.forName("[B");
                        classes[3] = Integer.TYPE;
                        classes[4] = Integer.TYPE;
                        Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types)));
                        Packet.setWriteFlags(3);
                        TElPGPEntity keyPacket = Packet;
                        keyPacket.save(null, null);
                        keyPacket.setWriteFlags(0);
                        keyPacket.setOnWrite(OldWriteHandler);
                        // The user must be a user ID or a user attribute; any other type throws
                        // here, after the key packet has been saved.
                        if (!(User instanceof TElPGPUserID)) {
                            if (!(User instanceof TElPGPUserAttr)) {
                                throw new EElPGPUserException("Invalid parameter");
                            }
                            Packet = ((TElPGPUserAttr) User).FPacket;
                        } else {
                            Packet = ((TElPGPUserID) User).FPacket;
                        }
                        ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                        types1 = new Class[5];
                        Class[] classes2 = types1;
                        classes2[0] = TObject.class;
                        classes2[1] = TObject.class;
                        classes2[2] = Class.forName("[B");
                        classes2[3] = Integer.TYPE;
                        classes2[4] = Integer.TYPE;
                        Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types1)));
                        // The version 3 path saves the user packet with write flags 1, while the
                        // version 4 path below uses 3.
                        Packet.setWriteFlags(1);
                        TElPGPEntity userPacket = Packet;
                        userPacket.save(null, null);
                        userPacket.setWriteFlags(0);
                        userPacket.setOnWrite(OldWriteHandler);
                        TElHashFunction hash = HashFunc;
                        byte[] packetData = FPacketData;
                        hash.update(packetData, 0, packetData != null ? packetData.length : 0);
                        FPacketData = new byte[0];
                    }
                } else {
                    TElHashFunction[] hashFunctions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(hashFunctions, Signature.getHashAlgorithm());
                    HashFunc = hashFunctions[0];
                    FPacketData = new byte[0];
                    Packet = ((TElPGPCustomPublicKey) Key).FKey;
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    types2 = new Class[5];
                    Class[] classes3 = types2;
                    classes3[0] = TObject.class;
                    classes3[1] = TObject.class;
                    classes3[2] = Class.forName("[B");
                    classes3[3] = Integer.TYPE;
                    classes3[4] = Integer.TYPE;
                    Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types2)));
                    Packet.setWriteFlags(3);
                    TElPGPEntity keyPacket = Packet;
                    keyPacket.save(null, null);
                    keyPacket.setWriteFlags(0);
                    keyPacket.setOnWrite(OldWriteHandler);
                    // The user must be a user ID or a user attribute. Its packet is hashed right
                    // after the key packet in the same buffer.
                    if (!(User instanceof TElPGPUserID)) {
                        if (!(User instanceof TElPGPUserAttr)) {
                            throw new EElPGPUserException("Invalid parameter");
                        }
                        Packet = ((TElPGPUserAttr) User).FPacket;
                    } else {
                        Packet = ((TElPGPUserID) User).FPacket;
                    }
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    types2 = new Class[5];
                    Class[] classes4 = types2;
                    classes4[0] = TObject.class;
                    classes4[1] = TObject.class;
                    classes4[2] = Class.forName("[B");
                    classes4[3] = Integer.TYPE;
                    classes4[4] = Integer.TYPE;
                    Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types2)));
                    Packet.setWriteFlags(3);
                    TElPGPEntity userPacket = Packet;
                    userPacket.save(null, null);
                    userPacket.setWriteFlags(0);
                    userPacket.setOnWrite(OldWriteHandler);
                    TElHashFunction hash = HashFunc;
                    byte[] packetData = FPacketData;
                    hash.update(packetData, 0, packetData != null ? packetData.length : 0);
                    FPacketData = new byte[0];
                    // A reason for revocation is added only when the caller has not set one, so a
                    // caller-supplied reason is kept. The default is reason 0 with an empty
                    // comment.
                    Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                    if (Subpacket == null) {
                        Index = Signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false);
                        Subpacket = Signature.getExtensions(Index);
                        ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setComment("");
                        ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setReason(0);
                    }
                    if (RevokedSignature != null) {
                        // An existing target subpacket is reused rather than a second one added,
                        // and only the first one, index 0, is overwritten.
                        if (Signature.getExtensionCount(TSBPGPSignatureExtension.seTarget) == 0) {
                            Signature.addExtension(TSBPGPSignatureExtension.seTarget, true, false);
                        }
                        Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seTarget, 0);
                        ((TElPGPTargetSignatureSubpacket) Subpacket).setPublicKeyAlgorithm((byte) (RevokedSignature.FSignature.getPublicKeyAlgorithm() & 0xFF));
                        ((TElPGPTargetSignatureSubpacket) Subpacket).setHashAlgorithm((byte) 2);
                        // The revoked signature's packet is captured only to fill the target hash.
                        // FPacketData is emptied afterwards and this data never reaches HashFunc.
                        TElPGPEntity entity = RevokedSignature.FSignature;
                        Class[] types3 = new Class[5];
                        Class[] classes5 = types3;
                        classes5[0] = TObject.class;
                        classes5[1] = TObject.class;
                        classes5[2] = Class.forName("[B");
                        classes5[3] = Integer.TYPE;
                        classes5[4] = Integer.TYPE;
                        entity.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types3)));
                        ((TElPGPEntity) RevokedSignature.FSignature).setWriteFlags(3);
                        TElPGPEntity signaturePacket = RevokedSignature.FSignature;
                        signaturePacket.save(null, null);
                        signaturePacket.setWriteFlags(0);
                        signaturePacket.setOnWrite(OldWriteHandler);
                        TElPGPTargetSignatureSubpacket targetSignatureSubpacket = (TElPGPTargetSignatureSubpacket) Subpacket;
                        byte[] targetData = FPacketData;
                        // The digest uses algorithm id 2, the same id written into the subpacket
                        // just above, so the stored hash matches the declared algorithm. Changing
                        // one of them means changing the other too.
                        byte[] bytes = SBPGPMD.mdHash(2, targetData, targetData != null ? targetData.length : 0);
                        targetSignatureSubpacket.setHash(bytes);
                        FPacketData = new byte[0];
                    }
                }
                sign(HashFunc, Signature, 255);
            } finally {
                releaseLock();
                Packet = null;
                Subpacket = null;
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

/*
 * Base for PGP secret keys. FPacketData is a shared capture buffer that the signing methods fill
 * by saving packets through writePacketData under the lock.
 */

    /*
    Creates a revocation signature of class 0x30 over the given key,
    optionally targeting RevokedSignature.
    */
    public final void directRevoke(TElPGPCustomPublicKey Key, TElPGPSignature Signature, TElPGPSignature RevokedSignature)
    {
        try
        {
            final TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            TElPGPEntity Packet = null;
            TElPGPSignatureSubpacket Subpacket = null;
            TElHashFunction HashFunc = null;
            // Each public method requires FReadOnly to be true and throws before touching the
            // signature otherwise.
            if (!FReadOnly)
                throw new EElPGPKeyException("Key data not set");
            HashFunc = null;
            // The version is fixed at 4 here, not taken from calculateSignatureVersion, because
            // this method adds subpackets to the signature.
            Signature.setVersion((byte) 4);
            Signature.FSignature.setSignatureClass((byte) 0x30);
            Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
            {
                final TElHashFunction[] hashFunctionTmp1 = new TElHashFunction[1];
                SBPGPMD.mdInitialize(hashFunctionTmp1, Signature.getHashAlgorithm());
                HashFunc = hashFunctionTmp1[0];
            }
            // The lock covers the whole time FPacketData is in use as the capture buffer. It is
            // released in the finally block even when save or hashing throws.
            acquireLock();
            try
            {
                // FPacketData is the buffer writePacketData fills during save. It is emptied
                // before each capture and after hashing, so bytes from one packet never reach
                // another hash.
                FPacketData = new byte[0];
                Packet = Key.FKey;
                ((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                {
                    // These types must match the parameter list of writePacketData (TObject,
                    // TObject, byte[], int, int), because the handler is bound by method name.
                    Class[] paramTypes = new Class[5];
                    Class[] paramTypesAlias = paramTypes;
                    paramTypesAlias[0] = TObject.class;
                    paramTypesAlias[1] = TObject.class;
                    paramTypesAlias[2] = Class.forName("[B");
                    paramTypesAlias[3] = int.class;
                    paramTypesAlias[4] = int.class;
                    Packet.setOnWrite((TSBPGPWriteEvent) new TSBPGPWriteEvent(this, "writePacketData", paramTypes));
                    // The key packet is written with flags 3 so its bytes reach writePacketData
                    // instead of a stream. Flags and handler are reset right after, so later saves
                    // of the key behave normally.
                    Packet.setWriteFlags(3);
                    Packet.save(null, null);
                    Packet.setWriteFlags(0);
                    Packet.setOnWrite(OldWriteHandler);
                }
                byte[] packetBytes = FPacketData;
                byte[] packetBytesAlias = packetBytes;
                byte[] packetBytesAlias2 = packetBytesAlias;
                // A null buffer hashes zero bytes instead of throwing.
                HashFunc.update(packetBytes, 0, packetBytesAlias != null ? packetBytesAlias2.length : 0);
                FPacketData = new byte[0];
                // An existing reason-for-revocation subpacket is kept as is. Only when it is
                // missing is one added, with reason 0 and an empty comment.
                Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                if (Subpacket == null)
                {
                    Signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false);
                    Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                    ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setComment("");
                    ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setReason(0);
                    Signature.FSignature.getSubpackets().add(Subpacket);

                }
                if (RevokedSignature != null)
                {
                    // An existing target subpacket at index 0 is reused and overwritten. A second
                    // one is never added.
                    if (Signature.getExtensionCount(TSBPGPSignatureExtension.seTarget) == 0)
                        Signature.addExtension(TSBPGPSignatureExtension.seTarget, true, false);
                    Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seTarget, 0);
                    ((TElPGPTargetSignatureSubpacket) Subpacket).setPublicKeyAlgorithm((byte) (RevokedSignature.FSignature.getPublicKeyAlgorithm() & 255));
                    ((TElPGPTargetSignatureSubpacket) Subpacket).setHashAlgorithm((byte) 2);
                    {
                        Class[] paramTypes = new Class[5];
                        Class[] paramTypesAlias = paramTypes;
                        paramTypesAlias[0] = TObject.class;
                        paramTypesAlias[1] = TObject.class;
                        paramTypesAlias[2] = Class.forName("[B");
                        paramTypesAlias[3] = int.class;
                        paramTypesAlias[4] = int.class;
                        ((TElPGPEntity) RevokedSignature.FSignature).setOnWrite((TSBPGPWriteEvent) new TSBPGPWriteEvent(this, "writePacketData", paramTypes));
                        ((TElPGPEntity) RevokedSignature.FSignature).setWriteFlags(3);
                        ((TElPGPEntity) RevokedSignature.FSignature).save(null, null);
                        ((TElPGPEntity) RevokedSignature.FSignature).setWriteFlags(0);
                        ((TElPGPEntity) RevokedSignature.FSignature).setOnWrite(OldWriteHandler);
                    }
                    byte[] revokedPacketBytes = FPacketData;
                    byte[] revokedPacketBytesAlias = revokedPacketBytes;
                    byte[] revokedPacketBytesAlias2 = revokedPacketBytesAlias;
                    ((TElPGPTargetSignatureSubpacket) Subpacket).setHash(SBPGPMD.mdHash(2, revokedPacketBytes, revokedPacketBytesAlias != null ? revokedPacketBytesAlias2.length : 0));
                    FPacketData = new byte[0];
                }
            }
            finally
            {
                releaseLock();
            }
            Packet = null;
            Subpacket = null;
            sign(HashFunc, Signature, 0xFF);
        }
        catch (Throwable ex)
        {
            throw rethrow$(ex);
        }
    }


    /*
    Creates a signature of class 0x40 with the given creation time.
    */
    public final void sign(Date TimeStamp, TElPGPSignature Signature)
    {
        TElHashFunction HashFunc = null;
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");
        HashFunc = null;
        Signature.setVersion((byte) (calculateSignatureVersion(Signature) & 255));
        Signature.FSignature.setSignatureClass((byte) 0x40);
        Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
        // Only versions 3 and 4 set the creation time and create a hash function. For any other
        // version, HashFunc stays null and is passed on as such.
        if ((Signature.getVersion() & 255) != 4)
        {
            if ((Signature.getVersion() & 255) == 3)
            {
                Signature.setCreationTime(TimeStamp);
                final TElHashFunction[] hashFunctionTmp2 = new TElHashFunction[1];
                SBPGPMD.mdInitialize(hashFunctionTmp2, Signature.getHashAlgorithm());
                HashFunc = hashFunctionTmp2[0];
            }
        }
        else
        {
            Signature.setCreationTime(TimeStamp);
            final TElHashFunction[] hashFunctionTmp3 = new TElHashFunction[1];
            SBPGPMD.mdInitialize(hashFunctionTmp3, Signature.getHashAlgorithm());
            HashFunc = hashFunctionTmp3[0];
        }
        // Nothing is hashed here before sign. The signature carries only the class, the time and
        // its own fields.
        sign(HashFunc, Signature, 0xFF);
    }

    /*
    Creates a signature of class 0x50 over SubjectSignature.
    For version 4 signatures the subject signature is also embedded.
    */
    public final void sign(TElPGPSignature SubjectSignature, TElPGPSignature Signature)
    {
        try
        {
            final TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            TElPGPSignatureSubpacket Subpacket = null;
            TElHashFunction HashFunc = null;
            int Index = 0;
            if (!FReadOnly)
                throw new EElPGPKeyException("Key data not set");
            HashFunc = null;
            acquireLock();
            try
            {
                Signature.setVersion((byte) (calculateSignatureVersion(Signature) & 255));
                Signature.FSignature.setSignatureClass((byte) 0x50);
                Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
                // Only versions 3 and 4 hash the subject signature. For any other version,
                // HashFunc stays null when sign is called.
                if ((Signature.getVersion() & 255) != 4)
                {
                    if ((Signature.getVersion() & 255) == 3)
                    {
                        {
                            final TElHashFunction[] hashFunctionTmp4 = new TElHashFunction[1];
                            SBPGPMD.mdInitialize(hashFunctionTmp4, Signature.getHashAlgorithm());
                            HashFunc = hashFunctionTmp4[0];
                        }
                        FPacketData = new byte[0];
                        ((FpcBaseProcVarType)((TElPGPEntity) SubjectSignature.FSignature).getOnWrite()).fpcDeepCopy(OldWriteHandler);
                        {
                            Class[] paramTypes = new Class[5];
                            Class[] paramTypesAlias = paramTypes;
                            paramTypesAlias[0] = TObject.class;
                            paramTypesAlias[1] = TObject.class;
                            paramTypesAlias[2] = Class.forName("[B");
                            paramTypesAlias[3] = int.class;
                            paramTypesAlias[4] = int.class;
                            ((TElPGPEntity) SubjectSignature.FSignature).setOnWrite((TSBPGPWriteEvent) new TSBPGPWriteEvent(this, "writePacketData", paramTypes));
                            ((TElPGPEntity) SubjectSignature.FSignature).setWriteFlags(3);
                            ((TElPGPEntity) SubjectSignature.FSignature).save(null, null);
                            ((TElPGPEntity) SubjectSignature.FSignature).setWriteFlags(0);
                            ((TElPGPEntity) SubjectSignature.FSignature).setOnWrite(OldWriteHandler);
                        }
                        byte[] packetBytes = FPacketData;
                        byte[] packetBytesAlias = packetBytes;
                        byte[] packetBytesAlias2 = packetBytesAlias;
                        HashFunc.update(packetBytes, 0, packetBytesAlias != null ? packetBytesAlias2.length : 0);
                        FPacketData = new byte[0];
                    }
                }
                else
                {
                    {
                        final TElHashFunction[] hashFunctionTmp5 = new TElHashFunction[1];
                        SBPGPMD.mdInitialize(hashFunctionTmp5, Signature.getHashAlgorithm());
                        HashFunc = hashFunctionTmp5[0];
                    }
                    FPacketData = new byte[0];
                    ((FpcBaseProcVarType)((TElPGPEntity) SubjectSignature.FSignature).getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    {
                        Class[] paramTypes = new Class[5];
                        Class[] paramTypesAlias = paramTypes;
                        paramTypesAlias[0] = TObject.class;
                        paramTypesAlias[1] = TObject.class;
                        paramTypesAlias[2] = Class.forName("[B");
                        paramTypesAlias[3] = int.class;
                        paramTypesAlias[4] = int.class;
                        ((TElPGPEntity) SubjectSignature.FSignature).setOnWrite((TSBPGPWriteEvent) new TSBPGPWriteEvent(this, "writePacketData", paramTypes));
                        ((TElPGPEntity) SubjectSignature.FSignature).setWriteFlags(7);
                        ((TElPGPEntity) SubjectSignature.FSignature).save(null, null);
                        ((TElPGPEntity) SubjectSignature.FSignature).setWriteFlags(0);
                        ((TElPGPEntity) SubjectSignature.FSignature).setOnWrite(OldWriteHandler);
                    }
                    byte[] packetBytes = FPacketData;
                    byte[] packetBytesAlias = packetBytes;
                    byte[] packetBytesAlias2 = packetBytesAlias;
                    HashFunc.update(packetBytes, 0, packetBytesAlias != null ? packetBytesAlias2.length : 0);
                    FPacketData = new byte[0];
                    // Version 4 also embeds a copy of the subject signature, made with assign, in
                    // a new embedded-signature subpacket.
                    Index = Signature.addExtension(TSBPGPSignatureExtension.seEmbeddedSig, true, false);
                    Subpacket = Signature.getExtensions(Index);
                    ((TElPGPEmbeddedSignatureSignatureSubpacket) Subpacket).getSignature().assign(SubjectSignature);
                }
                sign(HashFunc, Signature, 0xFF);
            }
            finally
            {
                releaseLock();
                Subpacket = null;
            }
        }
        catch (Throwable ex)
        {
            throw rethrow$(ex);
        }
    }

/*
 * Base class for PGP secret keys. It signs with the key it holds and collects serialized packet
 * bytes through writePacketData.
 */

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
								// buf is a copy of eData.Value1, so the unwrap leaves the
								// caller's array intact.
								buf = SBStrUtils.copy(eData.Value1);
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

/*
 * Secret half of a PGP key, paired with its public key; the key-type queries return false while
 * FPublicKey is null.
 */

  /**
   * Returns whether getPassphrase() decrypts the secret key material. A mismatching checksum or
   * hash gives false rather than an exception; malformed data or an unsupported cipher throws.
   */
  public final boolean passphraseValid() 
  {
    boolean result = false;
    int size = 0;
    TElHashFunction hash = null;
    int symAlg = 0;
    String passphrase = "";
    byte[] tmp = new byte[0];
    byte[] encKey = new byte[0];
    int encKeyLen = 0;
    byte[] key = new byte[0];
    byte[] hashres = new byte[0];
    TElSymmetricCrypto cs = null;
    int keySize = 0;
    int chksum = 0;
    int rchksum = 0;
    int pos = 0;
    byte[] tmpres = new byte[0];
    byte[] res = new byte[0];
    int resLen = 0;
    byte[] hres1 = new byte[0];
    byte[] hres2 = new byte[0];
    byte[] iv = new byte[0];
    int ivSize = 0;
    int encSize = 0;
    int i = 0;
    try
    {
      cs = null;
      hash = null;
      result = false;
      hashres = SBUtils.emptyArray();
      hres2 = SBUtils.emptyArray();
      iv = SBUtils.emptyArray();
      encKey = SBStrUtils.copy(FKey.getEncryptedKey());
      key = new byte[0];
      byte[] encryptedKey = FKey.getEncryptedKey();
      // Key material stored without encryption needs no passphrase, so it counts as valid.
      if ((encryptedKey == null ? 0 : encryptedKey.length) == 0) 
      {
        result = true;
        return result;
      }

      if (((TElPGPPublicKeyEntity)(FKey)).getVersion() == 3 || ((TElPGPPublicKeyEntity)(FKey)).getVersion() == 2) 
      {
        // the last two bytes hold the checksum of the plain key data
        if ((encKey == null ? 0 : encKey.length) < 2) 
        {
          throw new EElPGPInvalidKeyException("Invalid PGP key data");
        }
        encKeyLen = (encKey == null ? 0 : encKey.length) - 2;
        tmpres = (byte[]) system.fpc_setlength_dynarr_generic(tmpres, new byte[encKeyLen], false, true);
        SBUtils.sbMove(encKey, 0, tmpres, 0, encKeyLen);
        // Checksum is big-endian, e.g. trailing bytes 0x01 0x2C give 300.
        chksum = ((encKey[encKeyLen] & 0xFF) << 8) + (encKey[encKeyLen + 1] & 0xFF) & 0xFFFF;
        res = (byte[]) system.fpc_setlength_dynarr_generic(res, new byte[encKeyLen], false, true);
        // Only these cipher ids pass; any other throws before a key is derived.
        switch (FKey.getSymmetricAlgorithm()&0xFF) 
        {
          case 0: 
          case 1: 
          case 3: 
          case 4: 
          case 7: 
          case 9: 
            break;
          default: 
            throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d",
                new Object[] { FKey.getSymmetricAlgorithm() & 0xFF }));
        }
        keySize = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm()&0xFF);
        // With cipher 0 the key stays empty.
        if ((FKey.getSymmetricAlgorithm()&0xFF) != 0) 
        {
          // simple MD5 key derivation, each further block preloaded with one more zero byte
          key = (byte[]) system.fpc_setlength_dynarr_generic(key, new byte[keySize], false, true);
          i = 0;
          passphrase = getPassphrase();
          // For keySize 24, bytes 0..15 are the hash of the passphrase and bytes 16..23 the first
          // 8 bytes of the hash of "\0" + passphrase.
          while (keySize > i) 
          {
            if (keySize - i <= 16) 
            {
              size = keySize - i;
            }
            else 
            {
              size = 16;
            }
            TElHashFunction[] hashRef = new TElHashFunction[1];
            SBPGPMD.mdInitialize(hashRef, 1);
            hash = hashRef[0];
            tmp = SBUtils.bytesOfString(passphrase);
            hash.update(tmp, 0, tmp == null ? 0 : tmp.length);
            byte[][] tmpRef = new byte[][] { tmp };
            SBUtils.releaseArray(tmpRef);
            tmp = tmpRef[0];
            hashRef[0] = hash;
            hashres = SBPGPMD.mdFinalize(hashRef);
            hash = hashRef[0];
            SBUtils.sbMove(hashres, 0, key, i, size);
            passphrase = "\0" + passphrase;
            i += size;
          }
        }
        symAlg = FKey.getSymmetricAlgorithm()&0xFF;
        TElSymmetricCrypto[] csRef = new TElSymmetricCrypto[1];
        SBPGPUtils.symmetricInitialize(symAlg, csRef, key, FKey.getIV());
        cs = csRef[0];
        byte[] keyIV = FKey.getIV();
        ivSize = keyIV == null ? 0 : keyIV.length;
        iv = SBStrUtils.copy(FKey.getIV(), 0, ivSize);
        pos = 0;
        // each of the four MPIs is decrypted separately, resyncing the IV
        for (i = 0; i <= 3; i ++) 
        {
          cs.getKeyMaterial().setIV(iv);
          // Length excludes the two-byte bit-count header, which is copied in the clear below.
          encSize = SBPGPUtils.mpIntSize(tmpres, pos, encKeyLen) - 2;
          byte[][] resRef = new byte[][] { res };
          encSize = cs.decrypt(tmpres, pos + 2, encSize, resRef, pos + 2, encSize);
          res = resRef[0];
          // the MPI bit count is stored unencrypted
          SBUtils.sbMove(tmpres, pos, res, pos, 2);
          // Next IV is the last whole IV-sized block of this MPI's ciphertext, e.g. encSize 130
          // and ivSize 8 take bytes 120..127. A shorter MPI leaves the IV unchanged.
          if (ivSize <= encSize && ivSize > 0) 
          {
            iv = SBStrUtils.copy(tmpres, pos + 2 + (encSize - ivSize) / ivSize * ivSize, ivSize);
          }
          pos += encSize + 2;
        }
        csRef[0] = cs;
        SBPGPUtils.symmetricFinalize(csRef);
        cs = csRef[0];
        // Sum covers all of res, headers included, but not the two trailing checksum bytes.
        rchksum = SBPGPUtils.calculateChecksum(res) & 0xFFFF;
        if (rchksum == chksum) 
        {
          result = true;
        }
        else 
        {
          result = false;
        }
        return result;
      }

      // Newer keys decrypt the whole blob in one pass with the stored IV.
      encKeyLen = encKey == null ? 0 : encKey.length;
      tmpres = SBStrUtils.copy(encKey);
      keySize = SBPGPUtils.skGetKeySize(FKey.getSymmetricAlgorithm()&0xFF);
      // Usages 254 and 255 carry an S2K specifier; any other usage falls back to the legacy hash
      // derivation.
      if ((FKey.getS2KUsage()&0xFF) != 254 && (FKey.getS2KUsage()&0xFF) != 255) 
      {
        if ((FKey.getSymmetricAlgorithm()&0xFF) != 0) 
        {
          // simple MD5 key derivation, each further block preloaded with one more zero byte
          key = (byte[]) system.fpc_setlength_dynarr_generic(key, new byte[keySize], false, true);
          i = 0;
          passphrase = getPassphrase();
          while (keySize > i) 
          {
            if (keySize - i <= 16) 
            {
              size = keySize - i;
            }
            else 
            {
              size = 16;
            }
            TElHashFunction[] hashRef = new TElHashFunction[1];
            SBPGPMD.mdInitialize(hashRef, 1);
            hash = hashRef[0];
            tmp = SBUtils.bytesOfString(passphrase);
            hash.update(tmp, 0, tmp == null ? 0 : tmp.length);
            byte[][] tmpRef = new byte[][] { tmp };
            SBUtils.releaseArray(tmpRef);
            tmp = tmpRef[0];
            hashRef[0] = hash;
            hashres = SBPGPMD.mdFinalize(hashRef);
            hash = hashRef[0];
            SBUtils.sbMove(hashres, 0, key, i, size);
            passphrase = "\0" + passphrase;
            i += size;
          }
        }
      }
      else 
      {
        key = FKey.getS2K().getSymmetricKey(getPassphrase(), keySize);
      }
      res = (byte[]) system.fpc_setlength_dynarr_generic(res, new byte[encKeyLen], false, true);
      resLen = encKeyLen;
      symAlg = FKey.getSymmetricAlgorithm() & 0xff; 
      TElSymmetricCrypto[] csRef = new TElSymmetricCrypto[1];
      SBPGPUtils.symmetricInitialize(symAlg, csRef, key, FKey.getIV());
      cs = csRef[0];
      byte[][] resRef = new byte[][] { res };
      resLen = cs.decrypt(tmpres, 0, encKeyLen, resRef, 0, resLen);
      res = resRef[0];
      csRef[0] = cs;
      SBPGPUtils.symmetricFinalize(csRef);
      cs = csRef[0];
      // Every usage except 254, including 255, ends in the two-byte checksum.
      if ((FKey.getS2KUsage()&0xFF) != 254) 
      {
        // plain data is followed by a two-byte checksum
        if ((tmpres == null ? 0 : tmpres.length) < 2) 
        {
          throw new EElPGPInvalidKeyException("Invalid PGP key data");
        }
        // Checksum is read from the decrypted data, then res is cut to exclude it before summing.
        chksum = ((res[encKeyLen - 2] & 0xFF) << 8) + (res[encKeyLen - 1] & 0xFF) & 0xFFFF;
        resLen = encKeyLen - 2;
        res = (byte[]) system.fpc_setlength_dynarr_generic(res, new byte[resLen], false, true);
        rchksum = SBPGPUtils.calculateChecksum(res) & 0xFFFF;
        if (rchksum == chksum) 
        {
          result = true;
        }
      }
      else 
      {
        // plain data is followed by its SHA-1 hash
        if ((tmpres == null ? 0 : tmpres.length) < 20) 
        {
          throw new EElPGPInvalidKeyException("Invalid PGP key data");
        }
        hres1 = (byte[]) system.fpc_setlength_dynarr_generic(hres1, new byte[20], false, true);
        // Stored hash is the last 20 decrypted bytes; only the bytes before it are hashed.
        SBUtils.sbMove(res, encKeyLen - 20, hres1, 0, 20);
        resLen = encKeyLen - 20;
        res = (byte[]) system.fpc_setlength_dynarr_generic(res, new byte[resLen], false, true);
        hres2 = SBPGPMD.mdHash(2, res, resLen);
        if (SBUtils.compareMem(hres1, hres2)) 
        {
          result = true;
        }
      }

      return result;
    }
    finally
    {
      String[] passphraseRef = new String[] { passphrase };
      SBUtils.releaseString(passphraseRef);
      SBUtils.releaseArrays(new byte[][] { encKey }, new byte[][] { key }, new byte[][] { tmpres },
          new byte[][] { hashres }, new byte[][] { hres1 }, new byte[][] { hres2 }, new byte[][] { res },
          new byte[][] { iv });
    }
  }

	public final boolean isSigningKey(boolean WithSubkeys) 
	{
		boolean result = false;
		if (FPublicKey == null) 
		{
			result = false;
		}
		else 
		{
			result = FPublicKey.isSigningKey(WithSubkeys);
		}
		return result;
	}
	
	public final boolean isEncryptingKey(boolean WithSubkeys) 
	{
		boolean result = false;
		if (FPublicKey == null) 
		{
			result = false;
		}
		else 
		{
			result = FPublicKey.isEncryptingKey(WithSubkeys);
		}
		return result;
		
	}

/*
 * This part holds the method of TElPGPCustomSecretKey that builds a public key
 * material object, and optionally a private one, from the PGP key entity.
 * Members used here and declared elsewhere in the class:
 *   protected final byte[] getSecretData()
 */

  /**
   * Builds key material from FKey's public fields and, unless PublicOnly is set, from the secret
   * data as well. It returns null if the secret data is shorter than 2 bytes or the algorithm byte
   * matches no case.
   */
  public final TElPublicKeyMaterial exportKeyMaterial(boolean PublicOnly) {
    TElPublicKeyMaterial result = null;

    byte[] mpint = new byte[0];
    byte[] sec = new byte[0];
    byte[] modulus = new byte[0];
    byte[] pubExp = new byte[0];
    byte[] privExp = new byte[0];
    byte[] p = new byte[0];
    byte[] q = new byte[0];
    byte[] g = new byte[0];
    byte[] x = new byte[0];
    byte[] y = new byte[0];
    byte[] blob = new byte[0];
    int mpintlen = 0;
    TSBInteger blobSize = new TSBInteger();
    try {
      sec = SBUtils.emptyArray();
      result = null;
      if (!PublicOnly) {
        sec = getSecretData();
        // A buffer under 2 bytes cannot even hold one mpint length header, so nothing is parsed.
        // The finally block still releases the buffers on this early return.
        if (((sec != null) ? sec.length : 0) < 2) {
          return result;
        }
      }
      mpint = new byte[0];
      // The mask reads the algorithm byte as unsigned, 0 to 255, so values above 127 do not turn
      // negative.
      switch (((TElPGPPublicKeyEntity)(FKey)).getPublicKeyAlgorithm() & 0xFF) {
        case 1: 
        case 2: 
        case 3:{
          // public part
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getRSAPublicModulus();
          // mpIntSize counts the 2 header bytes, and the value bytes start at offset 2. For
          // example, a 130-byte mpint gives mpintlen 128, copied from mpint[2..129].
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          modulus = (byte[])(system.fpc_setlength_dynarr_generic(modulus, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, modulus, 0, mpintlen);
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getRSAPublicExponent();
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          pubExp = (byte[])(system.fpc_setlength_dynarr_generic(pubExp, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, pubExp, 0, mpintlen);
          if (!PublicOnly) {
            // private parts
            int offset = 0;
            // The RSA secret data is read in this fixed order: the private exponent, then p, then
            // q. Each read starts where the previous mpint ended.
            mpintlen = SBPGPUtils.mpIntSize(sec, 0, (sec != null) ? sec.length : 0) - 2;
            privExp = (byte[])(system.fpc_setlength_dynarr_generic(privExp, new byte[mpintlen], false, true));
            SBUtils.sbMove(sec, 2, privExp, 0, mpintlen);
            // Skip the value plus its 2-byte header. If the exponent has 256 value bytes, offset
            // becomes 258 and p's header begins there.
            offset = offset + (mpintlen + 2);
            // The length passed is what remains after offset, so mpIntSize only sees the unread
            // tail of the secret data.
            mpintlen = SBPGPUtils.mpIntSize(sec, offset, ((sec != null) ? sec.length : 0) - offset) - 2;
            p = (byte[])(system.fpc_setlength_dynarr_generic(p, new byte[mpintlen], false, true));
            SBUtils.sbMove(sec, offset + 2, p, 0, mpintlen);
            offset = offset + (mpintlen + 2);
            mpintlen = SBPGPUtils.mpIntSize(sec, offset, ((sec != null) ? sec.length : 0) - offset) - 2;
            q = (byte[])(system.fpc_setlength_dynarr_generic(q, new byte[mpintlen], false, true));
            SBUtils.sbMove(sec, offset + 2, q, 0, mpintlen);
            result = new TElRSAKeyMaterial();
            // A size of 0 with an empty blob makes the first encodePrivateKey call only report how
            // large the blob must be.
            TSBInteger.assign(0).fpcDeepCopy(blobSize);
            // first call only reports the needed blob size
            (((TElRSAKeyMaterial)(result))).encodePrivateKey(modulus, 0, (modulus != null) ? modulus.length : 0, pubExp, 0, (pubExp != null) ? pubExp.length : 0, privExp, 0, (privExp != null) ? privExp.length : 0, p, 0, (p != null) ? p.length : 0, q, 0, (q != null) ? q.length : 0, blob, 0, blobSize);
            // Allocate exactly the reported size so the second call can write the encoding.
            blob = (byte[])(system.fpc_setlength_dynarr_generic(blob, new byte[TSBInteger.assign(blobSize)], false, true));
            (((TElRSAKeyMaterial)(result))).encodePrivateKey(modulus, 0, (modulus != null) ? modulus.length : 0, pubExp, 0, (pubExp != null) ? pubExp.length : 0, privExp, 0, (privExp != null) ? privExp.length : 0, p, 0, (p != null) ? p.length : 0, q, 0, (q != null) ? q.length : 0, blob, 0, blobSize);
            // Trim the blob to the size the second call actually wrote before loading it.
            blob = (byte[])(system.fpc_setlength_dynarr_generic(blob, new byte[TSBInteger.assign(blobSize)], false, true));
            result.loadSecret(blob, 0, (blob != null) ? blob.length : 0);
          }
          else {
            result = new TElRSAKeyMaterial();
            (((TElRSAKeyMaterial)(result))).loadPublic(modulus, 0, (modulus != null) ? modulus.length : 0, pubExp, 0, (pubExp != null) ? pubExp.length : 0);
          }

          break;

        }
        // Both codes here read the same ElGamal prime, generator and public value. Only x comes
        // from the secret data.
        case 16:
        case 20: {
          // public part
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getElGamalPrime();
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          p = (byte[])(system.fpc_setlength_dynarr_generic(p, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, p, 0, mpintlen);
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getElGamalGroupGenerator();
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          g = (byte[])(system.fpc_setlength_dynarr_generic(g, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, g, 0, mpintlen);
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getElGamalPublicKeyValue();
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          y = (byte[])(system.fpc_setlength_dynarr_generic(y, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, y, 0, mpintlen);
          if (!PublicOnly) {
            // private part
            mpintlen = SBPGPUtils.mpIntSize(sec, 0, (sec != null) ? sec.length : 0) - 2;
            x = (byte[])(system.fpc_setlength_dynarr_generic(x, new byte[mpintlen], false, true));
            SBUtils.sbMove(sec, 2, x, 0, mpintlen);
            result = new TElElGamalKeyMaterial();
            (((TElElGamalKeyMaterial)(result))).loadSecret(p, 0, (p != null) ? p.length : 0, g, 0, (g != null) ? g.length : 0, y, 0, (y != null) ? y.length : 0, x, 0, (x != null) ? x.length : 0);
          }
          else {
            result = new TElElGamalKeyMaterial();
            (((TElElGamalKeyMaterial)(result))).loadPublic(p, 0, (p != null) ? p.length : 0, g, 0, (g != null) ? g.length : 0, y, 0, (y != null) ? y.length : 0);
          }

          break;

        }
        // p, q, g and y come from the public entity. The private value x is the first mpint in the
        // secret data.
        case 17: {
          // public part
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicPrime();
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          p = (byte[])(system.fpc_setlength_dynarr_generic(p, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, p, 0, mpintlen);
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicGroupOrder();
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          q = (byte[])(system.fpc_setlength_dynarr_generic(q, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, q, 0, mpintlen);
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicGroupGenerator();
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          g = (byte[])(system.fpc_setlength_dynarr_generic(g, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, g, 0, mpintlen);
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicKeyValue();
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          y = (byte[])(system.fpc_setlength_dynarr_generic(y, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, y, 0, mpintlen);
          if (!PublicOnly) {
            // private part
            mpintlen = SBPGPUtils.mpIntSize(sec, 0, (sec != null) ? sec.length : 0) - 2;
            x = (byte[])(system.fpc_setlength_dynarr_generic(x, new byte[mpintlen], false, true));
            SBUtils.sbMove(sec, 2, x, 0, mpintlen);
            result = new TElDSAKeyMaterial();
            // mpintlen is reused here as the blob size. It starts at 0 so the first
            // encodePrivateKey call only reports the size it needs.
            mpintlen = 0;
            // blob and its size are passed by reference; first call only reports the needed size
            byte[][] blobRef = new byte[1][]; system.fpc_initialize_array_dynarr(blobRef, 0);
            // The one-element arrays act as by-reference parameters. After each call the locals
            // are read back, because the callee may replace the blob or the size.
            blobRef[0] = blob;
            int[] sizeRef = new int[1];
            sizeRef[0] = mpintlen;
            (((TElDSAKeyMaterial)(result))).encodePrivateKey(p, 0, (p != null) ? p.length : 0, q, 0, (q != null) ? q.length : 0, g, 0, (g != null) ? g.length : 0, y, 0, (y != null) ? y.length : 0, x, 0, (x != null) ? x.length : 0, blobRef, 0, sizeRef);
            blob = blobRef[0];
            mpintlen = sizeRef[0];
            blob = (byte[])(system.fpc_setlength_dynarr_generic(blob, new byte[mpintlen], false, true));
            blobRef[0] = blob;
            sizeRef[0] = mpintlen;
            (((TElDSAKeyMaterial)(result))).encodePrivateKey(p, 0, (p != null) ? p.length : 0, q, 0, (q != null) ? q.length : 0, g, 0, (g != null) ? g.length : 0, y, 0, (y != null) ? y.length : 0, x, 0, (x != null) ? x.length : 0, blobRef, 0, sizeRef);
            blob = blobRef[0];
            mpintlen = sizeRef[0];
            // Trim to the size the second call produced, so that loadSecret sees only encoded
            // bytes.
            blob = (byte[])(system.fpc_setlength_dynarr_generic(blob, new byte[mpintlen], false, true));
            result.loadSecret(blob, 0, (blob != null) ? blob.length : 0);
          }
          else {
            result = new TElDSAKeyMaterial();
            (((TElDSAKeyMaterial)(result))).importPublicKey(p, 0, (p != null) ? p.length : 0, q, 0, (q != null) ? q.length : 0, g, 0, (g != null) ? g.length : 0, y, 0, (y != null) ? y.length : 0);
          }

          break;

        }
        case 18:
        case 19:
          // The material is created before parsing. The curve OID and public point Q are set on it
          // whether or not the private part is exported.
          result = new TElECKeyMaterial();

          (((TElECKeyMaterial)(result))).setCurveOID(((TElPGPPublicKeyEntity)(FKey)).getCurveOID());
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getKeyMaterial(0);
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          q = (byte[])(system.fpc_setlength_dynarr_generic(q, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, q, 0, mpintlen);
          (((TElECKeyMaterial)(result))).setQ(q);
          if (!PublicOnly) {
            // The private scalar is the first mpint of the secret data. It is held in privExp so
            // the finally block releases it like the other buffers.
            mpintlen = SBPGPUtils.mpIntSize(sec, 0, (sec != null) ? sec.length : 0) - 2;
            privExp = (byte[])(system.fpc_setlength_dynarr_generic(privExp, new byte[mpintlen], false, true));
            SBUtils.sbMove(sec, 2, privExp, 0, mpintlen);
            (((TElECKeyMaterial)(result))).setD(privExp);
          }

          break;
        default:{
          // unsupported algorithm: no key material
          break;
        }
      }

    }
    finally{
      // This runs on every exit, including the early return. The holders let releaseArrays replace
      // each reference, and the locals are read back from them afterwards.
      byte[][] secHolder = new byte[1][]; system.fpc_initialize_array_dynarr(secHolder, 0); 
      secHolder[0] = sec;
      byte[][] blobHolder = new byte[1][]; system.fpc_initialize_array_dynarr(blobHolder, 0); 
      blobHolder[0] = blob;
      SBUtils.releaseArrays(secHolder, blobHolder);
      sec = secHolder[0];
      blob = blobHolder[0];
      byte[][] modulusHolder = new byte[1][]; system.fpc_initialize_array_dynarr(modulusHolder, 0); 
      modulusHolder[0] = modulus;
      byte[][] pubExpHolder = new byte[1][]; system.fpc_initialize_array_dynarr(pubExpHolder, 0); 
      pubExpHolder[0] = pubExp;
      byte[][] privExpHolder = new byte[1][]; system.fpc_initialize_array_dynarr(privExpHolder, 0); 
      privExpHolder[0] = privExp;
      byte[][] pHolder = new byte[1][]; system.fpc_initialize_array_dynarr(pHolder, 0); 
      pHolder[0] = p;
      byte[][] qHolder = new byte[1][]; system.fpc_initialize_array_dynarr(qHolder, 0); 
      qHolder[0] = q;
      byte[][] gHolder = new byte[1][]; system.fpc_initialize_array_dynarr(gHolder, 0); 
      gHolder[0] = g;
      byte[][] xHolder = new byte[1][]; system.fpc_initialize_array_dynarr(xHolder, 0); 
      xHolder[0] = x;
      byte[][] yHolder = new byte[1][]; system.fpc_initialize_array_dynarr(yHolder, 0); 
      yHolder[0] = y;
      SBUtils.releaseArrays(modulusHolder, pubExpHolder, privExpHolder, pHolder, qHolder, gHolder, xHolder, yHolder);
      modulus = modulusHolder[0];
      pubExp = pubExpHolder[0];
      privExp = privExpHolder[0];
      p = pHolder[0];
      q = qHolder[0];
      g = gHolder[0];
      x = xHolder[0];
      y = yHolder[0];
    }
    return result;
  }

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

/*
 * Base class for PGP secret keys: importing key material, key identifiers and fingerprints,
 * preparing and cancelling signing operations, and simple property access.
 */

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

    public static TElPGPCustomSecretKey create(Class cls) {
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

    public static TElPGPCustomSecretKey create__fpcvirtualclassmethod__(Class _cls) {
        TElPGPCustomSecretKey result = new TElPGPCustomSecretKey();
        return result;
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T { throw (T) t; }
    public static void fpc_init_typed_consts_helper() {
    }
}
