/*
 * Models an OpenPGP secret key with its subkeys: it reads the key from a packet stream, writes it
 * back, builds it from an X.509 certificate and generates new keys. Reading is a chain of packet
 * handlers that load() starts at onKeyPacket. Each handler installs the next one on the stream
 * processor, and onPacketFinish files each finished packet under the key, user, subkey or
 * signature held in the FLast* fields. save() walks the same tree in stream order through
 * FOnWrite, filtered by FWriteFlags. User IDs and attributes live in the companion public key from
 * getPublicKey(), while FSubkeys owns the secret subkeys; generation runs in one call or split
 * over beginGenerate and endGenerate.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElCertificateError;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Secret half of a key pair; the constructor puts a TElPGPPublicKey in the inherited FPublicKey
 * and links it back to this key through its FSecretKey.
 */
public class TElPGPSecretKey extends TElPGPCustomSecretKey
{
	/**
	 * Signature being parsed. A signature handler creates it, and onPacketFinish frees it once the
	 * owner has stored its entry.
	 */
	TElPGPSignature FLastSignature;
	/**
	 * User ID or attribute being parsed. After its packet finishes it points at the entry held by
	 * the public key, so later signature packets attach there. It is null while signatures belong
	 * to the primary key or a subkey.
	 */
	TElPGPCustomUser FLastUser;
	/**
	 * Subkey being parsed. After its packet finishes it points at the stored entry in FSubkeys, so
	 * its signatures and trust attach to that entry.
	 */
	TElPGPSecretSubkey FLastSubkey;
	/**
	 * Trust record that the next trust packet is read into. When it is null, a trust packet is out
	 * of sequence and the handlers raise EElPGPInvalidPGPSecretKeyPacketSequence.
	 */
	TElPGPTrust FLastTrust;
	/**
	 * Owned subkeys: clearLists and removeSubkey free each object they drop.
	 */
	protected ArrayList FSubkeys;
	/**
	 * Packet parser used by load(). Its OnPacket handler is swapped as the parse moves from the
	 * key to its users and then to the subkeys.
	 */
	protected TElPGPStreamProcessor FProcessor;
	/**
	 * Source for load(); when no handler is assigned, load() only clears the key.
	 */
	protected TSBPGPReadEvent FOnRead;
	/**
	 * Sink for save(); when no handler is assigned, save() writes nothing.
	 */
	protected TSBPGPWriteEvent FOnWrite;
	/**
	 * Handler that takes over the stream when the user or subkey handlers meet a tag they do not
	 * accept.
	 */
	protected TSBPGPPacketEvent FOnLastPacket;
	/**
	 * Bit flags read by save(). Bit value 1 suppresses every signature packet, and bit value 4
	 * adds trust packets.
	 */
	protected byte FWriteFlags;
	/**
	 * When set, saveToStream prints a text listing before armored output of keys below version 4.
	 */
	protected boolean FWriteOldPrefix;
	/**
	 * Armor boundary and headers that saveToStream passes to the keyring it writes through.
	 */
	protected String FArmorBoundary;
	protected TElStringList FArmorHeaders;
	/**
	 * Subkey prepared by beginGenerate and held until endGenerate consumes it, or until Destroy
	 * frees it.
	 */
	protected TElPGPSecretSubkey FGeneratedSubkey;
	/**
	 * Handler called by doBeforeSign just before this key signs something.
	 */
	protected TSBPGPBeforeSignEvent FOnBeforeSign;
	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Frees each non-null subkey and then empties the list. The public key's users are left alone;
	 * load() clears those separately.
	 */
	protected void clearLists()
	{
		int I = 0;
		int last = FSubkeys.getCount() - 1;
		if (last >= 0)
		{
			I = -1;
			do
			{
				I++;
				if (FSubkeys.getItem(I) != null)
					((TElPGPSecretSubkey)FSubkeys.getItem(I)).Free();
			}
			while (I < last);
		}
		((java.util.ArrayList)FSubkeys).clear();
	}
	
	/**
	 * Filter consulted by addSubkey. It accepts every subkey, so addSubkey's -1 result never comes
	 * from here.
	 */
	protected final boolean isValidSubkey(TElPGPSecretSubkey Subkey)
	{
		boolean result = false;
		result = true;
		return result;
	}
	
	/**
	 * Returns the Index-th subkey (counting from 0) whose fingerprint matches FP, or null. With
	 * fingerprints A, B, A, a call with A and Index 1 skips position 0, decrements Index to 0, and
	 * returns position 2. A negative Index behaves like 0.
	 */
	protected final TElPGPSecretSubkey getSubkeyByFP(byte[] FP, int Index)
	{
		TElPGPSecretSubkey result = null;
		int I = 0;
		result = null;
		int last = FSubkeys.getCount() - 1;
		if (last >= 0)
		{
			I = -1;
			do
			{
				I++;
				if (SBPGPUtils.compareKeyFP(((TElPGPSecretSubkey)getSubkey(I)).keyFP(), FP))
				{
					if (Index <= 0)
					{
						result = getSubkey(I);
						return result;
					}
					Index--;
				}
			}
			while (I < last);
		}
		
		return result;
	}
	
	/**
	 * Picks its match the same way as getSubkeyByFP and removes it through the index overload.
	 * Returns false when fewer than Index+1 subkeys match.
	 */
	protected final boolean removeSubkey(byte[] FP, int Index)
	{
		boolean result = false;
		int I = 0;
		result = false;
		int last = FSubkeys.getCount() - 1;
		if (last >= 0)
		{
			I = -1;
			do
			{
				I++;
				if (SBPGPUtils.compareKeyFP(((TElPGPSecretSubkey)getSubkey(I)).keyFP(), FP))
				{
					if (Index <= 0)
					{
						result = removeSubkey(I);
						return result;
					}
					Index--;
				}
			}
			while (I < last);
		}
		
		return result;
	}
	
	/**
	 * Installed by onKeyPacket as OnPacketProcessed, so it runs after each parsed packet. It sets
	 * Continue to true, attaches the finished object to its owner, and moves the FLast* fields so
	 * the next packet lands in the right place. A null packet is ignored.
	 */
	protected final void onPacketFinish(TObject Sender, TElPGPEntity Packet, TSBBoolean Continue)
	{
		int Index = 0;
		TElPublicKeyMaterial KM = null;
		if (Packet != null)
		{
			TSBBoolean.assign(true).fpcDeepCopy(Continue);
			// Each tag here is the one for which a packet handler created the object: 13 a user
			// ID, 17 a user attribute, 2 a signature, 5 the primary key, 7 a subkey and 12 trust.
			switch (Packet.getPacketType() & 0xff)
			{
				case 13 : 
				case 17 : 
					// The user is frozen before it is added. The parsed object is then freed and
					// FLastUser is re-pointed at the stored entry by index, so the user's
					// signatures attach to the entry the public key keeps.
					FLastUser.FReadOnly = true;
					if (!(FLastUser instanceof TElPGPUserID))
					{
						((TElPGPUserAttr)FLastUser).synchronizeImages();
						Index = getPublicKey().addUserAttr((TElPGPUserAttr)FLastUser);
						{
							Object[] holder = new Object[1];
							holder[0] = FLastUser;
							SBUtils.freeAndNil(holder);
							FLastUser = (TElPGPCustomUser)holder[0];
						}
						FLastUser = getPublicKey().getUserAttr(Index);
					}
					else
					{
						Index = getPublicKey().addUserID((TElPGPUserID)FLastUser);
						{
							Object[] holder = new Object[1];
							holder[0] = FLastUser;
							SBUtils.freeAndNil(holder);
							FLastUser = (TElPGPCustomUser)holder[0];
						}
						FLastUser = getPublicKey().getUserID(Index);
					}
					// A trust packet after a user belongs to that user. Clearing FLastSignature
					// leaves no signature pending.
					FLastTrust = FLastUser.FTrust;
					FLastSignature = null;
					break;
				
				case 12 : 
					// Clearing the target here means a second trust packet in a row raises the
					// sequence error in the handlers.
					FLastTrust = null;
					break;
				
				case 2 : 
					// The owner is chosen by the open context: the current user first, then the
					// current subkey, then the primary key. User and subkey signatures also
					// refresh a key expiration time; direct signatures on the primary key do not.
					FLastSignature.FReadOnly = true;
					if (FLastUser == null)
					{
						if (FLastSubkey == null)
						{
							Index = super.FPublicKey.addSignature(FLastSignature);
							FLastTrust = super.FPublicKey.getSignatures(Index).FTrust;
						}
						else
						{
							Index = ((TElPGPCustomSecretKey)FLastSubkey).FPublicKey.addSignature(FLastSignature);
							FLastTrust = ((TElPGPCustomSecretKey)FLastSubkey).FPublicKey.getSignatures(Index).FTrust;
							((TElPGPCustomSecretKey)FLastSubkey).refreshKeyExpirationTime(FLastSignature);
						}
					}
					else
					{
						Index = FLastUser.addSignature(FLastSignature);
						FLastTrust = FLastUser.getSignature(Index).FTrust;
						refreshKeyExpirationTime(FLastSignature);
					}
					{
						// The owner's entry was fetched by index above, so the parsed signature is
						// freed and FLastSignature becomes null.
						Object[] holder = new Object[1];
						holder[0] = FLastSignature;
						SBUtils.freeAndNil(holder);
						FLastSignature = (TElPGPSignature)holder[0];
					}
					break;
				
				case 5 : 
					// Exports the parsed key material and imports it again; the finally block
					// frees KM even if the import throws.
					KM = exportKeyMaterial(true);
					try
					{
						importKeyMaterial(KM);
					}
					finally
					{
						Object[] holder = new Object[1];
						holder[0] = KM;
						SBUtils.freeAndNil(holder);
						KM = (TElPublicKeyMaterial)holder[0];
					}
					// Once the primary key packet is done, both halves become read-only and the
					// public entity is filled from the secret one. All contexts reset, so the
					// signatures that follow attach directly to the primary key.
					super.FReadOnly = true;
					super.FPublicKey.FReadOnly = true;
					super.FPublicKey.FKey.assignFromSecret(super.FKey);
					FLastTrust = super.FPublicKey.FTrust;
					FLastSignature = null;
					FLastSubkey = null;
					FLastUser = null;
					break;
				
				case 7 : 
					// Runs the same finishing steps as tag 5, on the subkey in FLastSubkey, before
					// addSubkey stores it.
					KM = ((TElPGPCustomSecretKey)FLastSubkey).exportKeyMaterial(true);
					try
					{
						((TElPGPCustomSecretKey)FLastSubkey).importKeyMaterial(KM);
					}
					finally
					{
						Object[] holder = new Object[1];
						holder[0] = KM;
						SBUtils.freeAndNil(holder);
						KM = (TElPublicKeyMaterial)holder[0];
					}
					((TElPGPCustomSecretKey)FLastSubkey).FReadOnly = true;
					((TElPGPCustomSecretKey)FLastSubkey).FPublicKey.FReadOnly = true;
					((TElPGPCustomSecretKey)FLastSubkey).FPublicKey.FKey.assignFromSecret(((TElPGPCustomSecretKey)FLastSubkey).FKey);
					// addSubkey either merges into an equal stored subkey or adds a new one.
					// Either way its index locates the stored entry, which FLastSubkey points at
					// once the parsed object is freed.
					Index = addSubkey(FLastSubkey);
					{
						Object[] holder = new Object[1];
						holder[0] = FLastSubkey;
						SBUtils.freeAndNil(holder);
						FLastSubkey = (TElPGPSecretSubkey)holder[0];
					}
					FLastSubkey = getSubkey(Index);
					// Trust and signature packets that follow now belong to this subkey, and no
					// user context remains.
					FLastTrust = ((TElPGPCustomSecretKey)FLastSubkey).FPublicKey.FTrust;
					FLastSignature = null;
					FLastUser = null;
					break;
				
			}
		}
	}
	
