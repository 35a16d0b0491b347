package ObnoRix.PGP;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRandom;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSymmetricCrypto;
import java.security.SecureRandom;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPCustomSecretKey extends TObject 
{

	boolean FUseOldPackets;
	TElRandom FRandom; 
	String FPassphrase;
	byte[] FPacketData;
	boolean FReadOnly;
	boolean FEnabled;
	int FKeyHashAlgorithm;
	TElSharedResource FLock;
	protected TElPGPCustomPublicKey FPublicKey;
	protected TElPGPSecretKeyEntity FKey;
	protected TElPublicKeyMaterial FPreparedKM = null;
	protected TElPublicKeyMaterial FGenerationKM = null;
	protected int FQBits;

	public final int getVersion()
	{
		int result = 0;
		result = ((TElPGPPublicKeyEntity)FKey).getVersion();
		return result;
	}

	protected int FCurve;
	protected TElPublicKeyMaterial FKeyMaterial;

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

}
