/*
 * Holds an OpenPGP public key with its user IDs, user attributes, subkeys and their signatures,
 * and reads it from packets, writes it back, merges it with another key and builds it from an
 * X.509 certificate. Loading drives a TElPGPStreamProcessor whose packet callback is swapped among
 * the on*Packet handlers as a small state machine: the key, then key signatures, then user packets
 * with their signatures, then subkeys with theirs. onPacketFinish files each finished packet into
 * the lists. The FLast* fields carry the object under construction from one callback to the next.
 * FReadOnly is set once a key is loaded or imported, and save and saveToFile refuse to run before
 * that. While a secret key is attached, subkey access goes to it instead of the local list.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElCertificateError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TName;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPPublicKey extends TElPGPCustomPublicKey
{
	/**
	 * Signature packet being parsed. A new one is created for each signature tag, and
	 * onPacketFinish hands it to the current owner and then frees it.
	 */
	TElPGPSignature FLastSignature;
	/**
	 * Stored user ID or user attribute that following signature packets attach to. It is null
	 * while signatures belong to the primary key or to a subkey.
	 */
	TElPGPCustomUser FLastUser;
	/**
	 * Stored subkey that following signature packets attach to. When filing a signature it is
	 * checked only after FLastUser is found to be null.
	 */
	TElPGPPublicSubkey FLastSubkey;
	/**
	 * Trust record that the next trust packet is read into. It is set after a key, user, subkey or
	 * signature finishes and cleared after a trust packet, so a trust packet with no preceding
	 * owner, or two trust packets in a row, raise the sequence error.
	 */
	TElPGPTrust FLastTrust;
	/**
	 * Set only after a version-4 primary key has been read. Until then every packet handler skips
	 * subkey tags.
	 */
	boolean FExpectingSubkey;
	/**
	 * Owned list of stored user IDs. The clear and remove methods free each item before dropping
	 * it.
	 */
	protected ArrayList FUsers;
	/**
	 * Owned list of stored user attributes, with the same ownership rule as FUsers.
	 */
	protected ArrayList FUserAttrs;
	/**
	 * Owned list of subkeys. It is used only while no secret key is attached.
	 */
	protected ArrayList FSubkeys;
	/**
	 * Parser reused for every load. Its packet callback keeps pointing at whichever handler was
	 * bound last.
	 */
	protected TElPGPStreamProcessor FProcessor;
	protected boolean FKeyIDCalculated;
	/**
	 * Read handler copied into the processor by load. When it has no code bound, load reads
	 * nothing.
	 */
	protected TSBPGPReadEvent FOnRead;
	protected TSBPGPWriteEvent FOnWrite;
	/**
	 * Handler that takes over once a packet fits no user or subkey state. When it has no code
	 * bound, the parser is told to stop instead.
	 */
	protected TSBPGPPacketEvent FOnLastPacket;
	/**
	 * Write options. The bit with value 4 makes save emit a trust packet after each entity.
	 */
	protected byte FWriteFlags;
	/**
	 * When set, saveToStream puts a plain-text summary in front of armored output for keys older
	 * than version 4.
	 */
	protected boolean FWriteOldPrefix;
	/**
	 * Boundary passed to the keyring that saveToStream writes through.
	 */
	protected String FArmorBoundary;
	/**
	 * Header list passed to that keyring. It is owned by this object and freed in Destroy.
	 */
	protected TElStringList FArmorHeaders;
	/**
	 * Sixteen digit characters indexed by a four-bit value. They render the serial-number fallback
	 * name in assignFromX509.
	 */
	static char[] hexChars = new char[16];
	
	static
	{
		hexChars[0] = 0x30;
		hexChars[1] = 0x31;
		hexChars[2] = 0x32;
		hexChars[3] = 0x33;
		hexChars[4] = 0x34;
		hexChars[5] = 0x35;
		hexChars[6] = 0x36;
		hexChars[7] = 0x37;
		hexChars[8] = 0x38;
		hexChars[9] = 0x39;
		hexChars[10] = 0x41;
		hexChars[11] = 0x42;
		hexChars[12] = 0x43;
		hexChars[13] = 0x44;
		hexChars[14] = 0x45;
		hexChars[15] = 0x46;
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Clears the base lists, then frees the contents of all three owned lists. It runs before load
	 * and assign and in Destroy.
	 */
	protected void clearLists()
	{
		super.clearLists();
		clearUserIDs();
		clearUserAttrs();
		clearSubkeys();
	}
	
	/**
	 * Accepts every user ID, so addUserID never takes its -1 early return through this check.
	 */
	protected final boolean isValidUserID(TElPGPUserID User)
	{
		boolean result = false;
		result = true;
		return result;
	}
	
	/**
	 * Accepts every user attribute. addUserAttr still checks the version before calling it.
	 */
	protected final boolean isValidUserAttr(TElPGPUserAttr User)
	{
		boolean result = false;
		result = true;
		return result;
	}
	
	/**
	 * Accepts every subkey. addSubkey still checks the version and whether a secret key is
	 * attached.
	 */
	protected final boolean isValidSubkey(TElPGPPublicSubkey Subkey)
	{
		boolean result = false;
		result = true;
		return result;
	}
	
	/**
	 * Returns the Index-th subkey, counting from zero, whose fingerprint matches FP, or null.
	 * Example: with subkey fingerprints A, B, A and Index 1, the first A lowers Index to 0 and the
	 * third subkey is returned.
	 */
	protected final TElPGPPublicSubkey getSubkeyByFP(byte[] FP, int Index)
	{
		TElPGPPublicSubkey result = null;
		int index = 0;
		result = null;
		int lastIndex = getSubkeyCount() - 1;
		index = 0;
		if (lastIndex >= index)
		{
			// The index is lowered once and raised at the top of the loop, so the body runs for
			// every position from 0 to lastIndex inclusive. The same loop shape recurs throughout
			// the class and never runs when the list is empty.
			index--;
			do
			{
				index++;
				if (SBPGPUtils.compareKeyFP(((TElPGPCustomPublicKey) getSubkey(index)).keyFP(), FP))
				{
					if (Index <= 0)
					{
						result = getSubkey(index);
						return result;
					}
					Index--;
				}
			} while (!(lastIndex <= index));
		}
		return result;
	}
	
	/**
	 * Applies the same Index-th match rule as getSubkeyByFP and removes the match by position. It
	 * returns false when there are too few matches or when removeSubkey(int) refuses, as it does
	 * while a secret key is attached.
	 */
	protected final boolean removeSubkey(byte[] FP, int Index)
	{
		boolean result = false;
		int index = 0;
		result = false;
		int lastIndex = getSubkeyCount() - 1;
		index = 0;
		if (lastIndex >= index)
		{
			index--;
			do
			{
				index++;
				if (SBPGPUtils.compareKeyFP(((TElPGPCustomPublicKey) getSubkey(index)).keyFP(), FP))
				{
					if (Index <= 0)
					{
						result = removeSubkey(index);
						return result;
					}
					Index--;
				}
			} while (!(lastIndex <= index));
		}
		return result;
	}
	
	/**
	 * Runs after each packet body has been read and files the resulting object with its owner. The
	 * chain of masked subtractions works as a switch on the packet type t, matching t = 2, 6, 12,
	 * 13 or 17, and 14 in that order. Example: t = 12 gives typeVal2 = 10 and typeVal5 = 6, so the
	 * third test fires. Any other type falls through and changes nothing.
	 */
	protected final void onPacketFinish(TObject Sender, TElPGPEntity Packet, TSBBoolean Continue)
	{
		int Index = 0;
		// Every finished packet lets processing continue. Only the packet handlers can stop it.
		TSBBoolean.assign(true).fpcDeepCopy(Continue);
		int exprVal = Packet.getPacketType() & 0xff;
		handled:
		{
			int typeVal = exprVal;
			int typeVal2 = typeVal - 2 & 0xff;
			if (typeVal == 2)
			{
				// The signature is frozen before filing. Its owner is the current user if there is
				// one, otherwise the current subkey, otherwise the primary key.
				FLastSignature.FReadOnly = true;
				if (FLastUser == null)
				{
					if (FLastSubkey == null)
					{
						Index = ((TElPGPCustomPublicKey) (this)).addSignature(FLastSignature);
						// The next trust packet is read into the trust record of the signature
						// just stored at Index.
						FLastTrust = ((TElPGPCustomPublicKey) (this)).getSignatures(Index).FTrust;
					}
					else
					{
						Index = ((TElPGPCustomPublicKey) (FLastSubkey)).addSignature(FLastSignature);
						FLastTrust = ((TElPGPCustomPublicKey) (FLastSubkey)).getSignatures(Index).FTrust;
						// For a version-4 subkey, the signature may change the subkey's
						// expiration, so refreshKeyExpirationTime re-reads it.
						if (((TElPGPCustomPublicKey) (FLastSubkey)).FKey.getVersion() == 4)
						{
							((TElPGPCustomPublicKey) (FLastSubkey)).refreshKeyExpirationTime(FLastSignature);
						}
					}
				}
				else
				{
					Index = FLastUser.addSignature(FLastSignature);
					FLastTrust = FLastUser.getSignature(Index).FTrust;
					// For a version-4 primary key, signatures on user IDs and attributes feed the
					// key's own expiration.
					if (super.FKey.getVersion() == 4)
					{
						((TElPGPCustomPublicKey) (this)).refreshKeyExpirationTime(FLastSignature);
					}
				}
				// The one-element holder lets freeAndNil free the temporary signature and hand
				// back a cleared reference.
				Object[] holder = new Object[1];
				holder[0] = FLastSignature;
				SBUtils.freeAndNil(holder);
				FLastSignature = (TElPGPSignature) holder[0];
				break handled;
			}
			int typeVal4 = typeVal2;
			int typeVal5 = typeVal2 - 4 & 0xff;
			if (typeVal4 == 4)
			{
				// Primary key finished. Its material is exported and the key frozen, and the
				// FLast* fields are reset so the following signatures attach to the key itself.
				// Subkey tags are accepted from here on only for version 4.
				super.FKeyMaterial = ((TElPGPCustomPublicKey) (this)).exportKeyMaterial();
				super.FReadOnly = true;
				TElPGPPublicKey key = this;
				key.FLastTrust = ((TElPGPCustomPublicKey) (this)).FTrust;
				FLastSignature = null;
				FLastSubkey = null;
				FLastUser = null;
				if (super.FKey.getVersion() == 4)
				{
					FExpectingSubkey = true;
				}
				break handled;
			}
			int typeVal7 = typeVal5;
			int typeVal8 = typeVal5 - 6 & 0xff;
			if (typeVal7 == 6)
			{
				// The trust packet has been consumed. Clearing FLastTrust means another trust
				// packet needs a new owner first.
				FLastTrust = null;
				break handled;
			}
			int typeVal10 = typeVal8;
			int typeVal11 = typeVal8 - 1 & 0xff;
			userCheck:
			{
				matchUser:
				{
					if (typeVal10 == 1)
					{
						break matchUser;
					}
					int typeVal13 = typeVal11 - 1 & 0xff;
					int typeVal14 = typeVal11 - 3 & 0xff;
					if (!(typeVal13 == 3))
					{
						break userCheck;
					}
				}
				// User ID or user attribute finished. addUserID and addUserAttr either merge into
				// an equal stored entry or append a new copy, so the parsed temporary is freed and
				// FLastUser is pointed at the stored entry, which then receives the following
				// signatures.
				FLastUser.FReadOnly = true;
				if (!(FLastUser instanceof TElPGPUserID))
				{
					((TElPGPUserAttr) FLastUser).synchronizeImages();
					Index = addUserAttr((TElPGPUserAttr) FLastUser);
					Object[] holder = new Object[1];
					holder[0] = FLastUser;
					SBUtils.freeAndNil(holder);
					FLastUser = (TElPGPCustomUser) holder[0];
					FLastUser = getUserAttr(Index);
				}
				else
				{
					// The branch is chosen by the runtime class of FLastUser, not by the packet
					// type. onUserPacket creates the matching class for each tag.
					Index = addUserID((TElPGPUserID) FLastUser);
					Object[] holder = new Object[1];
					holder[0] = FLastUser;
					SBUtils.freeAndNil(holder);
					FLastUser = (TElPGPCustomUser) holder[0];
					FLastUser = getUserID(Index);
				}
				TElPGPPublicKey key = this;
				// A trust packet that follows now fills the stored user's trust record.
				key.FLastTrust = key.FLastUser.FTrust;
				FLastSignature = null;
				break handled;
			}
			int typeVal16 = typeVal11;
			int typeVal17 = typeVal11 - 1 & 0xff;
			// The remaining case is t = 14, because typeVal11 is t - 13.
			if (typeVal16 == 1)
			{
				// Subkey finished. Its material is exported and it is frozen, then it is stored
				// through addSubkey and FLastSubkey is pointed at the stored entry, just as for
				// users.
				TElPublicKeyMaterial material = ((TElPGPCustomPublicKey) (FLastSubkey)).exportKeyMaterial();
				((TElPGPCustomPublicKey) (FLastSubkey)).FKeyMaterial = material;
				((TElPGPCustomPublicKey) (FLastSubkey)).FReadOnly = true;
				Index = addSubkey(FLastSubkey);
				Object[] holder = new Object[1];
				holder[0] = FLastSubkey;
				SBUtils.freeAndNil(holder);
				FLastSubkey = (TElPGPPublicSubkey) holder[0];
				FLastSubkey = getSubkey(Index);
				TElPGPPublicKey key = this;
				key.FLastTrust = ((TElPGPCustomPublicKey) (FLastSubkey)).FTrust;
				FLastSignature = null;
				// FLastUser is cleared so that onPacketFinish attaches the following signatures to
				// the subkey and not to the last user.
				FLastUser = null;
				break handled;
			}
		}
	}
	
	/**
	 * First state of load, which accepts only the public key packet. Entity[0] is the out slot for
	 * the object that receives the packet body, and null there makes the parser skip the body.
	 * Tags 60 to 63, and subkey tags before a version-4 key, are skipped. Any other tag raises the
	 * sequence error.
	 */
	protected final void onKeyPacket(TObject Sender, byte packetTag, TElPGPEntity[] Entity, TSBBoolean Stop)
	{
		try
		{
			short PacketType = (short) (packetTag & 0xff);
			if (PacketType < 60 || PacketType >= 64)
			{
				if (PacketType == 14 && !(FExpectingSubkey))
				{
					Entity[0] = null;
				}
				else if (PacketType == 6)
				{
					// The body is read straight into the primary key entity. The following packets
					// go to onKeySignaturePacket, and completed packets are reported to
					// onPacketFinish.
					Entity[0] = super.FKey;
					TElPGPStreamProcessor processor = (TElPGPStreamProcessor) Sender;
	                // Handlers are bound by name through reflection, so these parameter types must
	                // match the handler signature exactly or the lookup fails at run time.
	                // Class.forName can throw a checked exception, which rethrow passes on.
	                Class[] paramTypes = new Class[4];
	                Class[] types = paramTypes;
	                types[0] = TObject.class;
	                types[1] = byte.class;
	                types[2] = Class.forName("[LObnoRix.PGP.TElPGPEntity;");
	                types[3] = TSBBoolean.class;
	                processor.setOnPacket((TSBPGPPacketEvent) new TSBPGPPacketEvent(this, "onKeySignaturePacket", paramTypes));
					TElPGPStreamProcessor finishProcessor = (TElPGPStreamProcessor) Sender;
	                paramTypes = new Class[3];
	                types = paramTypes;
	                types[0] = TObject.class;
	                types[1] = TElPGPEntity.class;
	                types[2] = TSBBoolean.class;
	                finishProcessor.setOnPacketProcessed((TSBPGPPacketProcessedEvent) new TSBPGPPacketProcessedEvent(this, "onPacketFinish", paramTypes));
				}
				else
				{
					throw new EElPGPInvalidPGPPublicKeyPacketSequence("Invalid public key packet sequence");
				}
			}
			else
			{
				Entity[0] = null;
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	/**
	 * State after the primary key, where trust and signature packets belong to the key. Any other
	 * tag switches the parser to onUserPacket and sends the same packet there at once, so that
	 * packet is not lost.
	 */
	protected final void onKeySignaturePacket(TObject Sender, byte packetTag, TElPGPEntity[] Entity, TSBBoolean Stop)
	{
		try
		{
			short PacketType = (short) (packetTag & 0xff);
			if (PacketType < 60 || PacketType >= 64)
			{
				if (PacketType == 14 && !(FExpectingSubkey))
				{
					Entity[0] = null;
				}
				else if (PacketType == 12)
				{
					// A trust packet needs an owner that onPacketFinish has recorded. Without one
					// the sequence is rejected.
					if (FLastTrust == null)
					{
						throw new EElPGPInvalidPGPPublicKeyPacketSequence("Invalid public key packet sequence");
					}
					else
					{
						Entity[0] = FLastTrust.FTrust;
						// Stop is explicitly cleared so the parser goes on after the trust packet.
						TSBBoolean.assign(false).fpcDeepCopy(Stop);
					}
				}
				else if (PacketType == 2)
				{
					// Each signature tag gets a fresh signature, which onPacketFinish files and
					// frees.
					FLastSignature = new TElPGPSignature();
					Entity[0] = FLastSignature.FSignature;
				}
				else
				{
					TElPGPStreamProcessor processor = (TElPGPStreamProcessor) Sender;
	                Class[] paramTypes = new Class[4];
	                Class[] types = paramTypes;
	                types[0] = TObject.class;
	                types[1] = byte.class;
	                types[2] = Class.forName("[LObnoRix.PGP.TElPGPEntity;");
	                types[3] = TSBBoolean.class;
	                processor.setOnPacket((TSBPGPPacketEvent) new TSBPGPPacketEvent(this, "onUserPacket", paramTypes));
					// Entity is passed through a new one-element array and copied back, so
					// whatever onUserPacket puts in the slot reaches the caller.
					TElPGPEntity[] entitys = new TElPGPEntity[1];
					entitys[0] = Entity[0];
					onUserPacket(Sender, (byte) PacketType, entitys, Stop);
					Entity[0] = entitys[0];
				}
			}
			else
			{
				Entity[0] = null;
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Accepts a user ID (tag 13) and, for version-4 keys, a user attribute (tag 17); each moves
	 * the parser to the state for its signatures. A subkey tag on a version-4 key moves it to the
	 * subkey state. Any other tag ends this key: with no code in FOnLastPacket the body is skipped
	 * and Stop is set; otherwise FOnLastPacket becomes the parser's handler and receives this same
	 * packet.
	 */
	protected final void onUserPacket(TObject Sender, byte packetTag, TElPGPEntity[] Entity, TSBBoolean Stop)
	{
		try
		{
			short PacketType = (short) (packetTag & 0xff);
			if (PacketType < 60 || PacketType >= 64)
			{
				if (PacketType == 14 && !(FExpectingSubkey))
				{
					Entity[0] = null;
				}
				else if (PacketType == 13 || super.FKey.getVersion() == 4 && PacketType == 17)
				{
					if (PacketType == 13)
					{
						FLastUser = new TElPGPUserID();
						Entity[0] = ((TElPGPUserID) FLastUser).FPacket;
					}
					else
					{
						FLastUser = new TElPGPUserAttr();
						Entity[0] = ((TElPGPUserAttr) FLastUser).FPacket;
					}
					TElPGPStreamProcessor processor = (TElPGPStreamProcessor) Sender;
	                Class[] paramTypes = new Class[4];
	                Class[] types = paramTypes;
	                types[0] = TObject.class;
	                types[1] = byte.class;
	                types[2] = Class.forName("[LObnoRix.PGP.TElPGPEntity;");
	                types[3] = TSBBoolean.class;
	                processor.setOnPacket((TSBPGPPacketEvent) new TSBPGPPacketEvent(this, "onUserSignaturePacket", paramTypes));
				}
				else if (super.FKey.getVersion() == 4 && PacketType == 14)
				{
					TElPGPStreamProcessor processor = (TElPGPStreamProcessor) Sender;
	                Class[] paramTypes = new Class[4];
	                Class[] types = paramTypes;
	                types[0] = TObject.class;
	                types[1] = byte.class;
	                types[2] = Class.forName("[LObnoRix.PGP.TElPGPEntity;");
	                types[3] = TSBBoolean.class;
	                processor.setOnPacket((TSBPGPPacketEvent) new TSBPGPPacketEvent(this, "onSubkeyPacket", paramTypes));
					TElPGPEntity[] entitys = new TElPGPEntity[1];
					entitys[0] = Entity[0];
					onSubkeyPacket(Sender, (byte) PacketType, entitys, Stop);
					Entity[0] = entitys[0];
				}
				else
				{
					// An event with no code bound means the caller gave no follow-up handler, so
					// parsing stops on this packet.
					if (((TSBPGPPacketEvent) FOnLastPacket).method.code == null)
					{
						Entity[0] = null;
						TSBBoolean.assign(true).fpcDeepCopy(Stop);
					}
					else
					{
						((TElPGPStreamProcessor) Sender).setOnPacket(FOnLastPacket);
						// The processor is rebound first, so packets after this one go straight to
						// FOnLastPacket.
						TSBPGPPacketEvent event = (TSBPGPPacketEvent) FOnLastPacket;
						TElPGPEntity[] entitys = new TElPGPEntity[1];
						entitys[0] = Entity[0];
						event.invoke(Sender, (byte) PacketType, entitys, Stop);
						Entity[0] = entitys[0];
					}
				}
			}
			else
			{
				Entity[0] = null;
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Trust and signature packets here belong to the current user. Any other tag goes back to
	 * onUserPacket, so further user IDs, attributes or a first subkey can follow.
	 */
	protected final void onUserSignaturePacket(TObject Sender, byte packetTag, TElPGPEntity[] Entity, TSBBoolean Stop)
	{
		try
		{
			short PacketType = (short) (packetTag & 0xff);
			if (PacketType < 60 || PacketType >= 64)
			{
				if (PacketType == 14 && !(FExpectingSubkey))
				{
					Entity[0] = null;
				}
				else if (PacketType == 12)
				{
					if (FLastTrust == null)
					{
						throw new EElPGPInvalidPGPPublicKeyPacketSequence("Invalid public key packet sequence");
					}
					else
					{
						Entity[0] = FLastTrust.FTrust;
						TSBBoolean.assign(false).fpcDeepCopy(Stop);
					}
				}
				else if (PacketType == 2)
				{
					FLastSignature = new TElPGPSignature();
					Entity[0] = FLastSignature.FSignature;
				}
				else
				{
					TElPGPStreamProcessor processor = (TElPGPStreamProcessor) Sender;
	                Class[] paramTypes = new Class[4];
	                Class[] types = paramTypes;
	                types[0] = TObject.class;
	                types[1] = byte.class;
	                types[2] = Class.forName("[LObnoRix.PGP.TElPGPEntity;");
	                types[3] = TSBBoolean.class;
	                processor.setOnPacket((TSBPGPPacketEvent) new TSBPGPPacketEvent(this, "onUserPacket", paramTypes));
					TElPGPEntity[] entitys = new TElPGPEntity[1];
					entitys[0] = Entity[0];
					onUserPacket(Sender, (byte) PacketType, entitys, Stop);
					Entity[0] = entitys[0];
				}
			}
			else
			{
				Entity[0] = null;
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Subkey state. Each tag 14 starts a new subkey whose key entity receives the body, and the
	 * parser moves on to that subkey's signatures. Any other tag ends this key the same way
	 * onUserPacket does, so user packets after a subkey are not taken into this key.
	 */
	protected final void onSubkeyPacket(TObject Sender, byte packetTag, TElPGPEntity[] Entity, TSBBoolean Stop)
	{
		try
		{
			short PacketType = (short) (packetTag & 0xff);
			if (PacketType < 60 || PacketType >= 64)
			{
				if (PacketType == 14 && !(FExpectingSubkey))
				{
					Entity[0] = null;
				}
				else if (PacketType == 14)
				{
					// The new subkey becomes the owner that onPacketFinish stores and that later
					// signatures attach to.
					FLastSubkey = new TElPGPPublicSubkey();
					Entity[0] = ((TElPGPCustomPublicKey) FLastSubkey).FKey;
					TElPGPStreamProcessor processor = (TElPGPStreamProcessor) Sender;
	                Class[] paramTypes = new Class[4];
	                Class[] types = paramTypes;
	                types[0] = TObject.class;
	                types[1] = byte.class;
	                types[2] = Class.forName("[LObnoRix.PGP.TElPGPEntity;");
	                types[3] = TSBBoolean.class;
	                processor.setOnPacket((TSBPGPPacketEvent) new TSBPGPPacketEvent(this, "onSubkeySignaturePacket", paramTypes));
				}
				else
				{
					if (((TSBPGPPacketEvent) FOnLastPacket).method.code == null)
					{
						Entity[0] = null;
						TSBBoolean.assign(true).fpcDeepCopy(Stop);
					}
					else
					{
						((TElPGPStreamProcessor) Sender).setOnPacket(FOnLastPacket);
						TSBPGPPacketEvent event = (TSBPGPPacketEvent) FOnLastPacket;
						TElPGPEntity[] entitys = new TElPGPEntity[1];
						entitys[0] = Entity[0];
						event.invoke(Sender, (byte) PacketType, entitys, Stop);
						Entity[0] = entitys[0];
					}
				}
			}
			else
			{
				Entity[0] = null;
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Trust and signature packets here belong to the current subkey. Any other tag returns to
	 * onSubkeyPacket, where another subkey starts or the key ends.
	 */
	protected final void onSubkeySignaturePacket(TObject Sender, byte packetTag, TElPGPEntity[] Entity, TSBBoolean Stop)
	{
		try
		{
			short PacketType = (short) (packetTag & 0xff);
			if (PacketType < 60 || PacketType >= 64)
			{
				if (PacketType == 14 && !(FExpectingSubkey))
				{
					Entity[0] = null;
				}
				else if (PacketType == 12)
				{
					if (FLastTrust == null)
					{
						throw new EElPGPInvalidPGPPublicKeyPacketSequence("Invalid public key packet sequence");
					}
					else
					{
						Entity[0] = FLastTrust.FTrust;
						TSBBoolean.assign(false).fpcDeepCopy(Stop);
					}
				}
				else if (PacketType == 2)
				{
					FLastSignature = new TElPGPSignature();
					Entity[0] = FLastSignature.FSignature;
				}
				else
				{
					TElPGPStreamProcessor processor = (TElPGPStreamProcessor) Sender;
	                Class[] paramTypes = new Class[4];
	                Class[] types = paramTypes;
	                types[0] = TObject.class;
	                types[1] = byte.class;
	                types[2] = Class.forName("[LObnoRix.PGP.TElPGPEntity;");
	                types[3] = TSBBoolean.class;
	                processor.setOnPacket((TSBPGPPacketEvent) new TSBPGPPacketEvent(this, "onSubkeyPacket", paramTypes));
					TElPGPEntity[] entitys = new TElPGPEntity[1];
					entitys[0] = Entity[0];
					onSubkeyPacket(Sender, (byte) PacketType, entitys, Stop);
					Entity[0] = entitys[0];
				}
			}
			else
			{
				Entity[0] = null;
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Merges Source into this key. After the base update, each user ID, attribute and subkey goes
	 * through add*, which updates an equal existing entry or appends a copy. The type check comes
	 * first, so a Source of another class changes nothing. Subkeys in Source make addSubkey throw
	 * when this key is version 2 or 3.
	 */
	protected void update(TElPGPCustomPublicKey Source)
	{
		int Index = 0;
		if (!(Source instanceof TElPGPPublicKey))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		super.update(Source);
		int lastIndex = ((TElPGPPublicKey) Source).getUserIDCount() - 1;
		Index = 0;
		if (lastIndex >= Index)
		{
			Index--;
			do
			{
				Index++;
				addUserID(((TElPGPPublicKey) Source).getUserID(Index));
			} while (!(lastIndex <= Index));
		}
		int hIndex = ((TElPGPPublicKey) Source).getUserAttrCount() - 1;
		Index = 0;
		if (hIndex >= Index)
		{
			Index--;
			do
			{
				Index++;
				addUserAttr(((TElPGPPublicKey) Source).getUserAttr(Index));
			} while (!(hIndex <= Index));
		}
		int lIndex = ((TElPGPPublicKey) Source).getSubkeyCount() - 1;
		Index = 0;
		if (lIndex >= Index)
		{
			Index--;
			do
			{
				Index++;
				addSubkey(((TElPGPPublicKey) Source).getSubkey(Index));
			} while (!(lIndex <= Index));
		}
	}
	
	/**
	 * Rebuilds the key from the packets FOnRead delivers, holding the lock throughout. The lists
	 * are cleared and FReadOnly dropped first, so when no read handler is bound the method returns
	 * leaving an empty, writable key. The processor is reset to the key state on every call,
	 * because a previous load leaves it in a later state.
	 */
	protected void load()
	{
		try
		{
			acquireLock();
			try
			{
				clearLists();
				super.FReadOnly = false;
				if (((TSBPGPReadEvent) FOnRead).method.code == null)
				{
					return;
				}
				FExpectingSubkey = false;
				
				try
				{
					FProcessor.setOnRead(FOnRead);
					TElPGPStreamProcessor processor = FProcessor;
	                Class[] paramTypes = new Class[4];
	                Class[] types = paramTypes;
	                types[0] = TObject.class;
	                types[1] = byte.class;
	                types[2] = Class.forName("[LObnoRix.PGP.TElPGPEntity;");
	                types[3] = TSBBoolean.class;
	                processor.setOnPacket((TSBPGPPacketEvent) new TSBPGPPacketEvent(this, "onKeyPacket", paramTypes));
					// Parsing happens inside this call, and all the handlers above run from within
					// it.
					FProcessor.process(null, null);
				}
				finally
				{
					// The parse temporaries are cleared even when parsing throws, so a failed load
					// leaves no half-built owner behind for a later load.
					FLastSignature = null;
					FLastUser = null;
					FLastSubkey = null;
				}
			}
			finally
			{
				releaseLock();
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Writes the key's packets through FOnWrite in this order: primary key, direct signatures,
	 * then each user ID followed by its signatures, and for version 4 only, user attributes and
	 * subkeys followed by theirs. It requires FReadOnly, which load and assignFromX509 set, and
	 * writes nothing when no write handler is bound.
	 */
	protected void save()
	{
		int Index = 0;
		int SigIndex = 0;
		TElPGPTrust Tr = null;
		boolean WrTrust = false;
		if (!(super.FReadOnly))
		{
			throw new EElPGPKeyException("Key data not set");
		}
		acquireLock();
		try
		{
			// The key packet is written first because every later packet relates to it.
			if (((TSBPGPWriteEvent) FOnWrite).method.code == null)
			{
				return;
			}
			((TElPGPEntity) super.FKey).setOnWrite(FOnWrite);
			((TElPGPEntity) super.FKey).save(null, null);
			// Example: FWriteFlags 6 gives 6 & 4 = 4, so trust packets follow each entity;
			// FWriteFlags 3 gives 0, so none are written.
			if ((FWriteFlags & 0xff & 4) == 0)
			{
				WrTrust = false;
			}
			else
			{
				WrTrust = true;
			}
			Tr = super.FTrust;
			if (WrTrust)
			{
				((TElPGPEntity) Tr.FTrust).setOnWrite(FOnWrite);
				((TElPGPEntity) Tr.FTrust).save(null, null);
			}
			int lastSig = ((TElPGPCustomPublicKey) (this)).getSignatureCount() - 1;
			Index = 0;
			if (lastSig >= Index)
			{
				Index--;
				do
				{
					Index++;
					// Empty list slots are skipped, and each written signature may be followed by
					// its own trust packet.
					if (((TElPGPCustomPublicKey) (this)).getSignatures(Index) != null)
					{
						((TElPGPEntity) ((TElPGPCustomPublicKey) (this)).getSignatures(Index).FSignature).setOnWrite(FOnWrite);
						((TElPGPEntity) ((TElPGPCustomPublicKey) (this)).getSignatures(Index).FSignature).save(null, null);
						Tr = ((TElPGPCustomPublicKey) (this)).getSignatures(Index).FTrust;
						if (WrTrust)
						{
							((TElPGPEntity) Tr.FTrust).setOnWrite(FOnWrite);
							((TElPGPEntity) Tr.FTrust).save(null, null);
						}
					}
				} while (!(lastSig <= Index));
			}
			int lastUserID = getUserIDCount() - 1;
			Index = 0;
			if (lastUserID >= Index)
			{
				Index--;
				do
				{
					Index++;
					if (getUserID(Index) != null)
					{
						((TElPGPEntity) getUserID(Index).FPacket).setOnWrite(FOnWrite);
						((TElPGPEntity) getUserID(Index).FPacket).save(null, null);
						// Trust for the user ID is written after its packet and before its
						// signatures, matching the order load expects.
						Tr = ((TElPGPCustomUser) (getUserID(Index))).FTrust;
						if (WrTrust)
						{
							((TElPGPEntity) Tr.FTrust).setOnWrite(FOnWrite);
							((TElPGPEntity) Tr.FTrust).save(null, null);
						}
						int uLastSig = ((TElPGPCustomUser) (getUserID(Index))).getSignatureCount() - 1;
						SigIndex = 0;
						if (uLastSig >= SigIndex)
						{
							SigIndex--;
							do
							{
								SigIndex++;
								if (((TElPGPCustomUser) (getUserID(Index))).getSignature(SigIndex) != null)
								{
									((TElPGPEntity) ((TElPGPCustomUser) (getUserID(Index))).getSignature(SigIndex).FSignature).setOnWrite(FOnWrite);
									((TElPGPEntity) ((TElPGPCustomUser) (getUserID(Index))).getSignature(SigIndex).FSignature).save(null, null);
									Tr = ((TElPGPCustomUser) (getUserID(Index))).getSignature(SigIndex).FTrust;
									if (WrTrust)
									{
										((TElPGPEntity) Tr.FTrust).setOnWrite(FOnWrite);
										((TElPGPEntity) Tr.FTrust).save(null, null);
									}
								}
							} while (!(uLastSig <= SigIndex));
						}
					}
				} while (!(lastUserID <= Index));
			}
			// Keys older than version 4 write neither user attributes nor subkeys, in line with
			// addUserAttr and addSubkey refusing them for versions 2 and 3.
			if (super.FKey.getVersion() == 4)
			{
				int lUserAttr = getUserAttrCount() - 1;
				Index = 0;
				if (lUserAttr >= Index)
				{
					Index--;
					do
					{
						Index++;
						if (getUserAttr(Index) != null)
						{
							((TElPGPEntity) getUserAttr(Index).FPacket).setOnWrite(FOnWrite);
							((TElPGPEntity) getUserAttr(Index).FPacket).save(null, null);
							Tr = ((TElPGPCustomUser) (getUserAttr(Index))).FTrust;
							if (WrTrust)
							{
								((TElPGPEntity) Tr.FTrust).setOnWrite(FOnWrite);
								((TElPGPEntity) Tr.FTrust).save(null, null);
							}
							int uAttrLastSig = ((TElPGPCustomUser) (getUserAttr(Index))).getSignatureCount() - 1;
							SigIndex = 0;
							if (uAttrLastSig >= SigIndex)
							{
								SigIndex--;
								do
								{
									SigIndex++;
									if (((TElPGPCustomUser) (getUserAttr(Index))).getSignature(SigIndex) != null)
									{
										((TElPGPEntity) ((TElPGPCustomUser) (getUserAttr(Index))).getSignature(SigIndex).FSignature).setOnWrite(FOnWrite);
										((TElPGPEntity) ((TElPGPCustomUser) (getUserAttr(Index))).getSignature(SigIndex).FSignature).save(null, null);
										Tr = ((TElPGPCustomUser) (getUserAttr(Index))).getSignature(SigIndex).FTrust;
										if (WrTrust)
										{
											((TElPGPEntity) Tr.FTrust).setOnWrite(FOnWrite);
											((TElPGPEntity) Tr.FTrust).save(null, null);
										}
									}
								} while (!(uAttrLastSig <= SigIndex));
							}
						}
					} while (!(lUserAttr <= Index));
				}
				int lSubkey = getSubkeyCount() - 1;
				Index = 0;
				if (lSubkey >= Index)
				{
					Index--;
					do
					{
						Index++;
						if (getSubkey(Index) != null)
						{
							((TElPGPEntity) ((TElPGPCustomPublicKey) getSubkey(Index)).FKey).setOnWrite(FOnWrite);
							((TElPGPEntity) ((TElPGPCustomPublicKey) getSubkey(Index)).FKey).save(null, null);
							Tr = ((TElPGPCustomPublicKey) getSubkey(Index)).FTrust;
							if (WrTrust)
							{
								((TElPGPEntity) Tr.FTrust).setOnWrite(FOnWrite);
								((TElPGPEntity) Tr.FTrust).save(null, null);
							}
							int sLastSig = ((TElPGPCustomPublicKey) getSubkey(Index)).getSignatureCount() - 1;
							SigIndex = 0;
							if (sLastSig >= SigIndex)
							{
								SigIndex--;
								do
								{
									SigIndex++;
									if (((TElPGPCustomPublicKey) getSubkey(Index)).getSignatures(SigIndex) != null)
									{
										((TElPGPEntity) ((TElPGPCustomPublicKey) getSubkey(Index)).getSignatures(SigIndex).FSignature).setOnWrite(FOnWrite);
										((TElPGPEntity) ((TElPGPCustomPublicKey) getSubkey(Index)).getSignatures(SigIndex).FSignature).save(null, null);
										Tr = ((TElPGPCustomPublicKey) getSubkey(Index)).getSignatures(SigIndex).FTrust;
										if (WrTrust)
										{
											((TElPGPEntity) Tr.FTrust).setOnWrite(FOnWrite);
											((TElPGPEntity) Tr.FTrust).save(null, null);
										}
									}
								} while (!(sLastSig <= SigIndex));
							}
						}
					} while (!(lSubkey <= Index));
				}
			}
		}
		finally
		{
			releaseLock();
		}
	}
	
	public final int getUserIDCount()
	{
		int result = 0;
		result = FUsers.getCount();
		return result;
	}
	
	public final int getUserAttrCount()
	{
		int result = 0;
		result = FUserAttrs.getCount();
		return result;
	}
	
	public final TElPGPSecretKey getSecretKey()
	{
		TElPGPSecretKey result = null;
		result = (TElPGPSecretKey) super.FSecretKey;
		return result;
	}
	
	/**
	 * Delegates to the attached secret key when there is one, so the count always agrees with what
	 * getSubkey returns.
	 */
	public final int getSubkeyCount()
	{
		int result = 0;
		if (super.FSecretKey == null)
		{
			result = FSubkeys.getCount();
		}
		else
		{
			result = ((TElPGPSecretKey) super.FSecretKey).getSubkeyCount();
		}
		return result;
	}
	
	/**
	 * Maps the owner-trust value 2 to 1, 5 to 2 and 6 to 3, and any other value to 0. An attached
	 * secret key gives 4 whatever the stored trust is.
	 */
	public final int getKeyTrust()
	{
		int result = 0;
		result = 0;
		if (super.FSecretKey == null)
		{
			switch (super.FTrust.getOwnerTrust() & 0xff)
			{
			case 2:
				result = 1;
				break;
			case 5:
				result = 2;
				break;
			case 6:
				result = 3;
				break;
			}
		}
		else
		{
			result = 4;
		}
		return result;
	}
	
	/**
	 * Stamps trust flags on the key, its subkeys, users and signatures. Value 1, 2 or 4 selects
	 * key, user and signature flags of (2,1,98), (5,2,102) or (6,3,103). Any other value, 3
	 * included, gives zeros. With a secret key attached, Value is ignored and (135,3,103) is used.
	 * With non-zero signature flags, only signatures whose signer key ID equals this key's ID are
	 * changed, and revocations among them get 34. With zero flags, every signature is reset to 0.
	 */
	public final void setKeyTrust(int Value)
	{
		int index = 0;
		int sigIndex = 0;
		short ktrust = 0;
		short sigtrust = 0;
		short uidtrust = 0;
		if (super.FSecretKey == null)
		{
			switch (Value)
			{
			case 1:
				sigtrust = 98;
				uidtrust = 1;
				ktrust = 2;
				break;
			case 2:
				sigtrust = 102;
				uidtrust = 2;
				ktrust = 5;
				break;
			case 4:
				sigtrust = 103;
				uidtrust = 3;
				ktrust = 6;
				break;
			default:
				sigtrust = 0;
				uidtrust = 0;
				ktrust = 0;
				break;
			}
		}
		else
		{
			sigtrust = 103;
			uidtrust = 3;
			ktrust = 135;
		}
		getTrust().setFlags((byte) ktrust);
		if (((TElPGPCustomPublicKey) (this)).getRevoked())
		{
			// A revoked key keeps the 0x20 bit on top of the chosen flags. Example: Value 2 on a
			// revoked key stores 5 | 0x20 = 37.
			getTrust().setFlags((byte) ((getTrust().getFlags() & 0xff | 0x20) & 0xff));
		}
		int iLastSubkey = getSubkeyCount() - 1;
		index = 0;
		if (iLastSubkey >= index)
		{
			index--;
			do
			{
				index++;
				// Subkeys always start from 0, whatever Value is, and get 0x20 when revoked.
				getSubkey(index).getTrust().setFlags((byte) 0);
				if (((TElPGPCustomPublicKey) getSubkey(index)).getRevoked())
				{
					getSubkey(index).getTrust().setFlags((byte) ((getSubkey(index).getTrust().getFlags() & 0xff | 0x20) & 0xff));
				}
				int iSubkeyLastSig = ((TElPGPCustomPublicKey) getSubkey(index)).getSignatureCount() - 1;
				sigIndex = 0;
				if (iSubkeyLastSig >= sigIndex)
				{
					sigIndex--;
					do
					{
						sigIndex++;
						// When sigtrust is 0 the short-circuit skips the key ID comparison, so
						// every signature is cleared.
						if (sigtrust == 0 || SBPGPUtils.compareKeyID(((TElPGPCustomPublicKey) getSubkey(index)).getSignatures(sigIndex).signerKeyID(), ((TElPGPCustomPublicKey) (this)).keyID()))
						{
							if (((TElPGPCustomPublicKey) getSubkey(index)).getSignatures(sigIndex).getRevocation() && sigtrust != 0)
							{
								((TElPGPCustomPublicKey) getSubkey(index)).getSignatures(sigIndex).getTrust().setFlags((byte) 34);
							}
							else
							{
								((TElPGPCustomPublicKey) getSubkey(index)).getSignatures(sigIndex).getTrust().setFlags((byte) sigtrust);
							}
						}
					} while (!(iSubkeyLastSig <= sigIndex));
				}
			} while (!(iLastSubkey <= index));
		}
		int iLastSig = ((TElPGPCustomPublicKey) (this)).getSignatureCount() - 1;
		index = 0;
		if (iLastSig >= index)
		{
			index--;
			do
			{
				index++;
				if (sigtrust == 0 || SBPGPUtils.compareKeyID(((TElPGPCustomPublicKey) (this)).getSignatures(index).signerKeyID(), ((TElPGPCustomPublicKey) (this)).keyID()))
				{
					if (((TElPGPCustomPublicKey) (this)).getSignatures(index).getRevocation() && sigtrust != 0)
					{
						((TElPGPCustomPublicKey) (this)).getSignatures(index).getTrust().setFlags((byte) 34);
					}
					else
					{
						((TElPGPCustomPublicKey) (this)).getSignatures(index).getTrust().setFlags((byte) sigtrust);
					}
				}
			} while (!(iLastSig <= index));
		}
		int UserLastID = getUserIDCount() - 1;
		index = 0;
		if (UserLastID >= index)
		{
			index--;
			do
			{
				index++;
				// User IDs and attributes get uidtrust with no revocation bit. Only their
				// signatures are checked for revocation.
				getUserID(index).getTrust().setFlags((byte) uidtrust);
				int iUserLastSig = ((TElPGPCustomUser) getUserID(index)).getSignatureCount() - 1;
				sigIndex = 0;
				if (iUserLastSig >= sigIndex)
				{
					sigIndex--;
					do
					{
						sigIndex++;
						if (sigtrust == 0 || SBPGPUtils.compareKeyID(((TElPGPCustomUser) getUserID(index)).getSignature(sigIndex).signerKeyID(), ((TElPGPCustomPublicKey) (this)).keyID()))
						{
							if (((TElPGPCustomUser) getUserID(index)).getSignature(sigIndex).getRevocation() && sigtrust != 0)
							{
								((TElPGPCustomUser) getUserID(index)).getSignature(sigIndex).getTrust().setFlags((byte) 34);
							}
							else
							{
								((TElPGPCustomUser) getUserID(index)).getSignature(sigIndex).getTrust().setFlags((byte) sigtrust);
							}
						}
					} while (!(iUserLastSig <= sigIndex));
				}
			} while (!(UserLastID <= index));
		}
		int UserAttrLastID = getUserAttrCount() - 1;
		index = 0;
		if (UserAttrLastID >= index)
		{
			index--;
			do
			{
				index++;
				getUserAttr(index).getTrust().setFlags((byte) uidtrust);
				int iUserAttrLastSig = ((TElPGPCustomUser) getUserAttr(index)).getSignatureCount() - 1;
				sigIndex = 0;
				if (iUserAttrLastSig >= sigIndex)
				{
					sigIndex--;
					do
					{
						sigIndex++;
						if (sigtrust == 0 || SBPGPUtils.compareKeyID(((TElPGPCustomUser) getUserAttr(index)).getSignature(sigIndex).signerKeyID(), ((TElPGPCustomPublicKey) (this)).keyID()))
						{
							if (((TElPGPCustomUser) getUserAttr(index)).getSignature(sigIndex).getRevocation() && sigtrust != 0)
							{
								((TElPGPCustomUser) getUserAttr(index)).getSignature(sigIndex).getTrust().setFlags((byte) 34);
							}
							else
							{
								((TElPGPCustomUser) getUserAttr(index)).getSignature(sigIndex).getTrust().setFlags((byte) sigtrust);
							}
						}
					} while (!(iUserAttrLastSig <= sigIndex));
				}
			} while (!(UserAttrLastID <= index));
		}
	}
	
	/**
	 * Finds the first signature carrying an extension of ExtType and returns its first such
	 * extension, or null. The search covers direct key signatures, then each user ID's signatures,
	 * then each attribute's, so a preference on a direct key signature hides any on user IDs.
	 */
	protected final TElPGPSignatureSubpacket getPreferredAlgsExt(TSBPGPSignatureExtension ExtType)
	{
		TElPGPSignatureSubpacket result = null;
		int index = 0;
		int sigIndex = 0;
		result = null;
		int SigLastSig = ((TElPGPCustomPublicKey) (this)).getSignatureCount() - 1;
		index = 0;
		if (SigLastSig >= index)
		{
			index--;
			do
			{
				index++;
				if (((TElPGPCustomPublicKey) (this)).getSignatures(index).getExtensionCount(ExtType) > 0)
				{
					result = ((TElPGPCustomPublicKey) (this)).getSignatures(index).getExtensionByType(ExtType, 0);
					return result;
				}
			} while (!(SigLastSig <= index));
		}
		int iUserLastID = getUserIDCount() - 1;
		index = 0;
		if (iUserLastID >= index)
		{
			index--;
			do
			{
				index++;
				int iUsrLastSig = ((TElPGPCustomUser) getUserID(index)).getSignatureCount() - 1;
				sigIndex = 0;
				if (iUsrLastSig >= sigIndex)
				{
					sigIndex--;
					do
					{
						sigIndex++;
						if (((TElPGPCustomUser) getUserID(index)).getSignature(sigIndex).getExtensionCount(ExtType) > 0)
						{
							result = ((TElPGPCustomUser) getUserID(index)).getSignature(sigIndex).getExtensionByType(ExtType, 0);
							return result;
						}
					} while (!(iUsrLastSig <= sigIndex));
				}
			} while (!(iUserLastID <= index));
		}
		int iUserAttrLastID = getUserAttrCount() - 1;
		index = 0;
		if (iUserAttrLastID >= index)
		{
			index--;
			do
			{
				index++;
				int iUserAttrLastSig = ((TElPGPCustomUser) getUserAttr(index)).getSignatureCount() - 1;
				sigIndex = 0;
				if (iUserAttrLastSig >= sigIndex)
				{
					sigIndex--;
					do
					{
						sigIndex++;
						if (((TElPGPCustomUser) getUserAttr(index)).getSignature(sigIndex).getExtensionCount(ExtType) > 0)
						{
							result = ((TElPGPCustomUser) getUserAttr(index)).getSignature(sigIndex).getExtensionByType(ExtType, 0);
							return result;
						}
					} while (!(iUserAttrLastSig <= sigIndex));
				}
			} while (!(iUserAttrLastID <= index));
		}
		return result;
	}
	
	/**
	 * Returns 0 when no signature carries the extension.
	 */
	public final int getPreferredSymAlgCount()
	{
		int result = 0;
		TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket Ext = null;
		result = 0;
		Ext = (TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket) getPreferredAlgsExt(TSBPGPSignatureExtension.sePreferredSymAlg);
		if (Ext != null)
		{
			result = Ext.getPreferredCount();
			Ext = null;
		}
		return result;
	}
	
	public final int getPreferredHashAlgCount()
	{
		int result = 0;
		TElPGPPreferredHashAlgorithmsSignatureSubpacket Ext = null;
		result = 0;
		Ext = (TElPGPPreferredHashAlgorithmsSignatureSubpacket) getPreferredAlgsExt(TSBPGPSignatureExtension.sePreferredHashAlg);
		if (Ext != null)
		{
			result = Ext.getPreferredCount();
			Ext = null;
		}
		return result;
	}
	
	public final int getPreferredComprAlgCount()
	{
		int result = 0;
		TElPGPPreferredCompressionAlgorithmsSignatureSubpacket Ext = null;
		result = 0;
		Ext = (TElPGPPreferredCompressionAlgorithmsSignatureSubpacket) getPreferredAlgsExt(TSBPGPSignatureExtension.sePreferredComprAlg);
		if (Ext != null)
		{
			result = Ext.getPreferredCount();
			Ext = null;
		}
		return result;
	}
	
	/**
	 * The key counts as revoked when any direct signature is a key revocation. Revocations on
	 * subkeys or user IDs are not considered.
	 */
	@Override public boolean getRevoked()
	{
		boolean result = false;
		int index = 0;
		result = false;
		int SigLastSig = ((TElPGPCustomPublicKey) (this)).getSignatureCount() - 1;
		index = 0;
		if (SigLastSig >= index)
		{
			index--;
			do
			{
				index++;
				if (((TElPGPCustomPublicKey) (this)).getSignatures(index).isKeyRevocation())
				{
					result = true;
					return result;
				}
			} while (!(SigLastSig <= index));
		}
		return result;
	}
	
	/**
	 * Returns null for an out-of-range index while the local list is in use. With a secret key
	 * attached, the index is passed on unchanged and the public half of that subkey is returned.
	 */
	public final TElPGPPublicSubkey getSubkey(int Index)
	{
		TElPGPPublicSubkey result = null;
		if (super.FSecretKey == null)
		{
			if (Index < 0 || FSubkeys.getCount() <= Index)
			{
				result = null;
			}
			else
			{
				result = (TElPGPPublicSubkey) FSubkeys.getItem(Index);
			}
		}
		else
		{
			result = ((TElPGPSecretKey) super.FSecretKey).getSubkey(Index).getPublicKey();
		}
		return result;
	}
	
	/**
	 * Returns null when Index is negative or past the end, and never throws on range.
	 */
	public final TElPGPUserAttr getUserAttr(int Index)
	{
		TElPGPUserAttr result = null;
		if (FUserAttrs.getCount() > Index && Index >= 0)
		{
			result = (TElPGPUserAttr) FUserAttrs.getItem(Index);
		}
		else
		{
			result = null;
		}
		return result;
	}
	
	public final TElPGPUserID getUserID(int Index)
	{
		TElPGPUserID result = null;
		if (FUsers.getCount() > Index && Index >= 0)
		{
			result = (TElPGPUserID) FUsers.getItem(Index);
		}
		else
		{
			result = null;
		}
		return result;
	}
	
	/**
	 * Returns -1 for a negative index, a missing extension or an index beyond the list, and
	 * otherwise the entry read as an unsigned 0 to 255. Example: with three preferred entries,
	 * Index 3 gives -1.
	 */
	public final int getPreferredSymAlg(int Index)
	{
		int result = 0;
		TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket Ext = null;
		result = -1;
		if (Index >= 0)
		{
			Ext = (TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket) getPreferredAlgsExt(TSBPGPSignatureExtension.sePreferredSymAlg);
			if (Ext != null && Ext.getPreferredCount() > Index)
			{
				result = Ext.getPreferred(Index) & 0xff;
				Ext = null;
			}
		}
		return result;
	}
	
	/**
	 * Follows the same rules as getPreferredSymAlg, applied to the hash preference extension.
	 */
	public final int getPreferredHashAlg(int Index)
	{
		int result = 0;
		TElPGPPreferredHashAlgorithmsSignatureSubpacket Ext = null;
		result = -1;
		if (Index >= 0)
		{
			Ext = (TElPGPPreferredHashAlgorithmsSignatureSubpacket) getPreferredAlgsExt(TSBPGPSignatureExtension.sePreferredHashAlg);
			if (Ext != null && Ext.getPreferredCount() > Index)
			{
				result = Ext.getPreferred(Index) & 0xff;
			}
			Ext = null;
		}
		return result;
	}
	
	/**
	 * Follows the same rules as getPreferredSymAlg, applied to the compression preference
	 * extension.
	 */
	public final int getPreferredComprAlg(int Index)
	{
		int result = 0;
		TElPGPPreferredCompressionAlgorithmsSignatureSubpacket Ext = null;
		result = -1;
		if (Index >= 0)
		{
			Ext = (TElPGPPreferredCompressionAlgorithmsSignatureSubpacket) getPreferredAlgsExt(TSBPGPSignatureExtension.sePreferredComprAlg);
			if (Ext != null && Ext.getPreferredCount() > Index)
			{
				result = Ext.getPreferred(Index) & 0xff;
			}
			Ext = null;
		}
		return result;
	}
	
	/**
	 * Returns a copy, so changes the caller makes do not reach the stored handler.
	 */
	protected TSBPGPReadEvent getOnRead()
	{
		TSBPGPReadEvent result = new TSBPGPReadEvent();
		((FpcBaseProcVarType) FOnRead).fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * Copies into the existing FOnRead object instead of replacing it, so the instance later
	 * passed to the processor stays the same.
	 */
	protected void setOnRead(TSBPGPReadEvent value)
	{
		((FpcBaseProcVarType) value).fpcDeepCopy(FOnRead);
	}
	
	protected TSBPGPWriteEvent getOnWrite()
	{
		TSBPGPWriteEvent result = new TSBPGPWriteEvent();
		((FpcBaseProcVarType) FOnWrite).fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * Copies into the existing FOnWrite object. save hands that same instance to every entity it
	 * writes.
	 */
	protected void setOnWrite(TSBPGPWriteEvent value)
	{
		((FpcBaseProcVarType) value).fpcDeepCopy(FOnWrite);
	}
	
	public TElPGPPublicKey()
	{
		super();
		try
		{
			FOnRead = new TSBPGPReadEvent();
			FOnWrite = new TSBPGPWriteEvent();
			// Starts with no code bound. The reset just below keeps it that way, so by default
			// parsing stops at the first packet that belongs to no state of this key.
			FOnLastPacket = new TSBPGPPacketEvent();
			FUsers = new ArrayList();
			FUserAttrs = new ArrayList();
			FSubkeys = new ArrayList();
			// The processor is owned by this key and freed in Destroy.
			FProcessor = new TElPGPStreamProcessor();
			TElPGPStreamProcessor processor = FProcessor;
	        Class[] paramTypes = new Class[4];
	        Class[] types = paramTypes;
	        types[0] = TObject.class;
	        types[1] = byte.class;
	        types[2] = Class.forName("[LObnoRix.PGP.TElPGPEntity;");
	        types[3] = TSBBoolean.class;
	        processor.setOnPacket((TSBPGPPacketEvent) new TSBPGPPacketEvent(this, "onKeyPacket", paramTypes));
			((TSBPGPPacketEvent) new TSBPGPPacketEvent()).fpcDeepCopy(FOnLastPacket);
			FWriteFlags = 0;
			FWriteOldPrefix = false;
			FExpectingSubkey = false;
			FArmorBoundary = "";
			FArmorHeaders = new TElStringList();
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	/**
	 * clearLists frees the stored items before the lists that held them are freed. The base class
	 * is torn down last because clearLists also clears its lists.
	 */
	@Override public void Destroy()
	{
		clearLists();
		Object[] holder = new Object[1];
		holder[0] = FUsers;
		SBUtils.freeAndNil(holder);
		FUsers = (ArrayList) holder[0];
		holder = new Object[1];
		holder[0] = FUserAttrs;
		SBUtils.freeAndNil(holder);
		FUserAttrs = (ArrayList) holder[0];
		holder = new Object[1];
		holder[0] = FSubkeys;
		SBUtils.freeAndNil(holder);
		FSubkeys = (ArrayList) holder[0];
		holder = new Object[1];
		holder[0] = FProcessor;
		SBUtils.freeAndNil(holder);
		FProcessor = (TElPGPStreamProcessor) holder[0];
		holder = new Object[1];
		holder[0] = FArmorHeaders;
		SBUtils.freeAndNil(holder);
		FArmorHeaders = (TElStringList) holder[0];
		FLastSignature = null;
		FLastUser = null;
		FLastSubkey = null;
		FLastTrust = null;
		FProcessor = null;
		{
			String[] a_ = new String[1];
            system.fpc_initialize_array_unicodestring(a_, 0);
            String[] a = a_;
			a[0] = FArmorBoundary;
			SBUtils.releaseString(a);
			FArmorBoundary = a[0];
		}
		super.Destroy();
	}
	
	/**
	 * Replaces this key's content with copies of Source's user IDs, attributes and subkeys, then
	 * adds its direct signatures, and copies the write flags, armor boundary and armor headers.
	 * FWriteOldPrefix is not copied.
	 */
	@Override public void assign(TElPGPCustomPublicKey Source)
	{
		int Index = 0;
		super.assign(Source);
		if (!(Source instanceof TElPGPPublicKey))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		// The lists are emptied first, so add* appends every entry instead of merging into entries
		// left from before.
		clearLists();
		int iLastID = ((TElPGPPublicKey) Source).getUserIDCount() - 1;
		Index = 0;
		if (iLastID >= Index)
		{
			Index--;
			do
			{
				Index++;
				addUserID(((TElPGPPublicKey) Source).getUserID(Index));
			} while (!(iLastID <= Index));
		}
		int iLastAttr = ((TElPGPPublicKey) Source).getUserAttrCount() - 1;
		Index = 0;
		if (iLastAttr >= Index)
		{
			Index--;
			do
			{
				Index++;
				addUserAttr(((TElPGPPublicKey) Source).getUserAttr(Index));
			} while (!(iLastAttr <= Index));
		}
		int iLastSubkey = ((TElPGPPublicKey) Source).getSubkeyCount() - 1;
		Index = 0;
		if (iLastSubkey >= Index)
		{
			Index--;
			do
			{
				Index++;
				addSubkey(((TElPGPPublicKey) Source).getSubkey(Index));
			} while (!(iLastSubkey <= Index));
		}
		int iLastSig = ((TElPGPPublicKey) Source).getSignatureCount() - 1;
		Index = 0;
		if (iLastSig >= Index)
		{
			Index--;
			do
			{
				Index++;
				((TElPGPCustomPublicKey) (this)).addSignature(((TElPGPPublicKey) Source).getSignatures(Index));
			} while (!(iLastSig <= Index));
		}
		// The flags are masked to an unsigned byte before being stored again as a byte.
		FWriteFlags = (byte) (((TElPGPPublicKey) Source).FWriteFlags & 0xff);
		FArmorBoundary = ((TElPGPPublicKey) Source).FArmorBoundary;
		FArmorHeaders.assign(((TElPGPPublicKey) Source).FArmorHeaders);
	}
	
	/**
	 * Lets any custom key be copied into a public key, and rejects any other destination class.
	 */
	@Override public void assignTo(TElPGPCustomPublicKey Dest)
	{
		if (!(Dest instanceof TElPGPPublicKey))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		((TElPGPPublicKey) Dest).assign(this);
	}
	
	/**
	 * Fills a writable key from a certificate: version 4, no expiry, timestamp from the start of
	 * the certificate's validity, and public parameters copied by algorithm. It adds one user ID
	 * carrying a signature built from the certificate, and leaves the key read-only.
	 */
	public final void assignFromX509(TElX509Certificate Certificate)
	{
		byte[] N = new byte[0];
		byte[] E = new byte[0];
		byte[] P = new byte[0];
		byte[] Q = new byte[0];
		byte[] G = new byte[0];
		byte[] Y = new byte[0];
		String Name = "";
		int NSize = 0;
		int ESize = 0;
		int PSize = 0;
		int QSize = 0;
		int GSize = 0;
		int YSize = 0;
		TElPGPUserID UserID = null;
		TElPGPSignature Signature = null;
		short Bt = 0;
		int Index = 0;
		if (super.FReadOnly)
		{
			throw new EElPGPKeyException("Cannot modify key");
		}
		try
		{
			super.FKey.setTimestamp(Certificate.getValidFrom());
			super.FKey.setExpires(0);
			super.FKey.setVersion(4);
			{
				switch (Certificate.getPublicKeyAlgorithm())
				{
				case 0:
				case 1:
				case 2:
				case 3:
					{
						// The parameters are fetched in two passes. The first call, with empty
						// buffers, reports the sizes; the buffers are then sized and a second call
						// fills them. A zero or negative size rejects the certificate.
						NSize = 0;
						ESize = 0;
						byte[][] nTmp = new byte[1][];
						system.fpc_initialize_array_dynarr(nTmp, 0);
						byte[][] nTmp_ = nTmp;
						nTmp_[0] = N;
						int[] nTmpSize = new int[1];
						nTmpSize[0] = NSize;
						byte[][] eTmp = new byte[1][];
						system.fpc_initialize_array_dynarr(eTmp, 0);
						byte[][] eTmp_ = eTmp;
						eTmp_[0] = E;
						int[] eTmpSize = new int[1];
						eTmpSize[0] = ESize;
						Certificate.getRSAParams(nTmp_, nTmpSize, eTmp_, eTmpSize);
						N = nTmp_[0];
						NSize = nTmpSize[0];
						E = eTmp_[0];
						ESize = eTmpSize[0];
						if (ESize <= 0 || NSize <= 0)
						{
							throw new EElCertificateError("Invalid X.509 certificate");
						}
						N = (byte[]) system.fpc_setlength_dynarr_generic(N, new byte[NSize], false, true);
						E = (byte[]) system.fpc_setlength_dynarr_generic(E, new byte[ESize], false, true);
						byte[][] nOut = new byte[1][];
						system.fpc_initialize_array_dynarr(nOut, 0);
						nOut[0] = N;
						int[] nOutSize = new int[1];
						nOutSize[0] = NSize;
						byte[][] eOut = new byte[1][];
						system.fpc_initialize_array_dynarr(eOut, 0);
						eOut[0] = E;
						int[] eOutSize = new int[1];
						eOutSize[0] = ESize;
						Certificate.getRSAParams(nOut, nOutSize, eOut, eOutSize);
						N = nOut[0];
						NSize = nOutSize[0];
						E = eOut[0];
						ESize = eOutSize[0];
						// The certificate values are stored as PGP multiprecision integers, and
						// algorithm id 1 is recorded with them.
						super.FKey.setRSAPublicModulus(SBPGPUtils.writeMPInt2(N));
						super.FKey.setRSAPublicExponent(SBPGPUtils.writeMPInt2(E));
						super.FKey.setPublicKeyAlgorithm((byte) 1);
					}
					break;
				case 4:
				case 5:
					{
						PSize = 0;
						QSize = 0;
						GSize = 0;
						YSize = 0;
						byte[][] pTmp = new byte[1][];
						system.fpc_initialize_array_dynarr(pTmp, 0);
						byte[][] pTmp_ = pTmp;
						pTmp_[0] = P;
						int[] pTmpSize = new int[1];
						pTmpSize[0] = PSize;
						byte[][] qTmp = new byte[1][];
						system.fpc_initialize_array_dynarr(qTmp, 0);
						byte[][] qTmp_ = qTmp;
						qTmp_[0] = Q;
						int[] qTmpSize = new int[1];
						qTmpSize[0] = QSize;
						byte[][] gTmp = new byte[1][];
						system.fpc_initialize_array_dynarr(gTmp, 0);
						byte[][] gTmp_ = gTmp;
						gTmp_[0] = G;
						int[] gTmpSize = new int[1];
						gTmpSize[0] = GSize;
						byte[][] yTmp = new byte[1][];
						system.fpc_initialize_array_dynarr(yTmp, 0);
						byte[][] yTmp_ = yTmp;
						yTmp_[0] = Y;
						int[] yTmpSize = new int[1];
						yTmpSize[0] = YSize;
						Certificate.getDSSParams(pTmp_, pTmpSize, qTmp_, qTmpSize, gTmp_, gTmpSize, yTmp_, yTmpSize);
						P = pTmp_[0];
						PSize = pTmpSize[0];
						Q = qTmp_[0];
						QSize = qTmpSize[0];
						G = gTmp_[0];
						GSize = gTmpSize[0];
						Y = yTmp_[0];
						YSize = yTmpSize[0];
						// All four DSS values must be present, and algorithm id 17 is recorded
						// after them.
						if (PSize <= 0 || QSize <= 0 || GSize <= 0 || YSize <= 0)
						{
							throw new EElCertificateError("Invalid X.509 certificate");
						}
						P = (byte[]) system.fpc_setlength_dynarr_generic(P, new byte[PSize], false, true);
						Q = (byte[]) system.fpc_setlength_dynarr_generic(Q, new byte[QSize], false, true);
						G = (byte[]) system.fpc_setlength_dynarr_generic(G, new byte[GSize], false, true);
						Y = (byte[]) system.fpc_setlength_dynarr_generic(Y, new byte[YSize], false, true);
						byte[][] pOut = new byte[1][];
						system.fpc_initialize_array_dynarr(pOut, 0);
						pOut[0] = P;
						int[] pOutSize = new int[1];
						pOutSize[0] = PSize;
						byte[][] qOut = new byte[1][];
						system.fpc_initialize_array_dynarr(qOut, 0);
						qOut[0] = Q;
						int[] qOutSize = new int[1];
						qOutSize[0] = QSize;
						byte[][] gOut = new byte[1][];
						system.fpc_initialize_array_dynarr(gOut, 0);
						gOut[0] = G;
						int[] gOutSize = new int[1];
						gOutSize[0] = GSize;
						byte[][] yOut = new byte[1][];
						system.fpc_initialize_array_dynarr(yOut, 0);
						yOut[0] = Y;
						int[] yOutSize = new int[1];
						yOutSize[0] = YSize;
						Certificate.getDSSParams(pOut, pOutSize, qOut, qOutSize, gOut, gOutSize, yOut, yOutSize);
						P = pOut[0];
						PSize = pOutSize[0];
						Q = qOut[0];
						QSize = qOutSize[0];
						G = gOut[0];
						GSize = gOutSize[0];
						Y = yOut[0];
						YSize = yOutSize[0];
						super.FKey.setDSAPublicPrime(SBPGPUtils.writeMPInt2(P));
						super.FKey.setDSAPublicGroupOrder(SBPGPUtils.writeMPInt2(Q));
						super.FKey.setDSAPublicGroupGenerator(SBPGPUtils.writeMPInt2(G));
						super.FKey.setDSAPublicKeyValue(SBPGPUtils.writeMPInt2(Y));
						super.FKey.setPublicKeyAlgorithm((byte) 17);
					}
					break;
				case 6:
					{
						PSize = 0;
						GSize = 0;
						YSize = 0;
						byte[][] pTmp = new byte[1][];
						system.fpc_initialize_array_dynarr(pTmp, 0);
						byte[][] pTmp_ = pTmp;
						pTmp_[0] = P;
						int[] pTmpSize = new int[1];
						pTmpSize[0] = PSize;
						byte[][] gTmp = new byte[1][];
						system.fpc_initialize_array_dynarr(gTmp, 0);
						byte[][] gTmp_ = gTmp;
						gTmp_[0] = G;
						int[] gTmpSize = new int[1];
						gTmpSize[0] = GSize;
						byte[][] yTmp = new byte[1][];
						system.fpc_initialize_array_dynarr(yTmp, 0);
						byte[][] yTmp_ = yTmp;
						yTmp_[0] = Y;
						int[] yTmpSize = new int[1];
						yTmpSize[0] = YSize;
						Certificate.getDHParams(pTmp_, pTmpSize, gTmp_, gTmpSize, yTmp_, yTmpSize);
						P = pTmp_[0];
						PSize = pTmpSize[0];
						G = gTmp_[0];
						GSize = gTmpSize[0];
						Y = yTmp_[0];
						YSize = yTmpSize[0];
						// All three DH values must be present. They fill the ElGamal fields with
						// algorithm id 20.
						if (PSize <= 0 || GSize <= 0 || YSize <= 0)
						{
							throw new EElCertificateError("Invalid X.509 certificate");
						}
						P = (byte[]) system.fpc_setlength_dynarr_generic(P, new byte[PSize], false, true);
						G = (byte[]) system.fpc_setlength_dynarr_generic(G, new byte[GSize], false, true);
						Y = (byte[]) system.fpc_setlength_dynarr_generic(Y, new byte[YSize], false, true);
						byte[][] pOut = new byte[1][];
						system.fpc_initialize_array_dynarr(pOut, 0);
						pOut[0] = P;
						int[] pOutSize = new int[1];
						pOutSize[0] = PSize;
						byte[][] gOut = new byte[1][];
						system.fpc_initialize_array_dynarr(gOut, 0);
						gOut[0] = G;
						int[] gOutSize = new int[1];
						gOutSize[0] = GSize;
						byte[][] yOut = new byte[1][];
						system.fpc_initialize_array_dynarr(yOut, 0);
						yOut[0] = Y;
						int[] yOutSize = new int[1];
						yOutSize[0] = YSize;
						Certificate.getDHParams(pOut, pOutSize, gOut, gOutSize, yOut, yOutSize);
						P = pOut[0];
						PSize = pOutSize[0];
						G = gOut[0];
						GSize = gOutSize[0];
						Y = yOut[0];
						YSize = yOutSize[0];
						super.FKey.setElGamalPrime(SBPGPUtils.writeMPInt2(P));
						super.FKey.setElGamalGroupGenerator(SBPGPUtils.writeMPInt2(G));
						super.FKey.setElGamalPublicKeyValue(SBPGPUtils.writeMPInt2(Y));
						super.FKey.setPublicKeyAlgorithm((byte) 20);
					}
					break;
				// Any other certificate algorithm is rejected. The outer finally still releases
				// the parameter buffers.
				default:
					throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");
				}
			}
			UserID = new TElPGPUserID();
			try
			{
				// The name is taken from the issuer, not the subject: common name first, then
				// organization, then organizational unit.
				TName name = new TName();
				Certificate.getIssuerName().fpcDeepCopy(name);
				Name = name.CommonName;
				if ((Name == null ? 0 : Name.length()) == 0)
				{
					TName orgName = new TName();
					Certificate.getIssuerName().fpcDeepCopy(orgName);
					Name = orgName.Organization;
				}
				if ((Name == null ? 0 : Name.length()) == 0)
				{
					TName unitName = new TName();
					Certificate.getIssuerName().fpcDeepCopy(unitName);
					Name = unitName.OrganizationUnit;
				}
				TName mailName = new TName();
				Certificate.getIssuerName().fpcDeepCopy(mailName);
				String eMail = mailName.EMailAddress;
				// A present email address is appended as Name <mail>, or used alone when no name
				// was found.
				if ((eMail == null ? 0 : eMail.length()) > 0)
				{
					if ((Name == null ? 0 : Name.length()) != 0)
					{
						{
							String[] tmp_Name = new String[1];
                            system.fpc_initialize_array_unicodestring(tmp_Name, 0);
							tmp_Name[0] = Name;
							{
								String[] a_ = new String[4];
                                system.fpc_initialize_array_unicodestring(a_, 0);
                                String[] a = a_;
								a[0] = Name;
								a[1] = " <";
								TName addrName = new TName();
								Certificate.getIssuerName().fpcDeepCopy(addrName);
								a[2] = addrName.EMailAddress;
								a[3] = ">";
								system.fpc_unicodestr_concat_multi(tmp_Name, a);
								Name = tmp_Name[0];
							}
						}
					}
					else
					{
						TName addrName = new TName();
						Certificate.getIssuerName().fpcDeepCopy(addrName);
						Name = addrName.EMailAddress;
					}
				}
				if ((Name == null ? 0 : Name.length()) == 0)
				{
					// No usable issuer name: fall back to the hex form of the serial number
					byte[] serialNumber = Certificate.getSerialNumber();
					int serialLength = serialNumber != null ? serialNumber.length : 0;
					// Each serial byte adds two characters, high four bits first, so a two-byte
					// serial gives a four-character name. An empty or missing serial leaves the
					// name empty.
					Index = 1;
					if (serialLength >= Index)
					{
						Index--;
						do
						{
							Index++;
							Bt = (short) (Certificate.getSerialNumber()[Index - 1] & 0xff);
							{
								String[] tmp_Name = new String[1];
                                system.fpc_initialize_array_unicodestring(tmp_Name, 0);
								tmp_Name[0] = Name;
								{
									String[] a_ = new String[3];
                                    system.fpc_initialize_array_unicodestring(a_, 0);
                                    String[] a = a_;
									a[0] = Name;
									a[1] = system.fpc_uchar_to_unicodestr(hexChars[Bt >>> 4]);
									a[2] = system.fpc_uchar_to_unicodestr(hexChars[Bt & 0x0f & 0xffff]);
									system.fpc_unicodestr_concat_multi(tmp_Name, a);
									Name = tmp_Name[0];
								}
							}
						} while (!(serialLength <= Index));
					}
				}
				UserID.setName(Name);
				Signature = new TElPGPSignature();
				try
				{
					// The signature is built from the certificate and attached to the new user ID.
					// The local reference is then freed in the finally block.
					Signature.assignFromX509(Certificate);
					((TElPGPCustomUser) (UserID)).addSignature(Signature);
				}
				finally
				{
					Object[] holder = new Object[1];
					holder[0] = Signature;
					SBUtils.freeAndNil(holder);
					Signature = (TElPGPSignature) holder[0];
				}
				// addUserID stores a fresh copy made through assign, so the local UserID is freed
				// in the finally block below.
				addUserID(UserID);
			}
			finally
			{
				{
					String[] a = new String[1];
                    system.fpc_initialize_array_unicodestring(a, 0);
					a[0] = Name;
					SBUtils.releaseString(a);
					Name = a[0];
				}
				Object[] holder = new Object[1];
				holder[0] = UserID;
				SBUtils.freeAndNil(holder);
				UserID = (TElPGPUserID) holder[0];
			}
			// Reached only when no step threw. It makes the key acceptable to save and saveToFile,
			// and blocks any further assignFromX509.
			super.FReadOnly = true;
		}
		finally
		{
			{
				// The parameter buffers are released on every path, including the exceptions
				// raised above.
				byte[][] nTmp = new byte[1][];
                system.fpc_initialize_array_dynarr(nTmp, 0);
                byte[][] nTmp_ = nTmp;
				nTmp_[0] = N;
				byte[][] eTmp = new byte[1][];
                system.fpc_initialize_array_dynarr(eTmp, 0);
                byte[][] eTmp_ = eTmp;
				eTmp_[0] = E;
				byte[][] pTmp = new byte[1][];
                system.fpc_initialize_array_dynarr(pTmp, 0);
                byte[][] pTmp_ = pTmp;
				pTmp_[0] = P;
				byte[][] qTmp = new byte[1][];
                system.fpc_initialize_array_dynarr(qTmp, 0);
                byte[][] qTmp_ = qTmp;
				qTmp_[0] = Q;
				byte[][] gTmp = new byte[1][];
                system.fpc_initialize_array_dynarr(gTmp, 0);
                byte[][] gTmp_ = gTmp;
				gTmp_[0] = G;
				byte[][] yTmp = new byte[1][];
                system.fpc_initialize_array_dynarr(yTmp, 0);
                byte[][] yTmp_ = yTmp;
				yTmp_[0] = Y;
				SBUtils.releaseArrays(nTmp_, eTmp_, pTmp_, qTmp_, gTmp_, yTmp_);
				N = nTmp_[0];
				E = eTmp_[0];
				P = pTmp_[0];
				Q = qTmp_[0];
				G = gTmp_[0];
				Y = yTmp_[0];
			}
		}
	}
	
	/**
	 * Reads a keyring from the stream and copies its first public key in through assign, replacing
	 * the current content. Other keys in the stream are ignored, and a stream with none raises the
	 * invalid-key exception.
	 */
	public void loadFromStream(TElStream Stream)
	{
		TElPGPKeyring Keyring = null;
		Keyring = new TElPGPKeyring();
		try
		{
			Keyring.load(Stream, null, true);
			if (Keyring.getPublicCount() <= 0)
			{
				throw new EElPGPInvalidKeyException("Invalid PGP key data");
			}
			assign(Keyring.getPublicKeys(0));
		}
		finally
		{
			Object[] holder = new Object[1];
			holder[0] = Keyring;
			SBUtils.freeAndNil(holder);
			Keyring = (TElPGPKeyring) holder[0];
		}
	}
	
	/**
	 * Opens the file in read mode and frees the stream even when loading fails.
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
			F = (TElFileStream) holder[0];
		}
	}
	
	/**
	 * Writes this key through a temporary keyring, optionally armored. Unlike saveToFile it does
	 * not check FReadOnly itself.
	 */
	public void saveToStream(TElStream Stream, boolean Armor)
	{
		byte[] TmpKeyID = new byte[8];
		String St = "";
		String UserName = "";
		String Date = "";
		byte[] Arr = new byte[0];
		TElPGPKeyring Keyring = null;
		// The plain-text prefix is written only when all three conditions hold. It gives a column
		// header, then pub followed by the key size, the key ID, the creation date as yyyy/MM/dd
		// and the first user ID's name, or Unknown when there is none, and ends with a blank line.
		if (getWriteOldPrefix() && super.FKey.getVersion() < 4 && Armor)
		{
			St = "Type Bits/KeyID    Date       User ID\r\n";
			{
				String[] St_ = new String[1];
                system.fpc_initialize_array_unicodestring(St_, 0);
				St_[0] = St;
				system.fpc_unicodestr_concat(St_, St, "pub  ");
				St = St_[0];
			}
			if (getUserIDCount() <= 0)
			{
				UserName = "Unknown";
			}
			else
			{
				UserName = getUserID(0).getName();
			}
			Date = SBUtils.formatDateTime("yyyy/MM/dd", ((TElPGPCustomPublicKey) (this)).getTimeStamp());
			{
				String[] St_ = new String[1];
                system.fpc_initialize_array_unicodestring(St_, 0);
				St_[0] = St;
				String[] a_ = new String[3];
                system.fpc_initialize_array_unicodestring(a_, 0);
                String[] a = a_;
				a[0] = St;
				a[1] = Integer.valueOf(((TElPGPCustomPublicKey) (this)).getBitsInKey()).toString();
				a[2] = SBPGPUtils.keyID2Str(((TElPGPCustomPublicKey) (this)).keyID(), true);
				system.fpc_unicodestr_concat_multi(St_, a);
				St = St_[0];
			}
			{
				String[] St_ = new String[1];
                system.fpc_initialize_array_unicodestring(St_, 0);
				St_[0] = St;
				String[] a_ = new String[6];
                system.fpc_initialize_array_unicodestring(a_, 0);
                String[] a = a_;
				a[0] = St;
				a[1] = " ";
				a[2] = Date;
				a[3] = " ";
				a[4] = UserName;
				a[5] = "\r\n\r\n";
				system.fpc_unicodestr_concat_multi(St_, a);
				St = St_[0];
			}
			Arr = SBUtils.bytesOfString(St);
			Stream.write(Arr, 0, Arr != null ? Arr.length : 0);
			{
				String[] St_ = new String[1];
                system.fpc_initialize_array_unicodestring(St_, 0);
				St_[0] = St;
				SBUtils.releaseString(St_);
				St = St_[0];
			}
			{
				String[] UserName_ = new String[1];
                system.fpc_initialize_array_unicodestring(UserName_, 0);
				UserName_[0] = UserName;
				SBUtils.releaseString(UserName_);
				UserName = UserName_[0];
			}
			{
				String[] Date_ = new String[1];
                system.fpc_initialize_array_unicodestring(Date_, 0);
				Date_[0] = Date;
				SBUtils.releaseString(Date_);
				Date = Date_[0];
			}
			{
				byte[][] Arr_ = new byte[1][];
                system.fpc_initialize_array_dynarr(Arr_, 0);
				Arr_[0] = Arr;
				SBUtils.releaseArray(Arr_);
				Arr = Arr_[0];
			}
		}
		Keyring = new TElPGPKeyring();
		try
		{
			// Trust packets are never written on this path, whatever FWriteFlags says.
			Keyring.setWriteTrust(false);
			Keyring.addPublicKey(this);
			Keyring.setArmorBoundary(FArmorBoundary);
			Keyring.getArmorHeaders().assign(FArmorHeaders);
			Keyring.save(Stream, null, Armor);
		}
		finally
		{
			Object[] holder = new Object[1];
			holder[0] = Keyring;
			SBUtils.freeAndNil(holder);
			Keyring = (TElPGPKeyring) holder[0];
		}
	}
	
	/**
	 * FReadOnly is checked before the file is created, so an unloaded key leaves no file behind.
	 * The file is opened in rw mode.
	 */
	public final void saveToFile(String Filename, boolean Armor)
	{
		TElFileStream F = null;
		if (!(super.FReadOnly))
		{
			throw new EElPGPKeyException("Key data not set");
		}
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
			F = (TElFileStream) holder[0];
		}
	}
	
	/**
	 * Adds a copy of Subkey, or updates an equal stored subkey in place, and returns its index.
	 * Version 2 and 3 keys raise an exception.
	 */
	public final int addSubkey(TElPGPPublicSubkey Subkey)
	{
		int result = 0;
		TElPGPPublicSubkey SKey = null;
		int Index = 0;
		result = -1;
		if (super.FKey.getVersion() == 3 || super.FKey.getVersion() == 2)
		{
			throw new EElPGPInvalidKeyException("Invalid key version");
		}
		if (!(isValidSubkey(Subkey)))
		{
			return result;
		}
		int lastIndex = getSubkeyCount() - 1;
		Index = 0;
		if (lastIndex >= Index)
		{
			Index--;
			do
			{
				Index++;
				// The first existing subkey that compare accepts is updated from Subkey, and its
				// index is returned in place of a new entry.
				if (((TElPGPCustomPublicKey) Subkey).compare(getSubkey(Index)))
				{
					((TElPGPCustomPublicKey) getSubkey(Index)).update(Subkey);
					result = Index;
					return result;
				}
			} while (!(lastIndex <= Index));
		}
		// With a secret key attached, no new subkey is stored and -1 is returned.
		if (super.FSecretKey == null)
		{
			SKey = new TElPGPPublicSubkey();
			SKey.assign(Subkey);
			// The copy gets a back-link to this primary key.
			SKey.FSupkey = this;
			result = FSubkeys.add(SKey);
			SKey = null;
		}
		return result;
	}
	
	/**
	 * The subkey is freed before its slot is removed. With a secret key attached the method
	 * refuses and returns false.
	 */
	public final boolean removeSubkey(int Index)
	{
		boolean result = false;
		if (super.FSecretKey == null)
		{
			if (Index < 0 || FSubkeys.getCount() <= Index)
			{
				result = false;
			}
			else
			{
				result = true;
			}
			if (result)
			{
				getSubkey(Index).Free();
				FSubkeys.removeAt(Index);
			}
		}
		else
		{
			result = false;
		}
		return result;
	}
	
	public final boolean removeSubkey(TElPGPPublicSubkey Subkey)
	{
		boolean result = false;
		int Index = 0;
		if (super.FSecretKey == null)
		{
			// indexOf gives -1 for a subkey not in the list, which makes removeSubkey(int) return
			// false.
			Index = ((java.util.ArrayList) FSubkeys).indexOf(Subkey);
			result = removeSubkey(Index);
		}
		else
		{
			result = false;
		}
		return result;
	}
	
	/**
	 * Frees every non-null subkey and then empties the list. It works on the local list even while
	 * a secret key is attached.
	 */
	public final void clearSubkeys()
	{
		int index = 0;
		int iLastIndex = FSubkeys.getCount() - 1;
		index = 0;
		if (iLastIndex >= index)
		{
			index--;
			do
			{
				index++;
				if (FSubkeys.getItem(index) != null)
				{
					((TElPGPPublicSubkey) FSubkeys.getItem(index)).Free();
				}
			} while (!(iLastIndex <= index));
		}
		((java.util.ArrayList) FSubkeys).clear();
	}
	
	/**
	 * Merges User into an equal stored user ID or appends a copy, and returns its index. There is
	 * no version check here, unlike addUserAttr.
	 */
	public final int addUserID(TElPGPUserID User)
	{
		int result = 0;
		TElPGPUserID Usr = null;
		int Index = 0;
		result = -1;
		if (!(isValidUserID(User)))
		{
			return result;
		}
		int lastIndex = FUsers.getCount() - 1;
		Index = 0;
		if (lastIndex >= Index)
		{
			Index--;
			do
			{
				Index++;
				// The first stored entry that User compares equal to is updated from User, and its
				// index is returned.
				if (User.compare((TElPGPUserID) FUsers.getItem(Index)))
				{
					((TElPGPUserID) FUsers.getItem(Index)).update(User);
					result = Index;
					return result;
				}
			} while (!(lastIndex <= Index));
		}
		// The caller keeps ownership of User, because only the copy is stored.
		Usr = new TElPGPUserID();
		Usr.assign(User);
		result = FUsers.add(Usr);
		Usr = null;
		return result;
	}
	
	/**
	 * Appends a copy or merges into an equal entry, just as addUserID does. Version 2 and 3 keys
	 * raise an exception.
	 */
	public final int addUserAttr(TElPGPUserAttr User)
	{
		int result = 0;
		TElPGPUserAttr Usr = null;
		int Index = 0;
		result = -1;
		if (super.FKey.getVersion() == 3 || super.FKey.getVersion() == 2)
		{
			throw new EElPGPInvalidKeyException("Invalid key version");
		}
		if (!(isValidUserAttr(User)))
		{
			return result;
		}
		int lastIndex = FUserAttrs.getCount() - 1;
		Index = 0;
		if (lastIndex >= Index)
		{
			Index--;
			do
			{
				Index++;
				if (User.compare((TElPGPUserAttr) FUserAttrs.getItem(Index)))
				{
					((TElPGPUserAttr) FUserAttrs.getItem(Index)).update(User);
					result = Index;
					return result;
				}
			} while (!(lastIndex <= Index));
		}
		Usr = new TElPGPUserAttr();
		Usr.assign(User);
		result = FUserAttrs.add(Usr);
		Usr = null;
		return result;
	}
	
	/**
	 * Frees the user ID and removes its slot. An out-of-range index returns false and changes
	 * nothing.
	 */
	public final boolean removeUserID(int Index)
	{
		boolean result = false;
		if (Index < 0 || FUsers.getCount() <= Index)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		if (result)
		{
			getUserID(Index).Free();
			FUsers.removeAt(Index);
		}
		return result;
	}
	
	/**
	 * Removes only the first stored user ID that compares equal to User.
	 */
	public final boolean removeUserID(TElPGPUserID User)
	{
		boolean result = false;
		int Index = 0;
		result = false;
		int lastIndex = getUserIDCount() - 1;
		Index = 0;
		if (lastIndex >= Index)
		{
			Index--;
			do
			{
				Index++;
				if (getUserID(Index).compare(User))
				{
					result = removeUserID(Index);
					return result;
				}
			} while (!(lastIndex <= Index));
		}
		return result;
	}
	
	/**
	 * Frees the attribute and removes its slot. An out-of-range index returns false.
	 */
	public final boolean removeUserAttr(int Index)
	{
		boolean result = false;
		if (Index < 0 || FUserAttrs.getCount() <= Index)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		if (result)
		{
			getUserAttr(Index).Free();
			FUserAttrs.removeAt(Index);
		}
		return result;
	}
	
	/**
	 * Removes only the first stored attribute that compares equal to UserAttr.
	 */
	public final boolean removeUserAttr(TElPGPUserAttr UserAttr)
	{
		boolean result = false;
		int Index = 0;
		result = false;
		int lastIndex = getUserAttrCount() - 1;
		Index = 0;
		if (lastIndex >= Index)
		{
			Index--;
			do
			{
				Index++;
				if (getUserAttr(Index).compare(UserAttr))
				{
					result = removeUserAttr(Index);
					return result;
				}
			} while (!(lastIndex <= Index));
		}
		return result;
	}
	
	/**
	 * Frees every non-null user ID, then empties the list.
	 */
	public final void clearUserIDs()
	{
		int index = 0;
		int iLastIndex = FUsers.getCount() - 1;
		index = 0;
		if (iLastIndex >= index)
		{
			index--;
			do
			{
				index++;
				if (FUsers.getItem(index) != null)
				{
					((TElPGPUserID) FUsers.getItem(index)).Free();
				}
			} while (!(iLastIndex <= index));
		}
		((java.util.ArrayList) FUsers).clear();
	}
	
	/**
	 * Frees every non-null attribute, then empties the list.
	 */
	public final void clearUserAttrs()
	{
		int index = 0;
		int iLastIndex = FUserAttrs.getCount() - 1;
		index = 0;
		if (iLastIndex >= index)
		{
			index--;
			do
			{
				index++;
				if (FUserAttrs.getItem(index) != null)
				{
					((TElPGPUserAttr) FUserAttrs.getItem(index)).Free();
				}
			} while (!(iLastIndex <= index));
		}
		((java.util.ArrayList) FUserAttrs).clear();
	}
	
	/**
	 * Prepares the primary key first and then each subkey. With a secret key attached, the subkeys
	 * are the public halves reached through getSubkey.
	 */
	@Override
	public void prepareForEncryption(boolean MultiUse)
	{
		int index = 0;
		super.prepareForEncryption(MultiUse);
		int LastInd = getSubkeyCount() - 1;
		index = 0;
		if (LastInd >= index)
		{
			index--;
			do
			{
				index++;
				((TElPGPCustomPublicKey) getSubkey(index)).prepareForEncryption(MultiUse);
			} while (!(LastInd <= index));
		}
	}
	
	/**
	 * Cancels preparation on the primary key first, then on each subkey.
	 */
	@Override
	public void cancelPreparation()
	{
		int index = 0;
		super.cancelPreparation();
		int Ind = getSubkeyCount() - 1;
		index = 0;
		if (Ind >= index)
		{
			index--;
			do
			{
				index++;
				((TElPGPCustomPublicKey) getSubkey(index)).cancelPreparation();
			} while (!(Ind <= index));
		}
	}
	
	/**
	 * True only when the primary key and every subkey report finished. Once one reports false, the
	 * short-circuit stops asking the remaining subkeys.
	 */
	@Override
	public boolean asyncOperationFinished()
	{
		boolean result = true;
		int index = 0;
		result = super.asyncOperationFinished();
		int Ls = getSubkeyCount() - 1;
		index = 0;
		if (Ls >= index)
		{
			index--;
			do
			{
				index++;
				result = result && ((TElPGPCustomPublicKey) getSubkey(index)).asyncOperationFinished();
			} while (!(Ls <= index));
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
	 * Returns the live list, so edits made through it change what saveToStream writes.
	 */
	public TElStringList getArmorHeaders()
	{
		TElStringList result = null;
		result = FArmorHeaders;
		return result;
	}
	
	/**
	 * Returns the base trust record that setKeyTrust writes into.
	 */
	public TElPGPTrust getTrust()
	{
		TElPGPTrust result = null;
		result = super.FTrust;
		return result;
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
	 * Ignores instanceClass and always returns a new TElPGPPublicKey.
	 */
	public static TElPGPPublicKey create__fpcvirtualclassmethod__(Class instanceClass)
	{
		TElPGPPublicKey result = null;
		result = new TElPGPPublicKey();
		return result;
	}
	
	/**
	 * Looks up create__fpcvirtualclassmethod__ by name on instanceClass and calls it, so a
	 * subclass that declares its own version of that method gets its own type back.
	 */
	public static TElPGPPublicKey create(Class instanceClass)
	{
		VirtualClassMethod pv = new VirtualClassMethod();
		{
			Class[] paramTypes = new Class[1];
            paramTypes[0] = Class.class;
			// Resolved reflectively by name on the given class
			((VirtualClassMethod) new VirtualClassMethod(instanceClass, "create__fpcvirtualclassmethod__", paramTypes)).fpcDeepCopy(pv);
		}
		TElPGPPublicKey result = ((VirtualClassMethod) pv).invoke();
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	/**
	 * Rethrows the original throwable unchanged. The generic cast lets checked exceptions such as
	 * the one from Class.forName pass without being declared or wrapped.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
	/**
	 * Method reference that returns a TElPGPPublicKey, used only by create.
	 */
	private static final class VirtualClassMethod extends FpcBaseProcVarType
	{
		public VirtualClassMethod(Object self, String methodName, Class[] paramTypes)
		{
			super(self, methodName, paramTypes);
		}
		
		public VirtualClassMethod(TMethod method)
		{
			super(method);
		}
		
		public VirtualClassMethod()
		{
			super();
		}
		
		/**
		 * Calls the bound method with an empty argument array and casts its result.
		 */
		public final TElPGPPublicKey invoke()
		{
			TElPGPPublicKey result = null;
			Object[] args = new Object[0];
			result = (TElPGPPublicKey) ((FpcBaseProcVarType) this).invokeObjectFunc(args);
			return result;
		}
		
	}
	
}