	/**
	 * First parse state. The object each packet is parsed into is returned through aEntity[0]: the
	 * primary key's own FKey for tag 5, null for tags 14 and 60 to 63. Any other first tag raises
	 * the sequence error.
	 */
	protected final void onKeyPacket(TObject Sender, byte aPacketType, TElPGPEntity[] aEntity, TSBBoolean aContinue)
	{
		try
		{
			int pt = aPacketType & 0xff;
			TElPGPEntity[] key = aEntity;
			switch (pt)
			{
				case 60 : case 61 : case 62 : case 63 : key[0] = null;break;
				
				
				case 5 : 
					// After the key packet, signatures and trust are expected, and onPacketFinish
					// is installed to file each finished packet. Both handlers are bound by method
					// name and parameter types, so renaming them or changing their parameters
					// breaks the binding at run time.
					key[0] = super.FKey;
					((TElPGPStreamProcessor)Sender).setOnPacket(new TSBPGPPacketEvent(this, "onKeySignaturePacket", new Class[]{TObject.class,byte.class,Class.forName("[LObnoRix.PGP.TElPGPEntity;"),TSBBoolean.class}));
					((TElPGPStreamProcessor)Sender).setOnPacketProcessed(new TSBPGPPacketProcessedEvent(this, "onPacketFinish", new Class[]{TObject.class,TElPGPEntity.class,TSBBoolean.class}));
					break;
				
				case 14 : 
					key[0] = null;
					break;
				
				default: throw new EElPGPInvalidPGPSecretKeyPacketSequence("Invalid secret key packet sequence");

			}
		}
		catch (Throwable e)
		{
			// Class.forName can throw a checked exception. rethrow passes it, and anything else
			// caught here, on unchanged without a throws clause.
			throw rethrow(e);
		}
	}
	
