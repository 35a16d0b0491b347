/*
 * Holds one OpenPGP public key packet with its attached signatures and trust data, and performs
 * the public-key work on it: key ID and fingerprint computation, signature checks for each
 * signature class, key material import and export, and session key encryption. Verification
 * follows one path. The relevant key, user or signature packets are saved through writePacketData
 * into the shared FPacketData buffer, and those bytes are fed into a hash. That hash goes to
 * verify(TElHashFunction, TElPGPSignature), which adds the signature's own data and trailer and
 * runs the algorithm-specific check. In packet form every number is an MPI with a 2-byte length
 * header, which export strips and import adds back. Code that fills FPacketData runs with FLock
 * held, taken by acquireLock and released in a finally block, and the key ID and fingerprint are
 * computed once on first use and cached.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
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
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBPublicKeyVerificationResult;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPCustomPublicKey extends TObject
{
	/**
	 * The public key packet itself; key ID, fingerprint, export and bit counts read its version,
	 * algorithm and MPI fields, and verification saves it to feed the hash.
	 */
	protected TElPGPPublicKeyEntity FKey;
	/**
	 * TElPGPSignature objects owned by this key; addSignature stores clones, and Destroy and
	 * clearSignatures call Free on every entry.
	 */
	protected ArrayList FSignatures;
	protected TElPGPTrust FTrust;
	/**
	 * Cache flag for FKeyID and FKeyFP, set only when calculateKeyID handles a version 2, 3 or 4
	 * key, so for other versions the zero ID is recomputed on every keyID or keyFP call.
	 */
	protected boolean FKeyIDCalculated;
	/**
	 * Eight-byte key ID; keyID hands out copies of it, never this array.
	 */
	protected byte [] FKeyID = new byte [8];
	/**
	 * Fingerprint bytes whose length follows the digest used in calculateKeyID; empty for
	 * unsupported key versions.
	 */
	protected byte [] FKeyFP;
	/**
	 * Must be true before any verify entry point other than verify(TElHashFunction,
	 * TElPGPSignature), which all throw EElPGPKeyException otherwise; the second importKeyMaterial
	 * overload sets it unless KeyVersion is -2.
	 */
	protected boolean FReadOnly;
	/**
	 * ElGamal key material built ahead of time by prepareForEncryption, which encrypt uses instead
	 * of a fresh export; encrypt frees it only when FDestroyPreparedKM is set, otherwise
	 * cancelPreparation or Destroy does.
	 */
	protected TElPublicKeyMaterial FPreparedKM;
	/**
	 * True for single-use preparation, so encrypt frees FPreparedKM after one call.
	 */
	protected boolean FDestroyPreparedKM;
	TElPGPCustomSecretKey FSecretKey;
	/**
	 * Scratch buffer that writePacketData appends to while a packet is being saved; each capture
	 * resets it to empty first and reads it right after.
	 */
	byte [] FPacketData;
	/**
	 * Private clone of material passed to importKeyMaterial; this object frees it when it is
	 * replaced and in Destroy.
	 */
	protected TElPublicKeyMaterial FKeyMaterial;
	/**
	 * Digest id for DSA material; -1 means unset, in which case getKeyHashAlgorithm derives one
	 * and exportKeyMaterial leaves the DSA material's own hash setting alone.
	 */
	int FKeyHashAlgorithm;
	boolean FUseOldPackets;
	boolean FEnabled;
	/**
	 * Lock taken by acquireLock around packet capture, key ID computation, signature list changes
	 * and the second importKeyMaterial overload.
	 */
	protected TElSharedResource FLock;
	/**
	 * Creation time of the newest signature whose expiry was applied in refreshKeyExpirationTime;
	 * null until the first such signature.
	 */
	protected Date FLastCreationTime;
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Here only the signatures are freed and removed; being protected and not final, subclasses
	 * can add their own lists.
	 */
	protected void clearLists()
	{
		clearSignatures();
	}
	
	/**
	 * Fills FKeyID and FKeyFP from FKey with the lock held and branches on the key version; the
	 * finally block releases both the lock and the temporary digest.
	 */
	protected final void calculateKeyID()
	{
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte [] HashRes = new byte [0];
		int Size = 0;
		TElHashFunction HashFunction = null;
		acquireLock();
		try
		{
			HashRes = SBUtils.emptyArray();
			if (FKey.getVersion() == 3 || FKey.getVersion() == 2)
			{
				// v2/v3 keys: the key ID is taken from the tail of the first MPI, the fingerprint is MD5 over the first two MPIs
				byte [] firstMaterial = FKey.getKeyMaterial(0);
				// mpIntSize returns the whole MPI length including its 2-byte header, so Size < 64
				// rejects a first number with fewer than 62 value bytes.
				Size = SBPGPUtils.mpIntSize(firstMaterial, 0, firstMaterial != null ? firstMaterial.length : 0);
				if (Size < 64)
					throw new EElPGPInvalidKeyException("Invalid PGP key data");
				// The key ID is the last 8 bytes of that MPI: for a 130-byte MPI (128 value bytes)
				// the copy starts at offset 122.
				SBUtils.sbMove(FKey.getKeyMaterial(0), Size - 8, FKeyID, 0, 8);
				TElHashFunction[] functions = new TElHashFunction[1];
				SBPGPMD.mdInitialize(functions, 1);
				HashFunction = functions[0];
				// Only value bytes are hashed, skipping each 2-byte header, for material 0 and
				// then material 1; swapping the order would change the fingerprint.
				for (int I = 0; I <= 1; I++)
				{
					byte [] keyMaterial = FKey.getKeyMaterial(I);
					HashFunction.update(keyMaterial, 2, SBPGPUtils.mpIntSize(keyMaterial, 0, keyMaterial != null ? keyMaterial.length : 0) - 2);
				}
				TElHashFunction[] functions1 = new TElHashFunction[] {HashFunction};
				HashRes = SBPGPMD.mdFinalize(functions1);
				HashFunction = functions1[0];
				// FKeyFP is resized to the digest length before the copy, so the fingerprint
				// length follows whichever digest was used.
				FKeyFP = (byte [])system.fpc_setlength_dynarr_generic(FKeyFP, new byte [HashRes != null ? HashRes.length : 0], false, true);
				SBUtils.sbMove(HashRes, 0, FKeyFP, 0, HashRes != null ? HashRes.length : 0);
				FKeyIDCalculated = true;
			}
			else
				if (FKey.getVersion() == 4)
				{
					// v4 keys: the fingerprint is SHA-1 over the serialized key packet, the key ID is its low 64 bits
					FPacketData = new byte [0];
					// Capture pattern used throughout this class: keep the packet's current write
					// handler, route its output to writePacketData, save with write flags 3, then
					// restore flags and handler so later saves of the packet write normally.
					FKey.getOnWrite().fpcDeepCopy(OldWriteHandler);
					FKey.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
					FKey.setWriteFlags(3);
					FKey.save(null, null);
					FKey.setWriteFlags(0);
					FKey.setOnWrite(OldWriteHandler);
					TElHashFunction[] functions = new TElHashFunction[1];
					SBPGPMD.mdInitialize(functions, 2);
					HashFunction = functions[0];
					HashFunction.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
					TElHashFunction[] functions1 = new TElHashFunction[] {HashFunction};
					HashRes = SBPGPMD.mdFinalize(functions1);
					HashFunction = functions1[0];
					FKeyFP = (byte [])system.fpc_setlength_dynarr_generic(FKeyFP, new byte [HashRes != null ? HashRes.length : 0], false, true);
					SBUtils.sbMove(HashRes, 0, FKeyFP, 0, HashRes != null ? HashRes.length : 0);
					// The key ID is bytes 12 to 19 of the fingerprint, the last 8 of a 20-byte
					// digest.
					SBUtils.sbMove(FKeyFP, 12, FKeyID, 0, 8);
					FKeyIDCalculated = true;
				}
				else
				{
					// Other versions get a zeroed ID and an empty fingerprint, and
					// FKeyIDCalculated stays false.
					system.fillchar(FKeyID, 8, (byte) 0);
					FKeyFP = new byte [0];
				}
		}
		finally
		{
			releaseLock();
			// HashRes is released even when a branch throws, such as for a too-short v3 MPI.
			byte [][] refHashRes = {HashRes};
			SBUtils.releaseArray(refHashRes);
			HashRes = refHashRes[0];
		}
	}
	
	/**
	 * Accepts every signature; addSignature calls it before merging or storing.
	 */
	protected final boolean isValidSignature(TElPGPSignature Signature)
	{
		return true;
	}
	
	protected final boolean compare(TElPGPCustomPublicKey Source)
	{
		byte [] TmpKeyID1 = new byte [8];
		byte [] TmpKeyID2 = new byte [8];
		boolean result = false;
		int Len;
		// Keys match only with the exact same runtime class, the same algorithm, equal key IDs and
		// fingerprints, equal curve OIDs when the algorithm is 18 or 19, and byte-equal public
		// MPIs.
		if (Source != null && Source.getClass().getName().equals(getClass().getName()) && Source.getPublicKeyAlgorithm() == getPublicKeyAlgorithm())
		{
			// keyID and keyFP compute the cache on first call for either key and return copies, so
			// nothing here alters the cached arrays.
			system.fpc_copy_shallow_array(keyID(), TmpKeyID1, -1, -1);
			system.fpc_copy_shallow_array(Source.keyID(), TmpKeyID2, -1, -1);
			if (SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2) && SBPGPUtils.compareKeyFP(keyFP(), Source.keyFP())
				&& (getPublicKeyAlgorithm() != 18 && getPublicKeyAlgorithm() != 19 || SBUtils.compareMem(FKey.getCurveOID(), Source.FKey.getCurveOID())))
			{
				// algorithmMPIntsPublic gives how many public MPIs the algorithm has; the loop
				// returns false at the first MPI that differs in length or bytes.
				for (int Index = 0, stop1 = SBPGPUtils.algorithmMPIntsPublic(getPublicKeyAlgorithm()) - 1; Index <= stop1; Index++)
				{
					byte [] keyMaterial = FKey.getKeyMaterial(Index);
					Len = keyMaterial != null ? keyMaterial.length : 0;
					byte [] sourceMaterial = Source.FKey.getKeyMaterial(Index);
					// Two empty MPIs count as equal, because compareMem runs only for a non-zero
					// length.
					if ((sourceMaterial != null ? sourceMaterial.length : 0) != Len || Len > 0 && !SBUtils.compareMem(FKey.getKeyMaterial(Index), 0, Source.FKey.getKeyMaterial(Index), 0, Len))
						return result;
				}
				result = true;
			}
		}
		return result;
	}
	
	protected void update(TElPGPCustomPublicKey Source)
	{
		// Merges Source into this key; an expiry of 0 in Source leaves this key's expiry
		// untouched.
		if (Source.getExpires() != 0)
			setExpires(Source.getExpires());
		// addSignature merges a signature that compares equal to one already held and appends the
		// rest as clones, so a signature equal under compare is updated rather than stored twice.
		for (int Index = 0, stop1 = Source.getSignatureCount() - 1; Index <= stop1; Index++)
			addSignature(Source.getSignatures(Index));
		// Trust is copied only when Source's trust flags have a non-zero low byte, so zero-flag
		// trust never overwrites this key's trust.
		if ((Source.FTrust.FTrust.getFlags() & 0xff) != 0)
			FTrust.assign(Source.FTrust);
	}
	
	protected final void refreshKeyExpirationTime(TElPGPSignature Sig)
	{
		// Only a signature newer than the last one applied, and with a non-zero key expiration,
		// changes the expiry, so an older signature processed later cannot undo a newer expiry;
		// the seconds value is converted to days before setExpires.
		if ((FLastCreationTime == null || SBUtils.dateTimeCompare(FLastCreationTime, Sig.getCreationTime()) == -1) && Sig.getKeyExpirationTime() != 0)
		{
			setExpires(SBPGPUtils.convertSecondsToDays(Sig.getKeyExpirationTime()));
			FLastCreationTime = Sig.getCreationTime();
		}
	}
	
	public TElPGPCustomPublicKey()
	{
		super();
		// Every owned object is created here; FKeyHashAlgorithm starts at -1 so the digest is
		// derived on demand, and FEnabled starts true.
		this.FKey = new TElPGPPublicKeyEntity();
		this.FSignatures = new ArrayList();
		this.FTrust = new TElPGPTrust();
		this.FKeyIDCalculated = false;
		this.FReadOnly = false;
		this.FSecretKey = null;
		this.FPreparedKM = null;
		this.FEnabled = true;
		this.FKeyHashAlgorithm = -1;
		this.FKeyMaterial = null;
		this.FLock = new TElSharedResource();
		FLastCreationTime = null;
	}
	
	@Override
	public void Destroy()
	{
		// Each stored signature is freed before the list itself, then the packet, trust, any
		// prepared or imported material, the scratch buffer and finally the lock.
		for (int Index = 0, stop1 = FSignatures.getCount() - 1; Index <= stop1; Index++)
			if (FSignatures.getItem(Index) != null)
				((TElPGPSignature)(FSignatures.getItem(Index))).Free();
		Object[] refSignatures = {FSignatures};
		SBUtils.freeAndNil(refSignatures);
		FSignatures = (ArrayList) refSignatures[0];
		Object[] refKey = {FKey};
		SBUtils.freeAndNil(refKey);
		FKey = (TElPGPPublicKeyEntity) refKey[0];
		Object[] refTrust = {FTrust};
		SBUtils.freeAndNil(refTrust);
		FTrust = (TElPGPTrust) refTrust[0];
		if (FPreparedKM != null)
		{
			Object[] refPreparedKM = {FPreparedKM};
			SBUtils.freeAndNil(refPreparedKM);
			FPreparedKM = (TElPublicKeyMaterial) refPreparedKM[0];
		}
		if (FKeyMaterial != null)
		{
			Object[] refKeyMaterial = {FKeyMaterial};
			SBUtils.freeAndNil(refKeyMaterial);
			FKeyMaterial = (TElPublicKeyMaterial) refKeyMaterial[0];
		}
		byte [][] refPacketData = {FPacketData};
		SBUtils.releaseArray(refPacketData);
		FPacketData = refPacketData[0];
		Object[] refLock = {FLock};
		SBUtils.freeAndNil(refLock);
		FLock = (TElSharedResource) refLock[0];
		super.Destroy();
	}
	
	public void assign(TElPGPCustomPublicKey Source)
	{
		// Source is statically typed, so this check fails only for null, which then raises
		// EElPGPInvalidTypeCastException instead of a NullPointerException.
		if(!((Object) Source instanceof TElPGPCustomPublicKey))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		
		FKey.assign(Source.FKey);
		FKeyIDCalculated = Source.FKeyIDCalculated;
		system.fpc_copy_shallow_array(Source.FKeyID, FKeyID, -1, -1);
		// The key ID is copied into this object's own 8-byte array, but the fingerprint array
		// reference is shared with Source.
		FKeyFP = Source.FKeyFP;
		FTrust.assign(Source.FTrust);
		FReadOnly = Source.FReadOnly;
		FKeyHashAlgorithm = Source.FKeyHashAlgorithm;
		FEnabled = Source.FEnabled;
		// Signatures and prepared material are not taken from Source; imported material is
		// replaced by a clone, or dropped when Source has none.
		if (FKeyMaterial != null)
		{
			Object[] refKeyMaterial = {FKeyMaterial};
			SBUtils.freeAndNil(refKeyMaterial);
			FKeyMaterial = (TElPublicKeyMaterial) refKeyMaterial[0];
		}
		if (Source.FKeyMaterial != null)
			FKeyMaterial = (TElPublicKeyMaterial) Source.FKeyMaterial.clone();
	}
	
	public void assignTo(TElPGPCustomPublicKey Dest)
	{
		// Same null check as assign, then copies this key into Dest through Dest.assign.
		if(!(Dest instanceof TElPGPCustomPublicKey))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		Dest.assign(this);
	}
	
	/**
	 * Write-event sink for the capture pattern: appends Size bytes of Buffer starting at Index to
	 * FPacketData, so writes of 6 and then 10 bytes leave a 16-byte buffer in write order.
	 */
	final void writePacketData(TObject Sender, TObject UserData, byte [] Buffer, int Index, int Size)
	{
		acquireLock();
		try
		{
			int oldLen = FPacketData != null ? FPacketData.length : 0;
			FPacketData = (byte [])system.fpc_setlength_dynarr_generic(FPacketData, new byte [oldLen + Size], false, true);
			SBUtils.sbMove(Buffer, Index, FPacketData, oldLen, Size);
		}
		finally
		{
			releaseLock();
		}
	}
	
	public final int addSignature(TElPGPSignature Signature)
	{
		int result;
		TElPGPSignature Sig;
		int Index;
		int stop1;
		result = -1;
		acquireLock();
		try
		{
		// Returns -1 only when isValidSignature rejects the signature. An existing entry that
		// compares equal is updated in place and its index returned, and returning inside the try
		// still releases the lock through finally.
		if (isValidSignature(Signature))
		{
			for (Index = 0, stop1 = FSignatures.getCount() - 1; Index <= stop1; Index++)
				if (Signature.compare(getSignatures(Index)))
				{
					getSignatures(Index).update(Signature);
					result = Index;
					return result;
				}
			// The caller keeps its Signature object; the list holds a separate clone that this key
			// frees later.
			Sig = new TElPGPSignature();
			Sig.assign(Signature);
			result = FSignatures.add(Sig);
		}
		}
		finally
		{
		releaseLock();
		}
		return result;
	}
	
	public final boolean removeSignature(int Index)
	{
		boolean result;
		// Out-of-range indexes, including -1 from a failed lookup, return false without touching
		// the list.
		if (Index < 0)
			result = false;
		else
			if (FSignatures.getCount() <= Index)
				result = false;
			else
				result = true;
		// Takes no lock itself; the object overload calls it with the lock already held.
		if (result)
			FSignatures.removeAt(Index);
		return result;
	}
	
	public final boolean removeSignature(TElPGPSignature Signature)
	{
		boolean result;
		int Index;
		acquireLock();
		try
		{
		// Lookup goes through java.util.ArrayList.indexOf; a signature not found gives -1, so the
		// result is false.
		Index = ((java.util.ArrayList) FSignatures).indexOf(Signature);
		result = removeSignature(Index);
		}
		finally
		{
		releaseLock();
		}
		return result;
	}
	
	public final void clearSignatures()
	{
		acquireLock();
		try
		{
		// Each stored signature is freed before the list is cleared, because the list owns them.
		for (int Index = 0, stop1 = FSignatures.getCount() - 1; Index <= stop1; Index++)
			if (FSignatures.getItem(Index) != null)
				((TElPGPSignature)(FSignatures.getItem(Index))).Free();
		((java.util.ArrayList) FSignatures).clear();
		}
		finally
		{
		releaseLock();
		}
	}
	
	public final boolean verify(TElPGPCustomPublicKey PublicKey, TElPGPCustomUser User, TElPGPSignature Signature)
	{
		boolean result;
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte [] TmpKeyID1 = new byte [8];
		byte [] TmpKeyID2 = new byte [8];
		TElPGPEntity Packet = null;
		TElHashFunction HashFunc = null;
		
		// Certification check for classes 0x10 to 0x13, where this key is the signer and PublicKey
		// plus User are what was signed; both this key and the signature must already be filled.
		if (!FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		if (!Signature.FReadOnly)
			throw new EElPGPInvalidSignatureException("Signature isn't filled properly");
		if ((Signature.FSignature.getSignatureClass() & 0xff) < 0x10 || (Signature.FSignature.getSignatureClass() & 0xff) > 0x13)
			throw new EElPGPInvalidSignatureException("Invalid signature type");
		HashFunc = null;
		// The signature's issuer key ID must equal this key's ID; this runs before any hashing, so
		// a mismatch throws without touching FPacketData.
		system.fpc_copy_shallow_array(Signature.signerKeyID(), TmpKeyID1, -1, -1);
		system.fpc_copy_shallow_array(keyID(), TmpKeyID2, -1, -1);
		if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
			throw new EElPGPUserException("Key does not match signature");
		acquireLock();
		try
		{
			// Version 4 hashes the key packet and then the user packet, both saved with write
			// flags 3, clearing FPacketData between them so each capture is hashed on its own.
			if ((Signature.FSignature.getVersion() & 0xff) == 4)
			{
				TElHashFunction[] functions = new TElHashFunction[1];
				SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
				HashFunc = functions[0];
				FPacketData = new byte [0];
				// The signed key is PublicKey's packet, not this key's.
				Packet = PublicKey.FKey;
				Packet.getOnWrite().fpcDeepCopy(OldWriteHandler);
				Packet.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
				Packet.setWriteFlags(3);
				Packet.save(null, null);
				Packet.setWriteFlags(0);
				Packet.setOnWrite(OldWriteHandler);
				HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
				FPacketData = new byte [0];
				// Only user ID and user attribute packets can be certified; any other
				// TElPGPCustomUser subtype throws.
				if ((User instanceof TElPGPUserID))
					Packet = ((TElPGPUserID)User).FPacket;
				else
					if ((User instanceof TElPGPUserAttr))
						Packet = ((TElPGPUserAttr)User).FPacket;
					else
						throw new EElPGPUserException("Invalid parameter");
				Packet.getOnWrite().fpcDeepCopy(OldWriteHandler);
				Packet.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
				Packet.setWriteFlags(3);
				Packet.save(null, null);
				Packet.setWriteFlags(0);
				Packet.setOnWrite(OldWriteHandler);
				HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
			}
			else
				if ((Signature.FSignature.getVersion() & 0xff) == 3 || (Signature.FSignature.getVersion() & 0xff) == 2)
				{
					// Versions 2 and 3 capture the key packet and the user packet into the same
					// buffer and hash them in one update, and the user packet is saved with write
					// flags 1 instead of 3.
					TElHashFunction[] functions = new TElHashFunction[1];
					SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
					HashFunc = functions[0];
					FPacketData = new byte [0];
					Packet = PublicKey.FKey;
					Packet.getOnWrite().fpcDeepCopy(OldWriteHandler);
					Packet.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
					Packet.setWriteFlags(3);
					Packet.save(null, null);
					Packet.setWriteFlags(0);
					Packet.setOnWrite(OldWriteHandler);
					if ((User instanceof TElPGPUserID))
						Packet = ((TElPGPUserID)User).FPacket;
					else
						if ((User instanceof TElPGPUserAttr))
							Packet = ((TElPGPUserAttr)User).FPacket;
						else
							throw new EElPGPUserException("Invalid parameter");
					Packet.getOnWrite().fpcDeepCopy(OldWriteHandler);
					Packet.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
					Packet.setWriteFlags(1);
					Packet.save(null, null);
					Packet.setWriteFlags(0);
					Packet.setOnWrite(OldWriteHandler);
					HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
				}
				else
					throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		finally
		{
			releaseLock();
		}
		// The lock is released before this call, which takes it again itself; it adds the
		// signature data and checks the result against this key.
		result = verify(HashFunc, Signature);
		return result;
	}
	
	/**
	 * Checks a subkey binding (0x18 or 0x19). The primary key packet is hashed first and the
	 * subkey's second: for 0x18 this key is the primary and Key the subkey, for 0x19 (made by the
	 * subkey) the other way round. The signature version is not checked before hashing.
	 */
	public final boolean verify(TElPGPCustomPublicKey Key, TElPGPSignature Signature)
	{
		boolean result;
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte [] TmpKeyID1 = new byte [8];
		byte [] TmpKeyID2 = new byte [8];
		TElPGPEntity Packet = null;
		TElHashFunction HashFunc = null;
		
		if (!FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		if (!Signature.FReadOnly)
			throw new EElPGPInvalidSignatureException("Signature isn't filled properly");
		if ((Signature.FSignature.getSignatureClass() & 0xff) < 0x18 || (Signature.FSignature.getSignatureClass() & 0xff) > 0x19)
			throw new EElPGPInvalidSignatureException("Invalid signature type");
		HashFunc = null;
		system.fpc_copy_shallow_array(Signature.signerKeyID(), TmpKeyID1, -1, -1);
		system.fpc_copy_shallow_array(keyID(), TmpKeyID2, -1, -1);
		if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
			throw new EElPGPUserException("Key does not match signature");
		acquireLock();
		try
		{
			// No version branch here: both packets are saved with write flags 3 into one buffer
			// and hashed in a single update after the second capture.
			TElHashFunction[] functions = new TElHashFunction[1];
			SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
			HashFunc = functions[0];
			FPacketData = new byte [0];
			Packet = (Signature.FSignature.getSignatureClass() & 0xff) == 0x19 ? Key.FKey : FKey;
			Packet.getOnWrite().fpcDeepCopy(OldWriteHandler);
			Packet.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
			Packet.setWriteFlags(3);
			Packet.save(null, null);
			Packet.setWriteFlags(0);
			Packet.setOnWrite(OldWriteHandler);
			Packet = (Signature.FSignature.getSignatureClass() & 0xff) == 0x19 ? FKey : Key.FKey;
			Packet.getOnWrite().fpcDeepCopy(OldWriteHandler);
			Packet.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
			Packet.setWriteFlags(3);
			Packet.save(null, null);
			Packet.setWriteFlags(0);
			Packet.setOnWrite(OldWriteHandler);
			HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
		}
		finally
		{
			releaseLock();
		}
		result = verify(HashFunc, Signature);
		return result;
	}
	
	/**
	 * Common last step for every verify overload. HashFunction already holds the signed content;
	 * this method adds the signature's own hashed data, finalizes the digest, applies the 16-bit
	 * quick check and runs the public-key check, recording the outcome on Signature.
	 */
	public final boolean verify(TElHashFunction HashFunction, TElPGPSignature Signature)
	{
		boolean result;
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte [] HashData = new byte [0];
		byte [] Hash = new byte [0];
		byte [] Sig1 = new byte [0];
		byte [] Sig2 = new byte [0];
		byte [] SigBuf = new byte [0];
		int cBodySize = 0;
		int RSize = 0;
		int SSize = 0;
		int SigSize = 0;
		TSBPublicKeyVerificationResult VerifyRes;
		TElPublicKeyMaterial KeyMaterial;
		TElRSAPublicKeyCrypto RSACrypto;
		TElDSAPublicKeyCrypto DSACrypto;
		TElECDSAPublicKeyCrypto ECDSACrypto;
		TElElGamalPublicKeyCrypto ElGamalCrypto;
		
		result = false;
		VerifyRes = TSBPublicKeyVerificationResult.pkvrSuccess;
		KeyMaterial = null;
		RSACrypto = null;
		DSACrypto = null;
		ECDSACrypto = null;
		ElGamalCrypto = null;
		acquireLock();
		try
		{
			FPacketData = new byte [0];
			Signature.FSignature.getOnWrite().fpcDeepCopy(OldWriteHandler);
			Signature.FSignature.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
			// The signature is saved with write flags 9, and for version 4 the length of exactly
			// this capture becomes part of the trailer.
			Signature.FSignature.setWriteFlags(9);
			Signature.FSignature.save(null, null);
			Signature.FSignature.setWriteFlags(0);
			Signature.FSignature.setOnWrite(OldWriteHandler);
			HashFunction.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
			if ((Signature.FSignature.getVersion() & 0xff) == 4)
			{
				// v4 trailer: version, 0xFF and the big-endian length of the hashed signature data
				HashData = (byte [])system.fpc_setlength_dynarr_generic(HashData, new byte [6], false, true);
				// cBodySize is read before FPacketData is cleared; for example, a 29-byte capture
				// gives trailer bytes 04 FF 00 00 00 1D.
				cBodySize = FPacketData != null ? FPacketData.length : 0;
				FPacketData = new byte [0];
				HashData[0] = 4;
				HashData[1] = -1;
				HashData[2] = (byte)(cBodySize >>> 24 & 0xff);
				HashData[3] = (byte)(cBodySize >>> 16 & 0xff & 0xff);
				HashData[4] = (byte)(cBodySize >>> 8 & 0xff & 0xff);
				HashData[5] = (byte)(cBodySize & 0xff & 0xff);
				HashFunction.update(HashData, 0, 6);
				byte [][] refHashData = {HashData};
				SBUtils.releaseArray(refHashData);
				HashData = refHashData[0];
			}
			// Clears the buffer for versions 2 and 3 too, so no captured bytes outlive the call.
			FPacketData = new byte [0];
			TElHashFunction[] functions = new TElHashFunction[] {HashFunction};
			Hash = SBPGPMD.mdFinalize(functions);
			HashFunction = functions[0];
			try
			{
				{
					// Value0 and Value1 hold the signature MPIs with their 2-byte headers; the RSA
					// branch reads only the first.
					TSBPGPSignatureMaterial temp1 = new TSBPGPSignatureMaterial();
					Signature.FSignature.getSignatureMaterial().fpcDeepCopy(temp1);
					Sig1 = temp1.Value0;
				}
				{
					TSBPGPSignatureMaterial temp2 = new TSBPGPSignatureMaterial();
					Signature.FSignature.getSignatureMaterial().fpcDeepCopy(temp2);
					Sig2 = temp2.Value1;
				}
				// The stored 16-bit left-bits value must equal the first two digest bytes read
				// big-endian, so a digest starting AB CD needs 0xABCD; a mismatch yields false
				// without any public-key work.
				if ((Signature.FSignature.getLeftBits() & 0xffff) == ((Hash[0] & 0xff) << 8) + (Hash[1] & 0xff))
				{
					// For algorithms 1 and 3 the digest gets its PKCS#1 algorithm prefix here,
					// which is why the RSA crypto below has setUseAlgorithmPrefix(false).
					if ((FKey.getPublicKeyAlgorithm() & 0xff) == 1 || (FKey.getPublicKeyAlgorithm() & 0xff) == 3)
						Hash = SBPGPUtils.addPKCS1Prefix(Hash, Signature.getHashAlgorithm());
					switch (getPublicKeyAlgorithm())
					{
						case 1:
						{
						}
						case 3:
							{
								KeyMaterial = exportKeyMaterial();
								RSACrypto = new TElRSAPublicKeyCrypto(0, null);
								RSACrypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
								RSACrypto.setUseAlgorithmPrefix(false);
								RSACrypto.setInputIsHash(true);
								RSACrypto.setKeyMaterial(KeyMaterial);
								try
								{
									// The RSA signature value starts after the 2-byte MPI header,
									// hence offset 2 and mpIntSize minus 2.
									SSize = SBPGPUtils.mpIntSize(Sig1, 0, Sig1 != null ? Sig1.length : 0) - 2;
									VerifyRes = RSACrypto.verifyDetached(Hash, 0, Hash != null ? Hash.length : 0, Sig1, 2, SSize);
								}
								finally
								{
									SBUtils.freeAndNil(new Object[] {RSACrypto});
									SBUtils.freeAndNil(new Object[] {KeyMaterial});
								}
								if (!(VerifyRes == TSBPublicKeyVerificationResult.pkvrSuccess))
									result = false;
								else
									result = true;
								break;
							}
						case 17:
							{
								KeyMaterial = exportKeyMaterial();
								DSACrypto = new TElDSAPublicKeyCrypto(4, null);
								DSACrypto.setInputIsHash(true);
								DSACrypto.setKeyMaterial(KeyMaterial);
								try
								{
									// encodeSignature runs twice: first with size 0 to learn the
									// needed length, then into a buffer of that length; r and s
									// are passed without their MPI headers.
									SigSize = 0;
									RSize = SBPGPUtils.mpIntSize(Sig1, 0, Sig1 != null ? Sig1.length : 0) - 2;
									SSize = SBPGPUtils.mpIntSize(Sig2, 0, Sig2 != null ? Sig2.length : 0) - 2;
									byte [][] refSigBuf = {SigBuf};
									int[] value17 = new int[1];
									value17[0] = SigSize;
									DSACrypto.encodeSignature(Sig1, 2, RSize, Sig2, 2, SSize, refSigBuf, 0, value17);
									SigBuf = refSigBuf[0];
									SigSize = value17[0];
									SigBuf = (byte [])system.fpc_setlength_dynarr_generic(SigBuf, new byte [SigSize], false, true);
									byte [][] refSigBuf2 = {SigBuf};
									int[] value18 = new int[1];
									value18[0] = SigSize;
									DSACrypto.encodeSignature(Sig1, 2, RSize, Sig2, 2, SSize, refSigBuf2, 0, value18);
									SigBuf = refSigBuf2[0];
									SigSize = value18[0];
									VerifyRes = DSACrypto.verifyDetached(Hash, 0, Hash != null ? Hash.length : 0, SigBuf, 0, SigSize);
								}
								finally
								{
									SBUtils.freeAndNil(new Object[] {DSACrypto});
									SBUtils.freeAndNil(new Object[] {KeyMaterial});
								}
								if (!(VerifyRes == TSBPublicKeyVerificationResult.pkvrSuccess))
									result = false;
								else
									result = true;
								break;
							}
						case 19:
							{
								KeyMaterial = exportKeyMaterial();
								// Same two-pass encoding as the DSA branch, with r and s taken
								// from the two signature MPIs.
								ECDSACrypto = new TElECDSAPublicKeyCrypto(15, null);
								ECDSACrypto.setInputIsHash(true);
								ECDSACrypto.setKeyMaterial(KeyMaterial);
								try
								{
									SigSize = 0;
									RSize = SBPGPUtils.mpIntSize(Sig1, 0, Sig1 != null ? Sig1.length : 0) - 2;
									SSize = SBPGPUtils.mpIntSize(Sig2, 0, Sig2 != null ? Sig2.length : 0) - 2;
									byte [][] refSigBuf = {SigBuf};
									int[] value21 = new int[1];
									value21[0] = SigSize;
									ECDSACrypto.encodeSignature(Sig1, 2, RSize, Sig2, 2, SSize, refSigBuf, 0, value21);
									SigBuf = refSigBuf[0];
									SigSize = value21[0];
									SigBuf = (byte [])system.fpc_setlength_dynarr_generic(SigBuf, new byte [SigSize], false, true);
									byte [][] refSigBuf2 = {SigBuf};
									int[] value22 = new int[1];
									value22[0] = SigSize;
									ECDSACrypto.encodeSignature(Sig1, 2, RSize, Sig2, 2, SSize, refSigBuf2, 0, value22);
									SigBuf = refSigBuf2[0];
									SigSize = value22[0];
									VerifyRes = ECDSACrypto.verifyDetached(Hash, 0, Hash != null ? Hash.length : 0, SigBuf, 0, SigSize);
								}
								finally
								{
									SBUtils.freeAndNil(new Object[] {ECDSACrypto});
									SBUtils.freeAndNil(new Object[] {KeyMaterial});
								}
								if (!(VerifyRes == TSBPublicKeyVerificationResult.pkvrSuccess))
									result = false;
								else
									result = true;
								break;
							}
						case 20:
							{
								KeyMaterial = exportKeyMaterial();
								ElGamalCrypto = new TElElGamalPublicKeyCrypto(14, null);
								ElGamalCrypto.setInputIsHash(true);
								ElGamalCrypto.setKeyMaterial(KeyMaterial);
								try
								{
									SigSize = 0;
									RSize = SBPGPUtils.mpIntSize(Sig1, 0, Sig1 != null ? Sig1.length : 0) - 2;
									SSize = SBPGPUtils.mpIntSize(Sig2, 0, Sig2 != null ? Sig2.length : 0) - 2;
									byte [][] refSigBuf = {SigBuf};
									int[] value19 = new int[1];
									value19[0] = SigSize;
									// ElGamal uses encodeResult instead of encodeSignature, with
									// the same size-then-fill pair of calls.
									ElGamalCrypto.encodeResult(Sig1, 2, RSize, Sig2, 2, SSize, refSigBuf, 0, value19);
									SigBuf = refSigBuf[0];
									SigSize = value19[0];
									SigBuf = (byte [])system.fpc_setlength_dynarr_generic(SigBuf, new byte [SigSize], false, true);
									byte [][] refSigBuf2 = {SigBuf};
									int[] value20 = new int[1];
									value20[0] = SigSize;
									ElGamalCrypto.encodeResult(Sig1, 2, RSize, Sig2, 2, SSize, refSigBuf2, 0, value20);
									SigBuf = refSigBuf2[0];
									SigSize = value20[0];
									VerifyRes = ElGamalCrypto.verifyDetached(Hash, 0, Hash != null ? Hash.length : 0, SigBuf, 0, SigSize);
								}
								finally
								{
									SBUtils.freeAndNil(new Object[] {ElGamalCrypto});
									SBUtils.freeAndNil(new Object[] {KeyMaterial});
								}
								if (!(VerifyRes == TSBPublicKeyVerificationResult.pkvrSuccess))
									result = false;
								else
									result = true;
								break;
							}
						// Algorithms 2, 16 and 18 are rejected as signers, and unknown values
						// throw too; either exception skips setValidated, leaving Signature's flag
						// as it was.
						case 2:
						{
						}
						case 16:
						{
						}
						case 18:
							{
								throw new EElPGPUnsupportedAlgorithmException("Invalid signing algorithm");
							}
						default:
						{
							{
								throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");
							}
						}
					}
				}
				else
					result = false;
				// The validated flag records the outcome, including a failed left-bits check.
				if (!result)
					Signature.setValidated(false);
				else
					Signature.setValidated(true);
			}
			finally
			{
				// Hash and SigBuf are released on every path, including exceptions from the crypto
				// classes.
				byte [][] refHash = {Hash};
				byte [][] refSigBuf = {SigBuf};
				SBUtils.releaseArrays(refHash, refSigBuf);
				Hash = refHash[0];
				SigBuf = refSigBuf[0];
			}
		}
		finally
		{
			releaseLock();
		}
		return result;
	}
	
	public final boolean directVerify(TElPGPCustomPublicKey Key, TElPGPSignature Signature)
	{
		boolean result;
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte [] TmpKeyID1 = new byte [8];
		byte [] TmpKeyID2 = new byte [8];
		TElHashFunction HashFunc = null;
		
		if (!FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		if (!Signature.FReadOnly)
			throw new EElPGPInvalidSignatureException("Signature isn't filled properly");
		// Direct-key signature (class 0x1F) over Key's packet alone; only version 4 is accepted,
		// and other versions throw EElPGPInvalidArgException.
		if ((Signature.FSignature.getSignatureClass() & 0xff) == 0x1F)
		{
			HashFunc = null;
			acquireLock();
			try
			{
				// Here the key ID comparison runs with the lock held, and the finally block
				// releases it if the IDs differ.
				system.fpc_copy_shallow_array(Signature.signerKeyID(), TmpKeyID1, -1, -1);
				system.fpc_copy_shallow_array(keyID(), TmpKeyID2, -1, -1);
				if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
					throw new EElPGPUserException("Key does not match signature");
				if ((Signature.FSignature.getVersion() & 0xff) == 4)
				{
					TElHashFunction[] functions = new TElHashFunction[1];
					SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
					HashFunc = functions[0];
					FPacketData = new byte [0];
					Key.FKey.getOnWrite().fpcDeepCopy(OldWriteHandler);
					Key.FKey.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
					Key.FKey.setWriteFlags(3);
					Key.FKey.save(null, null);
					Key.FKey.setWriteFlags(0);
					Key.FKey.setOnWrite(OldWriteHandler);
					HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
				}
				else
					throw new EElPGPInvalidArgException("Invalid parameter");
			}
			finally
			{
				releaseLock();
			}
			result = verify(HashFunc, Signature);
		}
		else
			throw new EElPGPInvalidSignatureException("Invalid signature type");
		return result;
	}
	
	public final boolean revocationVerify(TElPGPCustomPublicKey Key, TElPGPSignature Signature)
	{
		boolean result;
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte [] TmpKeyID1 = new byte [8];
		byte [] TmpKeyID2 = new byte [8];
		int SigClass = 0;
		TElPGPEntity Packet = null;
		TElHashFunction HashFunc = null;
		
		if (!FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		if (!Signature.FReadOnly)
			throw new EElPGPInvalidSignatureException("Signature isn't filled properly");
		HashFunc = null;
		// The expected class depends on Key's type: 0x20 for a TElPGPPublicKey and 0x28 for a
		// TElPGPPublicSubkey; other types throw before the class is checked.
		if ((Key instanceof TElPGPPublicKey))
			SigClass = 0x20;
		else
			if ((Key instanceof TElPGPPublicSubkey))
				SigClass = 0x28;
			else
				throw new EElPGPUserException("Invalid parameter");
		if ((Signature.FSignature.getSignatureClass() & 0xff) == SigClass)
		{
			acquireLock();
			try
			{
				system.fpc_copy_shallow_array(Signature.signerKeyID(), TmpKeyID1, -1, -1);
				system.fpc_copy_shallow_array(keyID(), TmpKeyID2, -1, -1);
				if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
					throw new EElPGPUserException("Key does not match signature");
				if ((Signature.FSignature.getVersion() & 0xff) == 4)
				{
					TElHashFunction[] functions = new TElHashFunction[1];
					SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
					HashFunc = functions[0];
					FPacketData = new byte [0];
					// For a version 4 subkey revocation, the parent key from getSupkey is captured
					// first and the subkey after it, into the same buffer.
					if ((Key instanceof TElPGPPublicSubkey))
					{
						Packet = ((TElPGPCustomPublicKey)((TElPGPPublicSubkey)Key).getSupkey()).FKey;
						Packet.getOnWrite().fpcDeepCopy(OldWriteHandler);
						Packet.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
						Packet.setWriteFlags(3);
						Packet.save(null, null);
						Packet.setWriteFlags(0);
						Packet.setOnWrite(OldWriteHandler);
					}
					Packet = Key.FKey;
					Packet.getOnWrite().fpcDeepCopy(OldWriteHandler);
					Packet.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
					Packet.setWriteFlags(3);
					Packet.save(null, null);
					Packet.setWriteFlags(0);
					Packet.setOnWrite(OldWriteHandler);
					HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
				}
				else
					if ((Signature.FSignature.getVersion() & 0xff) == 3 || (Signature.FSignature.getVersion() & 0xff) == 2)
					{
						// Versions 2 and 3 capture Key's packet alone, even for subkeys.
						TElHashFunction[] functions = new TElHashFunction[1];
						SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
						HashFunc = functions[0];
						FPacketData = new byte [0];
						Packet = Key.FKey;
						Packet.getOnWrite().fpcDeepCopy(OldWriteHandler);
						Packet.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
						Packet.setWriteFlags(3);
						Packet.save(null, null);
						Packet.setWriteFlags(0);
						Packet.setOnWrite(OldWriteHandler);
						HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
					}
					else
						throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
			}
			finally
			{
				releaseLock();
			}
			result = verify(HashFunc, Signature);
		}
		else
			throw new EElPGPInvalidSignatureException("Invalid signature type");
		return result;
	}
	
	public final boolean revocationVerify(TElPGPCustomPublicKey Key, TElPGPCustomUser User, TElPGPSignature Signature)
	{
		boolean result;
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte [] TmpKeyID1 = new byte [8];
		byte [] TmpKeyID2 = new byte [8];
		TElPGPEntity Packet = null;
		TElHashFunction HashFunc = null;
		
		if (!FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		if (!Signature.FReadOnly)
			throw new EElPGPInvalidSignatureException("Signature isn't filled properly");
		// User ID or attribute revocation (class 0x30); hashing mirrors the certification
		// overload, so for version 4 the key and user packets are hashed separately, both saved
		// with flags 3.
		if ((Signature.FSignature.getSignatureClass() & 0xff) == 0x30)
		{
			HashFunc = null;
			system.fpc_copy_shallow_array(Signature.signerKeyID(), TmpKeyID1, -1, -1);
			system.fpc_copy_shallow_array(keyID(), TmpKeyID2, -1, -1);
			if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
				throw new EElPGPUserException("Key does not match signature");
			acquireLock();
			try
			{
				if ((Signature.FSignature.getVersion() & 0xff) == 4)
				{
					TElHashFunction[] functions = new TElHashFunction[1];
					SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
					HashFunc = functions[0];
					FPacketData = new byte [0];
					Packet = Key.FKey;
					Packet.getOnWrite().fpcDeepCopy(OldWriteHandler);
					Packet.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
					Packet.setWriteFlags(3);
					Packet.save(null, null);
					Packet.setWriteFlags(0);
					Packet.setOnWrite(OldWriteHandler);
					if ((User instanceof TElPGPUserID))
						Packet = ((TElPGPUserID)User).FPacket;
					else
						if ((User instanceof TElPGPUserAttr))
							Packet = ((TElPGPUserAttr)User).FPacket;
						else
							throw new EElPGPUserException("Invalid parameter");
					Packet.getOnWrite().fpcDeepCopy(OldWriteHandler);
					Packet.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
					Packet.setWriteFlags(3);
					Packet.save(null, null);
					Packet.setWriteFlags(0);
					Packet.setOnWrite(OldWriteHandler);
					HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
				}
				else
					if ((Signature.FSignature.getVersion() & 0xff) == 3 || (Signature.FSignature.getVersion() & 0xff) == 2)
					{
						// Versions 2 and 3 put the key and user packets in one buffer, saving the
						// user packet with flags 1.
						TElHashFunction[] functions = new TElHashFunction[1];
						SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
						HashFunc = functions[0];
						FPacketData = new byte [0];
						Packet = Key.FKey;
						Packet.getOnWrite().fpcDeepCopy(OldWriteHandler);
						Packet.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
						Packet.setWriteFlags(3);
						Packet.save(null, null);
						Packet.setWriteFlags(0);
						Packet.setOnWrite(OldWriteHandler);
						if ((User instanceof TElPGPUserID))
							Packet = ((TElPGPUserID)User).FPacket;
						else
							if ((User instanceof TElPGPUserAttr))
								Packet = ((TElPGPUserAttr)User).FPacket;
							else
								throw new EElPGPUserException("Invalid parameter");
						Packet.getOnWrite().fpcDeepCopy(OldWriteHandler);
						Packet.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
						Packet.setWriteFlags(1);
						Packet.save(null, null);
						Packet.setWriteFlags(0);
						Packet.setOnWrite(OldWriteHandler);
						HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
					}
					else
						throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
			}
			finally
			{
				releaseLock();
			}
			result = verify(HashFunc, Signature);
		}
		else
			throw new EElPGPInvalidSignatureException("Invalid signature type");
		return result;
	}
	
	public final boolean directRevocationVerify(TElPGPCustomPublicKey Key, TElPGPSignature Signature)
	{
		boolean result;
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte [] TmpKeyID1 = new byte [8];
		byte [] TmpKeyID2 = new byte [8];
		TElHashFunction HashFunc = null;
		
		if (!FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		if (!Signature.FReadOnly)
			throw new EElPGPInvalidSignatureException("Signature isn't filled properly");
		// Accepts the same class 0x30 as the user revocation overload but hashes only Key's
		// packet, and only for version 4.
		if ((Signature.FSignature.getSignatureClass() & 0xff) == 0x30)
		{
			HashFunc = null;
			acquireLock();
			try
			{
				system.fpc_copy_shallow_array(Signature.signerKeyID(), TmpKeyID1, -1, -1);
				system.fpc_copy_shallow_array(keyID(), TmpKeyID2, -1, -1);
				if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
					throw new EElPGPUserException("Key does not match signature");
				if ((Signature.FSignature.getVersion() & 0xff) == 4)
				{
					TElHashFunction[] functions = new TElHashFunction[1];
					SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
					HashFunc = functions[0];
					FPacketData = new byte [0];
					Key.FKey.getOnWrite().fpcDeepCopy(OldWriteHandler);
					Key.FKey.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
					Key.FKey.setWriteFlags(3);
					Key.FKey.save(null, null);
					Key.FKey.setWriteFlags(0);
					Key.FKey.setOnWrite(OldWriteHandler);
					HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
				}
				else
					throw new EElPGPInvalidArgException("Invalid parameter");
			}
			finally
			{
				releaseLock();
			}
			result = verify(HashFunc, Signature);
		}
		else
			throw new EElPGPInvalidSignatureException("Invalid signature type");
		return result;
	}
	
	public final boolean verify(TElPGPSignature Signature)
	{
		boolean result;
		byte [] TmpKeyID1 = new byte [8];
		byte [] TmpKeyID2 = new byte [8];
		TElHashFunction HashFunc = null;
		
		if (!FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		if (!Signature.FReadOnly)
			throw new EElPGPInvalidSignatureException("Signature isn't filled properly");
		// Class 0x40 signatures cover no key or user packet, so the digest starts empty and the
		// last step hashes only the signature's own data.
		if ((Signature.FSignature.getSignatureClass() & 0xff) == 0x40)
		{
			HashFunc = null;
			system.fpc_copy_shallow_array(Signature.signerKeyID(), TmpKeyID1, -1, -1);
			system.fpc_copy_shallow_array(keyID(), TmpKeyID2, -1, -1);
			if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
				throw new EElPGPUserException("Key does not match signature");
			// Versions outside 2 to 4 are rejected here; the last step only adds the version 4
			// trailer and does not reject other versions itself.
			if ((Signature.FSignature.getVersion() & 0xff) < 2 || (Signature.FSignature.getVersion() & 0xff) > 4)
				throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
			TElHashFunction[] functions = new TElHashFunction[1];
			SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
			HashFunc = functions[0];
			result = verify(HashFunc, Signature);
		}
		else
			throw new EElPGPInvalidSignatureException("Invalid signature type");
		return result;
	}
	
	public final boolean verify(TElPGPSignature SubjectSignature, TElPGPSignature Signature)
	{
		boolean result;
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte [] TmpKeyID1 = new byte [8];
		byte [] TmpKeyID2 = new byte [8];
		TElHashFunction HashFunc = null;
		
		if (!FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		if (!Signature.FReadOnly)
			throw new EElPGPInvalidSignatureException("Signature isn't filled properly");
		// Class 0x50 signs another signature: SubjectSignature is saved with write flags 7 when
		// the outer Signature is version 4, or 3 when it is version 2 or 3.
		if ((Signature.FSignature.getSignatureClass() & 0xff) == 0x50)
		{
			HashFunc = null;
			system.fpc_copy_shallow_array(Signature.signerKeyID(), TmpKeyID1, -1, -1);
			system.fpc_copy_shallow_array(keyID(), TmpKeyID2, -1, -1);
			if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
				throw new EElPGPUserException("Key does not match signature");
			acquireLock();
			try
			{
				if ((Signature.FSignature.getVersion() & 0xff) == 4)
				{
					TElHashFunction[] functions = new TElHashFunction[1];
					SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
					HashFunc = functions[0];
					FPacketData = new byte [0];
					SubjectSignature.FSignature.getOnWrite().fpcDeepCopy(OldWriteHandler);
					SubjectSignature.FSignature.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
					SubjectSignature.FSignature.setWriteFlags(7);
					SubjectSignature.FSignature.save(null, null);
					SubjectSignature.FSignature.setWriteFlags(0);
					SubjectSignature.FSignature.setOnWrite(OldWriteHandler);
					HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
				}
				else
					if ((Signature.FSignature.getVersion() & 0xff) == 3 || (Signature.FSignature.getVersion() & 0xff) == 2)
					{
						TElHashFunction[] functions = new TElHashFunction[1];
						SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
						HashFunc = functions[0];
						FPacketData = new byte [0];
						SubjectSignature.FSignature.getOnWrite().fpcDeepCopy(OldWriteHandler);
						SubjectSignature.FSignature.setOnWrite(new TSBPGPWriteEvent(TElPGPCustomPublicKey.this, "writePacketData", new Class[] {TObject.class, TObject.class, byte [].class, Integer.TYPE, Integer.TYPE}));
						SubjectSignature.FSignature.setWriteFlags(3);
						SubjectSignature.FSignature.save(null, null);
						SubjectSignature.FSignature.setWriteFlags(0);
						SubjectSignature.FSignature.setOnWrite(OldWriteHandler);
						HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
					}
					else
						throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
			}
			finally
			{
				releaseLock();
			}
			result = verify(HashFunc, Signature);
		}
		else
			throw new EElPGPInvalidSignatureException("Invalid signature type");
		return result;
	}
	
	public final TElPublicKeyMaterial exportKeyMaterial()
	{
		TElPublicKeyMaterial result;
		byte [] MPInt = new byte [0];
		byte [] M = new byte [0];
		byte [] E = new byte [0];
		byte [] P = new byte [0];
		byte [] Q = new byte [0];
		byte [] G = new byte [0];
		byte [] Y = new byte [0];
		int Size = 0;
		
		// Returns new key material owned by the caller, or null for algorithms not listed below;
		// every MPI is copied without its 2-byte length header.
		result = null;
		MPInt = new byte [0];
		try
		{
			switch (FKey.getPublicKeyAlgorithm() & 0xff)
			{
				case 1:
				{
				}
				case 2:
				{
				}
				case 3:
					{
						// Algorithms 1, 2 and 3 share the RSA layout of modulus then exponent; a
						// 258-byte modulus MPI yields a 256-byte M.
						MPInt = FKey.getRSAPublicModulus();
						Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
						M = (byte [])system.fpc_setlength_dynarr_generic(M, new byte [Size], false, true);
						SBUtils.sbMove(MPInt, 2, M, 0, Size);
						MPInt = FKey.getRSAPublicExponent();
						Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
						E = (byte [])system.fpc_setlength_dynarr_generic(E, new byte [Size], false, true);
						SBUtils.sbMove(MPInt, 2, E, 0, Size);
						result = new TElRSAKeyMaterial();
						((TElRSAKeyMaterial)result).loadPublic(M, 0, M != null ? M.length : 0, E, 0, E != null ? E.length : 0);
						break;
					}
				case 20:
				{
				}
				case 16:
					{
						// Algorithms 16 and 20 share the ElGamal layout of prime, generator and
						// public value.
						MPInt = FKey.getElGamalPrime();
						Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
						P = (byte [])system.fpc_setlength_dynarr_generic(P, new byte [Size], false, true);
						SBUtils.sbMove(MPInt, 2, P, 0, Size);
						MPInt = FKey.getElGamalGroupGenerator();
						Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
						G = (byte [])system.fpc_setlength_dynarr_generic(G, new byte [Size], false, true);
						SBUtils.sbMove(MPInt, 2, G, 0, Size);
						MPInt = FKey.getElGamalPublicKeyValue();
						Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
						Y = (byte [])system.fpc_setlength_dynarr_generic(Y, new byte [Size], false, true);
						SBUtils.sbMove(MPInt, 2, Y, 0, Size);
						result = new TElElGamalKeyMaterial();
						((TElElGamalKeyMaterial)result).loadPublic(P, 0, P != null ? P.length : 0, G, 0, G != null ? G.length : 0, Y, 0, Y != null ? Y.length : 0);
						break;
					}
				case 17:
					{
						MPInt = FKey.getDSAPublicPrime();
						Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
						P = (byte [])system.fpc_setlength_dynarr_generic(P, new byte [Size], false, true);
						SBUtils.sbMove(MPInt, 2, P, 0, Size);
						MPInt = FKey.getDSAPublicGroupOrder();
						Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
						Q = (byte [])system.fpc_setlength_dynarr_generic(Q, new byte [Size], false, true);
						SBUtils.sbMove(MPInt, 2, Q, 0, Size);
						MPInt = FKey.getDSAPublicGroupGenerator();
						Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
						G = (byte [])system.fpc_setlength_dynarr_generic(G, new byte [Size], false, true);
						SBUtils.sbMove(MPInt, 2, G, 0, Size);
						MPInt = FKey.getDSAPublicKeyValue();
						Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
						Y = (byte [])system.fpc_setlength_dynarr_generic(Y, new byte [Size], false, true);
						SBUtils.sbMove(MPInt, 2, Y, 0, Size);
						result = new TElDSAKeyMaterial();
						((TElDSAKeyMaterial)result).importPublicKey(P, 0, P != null ? P.length : 0, Q, 0, Q != null ? Q.length : 0, G, 0, G != null ? G.length : 0, Y, 0, Y != null ? Y.length : 0);
						// Without an explicit FKeyHashAlgorithm the material keeps its default
						// digest; the early return still runs the finally block.
						if (FKeyHashAlgorithm == -1)
							return result;
						((TElDSAKeyMaterial)result).setHashAlgorithm(SBPGPUtils.translateMDAlgorithmFromPGP(FKeyHashAlgorithm));
						break;
					}
				case 18:
				{
				}
				case 19:
					{
						// EC keys (18 and 19) carry the curve OID and the public point from
						// material 0; no digest is set.
						result = new TElECKeyMaterial();
						((TElECKeyMaterial)result).setCurveOID(FKey.getCurveOID());
						MPInt = FKey.getKeyMaterial(0);
						Size = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
						Q = (byte [])system.fpc_setlength_dynarr_generic(Q, new byte [Size], false, true);
						SBUtils.sbMove(MPInt, 2, Q, 0, Size);
						((TElECKeyMaterial)result).setQ(Q);
						break;
					}
			}
		}
		finally
		{
			// The temporary arrays are released even if a load call throws.
			byte [][] refM = {M};
			byte [][] refE = {E};
			byte [][] refP = {P};
			byte [][] refQ = {Q};
			byte [][] refG = {G};
			byte [][] refY = {Y};
			SBUtils.releaseArrays(refM, refE, refP, refQ, refG, refY);
		}
		return result;
	}
	
	public final void importKeyMaterial(TElPublicKeyMaterial KeyMaterial)
	{
		// Only RSA, DSA, ElGamal or EC material is accepted; its clone replaces any earlier one,
		// while FKey, FReadOnly and the lock are not touched.
		if (!((Object) KeyMaterial instanceof TElRSAKeyMaterial) && !((Object) KeyMaterial instanceof TElDSAKeyMaterial) && !((Object) KeyMaterial instanceof TElElGamalKeyMaterial) && !((Object) KeyMaterial instanceof TElECKeyMaterial))
			throw new EElPGPKeyException("Unsupported key material");
		if (FKeyMaterial != null)
		{
			Object[] refKeyMaterial = {FKeyMaterial};
			SBUtils.freeAndNil(refKeyMaterial);
			FKeyMaterial = (TElPublicKeyMaterial) refKeyMaterial[0];
		}
		FKeyMaterial = (TElPublicKeyMaterial) KeyMaterial.clone();
	}
	
	public final void importKeyMaterial(TElPublicKeyMaterial KeyMaterial, Date Timestamp, int KeyVersion, int Expires)
	{
		int Alg;
		boolean SetKeyProps;
		
		// The material class picks the algorithm: RSA 1, DSA 17, ElGamal 20, EC 19; EC material is
		// always recorded as 19, never 18.
		if (!((KeyMaterial instanceof TElRSAKeyMaterial)))
		{
			if (!((KeyMaterial instanceof TElDSAKeyMaterial)))
			{
				if (!((KeyMaterial instanceof TElElGamalKeyMaterial)))
				{
					if (!((KeyMaterial instanceof TElECKeyMaterial)))
						throw new EElPGPKeyException("Unsupported key material");
					else
						Alg = 19;
				}
				else
					Alg = 20;
			}
			else
				Alg = 17;
		}
		else
			Alg = 1;
		// KeyVersion -2 stores the clone only; -1 means version 4, and any other value is written
		// as the version.
		if (KeyVersion == -2)
			SetKeyProps = false;
		else
			SetKeyProps = true;
		acquireLock();
		try
		{
			if (FKeyMaterial != null)
			{
				Object[] refKeyMaterial = {FKeyMaterial};
				SBUtils.freeAndNil(refKeyMaterial);
				FKeyMaterial = (TElPublicKeyMaterial) refKeyMaterial[0];
			}
			FKeyMaterial = (TElPublicKeyMaterial) KeyMaterial.clone();
			if (SetKeyProps)
			{
				if (KeyVersion == -1)
					FKey.setVersion(4);
				else
					FKey.setVersion(KeyVersion);
				// A timestamp equal to the date for OADate 0 counts as unset and is replaced by
				// the current UTC time.
				if (SBUtils.dateTimeFromOADate(0.0).equals(Timestamp))
					FKey.setTimestamp(SBUtils.utcNow());
				else
					FKey.setTimestamp(Timestamp);
				FKey.setExpires(Expires);
				FKey.setPublicKeyAlgorithm((byte)(Alg & 0xff));
				// The MPIs are written into FKey after the algorithm is set, and then the key is
				// marked as filled so the verify methods accept it.
				adjustKeyMaterialValues(KeyMaterial);
				FReadOnly = true;
			}
		}
		finally
		{
			releaseLock();
		}
	}
	
	private void adjustKeyMaterialValues(TElPublicKeyMaterial KeyMaterial)
	{
		// Chooses the branch by the type of the stored clone and writes each number into FKey as
		// an MPI; the EC branch reads point and curve OID from the KeyMaterial argument instead,
		// and any other type changes nothing.
		if (!(FKeyMaterial instanceof TElRSAKeyMaterial))
		{
			if (!(FKeyMaterial instanceof TElDSAKeyMaterial))
			{
				if (!(FKeyMaterial instanceof TElElGamalKeyMaterial))
				{
					if (FKeyMaterial instanceof TElECKeyMaterial)
					{
						FKey.setECPublicKey(SBPGPUtils.writeMPInt2(((TElECKeyMaterial) KeyMaterial).getQ()));
						FKey.setCurveOID(((TElECKeyMaterial) KeyMaterial).getCurveOID());
					}
				}
				else
				{
					FKey.setElGamalPrime(SBPGPUtils.writeMPInt2(((TElElGamalKeyMaterial) FKeyMaterial).getP()));
					FKey.setElGamalGroupGenerator(SBPGPUtils.writeMPInt2(((TElElGamalKeyMaterial) FKeyMaterial).getG()));
					FKey.setElGamalPublicKeyValue(SBPGPUtils.writeMPInt2(((TElElGamalKeyMaterial) FKeyMaterial).getY()));
				}
			}
			else
			{
				FKey.setDSAPublicPrime(SBPGPUtils.writeMPInt2(((TElDSAKeyMaterial) FKeyMaterial).getP()));
				FKey.setDSAPublicGroupOrder(SBPGPUtils.writeMPInt2(((TElDSAKeyMaterial) FKeyMaterial).getQ()));
				FKey.setDSAPublicGroupGenerator(SBPGPUtils.writeMPInt2(((TElDSAKeyMaterial) FKeyMaterial).getG()));
				FKey.setDSAPublicKeyValue(SBPGPUtils.writeMPInt2(((TElDSAKeyMaterial) FKeyMaterial).getY()));
			}
		}
		else
		{
			FKey.setRSAPublicModulus(SBPGPUtils.writeMPInt2(((TElRSAKeyMaterial) FKeyMaterial).getPublicModulus()));
			FKey.setRSAPublicExponent(SBPGPUtils.writeMPInt2(((TElRSAKeyMaterial) FKeyMaterial).getPublicExponent()));
		}
	}
	
	public final TSBPGPEncryptedSymmetricKey encrypt(byte [] Data)
	{
		TSBPGPEncryptedSymmetricKey result = new TSBPGPEncryptedSymmetricKey();
		byte [] Tmp = new byte [0];
		int ResSize = 0;
		int ASize = 0;
		int BSize = 0;
		byte [] BufA = new byte [0];
		byte [] BufB = new byte [0];
		byte [] MPInt = new byte [0];
		byte [] FP = new byte [0];
		TElPublicKeyCrypto Crypto;
		TElPublicKeyMaterial KeyMaterial;
		byte [] FormattedData = new byte [0];
		TElECKeyMaterial EphemeralKey;
		TElHashFunction HashFunction;
		TElSymmetricKeyMaterial AESKey;
		TElSymmetricCrypto AESCrypto;
		byte [] C = new byte [0];
		byte [] P = new byte [0];
		int N;
		int pad;
		int pos;
		int work;
		
		// Encrypts session key data to this key; Value0 and Value1 of the result hold the
		// algorithm's output, and the outer finally block releases the temporary buffers on every
		// path.
		KeyMaterial = null;
		Crypto = null;
		EphemeralKey = null;
		HashFunction = null;
		AESKey = null;
		AESCrypto = null;
		FP = new byte [0];
		MPInt = SBUtils.emptyArray();
		FormattedData = SBUtils.emptyArray();
		try
		{
			switch (getPublicKeyAlgorithm())
			{
				// Algorithms 1 and 2 use RSA PKCS#1 encryption with the crypto adding its own
				// prefix; the single output is stored in Value0 as an MPI.
				case 1:
				{
				}
				case 2:
					{
						KeyMaterial = exportKeyMaterial();
						Crypto = new TElRSAPublicKeyCrypto(0, null);
						((TElRSAPublicKeyCrypto)Crypto).setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
						((TElRSAPublicKeyCrypto)Crypto).setUseAlgorithmPrefix(true);
						((TElRSAPublicKeyCrypto)Crypto).setKeyMaterial(KeyMaterial);
						try
						{
							// The first encrypt call, with size 0, returns the needed output
							// length; the second fills a buffer of that length, and the final
							// resize trims it to the length actually written.
							ResSize = 0;
							ResSize = Crypto.encrypt(Data, 0, Data != null ? Data.length : 0, FormattedData, 0, ResSize);
							FormattedData = (byte [])system.fpc_setlength_dynarr_generic(FormattedData, new byte [ResSize], false, true);
							ResSize = Crypto.encrypt(Data, 0, Data != null ? Data.length : 0, FormattedData, 0, ResSize);
							FormattedData = (byte [])system.fpc_setlength_dynarr_generic(FormattedData, new byte [ResSize], false, true);
							result.Value0 = SBPGPUtils.writeMPInt2(FormattedData);
						}
						finally
						{
							SBUtils.freeAndNil(new Object[] {Crypto});
							SBUtils.freeAndNil(new Object[] {KeyMaterial});
						}
						break;
					}
				case 20:
				{
				}
				case 16:
					{
						// Tmp first holds the prime's value bytes without the MPI header, which
						// formatPKCS1 takes together with Data to build the padded input; Tmp is
						// then reused as the ciphertext buffer.
						MPInt = FKey.getElGamalPrime();
						ASize = SBPGPUtils.mpIntSize(MPInt, 0, MPInt != null ? MPInt.length : 0) - 2;
						Tmp = SBStrUtils.copy(MPInt, 2, ASize);
						FormattedData = SBPGPUtils.formatPKCS1(Tmp, Data, (byte)2);
						// Material prepared by prepareForEncryption is used when present instead
						// of a fresh export.
						if (FPreparedKM != null)
							KeyMaterial = FPreparedKM;
						else
							KeyMaterial = exportKeyMaterial();
						Crypto = new TElElGamalPublicKeyCrypto(14, null);
						Crypto.setKeyMaterial(KeyMaterial);
						try
						{
							ResSize = 0;
							ResSize = Crypto.encrypt(FormattedData, 0, FormattedData != null ? FormattedData.length : 0, Tmp, 0, ResSize);
							Tmp = (byte [])system.fpc_setlength_dynarr_generic(Tmp, new byte [ResSize], false, true);
							ResSize = Crypto.encrypt(FormattedData, 0, FormattedData != null ? FormattedData.length : 0, Tmp, 0, ResSize);
							Tmp = (byte [])system.fpc_setlength_dynarr_generic(Tmp, new byte [ResSize], false, true);
							// decodeResult also runs twice, first to learn the sizes of the two
							// ciphertext parts and then to fill them; each part becomes an MPI, in
							// Value0 and Value1.
							ASize = 0;
							BSize = 0;
							byte [][] refBufA = {BufA};
							int[] refASize = {ASize};
							byte [][] refBufB = {BufB};
							int[] refBSize = {BSize};
							((TElElGamalPublicKeyCrypto)Crypto).decodeResult(Tmp, 0, ResSize, refBufA, 0, refASize, refBufB, 0, refBSize);
							BufA = refBufA[0];
							ASize = refASize[0];
							BufB = refBufB[0];
							BSize = refBSize[0];
							BufA = (byte [])system.fpc_setlength_dynarr_generic(BufA, new byte [ASize], false, true);
							BufB = (byte [])system.fpc_setlength_dynarr_generic(BufB, new byte [BSize], false, true);
							byte [][] refBufA2 = {BufA};
							int[] refASize2 = {ASize};
							byte [][] refBufB2 = {BufB};
							int[] refBSize2 = {BSize};
							((TElElGamalPublicKeyCrypto)Crypto).decodeResult(Tmp, 0, ResSize, refBufA2, 0, refASize2, refBufB2, 0, refBSize2);
							BufA = refBufA2[0];
							ASize = refASize2[0];
							BufB = refBufB2[0];
							BSize = refBSize2[0];
							result.Value0 = SBPGPUtils.writeMPInt2(BufA);
							result.Value1 = SBPGPUtils.writeMPInt2(BufB);
						}
						finally
						{
							SBUtils.freeAndNil(new Object[] {Crypto});
							// Single-use prepared material is freed after this call, multi-use
							// prepared material is kept for later calls, and freshly exported
							// material is always freed.
							if (FPreparedKM != null && FDestroyPreparedKM)
							{
								Object[] refPreparedKM = {FPreparedKM};
								SBUtils.freeAndNil(refPreparedKM);
								FPreparedKM = (TElPublicKeyMaterial) refPreparedKM[0];
							}
							else
								if (FPreparedKM == null)
									SBUtils.freeAndNil(new Object[] {KeyMaterial});
						}
						break;
					}
				case 18:
					{
						// ECDH: a fresh ephemeral key pair on the recipient's curve is generated
						// for each call.
						EphemeralKey = new TElECKeyMaterial();
						EphemeralKey.setCurveOID(FKey.getCurveOID());
						EphemeralKey.generate();
						KeyMaterial = exportKeyMaterial();
						Tmp = ((TElECKeyMaterial)KeyMaterial).getQ();
						Crypto = new TElECDHPublicKeyCrypto(29705, null);
						((TElECDHPublicKeyCrypto)Crypto).setKeyMaterial(EphemeralKey);
						try
						{
							// derives the shared secret from the ephemeral private key and the recipient's public point
							ResSize = 0;
							ResSize = Crypto.decrypt(Tmp, 0, Tmp != null ? Tmp.length : 0, FormattedData, 0, ResSize);
							FormattedData = (byte [])system.fpc_setlength_dynarr_generic(FormattedData, new byte [ResSize], false, true);
							ResSize = Crypto.decrypt(Tmp, 0, Tmp != null ? Tmp.length : 0, FormattedData, 0, ResSize);
							FormattedData = (byte [])system.fpc_setlength_dynarr_generic(FormattedData, new byte [ResSize], false, true);
							// Value0 carries the ephemeral public point as an MPI.
							result.Value0 = SBPGPUtils.writeMPInt2(EphemeralKey.getQ());
						}
						finally
						{
							SBUtils.freeAndNil(new Object[] {Crypto});
							SBUtils.freeAndNil(new Object[] {KeyMaterial});
							SBUtils.freeAndNil(new Object[] {EphemeralKey});
						}
						// KDF parameters: curve OID, algorithm, KDF/KEK ids, sender label and recipient fingerprint
						ResSize = FKey.getCurveOID() != null ? FKey.getCurveOID().length : 0;
						// The parameter block is oidLen + 46 bytes: OID length byte, OID,
						// algorithm byte, the constants 3 and 1, KDF hash id, KEK algorithm id, a
						// 20-byte label at oidLen+6 and 20 fingerprint bytes at oidLen+26; a
						// 5-byte OID gives 51 bytes.
						BufA = (byte [])system.fpc_setlength_dynarr_generic(BufA, new byte [ResSize + 46], false, true);
						BufA[0] = (byte)(ResSize & 0xff);
						SBUtils.sbMove(FKey.getCurveOID(), 0, BufA, 1, ResSize);
						BufA[ResSize + 1] = (byte)(FKey.getPublicKeyAlgorithm() & 0xff);
						BufA[ResSize + 2] = 3;
						BufA[ResSize + 3] = 1;
						BufA[ResSize + 4] = (byte)(FKey.getKDFHashAlgorithm() & 0xff);
						BufA[ResSize + 5] = (byte)(FKey.getKEKSymmetricAlgorithm() & 0xff);
						BufB = SBUtils.bytesOfString("Anonymous Sender    ");
						SBUtils.sbMove(BufB, 0, BufA, ResSize + 6, 20);
						FP = keyFP();
						// Only the first 20 bytes of keyFP are copied.
						SBUtils.sbMove(FP, 0, BufA, ResSize + 26, 20);
						// The digest input is a 4-byte big-endian counter of 1, then the shared
						// secret, then the parameter block, in that order.
						BufB = (byte [])system.fpc_setlength_dynarr_generic(BufB, new byte [4], false, true);
						BufB[0] = 0;
						BufB[1] = 0;
						BufB[2] = 0;
						BufB[3] = 1;
						TElHashFunction[] functions = new TElHashFunction[1];
						SBPGPMD.mdInitialize(functions, FKey.getKDFHashAlgorithm() & 0xff);
						HashFunction = functions[0];
						HashFunction.update(BufB, 0, 4);
						HashFunction.update(FormattedData, 0, FormattedData != null ? FormattedData.length : 0);
						HashFunction.update(BufA, 0, BufA != null ? BufA.length : 0);
						TElHashFunction[] functions1 = new TElHashFunction[] {HashFunction};
						BufA = SBPGPMD.mdFinalize(functions1);
						HashFunction = functions1[0];
						// The digest is cut to the key size of the KEK algorithm and then used as
						// the block cipher key in ECB mode with no padding.
						ResSize = SBPGPUtils.skGetKeySize(FKey.getKEKSymmetricAlgorithm() & 0xff);
						BufA = (byte [])system.fpc_setlength_dynarr_generic(BufA, new byte [ResSize], false, true);
						AESKey = new TElSymmetricKeyMaterial(null);
						AESCrypto = new TElAESSymmetricCrypto(SBPGPUtils.translateSKAlgorithmFromPGP(FKey.getKEKSymmetricAlgorithm() & 0xff), TSBSymmetricCryptoMode.cmECB, null);
						AESCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
						try
						{
							AESKey.setKey(BufA);
							AESCrypto.setKeyMaterial(AESKey);
							AESCrypto.initializeEncryption();
							// key wrap: pad the data to 8-byte blocks, prefix the 0xA6 IV and run six wrapping rounds
							pad = (Data != null ? Data.length : 0) & 7;
							// Padding always adds 1 to 8 bytes, each holding the pad count. For
							// example, 35 bytes of Data give pad 5, N 5 blocks and a 48-byte
							// buffer: IV block, data, then five 05 bytes. 40 bytes give pad 8, N 6
							// and 56 bytes.
							pad = 8 - pad;
							N = pad + (Data != null ? Data.length : 0) >>> 3;
							BufA = (byte [])system.fpc_setlength_dynarr_generic(BufA, new byte [N + 1 << 3], false, true);
							for (pos = 1; pos <= pad; pos++)
								BufA[(BufA != null ? BufA.length : 0) - pos] = (byte)(pad & 0xff);
							for (pos = 0; pos <= 7; pos++)
								BufA[pos] = -90;
							SBUtils.sbMove(Data, 0, BufA, 8, Data != null ? Data.length : 0);
							C = (byte [])system.fpc_setlength_dynarr_generic(C, new byte [2 * 8], false, true);
							P = (byte [])system.fpc_setlength_dynarr_generic(P, new byte [2 * 8], false, true);
							// Six rounds over blocks 1..N. Each step encrypts the 8-byte first
							// block together with block i, XORs the step counter t = i + N*round
							// into the low four bytes of the new first block, and writes the
							// second half back as block i; for N 5 the counter runs from 1 to 30.
							for (pos = 0; pos <= 5; pos++)
							{
								for (pad = 1; pad <= N; pad++)
								{
									SBUtils.sbMove(BufA, 0, P, 0, 8);
									SBUtils.sbMove(BufA, pad << 3, P, 8, 8);
									work = 2 * 8;
									byte [][] refC = {C};
									AESCrypto.encrypt(P, 0, 2 * 8, refC, 0, work);
									C = refC[0];
									// ECB with no padding must return exactly 16 bytes for a
									// 16-byte input; anything else throws.
									if (work != 2 * 8)
										throw new EElPGPException("Internal exception [%d]");
									work = pad + N * pos;
									C[4] = (byte)(C[4] & 0xff ^ work >>> 24 & 0xff);
									C[5] = (byte)(C[5] & 0xff ^ work >>> 16 & 0xff);
									C[6] = (byte)(C[6] & 0xff ^ work >>> 8 & 0xff);
									C[7] = (byte)(C[7] & 0xff ^ work & 0xff);
									SBUtils.sbMove(C, 0, BufA, 0, 8);
									SBUtils.sbMove(C, 8, BufA, pad << 3, 8);
								}
							}
							work = 0;
							byte [][] refC = {C};
							AESCrypto.finalizeEncryption(refC, 0, work);
							C = refC[0];
						}
						finally
						{
							SBUtils.freeAndNil(new Object[] {AESKey});
							SBUtils.freeAndNil(new Object[] {AESCrypto});
						}
						// Value1 is the wrapped first block plus the N wrapped data blocks as raw
						// bytes, not an MPI, copied before the finally block releases BufA.
						result.Value1 = SBUtils.cloneArray(BufA);
						break;
					}
				// Algorithms 3, 17 and 19 cannot encrypt, and any other unknown value throws as
				// well.
				case 3:
				{
				}
				case 17:
				{
				}
				case 19:
					{
						throw new EElPGPUnsupportedAlgorithmException("Invalid encryption algorithm");
					}
				default:
				{
					{
						throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");
					}
				}
			}
		}
		finally
		{
			byte [][] refFormattedData = {FormattedData};
			byte [][] refTmp = {Tmp};
			byte [][] refBufA = {BufA};
			byte [][] refBufB = {BufB};
			SBUtils.releaseArrays(refFormattedData, refTmp, refBufA, refBufB);
		}
		return result;
	}
	
	public final boolean isSigningKey(boolean WithSubkeys)
	{
		boolean result;
		
		result = false;
		// True when this key's algorithm can sign; otherwise, for a primary TElPGPPublicKey with
		// WithSubkeys set, true as soon as one subkey's algorithm can sign.
		if (!SBPGPUtils.isPublicKeySigningAlgorithm(getPublicKeyAlgorithm()))
		{
			if (((Object) this instanceof TElPGPPublicKey) && WithSubkeys)
				for (int index = 0, stop1 = ((TElPGPPublicKey)this).getSubkeyCount() - 1; index <= stop1; index++)
					if (SBPGPUtils.isPublicKeySigningAlgorithm(((TElPGPCustomPublicKey)((TElPGPPublicKey)this).getSubkey(index)).getPublicKeyAlgorithm()))
					{
						result = true;
						return result;
					}
		}
		else
			result = true;
		return result;
	}
	
	public final boolean isEncryptingKey(boolean WithSubkeys)
	{
		boolean result;
		
		result = false;
		// Same rule as isSigningKey for encryption-capable algorithms; for a subkey object, or
		// with WithSubkeys false, only this key is checked.
		if (!SBPGPUtils.isPublicKeyEncryptionAlgorithm(getPublicKeyAlgorithm()))
		{
			if (((Object) this instanceof TElPGPPublicKey) && WithSubkeys)
				for (int index = 0, stop1 = ((TElPGPPublicKey)this).getSubkeyCount() - 1; index <= stop1; index++)
					if (SBPGPUtils.isPublicKeyEncryptionAlgorithm(((TElPGPCustomPublicKey)((TElPGPPublicKey)this).getSubkey(index)).getPublicKeyAlgorithm()))
					{
						result = true;
						return result;
					}
		}
		else
			result = true;
		return result;
	}
	
	public void prepareForEncryption(boolean MultiUse)
	{
		// Only encryption-capable ElGamal keys (16 or 20) are prepared, and other algorithms do
		// nothing; a second call while FPreparedKM is still held throws.
		if (isEncryptingKey(false))
		{
			switch (getPublicKeyAlgorithm())
			{
				case 16:
				{
				}
				case 20:
					{
						if (FPreparedKM != null)
							throw new EElPGPInvalidOperationException("Key is already prepared for the cryptographic operation");
						FPreparedKM = exportKeyMaterial();
						FPreparedKM.prepareForEncryption(MultiUse);
						// MultiUse false marks the material for release after the next encrypt.
						if (!MultiUse)
							FDestroyPreparedKM = true;
						else
							FDestroyPreparedKM = false;
						break;
					}
			}
		}
	}
	
	public void cancelPreparation()
	{
		// Cancels any pending async work on the prepared material and frees it, allowing
		// prepareForEncryption again; does nothing if none is held.
		if (FPreparedKM != null)
		{
			FPreparedKM.cancelAsyncOperation();
			Object[] refPreparedKM = {FPreparedKM};
			SBUtils.freeAndNil(refPreparedKM);
			FPreparedKM = (TElPublicKeyMaterial) refPreparedKM[0];
		}
	}
	
	public boolean asyncOperationFinished()
	{
		boolean result;
		
		// Reports false both when no material is prepared and while its async work is still
		// running.
		if (FPreparedKM == null || !FPreparedKM.getAsyncOperationFinished())
			result = false;
		else
			result = true;
		return result;
	}
	
	public final void acquireLock()
	{
		// Every call must be matched by releaseLock, and the methods here pair them with
		// try/finally.
		FLock.waitToWrite();
	}
	
	public final void releaseLock()
	{
		FLock.done();
	}
	
	public void setKeyHashAlgorithm(int value)
	{
		FKeyHashAlgorithm = value;
	}
	
	public final byte [] keyID()
	{
		byte [] result = new byte [8];
		// Computes ID and fingerprint on first use; the returned 8 bytes are a fresh copy.
		if (!FKeyIDCalculated)
			calculateKeyID();
		SBUtils.sbMove(FKeyID, 0, result, 0, 8);
		return result;
	}
	
	public final byte [] keyFP()
	{
		byte [] result = new byte [0];
		if (!FKeyIDCalculated)
			calculateKeyID();
		// Returns a copy sized to the cached fingerprint, which is empty for unsupported versions.
		result = (byte [])system.fpc_setlength_dynarr_generic(result, new byte [FKeyFP != null ? FKeyFP.length : 0], false, true);
		SBUtils.sbMove(FKeyFP, 0, result, 0, result != null ? result.length : 0);
		return result;
	}
	
	public boolean getUseOldPackets()
	{
		boolean result;
		
		result = FUseOldPackets;
		return result;
	}
	
	public final void setUseOldPackets(boolean Value)
	{
		FUseOldPackets = Value;
		// Keeps FKey's old-packet setting in step with the flag that getUseOldPackets returns.
		FKey.setOldPacket(Value);
	}
	
	public final int getSignatureCount()
	{
		int result;
		
		result = FSignatures.getCount();
		return result;
	}
	
	public final TElPGPSignature getSignature(int Index)
	{
		TElPGPSignature result;
		
		// Returns null for any out-of-range index instead of throwing.
		if (FSignatures.getCount() <= Index || Index < 0)
			result = null;
		else
			result = (TElPGPSignature)FSignatures.getItem(Index);
		return result;
	}
	
	public final TElPGPSignature getSignatures(int Index)
	{
		TElPGPSignature result = null;
		
		result = getSignature(Index);
		return result;
	}
	
	public final Date getTimeStamp()
	{
		Date result = null;
		
		result = FKey.getTimestamp();
		return result;
	}
	
	public final void setTimeStamp(Date TimeStamp)
	{
		FKey.setTimestamp(TimeStamp);
	}
	
	public final int getExpires()
	{
		int result;
		
		result = FKey.getExpires();
		return result;
	}
	
	public final void setExpires(int Expires)
	{
		FKey.setExpires(Expires);
	}
	
	public boolean getEnabled()
	{
		boolean result;
		
		result = FEnabled;
		return result;
	}
	
	public void setEnabled(boolean value)
	{
		FEnabled = value;
	}
	
	public final int getPublicKeyAlgorithm()
	{
		int result;
		
		// Masks to 0..255 so the byte stored in FKey compares as an unsigned algorithm id.
		result = FKey.getPublicKeyAlgorithm() & 0xff;
		return result;
	}
	
	public final int getBitsInKey()
	{
		int result;
		
		result = 0;
		// For RSA, ElGamal and DSA ids the size is the bit count of the first MPI; EC keys take
		// their curve's size, and other algorithms throw.
		switch (FKey.getPublicKeyAlgorithm() & 0xff)
		{
			case 1:
			{
			}
			case 2:
			{
			}
			case 3:
				{
					result = SBPGPUtils.mpIntBitCount(FKey.getKeyMaterial(0));
					break;
				}
			case 20:
			{
			}
			case 16:
				{
					result = SBPGPUtils.mpIntBitCount(FKey.getKeyMaterial(0));
					break;
				}
			case 17:
				{
					result = SBPGPUtils.mpIntBitCount(FKey.getKeyMaterial(0));
					break;
				}
			case 18:
			{
			}
			case 19:
				{
					result = SBPGPUtils.bitsInPGPCurve(getCurve());
					break;
				}
			default:
			{
				{
					throw new EElPGPNotImplementedException("Not implemented");
				}
			}
		}
		return result;
	}
	
	public final int getVersion()
	{
		int result;
		
		result = FKey.getVersion();
		return result;
	}
	
	public boolean getRevoked()
	{
		boolean result;
		
		result = false;
		// Revoked if any attached signature is a key or subkey revocation.
		for (int index = 0, stop1 = getSignatureCount() - 1; index <= stop1; index++)
			if (getSignatures(index).isKeyRevocation() || getSignatures(index).isSubkeyRevocation())
			{
				result = true;
				return result;
			}
		return result;
	}
	
	public final int getKeyHashAlgorithm()
	{
		int result;
		int Len;
		
		// An explicit FKeyHashAlgorithm wins; otherwise DSA picks by q's byte length and ECDSA by
		// curve, and all other algorithms return -1.
		result = FKeyHashAlgorithm;
		if (result == -1)
		{
			if ((FKey.getPublicKeyAlgorithm() & 0xff) == 17)
			{
				// choose the digest matching the size of the DSA group order
				Len = FKey.getDSAPublicGroupOrder() != null ? FKey.getDSAPublicGroupOrder().length : 0;
				// Len is q's value length: 20 gives 2, below 20 or 21 to 28 give 11, 29 to 32 give
				// 8, up to 48 gives 9, up to 64 gives 10, and over 64 leaves -1.
				Len = SBPGPUtils.mpIntSize(FKey.getDSAPublicGroupOrder(), 0, Len) - 2;
				if (Len == 20)
					result = 2;
				else
					if (Len <= 28)
						result = 11;
					else
						if (Len <= 32)
							result = 8;
						else
							if (Len <= 48)
								result = 9;
							else
								if (Len <= 64)
									result = 10;
			}
			else
				if ((FKey.getPublicKeyAlgorithm() & 0xff) == 19)
				{
					// Only curves 1, 2 and 3 map to a digest; any other curve leaves -1.
					Len = SBPGPUtils.pgpCurveByOID(FKey.getCurveOID());
					switch (Len)
					{
						case 1:
						{
							result = 8;
							break;
						}
						case 2:
						{
							result = 9;
							break;
						}
						case 3:
						{
							result = 10;
							break;
						}
					}
				}
		}
		return result;
	}
	
	public final int getQBits()
	{
		int result;
		
		result = 0;
		// Returns 0 for non-DSA keys.
		if (getPublicKeyAlgorithm() == 17)
			result = SBPGPUtils.mpIntBitCount(FKey.getDSAPublicGroupOrder());
		return result;
	}
	
	public int getCurve()
	{
		int result;
		
		result = 0;
		// Returns 0 for keys other than algorithms 18 and 19.
		if (getPublicKeyAlgorithm() == 19 || getPublicKeyAlgorithm() == 18)
			result = SBPGPUtils.pgpCurveByOID(FKey.getCurveOID());
		return result;
	}
	
	public static TElPGPCustomPublicKey create__fpcvirtualclassmethod__(Class c)
	{
		return new TElPGPCustomPublicKey();
	}
	
	public static TElPGPCustomPublicKey create(Class c)
	{
		// Builds a CreateProcVar bound to create__fpcvirtualclassmethod__ with c as its target,
		// copies it into pv, and returns what invoking it yields.
		CreateProcVar pv = new CreateProcVar();
		new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(pv);
		return pv.invoke();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public CreateProcVar()
		{
		}
		
		/**
		 * Calls the bound function with no arguments and casts its result to the key type.
		 */
		public final TElPGPCustomPublicKey invoke()
		{
			return (TElPGPCustomPublicKey) invokeObjectFunc(new Object[0]);
		}
	}
}