	/**
	 * Second state: signatures and trust on the primary key. Any other tag switches to
	 * onUserPacket and hands it the same packet, so that packet is still handled.
	 */
	protected final void onKeySignaturePacket(TObject Sender, byte aPacketType, TElPGPEntity[] aEntity, TSBBoolean aContinue)
	{
		try
		{
			int pt = aPacketType & 0xff;
			TElPGPEntity[] key = aEntity;
			switch (pt)
			{
				case 60 : case 61 : case 62 : case 63 : key[0] = null;break;
				
				
				case 2 : 
					// A fresh signature receives the packet in its FSignature entity;
					// onPacketFinish files it with its owner.
					FLastSignature = new TElPGPSignature();
					key[0] = FLastSignature.FSignature;
					break;
				
				case 12 : 
					// A trust packet needs a target set by onPacketFinish. Without one the
					// sequence is invalid.
					if (FLastTrust != null)
					{
						key[0] = FLastTrust.FTrust;
					}
					else
						throw new EElPGPInvalidPGPSecretKeyPacketSequence("Invalid secret key packet sequence");
					// Continue is set to false for trust packets, unlike the other tags in this
					// handler.
					TSBBoolean.assign(false).fpcDeepCopy(aContinue);
					break;
				
				case 14 : 
					key[0] = null;
					break;
				
				default: ((TElPGPStreamProcessor)Sender).setOnPacket(new TSBPGPPacketEvent(this, "onUserPacket", new Class[]{TObject.class,byte.class,Class.forName("[LObnoRix.PGP.TElPGPEntity;"),TSBBoolean.class}));
						onUserPacket(Sender, (byte)pt, aEntity, aContinue);
						break;

			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}
	
	/**
	 * Third state: user IDs, user attributes and the start of the subkeys. A user packet starts a
	 * user and switches to onUserSignaturePacket. A subkey on a version 4 key switches to
	 * onSubkeyPacket and re-dispatches the packet there. Anything else goes to FOnLastPacket.
	 */
	protected final void onUserPacket(TObject Sender, byte aPacketType, TElPGPEntity[] aEntity, TSBBoolean aContinue)
	{
		try
		{
			int pt = aPacketType & 0xff;
			TElPGPEntity[] key = aEntity;
			switch (pt)
			{
				case 60 : case 61 : case 62 : case 63 : key[0] = null;break;
				
				
				case 13 : 
					FLastUser = new TElPGPUserID();
					key[0] = ((TElPGPUserID)FLastUser).FPacket;
					((TElPGPStreamProcessor)Sender).setOnPacket(new TSBPGPPacketEvent(this, "onUserSignaturePacket", new Class[]{TObject.class,byte.class,Class.forName("[LObnoRix.PGP.TElPGPEntity;"),TSBBoolean.class}));
					break;
				
				case 14 : 
					key[0] = null;
					break;
				
				case 17 : 
					// user attributes and subkeys are only accepted for version 4 keys
					if (((TElPGPPublicKeyEntity)super.FKey).getVersion() == 4)
					{
						FLastUser = new TElPGPUserAttr();
						key[0] = ((TElPGPUserAttr)FLastUser).FPacket;
						((TElPGPStreamProcessor)Sender).setOnPacket(new TSBPGPPacketEvent(this, "onUserSignaturePacket", new Class[]{TObject.class,byte.class,Class.forName("[LObnoRix.PGP.TElPGPEntity;"),TSBBoolean.class}));
						break;
					}
				// Reached by tag 7, or by fall-through from tag 17 on a key that is not version 4.
				// The pt test keeps that fall-through out, and a subkey on a key that is not
				// version 4 also falls on to default.
				case 7 : 
					if ((pt == 7) && (((TElPGPPublicKeyEntity)super.FKey).getVersion() == 4))
					{
						((TElPGPStreamProcessor)Sender).setOnPacket(new TSBPGPPacketEvent(this, "onSubkeyPacket", new Class[]{TObject.class,byte.class,Class.forName("[LObnoRix.PGP.TElPGPEntity;"),TSBBoolean.class}));
						onSubkeyPacket(Sender, (byte)pt, aEntity, aContinue);
						break;
					}
				// With no FOnLastPacket handler assigned, the packet gets no entity and Continue
				// is set to true. Otherwise that handler is installed for the rest of the stream
				// and given this packet.
				default: if (((TSBPGPPacketEvent)FOnLastPacket).method.code == null)
					{
						key[0] = null;
						TSBBoolean.assign(true).fpcDeepCopy(aContinue);
					}
					else
					{
						((TElPGPStreamProcessor)Sender).setOnPacket(FOnLastPacket);
						((TSBPGPPacketEvent)FOnLastPacket).invoke(Sender, (byte)pt, aEntity, aContinue);
					}
					break;

			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}
	
	/**
	 * Signatures and trust for the current user. Any other tag returns to onUserPacket with the
	 * same packet, which may start the next user or the subkeys.
	 */
	protected final void onUserSignaturePacket(TObject Sender, byte aPacketType, TElPGPEntity[] aEntity, TSBBoolean aContinue)
	{
		try
		{
			int pt = aPacketType & 0xff;
			TElPGPEntity[] key = aEntity;
			switch (pt)
			{
				case 60 : case 61 : case 62 : case 63 : key[0] = null;break;
				
				
				case 2 : 
					FLastSignature = new TElPGPSignature();
					key[0] = FLastSignature.FSignature;
					break;
				
				case 12 : 
					if (FLastTrust != null)
					{
						key[0] = FLastTrust.FTrust;
					}
					else
						throw new EElPGPInvalidPGPSecretKeyPacketSequence("Invalid secret key packet sequence");
					TSBBoolean.assign(false).fpcDeepCopy(aContinue);
					break;
				
				case 14 : 
					key[0] = null;
					break;
				
				default: ((TElPGPStreamProcessor)Sender).setOnPacket(new TSBPGPPacketEvent(this, "onUserPacket", new Class[]{TObject.class,byte.class,Class.forName("[LObnoRix.PGP.TElPGPEntity;"),TSBBoolean.class}));
						onUserPacket(Sender, (byte)pt, aEntity, aContinue);
						break;

			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}
	
	/**
	 * Subkey state: each tag 7 starts a new subkey whose secret entity receives the packet. User
	 * packets after a subkey are not accepted here and go to FOnLastPacket like other tags.
	 */
	protected final void onSubkeyPacket(TObject Sender, byte aPacketType, TElPGPEntity[] aEntity, TSBBoolean aContinue)
	{
		try
		{
			int pt = aPacketType & 0xff;
			TElPGPEntity[] key = aEntity;
			switch (pt)
			{
				case 60 : case 61 : case 62 : case 63 : key[0] = null;break;
				
				
				case 7 : 
					FLastSubkey = new TElPGPSecretSubkey();
					key[0] = ((TElPGPCustomSecretKey)FLastSubkey).FKey;
					((TElPGPStreamProcessor)Sender).setOnPacket(new TSBPGPPacketEvent(this, "onSubkeySignaturePacket", new Class[]{TObject.class,byte.class,Class.forName("[LObnoRix.PGP.TElPGPEntity;"),TSBBoolean.class}));
					break;
				
				case 14 : 
					key[0] = null;
					break;
				
				default: if (((TSBPGPPacketEvent)FOnLastPacket).method.code == null)
					{
						key[0] = null;
						TSBBoolean.assign(true).fpcDeepCopy(aContinue);
					}
					else
					{
						((TElPGPStreamProcessor)Sender).setOnPacket(FOnLastPacket);
						((TSBPGPPacketEvent)FOnLastPacket).invoke(Sender, (byte)pt, aEntity, aContinue);
					}
					break;

			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}
	
	/**
	 * Binding signatures and trust for the current subkey. Any other tag returns to
	 * onSubkeyPacket, which may start the next subkey.
	 */
	protected final void onSubkeySignaturePacket(TObject Sender, byte aPacketType, TElPGPEntity[] aEntity, TSBBoolean aContinue)
	{
		try
		{
			int pt = aPacketType & 0xff;
			TElPGPEntity[] key = aEntity;
			switch (pt)
			{
				case 60 : case 61 : case 62 : case 63 : key[0] = null;break;
				
				
				case 2 : 
					FLastSignature = new TElPGPSignature();
					key[0] = FLastSignature.FSignature;
					break;
				
				case 12 : 
					if (FLastTrust != null)
					{
						key[0] = FLastTrust.FTrust;
					}
					else
						throw new EElPGPInvalidPGPSecretKeyPacketSequence("Invalid secret key packet sequence");
					TSBBoolean.assign(false).fpcDeepCopy(aContinue);
					break;
				
				case 14 : 
					key[0] = null;
					break;
				
				default: ((TElPGPStreamProcessor)Sender).setOnPacket(new TSBPGPPacketEvent(this, "onSubkeyPacket", new Class[]{TObject.class,byte.class,Class.forName("[LObnoRix.PGP.TElPGPEntity;"),TSBBoolean.class}));
						onSubkeyPacket(Sender, (byte)pt, aEntity, aContinue);
						break;

			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}
	
	/**
	 * Calls the before-sign handler, when one is assigned, with this key as sender. bindUser and
	 * the generation methods call this just before sign, so the handler sees the signature before
	 * it is signed.
	 */
	protected final void doBeforeSign(TElPGPSignature Signature, TObject Subject)
	{
		if (((TSBPGPBeforeSignEvent)FOnBeforeSign).method.code != null)
			((TSBPGPBeforeSignEvent)FOnBeforeSign).invoke(this, Signature, Subject);
	}
	
	/**
	 * Merges Source into this key: inherited data first, then each source subkey through
	 * addSubkey, which updates an equal subkey instead of adding a duplicate, and finally the
	 * public key. A Source of another type raises before anything changes.
	 */
	@Override
	protected void update(TElPGPCustomSecretKey Source)
	{
		int Index = 0;
		if (!(Source instanceof TElPGPSecretKey))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		super.update(Source);
		int last = ((TElPGPSecretKey)Source).getSubkeyCount() - 1;
		if (last >= 0)
		{
			Index = -1;
			do
			{
				Index++;
				addSubkey((TElPGPSecretSubkey)((TElPGPSecretKey)Source).FSubkeys.getItem(Index));
			}
			while (Index < last);
		}
		getPublicKey().update(((TElPGPSecretKey)Source).getPublicKey());
	}
	
	/**
	 * Reparses the key from FOnRead under the lock. Lists and read-only flags are reset first. The
	 * processor is set back to onKeyPacket because a previous parse leaves it on a later handler.
	 * The inner finally clears FLastSignature, FLastUser and FLastSubkey even if parsing throws.
	 */
	protected void load()
	{
		try
		{
			acquireLock();
			try
			{
				clearLists();
				getPublicKey().clearLists();
				super.FReadOnly = false;
				getPublicKey().FReadOnly = false;
				// Without a read handler the key is left empty and writable.
				if (FOnRead.method.code != null)
				{
					try
					{
						FProcessor.setOnRead(FOnRead);
						FProcessor.setOnPacket(new TSBPGPPacketEvent(this, "onKeyPacket", new Class[]{TObject.class,byte.class,Class.forName("[LObnoRix.PGP.TElPGPEntity;"),TSBBoolean.class}));
						FProcessor.process(null, null);
					}
					finally
					{
						FLastSignature = null;
						FLastUser = null;
						FLastSubkey = null;
					}
				}
			}
			finally
			{
				releaseLock();
			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}
	
	/**
	 * Writes the key through FOnWrite in stream order. First come the key packet, its trust and
	 * its direct signatures, then each user ID and user attribute with its trust and signatures.
	 * Last, only for version 4 keys, comes each subkey with its trust and signatures. Example:
	 * FWriteFlags 5 has bits 1 and 4, so trust is written and no signatures; 0 writes signatures
	 * without trust.
	 */
	protected void save()
	{
		int Index = 0;
		int oIndex = 0;
		TElPGPEntity Packet = null;
		TElPGPTrust Tr = null;
		boolean WrTrust = false;
		// The key must be read-only, as load and assignFromX509 leave it, and must carry encrypted
		// secret data; otherwise an exception is raised before anything is written.
		if (!super.FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		if (((super.FKey.getEncryptedKey() != null)?super.FKey.getEncryptedKey().length:0) == 0)
			throw new EElPGPKeyException("Private key material is not exportable");
		acquireLock();
		try
		{
			((TElPGPPublicKeyEntity)super.FKey).setOldPacket(true);
			if (FOnWrite.method.code != null)
			{
				((TElPGPEntity)super.FKey).setOnWrite(FOnWrite);
				((TElPGPEntity)super.FKey).save(null, null);
				// Bit value 4 turns on trust output for every object written below.
				if (((FWriteFlags & 0xff) & 4) == 0)
				{
					WrTrust = false;
				}
				else
				{
					WrTrust = true;
				}
				
				Tr = super.FPublicKey.FTrust;
				if (WrTrust)
				{
					((TElPGPEntity)Tr.FTrust).setOnWrite(FOnWrite);
					((TElPGPEntity)Tr.FTrust).save(null, null);
				}
				
				// When bit value 1 is set, every signature loop in this method is skipped.
				if (((FWriteFlags & 0xff) & 1) == 0)
				{
					int last = getPublicKey().getSignatureCount() - 1;
					if (last >= 0)
					{
						Index = -1;
						do
						{
							Index++;
							if (getPublicKey().getSignatures(Index) != null)
							{
								((TElPGPEntity)getPublicKey().getSignatures(Index).FSignature).setOnWrite(FOnWrite);
								((TElPGPEntity)getPublicKey().getSignatures(Index).FSignature).save(null, null);
								Tr = getPublicKey().getSignatures(Index).FTrust;
								if (WrTrust)
								{
									((TElPGPEntity)Tr.FTrust).setOnWrite(FOnWrite);
									((TElPGPEntity)Tr.FTrust).save(null, null);
								}
								
							}
						}
						while (Index < last);
					}
				}
				
				int lastUserID = getPublicKey().getUserIDCount() - 1;
				if (lastUserID >= 0)
				{
					Index = -1;
					do
					{
						Index++;
						if (getPublicKey().getUserID(Index) != null)
						{
							Packet = getPublicKey().getUserID(Index).FPacket;
							Packet.setOnWrite(FOnWrite);
							Packet.save(null, null);
							Tr = getPublicKey().getUserID(Index).FTrust;
							if (WrTrust)
							{
								((TElPGPEntity)Tr.FTrust).setOnWrite(FOnWrite);
								((TElPGPEntity)Tr.FTrust).save(null, null);
							}
							
							if (((FWriteFlags & 0xff) & 1) == 0)
							{
								int lastSig = getPublicKey().getUserID(Index).getSignatureCount() - 1;
								if (lastSig >= 0)
								{
									oIndex = -1;
									do
									{
										oIndex++;
										if (getPublicKey().getUserID(Index).getSignature(oIndex) != null)
										{
											((TElPGPEntity)getPublicKey().getUserID(Index).getSignature(oIndex).FSignature).setOnWrite(FOnWrite);
											((TElPGPEntity)getPublicKey().getUserID(Index).getSignature(oIndex).FSignature).save(null, null);
											Tr = getPublicKey().getUserID(Index).getSignature(oIndex).FTrust;
											if (WrTrust)
											{
												((TElPGPEntity)Tr.FTrust).setOnWrite(FOnWrite);
												((TElPGPEntity)Tr.FTrust).save(null, null);
											}
											
										}
									}
									while (oIndex < lastSig);
								}
							}
							
						}
					}
					while (Index < lastUserID);
				}
				
				int lastUserAttr = getPublicKey().getUserAttrCount() - 1;
				if (lastUserAttr >= 0)
				{
					Index = -1;
					do
					{
						Index++;
						if (getPublicKey().getUserAttr(Index) != null)
						{
							Packet = getPublicKey().getUserAttr(Index).FPacket;
							Packet.setOnWrite(FOnWrite);
							Packet.save(null, null);
							Tr = getPublicKey().getUserAttr(Index).FTrust;
							if (WrTrust)
							{
								((TElPGPEntity)Tr.FTrust).setOnWrite(FOnWrite);
								((TElPGPEntity)Tr.FTrust).save(null, null);
							}
							
							if (((FWriteFlags & 0xff) & 1) == 0)
							{
								int lastSig = getPublicKey().getUserAttr(Index).getSignatureCount() - 1;
								if (lastSig >= 0)
								{
									oIndex = -1;
									do
									{
										oIndex++;
										if (getPublicKey().getUserAttr(Index).getSignature(oIndex) != null)
										{
											((TElPGPEntity)getPublicKey().getUserAttr(Index).getSignature(oIndex).FSignature).setOnWrite(FOnWrite);
											((TElPGPEntity)getPublicKey().getUserAttr(Index).getSignature(oIndex).FSignature).save(null, null);
											Tr = getPublicKey().getUserAttr(Index).getSignature(oIndex).FTrust;
											if (WrTrust)
											{
												((TElPGPEntity)Tr.FTrust).setOnWrite(FOnWrite);
												((TElPGPEntity)Tr.FTrust).save(null, null);
											}
											
										}
									}
									while (oIndex < lastSig);
								}
							}
							
						}
					}
					while (Index < lastUserAttr);
				}
				
				// Subkeys are written only when the primary key is version 4.
				if (((TElPGPPublicKeyEntity)super.FKey).getVersion() == 4)
				{
					int lastSubkey = getSubkeyCount() - 1;
					if (lastSubkey >= 0)
					{
						Index = -1;
						do
						{
							Index++;
							if (getSubkey(Index) != null)
							{
								((TElPGPEntity)getSubkey(Index).FKey).setOnWrite(FOnWrite);
								((TElPGPEntity)getSubkey(Index).FKey).setOldPacket(true);
								((TElPGPEntity)getSubkey(Index).FKey).save(null, null);
								Tr = getSubkey(Index).FPublicKey.FTrust;
								if (WrTrust)
								{
									((TElPGPEntity)Tr.FTrust).setOnWrite(FOnWrite);
									((TElPGPEntity)Tr.FTrust).save(null, null);
								}
								
								if (((FWriteFlags & 0xff) & 1) == 0)
								{
									int lastSig = getSubkey(Index).getPublicKey().getSignatureCount() - 1;
									if (lastSig >= 0)
									{
										oIndex = -1;
										do
										{
											oIndex++;
											if (getSubkey(Index).getPublicKey().getSignatures(oIndex) != null)
											{
												((TElPGPEntity)getSubkey(Index).getPublicKey().getSignatures(oIndex).FSignature).setOnWrite(FOnWrite);
												((TElPGPEntity)getSubkey(Index).getPublicKey().getSignatures(oIndex).FSignature).save(null, null);
												Tr = getSubkey(Index).getPublicKey().getSignatures(oIndex).FTrust;
												if (WrTrust)
												{
													((TElPGPEntity)Tr.FTrust).setOnWrite(FOnWrite);
													((TElPGPEntity)Tr.FTrust).save(null, null);
												}
												
											}
										}
										while (oIndex < lastSig);
									}
								}
								
							}
						}
						while (Index < lastSubkey);
					}
				}
				
			}
		}
		finally
		{
			releaseLock();
		}
	}
	
	/**
	 * Copies FOnRead into a new event object through fpcDeepCopy. The setter copies in the other
	 * direction, so FOnRead itself stays the same object.
	 */
	protected TSBPGPReadEvent getOnRead()
	{
		TSBPGPReadEvent result = new TSBPGPReadEvent();
		FOnRead.fpcDeepCopy(result);
		return result;
	}
	
	protected void setOnRead(TSBPGPReadEvent value)
	{
		value.fpcDeepCopy(FOnRead);
	}
	
	protected TSBPGPWriteEvent getOnWrite()
	{
		TSBPGPWriteEvent result = new TSBPGPWriteEvent();
		FOnWrite.fpcDeepCopy(result);
		return result;
	}
	
	protected void setOnWrite(TSBPGPWriteEvent value)
	{
		value.fpcDeepCopy(FOnWrite);
	}
	
	public final int getSubkeyCount()
	{
		int result = 0;
		result = FSubkeys.getCount();
		return result;
	}
	
	/**
	 * Exposes the inherited FPublicKey as the TElPGPPublicKey that the constructor stores there.
	 */
	public final TElPGPPublicKey getPublicKey()
	{
		TElPGPPublicKey result = null;
		result = (TElPGPPublicKey) super.FPublicKey;
		return result;
	}
	
	/**
	 * An out-of-range index returns null instead of raising.
	 */
	public final TElPGPSecretSubkey getSubkey(int Index)
	{
		TElPGPSecretSubkey result = null;
		if ((Index < 0) || (FSubkeys.getCount() <= Index))
			result = null;
		else
			result = (TElPGPSecretSubkey)FSubkeys.getItem(Index);
		return result;
	}
	
	/**
	 * Creates the events, the subkey list and the parser, with onKeyPacket as the parser's first
	 * handler, plus a public key linked back to this key. The try/catch passes on the checked
	 * exception that Class.forName may throw.
	 */
	public TElPGPSecretKey()
	{
		try
		{
			FOnRead = new TSBPGPReadEvent();
			FOnWrite = new TSBPGPWriteEvent();
			FOnLastPacket = new TSBPGPPacketEvent();
			FOnBeforeSign = new TSBPGPBeforeSignEvent();
			FSubkeys = new ArrayList();
			FGeneratedSubkey = null;
			FProcessor = new TElPGPStreamProcessor();
			FProcessor.setOnPacket(new TSBPGPPacketEvent(this, "onKeyPacket", new Class[]{TObject.class,byte.class,Class.forName("[LObnoRix.PGP.TElPGPEntity;"),TSBBoolean.class}));
			super.FPublicKey = new TElPGPPublicKey();
			super.FPublicKey.FSecretKey = this;
			// Resets FOnLastPacket to an unassigned handler, which the user and subkey handlers
			// test through method.code.
			new TSBPGPPacketEvent().fpcDeepCopy(FOnLastPacket);
			FWriteFlags = 0;
			FWriteOldPrefix = false;
			FArmorBoundary = "";
			FArmorHeaders = new TElStringList();
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}
	
	/**
	 * clearLists must run before FSubkeys is freed because it iterates the list. A subkey left by
	 * beginGenerate without a matching endGenerate is freed here too.
	 */
	@Override
	public void Destroy()
	{
		clearLists();
		{
			Object[] holder = new Object[1];
			holder[0] = FProcessor;
			SBUtils.freeAndNil(holder);
			FProcessor = (TElPGPStreamProcessor)holder[0];
		}
		{
			Object[] holder = new Object[1];
			holder[0] = FSubkeys;
			SBUtils.freeAndNil(holder);
			FSubkeys = (ArrayList)holder[0];
		}
		{
			Object[] holder = new Object[1];
			holder[0] = FArmorHeaders;
			SBUtils.freeAndNil(holder);
			FArmorHeaders = (TElStringList)holder[0];
		}
		if (FGeneratedSubkey != null)
			{
				Object[] holder = new Object[1];
				holder[0] = FGeneratedSubkey;
				SBUtils.freeAndNil(holder);
				FGeneratedSubkey = (TElPGPSecretSubkey)holder[0];
			}
		super.Destroy();
	}
	
	/**
	 * Replaces this key's content with Source's. Inherited fields come first, then the type check,
	 * parser state, and the subkey list: each current subkey is freed, then each source subkey is
	 * added through addSubkey. Write flags and armor settings come last.
	 */
	@Override
	public void assign(TElPGPCustomSecretKey Source)
	{
		int Index = 0;
		super.assign(Source);
		if (!(Source instanceof TElPGPSecretKey))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		FProcessor.assign(((TElPGPSecretKey)Source).FProcessor);
		while (FSubkeys.getCount() > 0)
		{
			removeSubkey(0);
		}
		int last = ((TElPGPSecretKey)Source).getSubkeyCount() - 1;
		if (last >= 0)
		{
			Index = -1;
			do
			{
				Index++;
				addSubkey(((TElPGPSecretKey)Source).getSubkey(Index));
			}
			while (Index < last);
		}
		FWriteFlags = (byte)((((TElPGPSecretKey)Source).FWriteFlags & 0xff));
		FArmorBoundary = ((TElPGPSecretKey)Source).FArmorBoundary;
		FArmorHeaders.assign(((TElPGPSecretKey)Source).FArmorHeaders);
	}
	
	/**
	 * Rejects a destination of another type, then copies by having Dest assign from this key.
	 */
	@Override
	public void assignTo(TElPGPCustomSecretKey Dest)
	{
		if (!(Dest instanceof TElPGPSecretKey))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		((TElPGPSecretKey)Dest).assign(this);
	}
	
	/**
	 * Builds this secret key from a certificate that has a private key; both halves must be
	 * writable. The public half comes from the public key's assignFromX509, and its version,
	 * timestamps, algorithm and key material are copied to the secret entity. An extractable
	 * private key is decoded into OpenPGP secret data; otherwise the certificate's key material is
	 * imported. The secret half is read-only afterwards.
	 */
	public final void assignFromX509(TElX509Certificate Certificate)
	{
		byte[] Buffer = new byte[0];
		byte[] MPInt = new byte[0];
		byte[] KeyData = new byte[0];
		byte[] N = new byte[0];
		byte[] P = new byte[0];
		byte[] E = new byte[0];
		byte[] Q = new byte[0];
		byte[] U = new byte[0];
		byte[] G = new byte[0];
		byte[] X = new byte[0];
		byte[] Y = new byte[0];
		byte[] D = new byte[0];
		byte[] E1 = new byte[0];
		byte[] E2 = new byte[0];
		int I1 = 0;
		int Size = 0;
		int NSize = 0;
		int PSize = 0;
		int ESize = 0;
		int QSize = 0;
		int USize = 0;
		int GSize = 0;
		int XSize = 0;
		int YSize = 0;
		int DSize = 0;
		int E1Size = 0;
		int E2Size = 0;
		TElPublicKeyMaterial KeyMaterial = null;
		if (!super.FReadOnly && !getPublicKey().FReadOnly)
		{
			if (!Certificate.getPrivateKeyExists())
			{
				throw new EElPGPKeyException("Private key is not available");
			}
			acquireLock();
			try
			{
				MPInt = new byte[0];
				getPublicKey().assignFromX509(Certificate);
				((TElPGPPublicKeyEntity)super.FKey).setVersion(getPublicKey().FKey.getVersion());
				((TElPGPPublicKeyEntity)super.FKey).setTimestamp(getPublicKey().FKey.getTimestamp());
				((TElPGPPublicKeyEntity)super.FKey).setExpires(getPublicKey().FKey.getExpires());
				((TElPGPPublicKeyEntity)super.FKey).setPublicKeyAlgorithm((byte)((getPublicKey().FKey.getPublicKeyAlgorithm() & 0xff)));
				// S2K usage and symmetric algorithm are set to zero before the raw MPIs below are
				// stored as secret data.
				super.FKey.setS2KUsage((byte)0);
				super.FKey.setSymmetricAlgorithm((byte)0);
				// Copies key material slots 0 to 5, six in all, from the public entity.
				I1 = -1;
				do
				{
					I1++;
					((TElPGPPublicKeyEntity)super.FKey).setKeyMaterial((int)(I1), SBStrUtils.copy(getPublicKey().FKey.getKeyMaterial( I1)));
				}
				while (I1 < 5);
				if (Certificate.getPrivateKeyExtractable())
				{
					Size = 0;
					// the first call only reports the required buffer size
					byte[][] bufferRef = new byte[][]{Buffer};
					int[] sizeRef = new int[]{Size};
					Certificate.saveKeyToBuffer(bufferRef, sizeRef);
					Buffer = bufferRef[0];
					Size = sizeRef[0];
					Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[Size], false, true);
					bufferRef = new byte[][]{Buffer};
					sizeRef = new int[]{Size};
					// The second call fills the sized buffer. The buffer is then trimmed to the
					// size that call reports.
					Certificate.saveKeyToBuffer(bufferRef, sizeRef);
					Buffer = bufferRef[0];
					Size = sizeRef[0];
					Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[Size], false, true);
					// Codes 0 to 3 are decoded with RSA key material and 4 and 5 with DSA key
					// material; 6 and unknown codes raise.
					switch (Certificate.getPublicKeyAlgorithm())
					{
						case 0 : case 1 : case 2 : case 3 : 
							KeyMaterial = new TElRSAKeyMaterial();
							try
							{
								// decodePrivateKey runs twice. The first call uses empty arrays to
								// learn each part's size. Once every size is checked positive and
								// the arrays are allocated, the second call fills them.
								NSize = 0;
								ESize = 0;
								DSize = 0;
								PSize = 0;
								QSize = 0;
								USize = 0;
								E1Size = 0;
								E2Size = 0;
								byte[][] nRef = new byte[][]{N};
								int[] nSizeRef = new int[]{NSize};
								byte[][] eRef = new byte[][]{E};
								int[] eSizeRef = new int[]{ESize};
								byte[][] dRef = new byte[][]{D};
								int[] dSizeRef = new int[]{DSize};
								byte[][] pRef = new byte[][]{P};
								int[] pSizeRef = new int[]{PSize};
								byte[][] qRef = new byte[][]{Q};
								int[] qSizeRef = new int[]{QSize};
								byte[][] e1Ref = new byte[][]{E1};
								int[] e1SizeRef = new int[]{E1Size};
								byte[][] e2Ref = new byte[][]{E2};
								int[] e2SizeRef = new int[]{E2Size};
								byte[][] uRef = new byte[][]{U};
								int[] uSizeRef = new int[]{USize};
								((TElRSAKeyMaterial)KeyMaterial).decodePrivateKey(Buffer, 0, Size, nRef, 0, nSizeRef, eRef, 0, eSizeRef, dRef, 0, dSizeRef, pRef, 0, pSizeRef, qRef, 0, qSizeRef, e1Ref, 0, e1SizeRef, e2Ref, 0, e2SizeRef, uRef, 0, uSizeRef);
								N = nRef[0];
								NSize = nSizeRef[0];
								E = eRef[0];
								ESize = eSizeRef[0];
								D = dRef[0];
								DSize = dSizeRef[0];
								P = pRef[0];
								PSize = pSizeRef[0];
								Q = qRef[0];
								QSize = qSizeRef[0];
								E1 = e1Ref[0];
								E1Size = e1SizeRef[0];
								E2 = e2Ref[0];
								E2Size = e2SizeRef[0];
								U = uRef[0];
								USize = uSizeRef[0];
								// A zero or negative size for any part rejects the certificate.
								if ((NSize <= 0) || (ESize <= 0) || (DSize <= 0) || (PSize <= 0) || (QSize <= 0) || (E1Size <= 0) || (E2Size <= 0) || (USize <= 0))
								{
									throw new EElCertificateError("Invalid X.509 certificate");
								}
								N = (byte[])system.fpc_setlength_dynarr_generic(N, new byte[NSize], false, true);
								E = (byte[])system.fpc_setlength_dynarr_generic(E, new byte[ESize], false, true);
								D = (byte[])system.fpc_setlength_dynarr_generic(D, new byte[DSize], false, true);
								P = (byte[])system.fpc_setlength_dynarr_generic(P, new byte[PSize], false, true);
								Q = (byte[])system.fpc_setlength_dynarr_generic(Q, new byte[QSize], false, true);
								E1 = (byte[])system.fpc_setlength_dynarr_generic(E1, new byte[E1Size], false, true);
								E2 = (byte[])system.fpc_setlength_dynarr_generic(E2, new byte[E2Size], false, true);
								U = (byte[])system.fpc_setlength_dynarr_generic(U, new byte[USize], false, true);
								nRef[0] = N;
								nSizeRef[0] = NSize;
								eRef[0] = E;
								eSizeRef[0] = ESize;
								dRef[0] = D;
								dSizeRef[0] = DSize;
								pRef[0] = P;
								pSizeRef[0] = PSize;
								qRef[0] = Q;
								qSizeRef[0] = QSize;
								e1Ref[0] = E1;
								e1SizeRef[0] = E1Size;
								e2Ref[0] = E2;
								e2SizeRef[0] = E2Size;
								uRef[0] = U;
								uSizeRef[0] = USize;
								boolean decoded = ((TElRSAKeyMaterial)KeyMaterial).decodePrivateKey(Buffer, 0, Size, nRef, 0, nSizeRef, eRef, 0, eSizeRef, dRef, 0, dSizeRef, pRef, 0, pSizeRef, qRef, 0, qSizeRef, e1Ref, 0, e1SizeRef, e2Ref, 0, e2SizeRef, uRef, 0, uSizeRef);
								N = nRef[0];
								NSize = nSizeRef[0];
								E = eRef[0];
								ESize = eSizeRef[0];
								D = dRef[0];
								DSize = dSizeRef[0];
								P = pRef[0];
								PSize = pSizeRef[0];
								Q = qRef[0];
								QSize = qSizeRef[0];
								E1 = e1Ref[0];
								E1Size = e1SizeRef[0];
								E2 = e2Ref[0];
								E2Size = e2SizeRef[0];
								U = uRef[0];
								USize = uSizeRef[0];
								if (!decoded)
								{
									throw new EElCertificateError("Invalid X.509 certificate");
								}
								// Only the four parts written below are trimmed to their decoded
								// sizes.
								D = (byte[])system.fpc_setlength_dynarr_generic(D, new byte[DSize], false, true);
								P = (byte[])system.fpc_setlength_dynarr_generic(P, new byte[PSize], false, true);
								Q = (byte[])system.fpc_setlength_dynarr_generic(Q, new byte[QSize], false, true);
								U = (byte[])system.fpc_setlength_dynarr_generic(U, new byte[USize], false, true);
							}
							finally
							{
								Object[] holder = new Object[1];
								holder[0] = KeyMaterial;
								SBUtils.freeAndNil(holder);
								KeyMaterial = (TElPublicKeyMaterial)holder[0];
							}
							// Secret data is the concatenation of MPIs. Each MPI is appended by
							// growing KeyData to Size plus the new length and copying it to offset
							// Size. For example, MPIs of 130 and 66 bytes leave Size at 196.
							// OpenPGP's u is p^-1 mod q; PKCS#1's U is q^-1 mod p, so the primes
							// are written swapped: d, q, p, U.
							Size = 0;
							MPInt = SBPGPUtils.writeMPInt2(D);
							// The size variables now hold MPI lengths, each under the name of the
							// variable reused for it: PSize holds the Q MPI's length and QSize the
							// P MPI's.
							DSize = (MPInt != null)?MPInt.length:0;
							KeyData = (byte[])system.fpc_setlength_dynarr_generic(KeyData, new byte[DSize], false, true);
							SBUtils.sbMove(MPInt, 0, KeyData, Size, DSize);
							Size += DSize;
							MPInt = SBPGPUtils.writeMPInt2(Q);
							PSize = (MPInt != null)?MPInt.length:0;
							KeyData = (byte[])system.fpc_setlength_dynarr_generic(KeyData, new byte[Size + PSize], false, true);
							SBUtils.sbMove(MPInt, 0, KeyData, Size, PSize);
							Size += PSize;
							MPInt = SBPGPUtils.writeMPInt2(P);
							QSize = (MPInt != null)?MPInt.length:0;
							KeyData = (byte[])system.fpc_setlength_dynarr_generic(KeyData, new byte[Size + QSize], false, true);
							SBUtils.sbMove(MPInt, 0, KeyData, Size, QSize);
							Size += QSize;
							MPInt = SBPGPUtils.writeMPInt2(U);
							USize = (MPInt != null)?MPInt.length:0;
							KeyData = (byte[])system.fpc_setlength_dynarr_generic(KeyData, new byte[Size + USize], false, true);
							SBUtils.sbMove(MPInt, 0, KeyData, Size, USize);
							Size += USize;
							setSecretData(KeyData);
							break;
						
						case 4 : case 5 : 
							KeyMaterial = new TElDSAKeyMaterial();
							try
							{
								// Same two-pass decode for DSA. Only X, written as one MPI,
								// becomes the secret data.
								PSize = 0;
								QSize = 0;
								GSize = 0;
								YSize = 0;
								XSize = 0;
								byte[][] pRef = new byte[][]{P};
								int[] pSizeRef = new int[]{PSize};
								byte[][] qRef = new byte[][]{Q};
								int[] qSizeRef = new int[]{QSize};
								byte[][] gRef = new byte[][]{G};
								int[] gSizeRef = new int[]{GSize};
								byte[][] yRef = new byte[][]{Y};
								int[] ySizeRef = new int[]{YSize};
								byte[][] xRef = new byte[][]{X};
								int[] xSizeRef = new int[]{XSize};
								((TElDSAKeyMaterial)KeyMaterial).decodePrivateKey(Buffer, 0, Size, pRef, 0, pSizeRef, qRef, 0, qSizeRef, gRef, 0, gSizeRef, yRef, 0, ySizeRef, xRef, 0, xSizeRef);
								P = pRef[0];
								PSize = pSizeRef[0];
								Q = qRef[0];
								QSize = qSizeRef[0];
								G = gRef[0];
								GSize = gSizeRef[0];
								Y = yRef[0];
								YSize = ySizeRef[0];
								X = xRef[0];
								XSize = xSizeRef[0];
								if ((PSize <= 0) || (QSize <= 0) || (GSize <= 0) || (YSize <= 0) || (XSize <= 0))
								{
									throw new EElCertificateError("Invalid X.509 certificate");
								}
								P = (byte[])system.fpc_setlength_dynarr_generic(P, new byte[PSize], false, true);
								Q = (byte[])system.fpc_setlength_dynarr_generic(Q, new byte[QSize], false, true);
								G = (byte[])system.fpc_setlength_dynarr_generic(G, new byte[GSize], false, true);
								Y = (byte[])system.fpc_setlength_dynarr_generic(Y, new byte[YSize], false, true);
								X = (byte[])system.fpc_setlength_dynarr_generic(X, new byte[XSize], false, true);
								pRef[0] = P;
								pSizeRef[0] = PSize;
								qRef[0] = Q;
								qSizeRef[0] = QSize;
								gRef[0] = G;
								gSizeRef[0] = GSize;
								yRef[0] = Y;
								ySizeRef[0] = YSize;
								xRef[0] = X;
								xSizeRef[0] = XSize;
								boolean decoded = ((TElDSAKeyMaterial)KeyMaterial).decodePrivateKey(Buffer, 0, Size, pRef, 0, pSizeRef, qRef, 0, qSizeRef, gRef, 0, gSizeRef, yRef, 0, ySizeRef, xRef, 0, xSizeRef);
								P = pRef[0];
								PSize = pSizeRef[0];
								Q = qRef[0];
								QSize = qSizeRef[0];
								G = gRef[0];
								GSize = gSizeRef[0];
								Y = yRef[0];
								YSize = ySizeRef[0];
								X = xRef[0];
								XSize = xSizeRef[0];
								if (!decoded)
								{
									throw new EElCertificateError("Invalid X.509 certificate");
								}
								X = (byte[])system.fpc_setlength_dynarr_generic(X, new byte[XSize], false, true);
								KeyData = SBPGPUtils.writeMPInt2(X);
								setSecretData(KeyData);
							}
							finally
							{
								Object[] holder = new Object[1];
								holder[0] = KeyMaterial;
								SBUtils.freeAndNil(holder);
								KeyMaterial = (TElPublicKeyMaterial)holder[0];
							}
							break;
						
						case 6 : 
							throw new EElPGPNotImplementedException("Internal exception [%d]");
						
						default: throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");

					}
				}
				else
				{
					// When the key is not extractable, the certificate's key material is imported
					// with the timestamp, version and expiry just copied from the public key.
					importKeyMaterial(Certificate.getKeyMaterial(), ((TElPGPPublicKeyEntity)super.FKey).getTimestamp(), ((TElPGPPublicKeyEntity)super.FKey).getVersion(), ((TElPGPPublicKeyEntity)super.FKey).getExpires());
				}
				// Marks the secret half read-only, which save and saveToFile require.
				super.FReadOnly = true;
			}
			finally
			{
				releaseLock();
				// Releases every buffer that held key parts, on success or failure.
				SBUtils.releaseArrays(new byte[][]{Buffer}, new byte[][]{MPInt}, new byte[][]{KeyData});
				SBUtils.releaseArrays(new byte[][]{N}, new byte[][]{P}, new byte[][]{E}, new byte[][]{Q}, new byte[][]{U}, new byte[][]{G});
				SBUtils.releaseArrays(new byte[][]{X}, new byte[][]{Y}, new byte[][]{D}, new byte[][]{E1}, new byte[][]{E2});
			}
		}
		else
			throw new EElPGPKeyException("Cannot modify key");
	}
	
	/**
	 * Parses the stream as a keyring and assigns its first secret key. A stream with no secret key
	 * raises, and the keyring is freed either way.
	 */
	public void loadFromStream(TElStream Stream)
	{
		TElPGPKeyring Keyring = null;
		Keyring = new TElPGPKeyring();
		try
		{
			Keyring.load(null, Stream, true);
			if (Keyring.getSecretCount() > 0)
			{
				assign(((TElPGPKeyring)Keyring).getSecretKeys(0));
			}
			else
				throw new EElPGPInvalidKeyException("Invalid PGP key data");
		}
		finally
		{
			Object[] holder = new Object[1];
			holder[0] = Keyring;
			SBUtils.freeAndNil(holder);
			Keyring = (TElPGPKeyring)holder[0];
		}
	}
	
	/**
	 * Opens the file for reading, delegates to loadFromStream, and frees the stream even if
	 * loading fails.
	 */
	public final void loadFromFile(String Filename)
	{
		TElFileStream F = null;
		F = new TElFileStream(Filename, "r", false);
		try
		{
			loadFromStream(F);
		}
		finally
		{
			Object[] holder = new Object[1];
			holder[0] = F;
			SBUtils.freeAndNil(holder);
			F = (TElFileStream)holder[0];
		}
	}
	
	/**
	 * Writes this key as a one-key keyring, armored when Armor is true; the secret data must be
	 * present. For keys below version 4, with WriteOldPrefix set and armor on, a text listing
	 * comes first. It holds a column header, then "sec  " with the bit count, the key ID, the
	 * creation date as yyyy/MM/dd and the first user ID's name, or Unknown when there is none.
	 */
	public void saveToStream(TElStream Stream, boolean Armor)
	{
		String St = "";
		String UserName = "";
		String Date = "";
		byte[] Arr = new byte[0];
		TElPGPKeyring Keyring = null;
		short OldFlags = 0;
		if (((super.FKey.getEncryptedKey() != null)?super.FKey.getEncryptedKey().length:0) == 0)
			throw new EElPGPKeyException("Private key material is not exportable");
		if (getWriteOldPrefix() && (((TElPGPPublicKeyEntity)super.FKey).getVersion() < 4) && Armor)
		{
			St = "Type Bits/KeyID    Date       User ID\r\n";
			St = St+"sec  ";
			if ((getPublicKey() == null) || (getPublicKey().getUserIDCount() <= 0))
			{
				UserName = "Unknown";
			}
			else
			{
				UserName = getPublicKey().getUserID(0).getName();
			}
			Date = SBUtils.formatDateTime("yyyy/MM/dd", ((TElPGPCustomSecretKey)this).getTimeStamp());
			St = St+(Integer.valueOf(getBitsInKey()).toString())+"/"+SBPGPUtils.keyID2Str(keyID(), true)+" "+Date+" "+UserName+"\r\n\r\n";
			Arr = SBUtils.bytesOfString(St);
			Stream.write(Arr, 0, (int)((Arr != null)?Arr.length:0));
			// Releases the temporary strings and byte array that held the listing.
			String[] stRef = new String[]{St};
			SBUtils.releaseString(stRef);
			St = stRef[0];
			String[] userNameRef = new String[]{UserName};
			SBUtils.releaseString(userNameRef);
			UserName = userNameRef[0];
			String[] dateRef = new String[]{Date};
			SBUtils.releaseString(dateRef);
			Date = dateRef[0];
			byte[][] arrRef = new byte[][]{Arr};
			SBUtils.releaseArray(arrRef);
			Arr = arrRef[0];
		}
		Keyring = new TElPGPKeyring();
		try
		{
			// FWriteFlags is set to 1 and keyring trust output is turned off for the keyring save,
			// then the old flags are restored. The restore follows the finally block, so it runs
			// only when the save returns normally.
			OldFlags = (short)(((short)FWriteFlags & 0xff));
			FWriteFlags = (byte)1;
			Keyring.setWriteTrust(false);
			Keyring.addSecretKey(this);
			Keyring.setArmorBoundary(FArmorBoundary);
			Keyring.getArmorHeaders().assign(FArmorHeaders);
			Keyring.save(null, Stream, Armor);
		}
		finally
		{
			Object[] holder = new Object[1];
			holder[0] = Keyring;
			SBUtils.freeAndNil(holder);
			Keyring = (TElPGPKeyring)holder[0];
		}
		FWriteFlags = (byte)OldFlags;
	}
	
	/**
	 * Requires a read-only key, opens the file for reading and writing, delegates to saveToStream,
	 * and frees the stream afterwards.
	 */
	public final void saveToFile(String Filename, boolean Armor)
	{
		TElFileStream F = null;
		if (!super.FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		F = new TElFileStream(Filename, "rw", false);
		try
		{
			saveToStream(F, Armor);
		}
		finally
		{
			Object[] holder = new Object[1];
			holder[0] = F;
			SBUtils.freeAndNil(holder);
			F = (TElFileStream)holder[0];
		}
	}
	
	/**
	 * Adds a user ID or attribute to the public key and certifies it with this key. The stored
	 * entry is fetched by index, signed with the signature's certification type, frozen, and given
	 * the signature. Other user types are ignored, and Sig is freed in every case.
	 */
	public final void bindUser(TElPGPCustomUser User)
	{
		TElPGPSignature Sig = null;
		int Index = 0;
		Sig = new TElPGPSignature();
		try
		{
			if (!(User instanceof TElPGPUserID))
			{
				if (User instanceof TElPGPUserAttr)
				{
					Index = getPublicKey().addUserAttr((TElPGPUserAttr)User);
					doBeforeSign(Sig, User);
					sign(getPublicKey(), getPublicKey().getUserAttr(Index), Sig, Sig.getCertificationType());
					getPublicKey().getUserAttr(Index).FReadOnly = true;
					getPublicKey().getUserAttr(Index).addSignature(Sig);
				}
			}
			else
			{
				Index = getPublicKey().addUserID((TElPGPUserID)User);
				doBeforeSign(Sig, User);
				sign(getPublicKey(), getPublicKey().getUserID(Index), Sig, Sig.getCertificationType());
				getPublicKey().getUserID(Index).FReadOnly = true;
				getPublicKey().getUserID(Index).addSignature(Sig);
			}
		}
		finally
		{
			Object[] holder = new Object[1];
			holder[0] = Sig;
			SBUtils.freeAndNil(holder);
			Sig = (TElPGPSignature)holder[0];
		}
	}
	
	/**
	 * Checks the licence key and the required package first; failure raises EElLicenseError and
	 * the work in internalGenerate does not run.
	 */
	public final void generate(String Password, int KeyBits, int KeyAlgorithm, int SubkeyBits, int SubkeyAlgorithm, String UserName, int Expires)
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(2))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		internalGenerate(Password, KeyBits, KeyAlgorithm, SubkeyBits, SubkeyAlgorithm, UserName, Expires);
	}

	/**
	 * The work of generate behind the licence check.
	 */
	final void internalGenerate(String Password, int KeyBits, int KeyAlgorithm, int SubkeyBits, int SubkeyAlgorithm, String UserName, int Expires)
	{
		TElPGPSecretSubkey Subkey = null;
		TElPGPUserID UID = null;
		TElPGPSignature Signature = null;
		TElPGPPrimaryUserIDSignatureSubpacket SigSubpkt = null;
		// Both halves must be writable, and the lock is held for the whole generation.
		if (super.FReadOnly || getPublicKey().FReadOnly)
			throw new EElPGPKeyException("Cannot modify key");
		acquireLock();
		try
		{
			// A subkey prepared by beginGenerate is taken over and the field cleared, so Destroy
			// will not free it again. Like a new subkey, it is freed in the finally block below.
			if (FGeneratedSubkey != null)
			{
				Subkey = FGeneratedSubkey;
				FGeneratedSubkey = null;
			}
			else
				Subkey = new TElPGPSecretSubkey();
			// Generates the primary key, passing false in the slot that the single-key variant
			// fills with UseOldStyle.
			internalGenerate(Password, KeyBits, KeyAlgorithm, false, Expires);
			Signature = new TElPGPSignature();
			try
			{
				Subkey.internalGenerate(Password, SubkeyBits, SubkeyAlgorithm, false, Expires);
				// The binding signature gets an expiration only when the subkey is version 4 and
				// Expires is nonzero; the value goes through convertDaysToSeconds.
				if ((((TElPGPPublicKeyEntity)Subkey.FKey).getVersion() == 4) && (Expires != 0))
				{
					Signature.setKeyExpirationTime(SBPGPUtils.convertDaysToSeconds(Expires));
				}
				doBeforeSign(Signature, Subkey.getPublicKey());
				// The primary key signs the subkey's public half, the signature is attached, and
				// the subkey is added. addSubkey stores a new object assigned from Subkey, so
				// Subkey can be freed below.
				this.sign(Subkey.getPublicKey(), Signature, null);
				Subkey.getPublicKey().addSignature(Signature);
				addSubkey(Subkey);
			}
			finally
			{
				Object[] holder = new Object[1];
				holder[0] = Signature;
				SBUtils.freeAndNil(holder);
				Signature = (TElPGPSignature)holder[0];
				Object[] holder1 = new Object[1];
				holder1[0] = Subkey;
				SBUtils.freeAndNil(holder1);
				Subkey = (TElPGPSecretSubkey)holder1[0];
			}
			Signature = new TElPGPSignature();
			UID = new TElPGPUserID();
			try
			{
				UID.setName(UserName);
				// The user ID signature gets a hashed, critical primary-user-ID subpacket and the
				// same expiration rule as the subkey. The user ID is then signed and added to the
				// public key.
				SigSubpkt = new TElPGPPrimaryUserIDSignatureSubpacket();
				SigSubpkt.setHashed(true);
				SigSubpkt.setCritical(true);
				SigSubpkt.setPrimary(true);
				Signature.FSignature.getSubpackets().add(SigSubpkt);
				if ((((TElPGPCustomPublicKey)getPublicKey()).FKey.getVersion() == 4) && (Expires != 0))
				{
					Signature.setKeyExpirationTime(SBPGPUtils.convertDaysToSeconds(Expires));
				}
				doBeforeSign(Signature, UID);
				this.sign(getPublicKey(), UID, Signature, Signature.getCertificationType());
				UID.addSignature(Signature);
				getPublicKey().addUserID(UID);
			}
			finally
			{
				Object[] holder = new Object[1];
				holder[0] = Signature;
				SBUtils.freeAndNil(holder);
				Signature = (TElPGPSignature)holder[0];
				Object[] holder1 = new Object[1];
				holder1[0] = UID;
				SBUtils.freeAndNil(holder1);
				UID = (TElPGPUserID)holder1[0];
			}
		}
		finally
		{
			releaseLock();
		}
	}
	
	public final void generate(String Password, int KeyBits, int KeyAlgorithm, String UserName, boolean UseOldStyle, int Expires)
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(2))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		internalGenerate(Password, KeyBits, KeyAlgorithm, UserName, UseOldStyle, Expires);
	}

	/**
	 * The work of generate behind the licence check.
	 */
	final void internalGenerate(String Password, int KeyBits, int KeyAlgorithm, String UserName, boolean UseOldStyle, int Expires)
	{
		TElPGPSignature Signature = null;
		TElPGPUserID UID = null;
		TElPGPPrimaryUserIDSignatureSubpacket SigSubpkt = null;
		// Single-key variant with no subkey. Unlike the two-key variant, it does not take the lock
		// itself.
		if (super.FReadOnly || getPublicKey().FReadOnly)
			throw new EElPGPKeyException("Cannot modify key");
		internalGenerate(Password, KeyBits, KeyAlgorithm, UseOldStyle, Expires);
		Signature = new TElPGPSignature();
		UID = new TElPGPUserID();
		try
		{
			UID.setName(UserName);
			// The new style adds the primary-user-ID subpacket and the optional expiration. The
			// old style sets neither and marks the user ID and signature packets old-format
			// instead.
			if (!UseOldStyle)
			{
				SigSubpkt = new TElPGPPrimaryUserIDSignatureSubpacket();
				SigSubpkt.setHashed(true);
				SigSubpkt.setCritical(true);
				SigSubpkt.setPrimary(true);
				Signature.FSignature.getSubpackets().add(SigSubpkt);
				if ((((TElPGPCustomPublicKey)getPublicKey()).FKey.getVersion() == 4) && (Expires != 0))
				{
					Signature.setKeyExpirationTime(SBPGPUtils.convertDaysToSeconds(Expires));
				}
			}
			else
			{
				UID.FPacket.setOldPacket(true);
				Signature.FSignature.setOldPacket(true);
			}
			doBeforeSign(Signature, UID);
			this.sign(getPublicKey(), UID, Signature, Signature.getCertificationType());
			UID.addSignature(Signature);
			getPublicKey().addUserID(UID);
		}
		finally
		{
			Object[] holder = new Object[1];
			holder[0] = Signature;
			SBUtils.freeAndNil(holder);
			Signature = (TElPGPSignature)holder[0];
			Object[] holder1 = new Object[1];
			holder1[0] = UID;
			SBUtils.freeAndNil(holder1);
			UID = (TElPGPUserID)holder1[0];
		}
	}
	
	/**
	 * Runs the same licence check as generate before internalBeginGenerate.
	 */
	public final void beginGenerate(int KeyBits, int KeyAlgorithm, int SubkeyBits, int SubkeyAlgorithm)
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(2))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		internalBeginGenerate(KeyBits, KeyAlgorithm, SubkeyBits, SubkeyAlgorithm);
	}

	/**
	 * The work of beginGenerate behind the licence check.
	 */
	final void internalBeginGenerate(int KeyBits, int KeyAlgorithm, int SubkeyBits, int SubkeyAlgorithm)
	{
		// Fails if either half is read-only or if a generation is already pending, which
		// FGenerationKM signals.
		if (super.FReadOnly || getPublicKey().FReadOnly)
			throw new EElPGPKeyException("Cannot modify key");
		if (super.FGenerationKM != null)
			throw new EElPGPInvalidOperationException("Key is already being generated");
		// Starts the primary key, then the subkey. If the subkey start fails, its object is freed
		// and the outer handler cancels the primary generation before rethrowing.
		internalBeginGenerate(KeyBits, KeyAlgorithm);
		try
		{
			FGeneratedSubkey = new TElPGPSecretSubkey();
			try
			{
				FGeneratedSubkey.internalBeginGenerate(SubkeyBits, SubkeyAlgorithm);
			}
			catch(Throwable __e)
			{
				{
					Object[] holder = new Object[1];
					holder[0] = FGeneratedSubkey;
					SBUtils.freeAndNil(holder);
					FGeneratedSubkey = (TElPGPSecretSubkey)holder[0];
				}
				throw __e;
			}
		}
		catch(Throwable __e)
		{
			cancelGeneration();
			throw __e;
		}
	}
	
	/**
	 * Finishes a pending generation with the bits and algorithms that beginGenerate stored. With a
	 * pending subkey the two-key path runs and UseOldFormat is not used; without one the
	 * single-key path runs with it.
	 */
	public final void endGenerate(String Password, String UserName, int Expires, boolean UseOldFormat)
	{
		if (super.FGenerationKM == null)
			throw new EElPGPKeyException("Key is not being generated, use BeginGenerate() method");
		if (FGeneratedSubkey != null)
			internalGenerate(Password, super.FGenerationBits, super.FGenerationAlgorithm, FGeneratedSubkey.FGenerationBits, FGeneratedSubkey.FGenerationAlgorithm, UserName, Expires);
		else
			internalGenerate(Password, super.FGenerationBits, super.FGenerationAlgorithm, UserName, UseOldFormat, Expires);
	}
	
	/**
	 * Stores a new subkey assigned from Subkey and returns its index; the caller keeps ownership
	 * of the argument. A version 2 or 3 primary key raises. If a stored subkey compares equal,
	 * that one is updated from Subkey and its index returned, so no duplicate is added.
	 */
	public final int addSubkey(TElPGPSecretSubkey Subkey)
	{
		int result = 0;
		TElPGPSecretSubkey SKey = null;
		int Index = 0;
		result = -1;
		if ((((TElPGPPublicKeyEntity)super.FKey).getVersion() == 3) || (((TElPGPPublicKeyEntity)super.FKey).getVersion() == 2))
			throw new EElPGPInvalidKeyException("Invalid key version");
		if (isValidSubkey(Subkey))
		{
			int last = getSubkeyCount() - 1;
			if (last >= 0)
			{
				Index = -1;
				do
				{
					Index++;
					if (((TElPGPCustomSecretKey)Subkey).compare(getSubkey(Index)))
					{
						((TElPGPCustomSecretKey)getSubkey(Index)).update(Subkey);
						result = Index;
						return result;
					}
				}
				while (Index < last);
			}
			SKey = new TElPGPSecretSubkey();
			SKey.assign(Subkey);
			// Links the new subkey to this key as parent, and its public half to this key's public
			// key.
			SKey.FSupkey = this;
			SKey.getPublicKey().FSupkey = getPublicKey();
			result = FSubkeys.add(SKey);
			SKey = null;
		}
		return result;
	}
	
	/**
	 * Frees and removes the subkey at Index. An out-of-range index returns false and changes
	 * nothing.
	 */
	public final boolean removeSubkey(int Index)
	{
		boolean result = false;
		if ((Index < 0) || (FSubkeys.getCount() <= Index))
			result = false;
		else
			result = true;
		if (result)
		{
			((TObject)getSubkey(Index)).Free();
			FSubkeys.removeAt(Index);
		}
		return result;
	}
	
	/**
	 * A subkey that is not in the list gives index -1, which the index overload rejects with
	 * false.
	 */
	public final boolean removeSubkey(TElPGPSecretSubkey Subkey)
	{
		boolean result = false;
		int Index = 0;
		Index = FSubkeys.indexOf(Subkey);
		result = removeSubkey(Index);
		return result;
	}
	
	/**
	 * Prepares this key first and then each subkey with the same MultiUse flag.
	 */
	@Override
	public void prepareForSigning(boolean MultiUse)
	{
		int I = 0;
		super.prepareForSigning(MultiUse);
		int last = getSubkeyCount() - 1;
		if (last >= 0)
		{
			I = -1;
			do
			{
				I++;
				((TElPGPCustomSecretKey)getSubkey(I)).prepareForSigning(MultiUse);
			}
			while (I < last);
		}
	}
	
	/**
	 * Mirrors prepareForSigning: this key first, then each subkey.
	 */
	@Override
	public void cancelPreparation()
	{
		int I = 0;
		super.cancelPreparation();
		int last = getSubkeyCount() - 1;
		if (last >= 0)
		{
			I = -1;
			do
			{
				I++;
				((TElPGPCustomSecretKey)getSubkey(I)).cancelPreparation();
			}
			while (I < last);
		}
	}
	
	/**
	 * True only when this key and every subkey report finished. Once result is false, the && skips
	 * the remaining subkeys' calls; with two subkeys where the first is unfinished, the second is
	 * never asked.
	 */
	@Override
	public boolean asyncOperationFinished()
	{
		boolean result = false;
		int I = 0;
		result = super.asyncOperationFinished();
		int last = getSubkeyCount() - 1;
		if (last >= 0)
		{
			I = -1;
			do
			{
				I++;
				if (result && ((TElPGPCustomSecretKey)getSubkey(I)).asyncOperationFinished())
					result = true;
				else
					result = false;
			}
			while (I < last);
		}
		return result;
	}
	
	public String getArmorBoundary()
	{
		String result = "";
		result = FArmorBoundary;
		return result;
	}
	
	public void setArmorBoundary(String value)
	{
		FArmorBoundary = value;
	}
	
	/**
	 * Returns the list itself, so edits to it change what saveToStream passes to the keyring.
	 */
	public TElStringList getArmorHeaders()
	{
		TElStringList result = null;
		result = FArmorHeaders;
		return result;
	}
	
	public byte getWriteFlags()
	{
		byte result = 0;
		result = (byte)FWriteFlags;
		return result;
	}
	
	/**
	 * Bits as described at FWriteFlags; saveToStream overrides them while it runs.
	 */
	public void setWriteFlags(byte value)
	{
		FWriteFlags = (byte)value;
	}
	
	public boolean getWriteOldPrefix()
	{
		boolean result = false;
		result = FWriteOldPrefix;
		return result;
	}
	
	public void setWriteOldPrefix(boolean value)
	{
		FWriteOldPrefix = value;
	}
	
	/**
	 * Copies the before-sign handler out and in through fpcDeepCopy, like the read and write
	 * handlers.
	 */
	public TSBPGPBeforeSignEvent getOnBeforeSign()
	{
		TSBPGPBeforeSignEvent result = new TSBPGPBeforeSignEvent();
		FOnBeforeSign.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnBeforeSign(TSBPGPBeforeSignEvent value)
	{
		value.fpcDeepCopy(FOnBeforeSign);
	}
	
	/**
	 * Target of create's dynamic call; returns a new TElPGPSecretKey.
	 */
	public static TElPGPSecretKey create__fpcvirtualclassmethod__(Class c)
	{
		TElPGPSecretKey result = null;
		result = new TElPGPSecretKey();
		return result;
	}
	
	/**
	 * Builds a call to the method named create__fpcvirtualclassmethod__ on class c, with a Class
	 * parameter, then invokes it and returns the result as TElPGPSecretKey.
	 */
	public static TElPGPSecretKey create(Class c)
	{
		TElPGPSecretKey result = null;
		__fpc_virtualclassmethod_pv_t627 pv = new TElPGPSecretKey.__fpc_virtualclassmethod_pv_t627();
		new __fpc_virtualclassmethod_pv_t627(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}
	
	/**
	 * The unchecked cast to T is erased, so any Throwable leaves without a throws clause. The
	 * RuntimeException return type only lets callers write throw rethrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
	/**
	 * Procedure-variable type bound by instance, method name and parameter types; its invoke casts
	 * the call's result to TElPGPSecretKey.
	 */
	private static final class __fpc_virtualclassmethod_pv_t627 extends FpcBaseProcVarType
	{
		public __fpc_virtualclassmethod_pv_t627(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public __fpc_virtualclassmethod_pv_t627(TMethod meth)
		{
			super(meth);
		}
		
		public __fpc_virtualclassmethod_pv_t627()
		{
			
		}
		
		public final TElPGPSecretKey invoke()
		{
			TElPGPSecretKey result = null;
			result = (TElPGPSecretKey)invokeObjectFunc(new Object[]{});
			return result;
		}
		
	}
	
	/**
	 * Empty; the static initializer calls it when the class loads.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
}
