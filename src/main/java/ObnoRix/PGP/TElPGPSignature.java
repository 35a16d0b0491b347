/*
 * Wraps a PGP signature entity and exposes its header fields and typed signature subpackets as
 * get/set properties, along with load, save and comparison helpers. Each typed setter follows one
 * path: it makes sure a hashed subpacket of the type exists through addExtension, fetches the
 * first one through getExtensionByType, and writes the value. The getters switch on the entity
 * version: they read subpackets only for version 4, return fixed defaults for versions 2 and 3,
 * and throw for any other version. The FReadOnly flag gates all of this: setters and changes to
 * hashed subpackets throw while it is true, and loading, wrapping an existing entity or converting
 * from an X.509 certificate set it to true. Stream input and output go through the entity, with
 * callbacks held in FOnRead and FOnWrite.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Each instance owns FSignature and FTrust, and both are released only through Destroy.
 */
public class TElPGPSignature extends TObject 
{
	
	/**
	 * Stored here and pushed to the entity's old-packet flag by setUseOldPackets; the getter reads
	 * only this copy.
	 */
	boolean FUseOldPackets;
	
	/**
	 * Locks the signature: while true, property setters and adding or removing hashed subpackets
	 * throw, and saving happens only when it is true. signerKeyID and the text check read real
	 * data only in this state.
	 */
	boolean FReadOnly;
	
	/**
	 * Read callback used by load; it is copied in and out with fpcDeepCopy, never shared by
	 * reference.
	 */
	TSBPGPReadEvent FOnRead;
	
	/**
	 * Write callback used by save and saveOnePass; saveOnePassToStream swaps it temporarily and
	 * then restores it.
	 */
	TSBPGPWriteEvent FOnWrite;
	
	/**
	 * Only stored, exposed and copied by assign; nothing in this class computes it.
	 */
	boolean FValidated;
	
	boolean FStrictlyValid;
	
	/**
	 * Owned entity holding the version, signature class, algorithms, signature material and the
	 * subpacket list.
	 */
	TElPGPSignatureEntity FSignature;
	
	/**
	 * Owned trust object, copied by assign and by update, and freed in Destroy.
	 */
	TElPGPTrust FTrust;
	
	/**
	 * Delegates to getTextSignature, so it is true only for a read-only signature whose class byte
	 * is 1.
	 */
	public final boolean getIsTextSignature() 
	{
		boolean result = false;
		result = getTextSignature();
		return result;
	}
	
	public final boolean getIsX509Certificate() 
	{
		boolean result = false;
		TElPGPSignatureSubpacket Sbpkt = null;
		result = false;
		result = false;
		// Both conditions are needed: public key algorithm 100 and at least one X.509 subpacket,
		// which is the combination assignFromX509 produces.
		if (FSignature.getPublicKeyAlgorithm() == 100) {
			Sbpkt = getExtensionByType(TSBPGPSignatureExtension.seX509Certificate, 0);
			if (Sbpkt != null) {
				result = true;
			}
			Sbpkt = null;
		}
		return result;
	}
	
	/**
	 * Returns the certificate of the first X.509 subpacket, or null when getIsX509Certificate is
	 * false; the cast holds because addExtension creates that class for seX509Certificate.
	 */
	public final TElX509Certificate getX509Certificate() 
	{
		TElX509Certificate result = null;
		TElPGPX509SignatureSubpacket Sbpkt = null;
		result = null;
		Sbpkt = null;
		result = null;
		if (getIsX509Certificate()) {
			Sbpkt = (TElPGPX509SignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seX509Certificate, 0);
			if (Sbpkt != null) {
				result = Sbpkt.getCertificate();
			}
			Sbpkt = null;
		}
		return result;
	}
	
	/**
	 * Chooses its source by FReadOnly as well as by version. A writable signature reads the first
	 * creation-time subpacket and, when none exists, returns the date that dateTimeFromOADate
	 * gives for 0.0. A read-only one reads the entity field for versions 2 and 3, requires the
	 * subpacket for version 4, and throws for any other version.
	 */
	public final Date getCreationTime() 
	{
		Date result = null;
		TElPGPCreationTimeSignatureSubpacket Subpacket = null;
		Subpacket = null;
		if (!FReadOnly) {
			if (getExtensionCount(TSBPGPSignatureExtension.seCreationTime) <= 0) {
				result = SBUtils.dateTimeFromOADate(0.0);
			}
			else
			{
				Subpacket = (TElPGPCreationTimeSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seCreationTime, 0);
				result = Subpacket.getCreationTime();
				Subpacket = null;
			}
		}
		else switch (FSignature.getVersion() & 0xFF) {
			case 3:
			case 2:
				result = FSignature.getCreationTime();
				break;
			case 4:
				Subpacket = (TElPGPCreationTimeSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seCreationTime, 0);
				if (Subpacket == null) {
					throw new EElPGPInvalidSignatureException("Invalid signature subpackets");
				}
				result = Subpacket.getCreationTime();
				Subpacket = null;
				break;
			default:
				throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}
	
	/**
	 * Versions 2 and 3, and a version 4 signature without the subpacket, all give 0; other
	 * versions throw. The subpacket's stored value is returned without conversion.
	 */
	public final int getExpirationTime() 
	{
		int result = 0;
		TElPGPExpirationTimeSignatureSubpacket Subpacket = null;
		Subpacket = null;
		Subpacket = null;
		switch (FSignature.getVersion() & 0xFF) {
			case 3:
			case 2:
				result = 0;
				break;
			case 4:
				Subpacket = (TElPGPExpirationTimeSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seExpirationTime, 0);
				if (Subpacket == null) {
					result = 0;
				}
				else
				{
					result = Subpacket.getExpirationTime();
					Subpacket = null;
				}
				break;
			default:
				throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}
	
	public final int getHashAlgorithm() 
	{
		int result = 0;
		result = 0;
		result = FSignature.getHashAlgorithm();
		return result;
	}
	
	/**
	 * Follows the same version rules as getExpirationTime, but reads the key-expiration subpacket
	 * through getExpires.
	 */
	public final int getKeyExpirationTime() 
	{
		int result = 0;
		TElPGPKeyExpirationTimeSignatureSubpacket Subpacket = null;
		Subpacket = null;
		Subpacket = null;
		switch (FSignature.getVersion() & 0xFF) {
			case 3:
			case 2:
				result = 0;
				break;
			case 4:
				Subpacket = (TElPGPKeyExpirationTimeSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seKeyExpirationTime, 0);
				if (Subpacket == null) {
					result = 0;
				}
				else
				{
					result = Subpacket.getExpires();
					Subpacket = null;
				}
				break;
			default:
				throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}
	
	/**
	 * Needs a writable signature. The first call adds a hashed, non-critical creation-time
	 * subpacket, and later calls overwrite that first one, so repeated calls never add duplicates.
	 */
	public final void setCreationTime(Date Value) 
	{
		TElPGPCreationTimeSignatureSubpacket Subpacket = null;
		Subpacket = null;
		if (!FReadOnly) {
			if (getExtensionCount(TSBPGPSignatureExtension.seCreationTime) == 0) {
				addExtension(TSBPGPSignatureExtension.seCreationTime, true, false);
			}
			Subpacket = (TElPGPCreationTimeSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seCreationTime, 0);
			Subpacket.setCreationTime(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}
	
	/**
	 * Unlike the other setters here, the subpacket it creates is marked critical as well as
	 * hashed. A subpacket that already exists keeps whatever criticality it had.
	 */
	public final void setExpirationTime(int Value) 
	{
		TElPGPExpirationTimeSignatureSubpacket Subpacket = null;
		Subpacket = null;
		if (!FReadOnly) {
			if (getExtensionCount(TSBPGPSignatureExtension.seExpirationTime) == 0) {
				addExtension(TSBPGPSignatureExtension.seExpirationTime, true, true);
			}
			Subpacket = (TElPGPExpirationTimeSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seExpirationTime, 0);
			Subpacket.setExpirationTime(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}
	
	/**
	 * Writes straight to the entity header without using any subpacket, but is still refused while
	 * read-only.
	 */
	public final void setHashAlgorithm(int Value) 
	{
		if (!FReadOnly) {
			FSignature.setHashAlgorithm(Value);
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}
	
	public final void setKeyExpirationTime(int Value) 
	{
		TElPGPKeyExpirationTimeSignatureSubpacket Subpacket = null;
		Subpacket = null;
		if (!FReadOnly) {
			if (getExtensionCount(TSBPGPSignatureExtension.seKeyExpirationTime) == 0) {
				addExtension(TSBPGPSignatureExtension.seKeyExpirationTime, true, false);
			}
			Subpacket = (TElPGPKeyExpirationTimeSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seKeyExpirationTime, 0);
			Subpacket.setExpires(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}
	
	/**
	 * Masks the entity's version to 0..255 and then narrows it back to a byte.
	 */
	public final byte getVersion() 
	{
		byte result = 0;
		result = 0;
		result = (byte) (FSignature.getVersion() & 0xFF);
		return result;
	}
	
	/**
	 * Unmasking first makes the range check work on the unsigned value, so only 3 and 4 pass: a
	 * byte of -1 becomes 255 and is rejected. Unlike the other setters, it does not check
	 * FReadOnly.
	 */
	public final void setVersion(byte version) 
	{
		short tmp = (short) 0;
		short Value = 0;
		tmp = (short) (version & 0xFF);
		Value = tmp;
		if (!(Value >= 3 && Value <= 4)) {
			throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		FSignature.setVersion(  ((byte) Value));
	}
	
	/**
	 * A version 2 or 3 signature, or a missing subpacket, counts as exportable; only an explicit
	 * version 4 subpacket can return false.
	 */
	public final boolean getExportable() 
	{
		boolean result = false;
		TElPGPExportableCertificationSignatureSubpacket Subpacket = null;
		Subpacket = null;
		Subpacket = null;
		switch (FSignature.getVersion() & 0xFF) {
			case 3:
			case 2:
				result = true;
				break;
			case 4:
				Subpacket = (TElPGPExportableCertificationSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seExportable, 0);
				if (Subpacket == null) {
					result = true;
				}
				else
				{
					result = Subpacket.getExportable();
					Subpacket = null;
				}
				break;
			default:
				throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}
	
	public final void setExportable(boolean Value) 
	{
		TElPGPExportableCertificationSignatureSubpacket Subpacket = null;
		Subpacket = null;
		if (!FReadOnly) {
			if (getExtensionCount(TSBPGPSignatureExtension.seExportable) == 0) {
				addExtension(TSBPGPSignatureExtension.seExportable, true, false);
			}
			Subpacket = (TElPGPExportableCertificationSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seExportable, 0);
			Subpacket.setExportable(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}
	
	/**
	 * Uses the same defaults as getExportable: true unless a version 4 subpacket says otherwise.
	 */
	public final boolean getRevocable() 
	{
		boolean result = false;
		TElPGPRevocableSignatureSubpacket Subpacket = null;
		Subpacket = null;
		Subpacket = null;
		switch (FSignature.getVersion() & 0xFF) {
			case 3:
			case 2:
				result = true;
				break;
			case 4:
				Subpacket = (TElPGPRevocableSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seRevocable, 0);
				if (Subpacket == null) {
					result = true;
				}
				else
				{
					result = Subpacket.getRevocable();
					Subpacket = null;
				}
				break;
			default:
				throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}
	
	public final void setRevocable(boolean Value) 
	{
		TElPGPRevocableSignatureSubpacket Subpacket = null;
		Subpacket = null;
		if (!FReadOnly) {
			if (getExtensionCount(TSBPGPSignatureExtension.seRevocable) == 0) {
				addExtension(TSBPGPSignatureExtension.seRevocable, true, false);
			}
			Subpacket = (TElPGPRevocableSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seRevocable, 0);
			Subpacket.setRevocable(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}
	
	/**
	 * Level and amount share one trust subpacket. The level passes through tmp as an unsigned
	 * value and is cast back, so a stored 200 returns as byte -56 with the same bits. A missing
	 * subpacket or a version 2 or 3 signature gives 0.
	 */
	public final byte getTrustLevel() 
	{
		byte result = 0;
		short tmp = (short) 0;
		TElPGPTrustSignatureSubpacket Subpacket = null;
		Subpacket = null;
		Subpacket = null;
		tmp = 0;
		switch (FSignature.getVersion() & 0xFF) {
			case 3:
			case 2:
				result = (byte) tmp;
				break;
			case 4:
				Subpacket = (TElPGPTrustSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seTrust, 0);
				if (Subpacket == null) {
					result = (byte) tmp;
					break;
				}
				else
				{
					tmp = (short) (Subpacket.getLevel() & 0xFF);
					Subpacket = null;
				}
				result = (byte) tmp;
				break;
			default:
				throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}
	
	/**
	 * Creates the shared trust subpacket if it is absent, so setting only the level leaves the
	 * amount at whatever a new subpacket holds.
	 */
	public final void setTrustLevel(byte level) 
	{
		short tmp = (short) 0;
		short Value = 0;
		TElPGPTrustSignatureSubpacket Subpacket = null;
		tmp = (short) (level & 0xFF);
		Value = tmp;
		Subpacket = null;
		if (!FReadOnly) {
			if (getExtensionCount(TSBPGPSignatureExtension.seTrust) == 0) {
				addExtension(TSBPGPSignatureExtension.seTrust, true, false);
			}
			Subpacket = (TElPGPTrustSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seTrust, 0);
			Subpacket.setLevel(  ((byte) Value));
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}
	
	/**
	 * Reads the amount from the same trust subpacket getTrustLevel uses, with the same defaults
	 * and masking.
	 */
	public final byte getTrustAmount() 
	{
		byte result = 0;
		short tmp = (short) 0;
		TElPGPTrustSignatureSubpacket Subpacket = null;
		Subpacket = null;
		Subpacket = null;
		tmp = 0;
		switch (FSignature.getVersion() & 0xFF) {
			case 3:
			case 2:
				result = (byte) tmp;
				break;
			case 4:
				Subpacket = (TElPGPTrustSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seTrust, 0);
				if (Subpacket == null) {
					result = (byte) tmp;
					break;
				}
				else
				{
					tmp = (short) (Subpacket.getAmount() & 0xFF);
					Subpacket = null;
				}
				result = (byte) tmp;
				break;
			default:
				throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}
	
	public final void setTrustAmount(byte amount) 
	{
		short tmp = (short) 0;
		short Value = 0;
		TElPGPTrustSignatureSubpacket Subpacket = null;
		tmp = (short) (amount & 0xFF);
		Value = tmp;
		Subpacket = null;
		if (!FReadOnly) {
			if (getExtensionCount(TSBPGPSignatureExtension.seTrust) == 0) {
				addExtension(TSBPGPSignatureExtension.seTrust, true, false);
			}
			Subpacket = (TElPGPTrustSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seTrust, 0);
			Subpacket.setAmount(  ((byte) Value));
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}
	
	/**
	 * Defaults to false, whereas getExportable and getRevocable default to true.
	 */
	public final boolean getPrimaryUserID() 
	{
		boolean result = false;
		TElPGPPrimaryUserIDSignatureSubpacket Subpacket = null;
		Subpacket = null;
		Subpacket = null;
		switch (FSignature.getVersion() & 0xFF) {
			case 3:
			case 2:
				result = false;
				break;
			case 4:
				Subpacket = (TElPGPPrimaryUserIDSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.sePrimaryUserID, 0);
				if (Subpacket == null) {
					result = false;
				}
				else
				{
					result = Subpacket.getPrimary();
					Subpacket = null;
				}
				break;
			default:
				throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}
	
	public final void setPrimaryUserID(boolean Value) 
	{
		TElPGPPrimaryUserIDSignatureSubpacket Subpacket = null;
		Subpacket = null;
		if (!FReadOnly) {
			if (getExtensionCount(TSBPGPSignatureExtension.sePrimaryUserID) == 0) {
				addExtension(TSBPGPSignatureExtension.sePrimaryUserID, true, false);
			}
			Subpacket = (TElPGPPrimaryUserIDSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.sePrimaryUserID, 0);
			Subpacket.setPrimary(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}
	
	/**
	 * Returns an empty string rather than null whenever there is no URL to report.
	 */
	public final String getPolicyURL() 
	{
		String result = "";
		TElPGPPolicyURLSignatureSubpacket Subpacket = null;
		Subpacket = null;
		Subpacket = null;
		switch (FSignature.getVersion() & 0xFF) {
			case 3:
			case 2:
				result = "";
				break;
			case 4:
				Subpacket = (TElPGPPolicyURLSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.sePolicyURL, 0);
				if (Subpacket == null) {
					result = "";
				}
				else
				{
					result = Subpacket.getURL();
					Subpacket = null;
				}
				break;
			default:
				throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}
	
	public final void setPolicyURL(String Value) 
	{
		TElPGPPolicyURLSignatureSubpacket Subpacket = null;
		Subpacket = null;
		if (!FReadOnly) {
			if (getExtensionCount(TSBPGPSignatureExtension.sePolicyURL) == 0) {
				addExtension(TSBPGPSignatureExtension.sePolicyURL, true, false);
			}
			Subpacket = (TElPGPPolicyURLSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.sePolicyURL, 0);
			Subpacket.setURL(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}
	
	public final String getSignerUserID() 
	{
		String result = "";
		TElPGPSignersUserIDSignatureSubpacket Subpacket = null;
		Subpacket = null;
		Subpacket = null;
		switch (FSignature.getVersion() & 0xFF) {
			case 3:
			case 2:
				result = "";
				break;
			case 4:
				Subpacket = (TElPGPSignersUserIDSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seSignerUserID, 0);
				if (Subpacket == null) {
					result = "";
				}
				else
				{
					result = Subpacket.getUserID();
					Subpacket = null;
				}
				break;
			default:
				throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}
	
	public final void setSignerUserID(String Value) 
	{
		TElPGPSignersUserIDSignatureSubpacket Subpacket = null;
		Subpacket = null;
		if (!FReadOnly) {
			if (getExtensionCount(TSBPGPSignatureExtension.seSignerUserID) == 0) {
				addExtension(TSBPGPSignatureExtension.seSignerUserID, true, false);
			}
			Subpacket = (TElPGPSignersUserIDSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seSignerUserID, 0);
			Subpacket.setUserID(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}
	
	/**
	 * Returns only the comment text of the subpacket; this class reads no reason code.
	 */
	public final String getReasonForRevocation() 
	{
		String result = "";
		TElPGPReasonForRevocationSignatureSubpacket Subpacket = null;
		Subpacket = null;
		Subpacket = null;
		switch (FSignature.getVersion() & 0xFF) {
			case 3:
			case 2:
				result = "";
				break;
			case 4:
				Subpacket = (TElPGPReasonForRevocationSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
				if (Subpacket == null) {
					result = "";
				}
				else
				{
					result = Subpacket.getComment();
					Subpacket = null;
				}
				break;
			default:
				throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}
	
	public final void setReasonForRevocation(String Value) 
	{
		TElPGPReasonForRevocationSignatureSubpacket Subpacket = null;
		Subpacket = null;
		if (!FReadOnly) {
			if (getExtensionCount(TSBPGPSignatureExtension.seReasonForRevocation) == 0) {
				addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false);
			}
			Subpacket = (TElPGPReasonForRevocationSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
			Subpacket.setComment(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}
	
	/**
	 * Delegates to getExtensionCount, so it counts regardless of the signature version.
	 */
	public final int getRegularExpressionCount() 
	{
		int result = 0;
		result = 0;
		result = getExtensionCount(TSBPGPSignatureExtension.seRegExp);
		return result;
	}
	
	/**
	 * Grows the set by appending hashed, non-critical regexp subpackets, then trims from the
	 * highest per-type index down, recounting after each removal. Example: with 3 present and
	 * Value 1, it removes index 2, then index 1, leaving one.
	 */
	public final void setRegularExpressionCount(int Value) 
	{
		int Cnt = 0;
		Cnt = 0;
		if (!FReadOnly) {
			while (getExtensionCount(TSBPGPSignatureExtension.seRegExp) < Value) {
				addExtension(TSBPGPSignatureExtension.seRegExp, true, false);
			}
			Cnt = getExtensionCount(TSBPGPSignatureExtension.seRegExp);
			while (Value < Cnt) {
				removeExtension(TSBPGPSignatureExtension.seRegExp, Cnt - 1);
				Cnt = getExtensionCount(TSBPGPSignatureExtension.seRegExp);
			}
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}
	
	/**
	 * Masked to 0..255 so callers can compare it directly with hex class values.
	 */
	public final int getSignatureClass() 
	{
		int result = 0;
		result = 0;
		result = (int) (FSignature.getSignatureClass() & 0xFF);
		return result;
	}
	
	/**
	 * Maps classes 0x10 to 0x13 onto 0 to 3. Every other class also yields 0, so a result of 0
	 * alone does not show that the signature is a certification.
	 */
	public final int getCertificationType() 
	{
		int result = 0;
		switch (FSignature.getSignatureClass() & 0xFF) {
			case 0x10:
				result = 0;
				break;
			case 0x11:
				result = 1;
				break;
			case 0x12:
				result = 2;
				break;
			case 0x13:
				result = 3;
				break;
			default:
				result = 0;
				break;
		}
		return result;
	}
	
	/**
	 * Allowed only when the current class is 0x00 or already in 0x10..0x13; otherwise it throws. A
	 * Value outside 0..3 leaves the class unchanged. Example: class 0x00 with Value 2 becomes
	 * 0x12. It does not consult FReadOnly.
	 */
	public final void setCertificationType(int Value) 
	{
		switch (FSignature.getSignatureClass() & 0xFF) {
			case 0x00:
			case 0x10:
			case 0x11:
			case 0x12:
			case 0x13:
				break;
			default:
				throw new EElPGPException("Invalid signature type");
		}
		switch (Value) {
			case 0:
				FSignature.setSignatureClass(  ((byte) 0x10));
				break;
			case 1:
				FSignature.setSignatureClass(  ((byte) 0x11));
				break;
			case 2:
				FSignature.setSignatureClass(  ((byte) 0x12));
				break;
			case 3:
				FSignature.setSignatureClass(  ((byte) 0x13));
				break;
			default:
				break;
		}
	}
	
	/**
	 * Updates both the cached flag and the entity, so the getter and the serialiser agree.
	 */
	public final void setUseOldPackets(boolean Value) 
	{
		FUseOldPackets = Value;
		((TElPGPEntity) FSignature).setOldPacket(Value);
	}
	
	/**
	 * Returns a new object filled from the field, so the caller never holds the field object
	 * itself.
	 */
	protected TSBPGPReadEvent getOnRead() 
	{
		TSBPGPReadEvent result = new TSBPGPReadEvent();
		FOnRead.fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * Copies into the existing field object instead of replacing the reference; a null value
	 * throws here because the call is made on it.
	 */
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
	
	/**
	 * Indexes the raw subpacket list across all types. A negative or out-of-range Index gives null
	 * rather than an exception, and removeExtension(int) relies on that.
	 */
	public final TElPGPSignatureSubpacket getExtensions(int Index) 
	{
		TElPGPSignatureSubpacket result = null;
		if ((Index >= 0) && (((ArrayList) FSignature.getSubpackets()).getCount() > Index)) {
			result = (TElPGPSignatureSubpacket) ((ArrayList) FSignature.getSubpackets()).getItem(Index);
		}
		else
		{
			result = null;
		}
		return result;
	}
	
	/**
	 * Index counts only regexp subpackets, not positions in the whole list; a missing entry gives
	 * an empty string.
	 */
	public final String getRegularExpression(int Index) 
	{
		String result = "";
		TElPGPRegularExpressionSignatureSubpacket Subpacket = null;
		Subpacket = null;
		Subpacket = null;
		switch (FSignature.getVersion() & 0xFF) {
			case 3:
			case 2:
				result = "";
				break;
			case 4:
				Subpacket = (TElPGPRegularExpressionSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seRegExp, Index);
				if (Subpacket == null) {
					result = "";
				}
				else
				{
					result = Subpacket.getExpression();
					Subpacket = null;
				}
				break;
			default:
				throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
		}
		return result;
	}
	
	/**
	 * Pads with new regexp subpackets until Index exists. Example: setting index 2 when none are
	 * present adds three and fills only the last.
	 */
	public final void setRegularExpression(int Index, String Value) 
	{
		TElPGPRegularExpressionSignatureSubpacket Subpacket = null;
		Subpacket = null;
		if (!FReadOnly) {
			while (getExtensionCount(TSBPGPSignatureExtension.seRegExp) <= Index) {
				addExtension(TSBPGPSignatureExtension.seRegExp, true, false);
			}
			Subpacket = (TElPGPRegularExpressionSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seRegExp, Index);
			Subpacket.setExpression(Value);
			Subpacket = null;
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
	}
	
	/**
	 * Two signatures match when they have the same public key algorithm, equal signer key IDs and
	 * byte-equal signature MPIs. The algorithm decides how many MPIs are compared; an algorithm
	 * not listed gives zero, so only the algorithm and key ID are checked.
	 */
	protected final boolean compare(TElPGPSignature Source) 
	{
		boolean result = false;
		byte[] TmpKeyID1 = new byte[8];
		byte[] TmpKeyID2 = new byte[8];
		byte[] SigValue = new byte[0];
		byte[] SigValueSrc = new byte[0];
		int Index = 0;
		int MPINum = 0;
		int Len = 0;
		SigValue = new byte[0];
		SigValueSrc = new byte[0];
		result = false;
		if (Source.FSignature.getPublicKeyAlgorithm() == FSignature.getPublicKeyAlgorithm()) {
			system.fpc_copy_shallow_array(signerKeyID(), TmpKeyID1, -1, -1);
			system.fpc_copy_shallow_array(Source.signerKeyID(), TmpKeyID2, -1, -1);
			if (SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2)) {
				// number of MPIs that make up the signature value for the algorithm
				switch (FSignature.getPublicKeyAlgorithm()) {
					case 1:
					case 3:
						MPINum = 1;
						break;
					case 17:
					case 19:
					case 20:
						MPINum = 2;
						break;
					case 100:
						MPINum = 1;
						break;
					default:
						MPINum = 0;
						break;
				}
				Index = 0;
				// Index 0 reads Value0 and any higher index reads Value1. Each pass copies both
				// materials into fresh objects before reading them.
				loop1: for(int Indexl1 = 0, stop1 = MPINum - 1; Indexl1 <= stop1; Indexl1 += 1) {
					SigValue = new byte[0];
					SigValueSrc = new byte[0];
					Index = Indexl1;
					switch (Index) {
						case 0:
							{
							TSBPGPSignatureMaterial temp = new TSBPGPSignatureMaterial();

							FSignature.getSignatureMaterial().fpcDeepCopy(temp);

							SigValue = temp.Value0;
							}
							{
							TSBPGPSignatureMaterial temp = new TSBPGPSignatureMaterial();

							Source.FSignature.getSignatureMaterial().fpcDeepCopy(temp);

							SigValueSrc = temp.Value0;
							}
							break;
						default:
							{
							TSBPGPSignatureMaterial temp = new TSBPGPSignatureMaterial();

							FSignature.getSignatureMaterial().fpcDeepCopy(temp);

							SigValue = temp.Value1;
							}
							{
							TSBPGPSignatureMaterial temp = new TSBPGPSignatureMaterial();

							Source.FSignature.getSignatureMaterial().fpcDeepCopy(temp);

							SigValueSrc = temp.Value1;
							}
							break;
					}
					// Null arrays count as length 0, so two missing MPIs compare equal. A length
					// difference returns false before any bytes are compared.
					Len = (SigValue != null) ? (SigValue.length) : (0);
					if (((SigValueSrc != null) ? (SigValueSrc.length) : (0)) != Len) {
						return result;
					}
					if ((Len > 0) && (!SBUtils.compareMem(SigValue, 0, SigValueSrc, 0, Len))) {
						return result;
					}
				}
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Copies trust from Source only when its flags byte is non-zero, so an unset source trust
	 * never overwrites this one.
	 */
	protected final void update(TElPGPSignature Source) 
	{
		if (((Source.FTrust.FTrust.getFlags() & 0xFF) != 0)) {
			FTrust.assign(Source.FTrust);
		}
	}
	
	/**
	 * Builds a version 4, class 0x10 signature describing the certificate. The setters it calls
	 * need a writable signature, so on an already read-only instance the first of them throws; the
	 * final step locks the result.
	 */
	protected final void assignFromX509(TElX509Certificate Certificate) 
	{
		TSBPGPSignatureMaterial SigMaterial = new TSBPGPSignatureMaterial();
		TElPGPX509SignatureSubpacket SbpX509 = null;
		TElPGPKeyFlagsSignatureSubpacket SbpKeyFlg = null;
		int Index = 0;
		SbpX509 = null;
		SbpKeyFlg = null;
		Index = 0;
		FSignature.setSignatureClass(  ((byte) 0x10));
		setVersion(  ((byte) 4));
		setCreationTime(Certificate.getValidFrom());
		// Expiration is the validity span in seconds: the difference of the two OA dates is in
		// days and is multiplied by 86400. A certificate valid for 2.5 days gives 216000.
		setExpirationTime((int) Math.round(( SBUtils.dateTimeToOADate(Certificate.getValidTo())- SBUtils.dateTimeToOADate(Certificate.getValidFrom()) )*24*60*60));
		// Key flags are filled only when bit value 4 of the certificate's included-extensions mask
		// is set, and only the certify and encrypt flags come from key usage.
		if ((Certificate.getExtensions().getIncluded() & 4) == 4) {
			if (getExtensionCount(TSBPGPSignatureExtension.seKeyFlags) == 0) {
				addExtension(TSBPGPSignatureExtension.seKeyFlags, true, false);
			}
			SbpKeyFlg = (TElPGPKeyFlagsSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seKeyFlags, 0);
			SbpKeyFlg.setCertifyOtherKeys((Certificate.getExtensions().getKeyUsage().getKeyCertSign()));
			SbpKeyFlg.setEncryptData((Certificate.getExtensions().getKeyUsage().getDataEncipherment()));
		}
		// Uses the returned list position with getExtensions, because getExtensionByType expects a
		// per-type index instead.
		Index = addExtension(TSBPGPSignatureExtension.seX509Certificate, true, false);
		SbpX509 = (TElPGPX509SignatureSubpacket) getExtensions(Index);
		Certificate.clone(SbpX509.getCertificate(), true);
		FSignature.setHashAlgorithm(  ((short) 2));
		// Algorithm 100 plus the X.509 subpacket is exactly what getIsX509Certificate tests.
		FSignature.setPublicKeyAlgorithm(  ((short) 100));
		FSignature.setLeftBits(  ((short) 0));
		// Stores fixed three-byte material as Value0; Value1 stays as the new material object
		// created it.
		SigMaterial.Value0 = (byte[]) system.fpc_setlength_dynarr_generic(SigMaterial.Value0, new byte[3], false, true);
		SigMaterial.Value0[0] = ((byte) 0);
		SigMaterial.Value0[1] = ((byte) 1);
		SigMaterial.Value0[2] = ((byte) 1);
		FSignature.setSignatureMaterial(SigMaterial);
		FReadOnly = true;
	}
	
	protected final boolean getTextSignature() 
	{
		boolean result = false;
		TElPGPSignature signature = this;
		// A null entity, a writable state or a class other than 1 each give false.
		if (((signature.FSignature == null) || (!signature.FReadOnly)) || ((FSignature.getSignatureClass() & 0xFF) != 1)) {
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * True only for classes 0x20, 0x28 or 0x30, tested through the three class methods below.
	 */
	public final boolean getRevocation() 
	{
		boolean result = false;
		if (((isKeyRevocation() || isSubkeyRevocation()) || isUserRevocation())) {
			result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}
	
	/**
	 * Writes nothing unless a write callback is set and the signature is read-only; the callback
	 * is installed on the entity before saving.
	 */
	protected final void save() 
	{
		if ((FOnWrite.method.code != null) && FReadOnly) {
			((TElPGPEntity) FSignature).setOnWrite(FOnWrite);
			((TElPGPEntity) FSignature).save(null, null);
		}
	}
	
	/**
	 * Requires a read callback. It unlocks the signature and clears old subpackets so loaded ones
	 * are not appended to them, then reads and locks again; if the entity load throws, FReadOnly
	 * stays false.
	 */
	protected final void load() 
	{
		if (FOnRead.method.code != null) {
			FReadOnly = false;
			FSignature.getSubpackets().clear();
			((TElPGPEntity) FSignature).setOnRead(FOnRead);
			((TElPGPEntity) FSignature).load(null, null);
			FReadOnly = true;
		}
	}
	
	/**
	 * A new signature starts writable, with hash algorithm 2 and both validation flags cleared.
	 */
	public  TElPGPSignature()
	{
		TElPGPSignature signature = this;
		signature.FOnRead = new TSBPGPReadEvent();
		signature.FOnWrite = new TSBPGPWriteEvent();
		FSignature = new TElPGPSignatureEntity();
		FTrust = new TElPGPTrust();
		FSignature.setHashAlgorithm(  ((short) 2));
		FReadOnly = false;
		FValidated = false;
		FStrictlyValid = false;
	}
	
	/**
	 * Copies Entity into a new owned entity instead of keeping the reference, then locks it; the
	 * trust object stays new and empty.
	 */
	public  TElPGPSignature(TElPGPSignatureEntity Entity)
	{
		TElPGPSignature signature = this;
		signature.FOnRead = new TSBPGPReadEvent();
		signature.FOnWrite = new TSBPGPWriteEvent();
		FSignature = new TElPGPSignatureEntity();
		FTrust = new TElPGPTrust();
		FSignature.setHashAlgorithm(  ((short) 2));
		FReadOnly = false;
		FValidated = false;
		FStrictlyValid = false;
		FSignature.assign(Entity);
		FReadOnly = true;
	}
	
	/**
	 * Source's trust and its FValidated and FStrictlyValid flags are not copied. Without
	 * CopySigMaterial, both MPIs are replaced by empty arrays and the copy stays writable; with
	 * it, the copy is locked.
	 */
	public  TElPGPSignature(TElPGPSignature Source, boolean CopySigMaterial)
	{
		super();
		TSBPGPSignatureMaterial SigMaterial = new TSBPGPSignatureMaterial();
		TElPGPSignature signature = this;
		signature.FOnRead = new TSBPGPReadEvent();
		signature.FOnWrite = new TSBPGPWriteEvent();
		FSignature = new TElPGPSignatureEntity();
		FTrust = new TElPGPTrust();
		FSignature.setHashAlgorithm(  ((short) 2));
		FReadOnly = false;
		FValidated = false;
		FStrictlyValid = false;
		FSignature.assign(Source.FSignature);
		if (!CopySigMaterial) {
			FReadOnly = false;
			SigMaterial.Value0 = new byte[0];
			SigMaterial.Value1 = new byte[0];
			FSignature.setSignatureMaterial(SigMaterial);
		}
		else
		{
			FReadOnly = true;
		}
	}
	
	/**
	 * Frees the entity and trust through one-element holder arrays because freeAndNil takes a
	 * reference holder. Each field then receives whatever freeAndNil leaves in slot 0.
	 */
	@Override
	public void Destroy() 
	{
		Object[] signatureRef = new Object[1];
		signatureRef[0] = FSignature;
		SBUtils.freeAndNil(signatureRef);
		FSignature = (TElPGPSignatureEntity) signatureRef[0];
		Object[] trustRef = new Object[1];
		trustRef[0] = FTrust;
		SBUtils.freeAndNil(trustRef);
		FTrust = (TElPGPTrust) trustRef[0];
		super.Destroy();
	}
	
	/**
	 * Source is already typed, so the instanceof test fails only for null. All state except
	 * FUseOldPackets and the callbacks is copied, including FReadOnly.
	 */
	public final void assign(TElPGPSignature Source) 
	{
		if (!(Source instanceof TElPGPSignature)) {
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		FSignature.assign(Source.FSignature);
		FTrust.assign(Source.FTrust);
		FReadOnly = Source.FReadOnly;
		FValidated = Source.FValidated;
		FStrictlyValid = Source.FStrictlyValid;
	}
	
	/**
	 * Applies the same null check as assign, then copies this object into Dest.
	 */
	public final void assignTo(TElPGPSignature Dest) 
	{
		if (!(Dest instanceof TElPGPSignature)) {
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		((TElPGPSignature) Dest).assign(this);
	}
	
	/**
	 * Unlocks so the entity can rebuild its subpackets, clears the old ones, loads and locks
	 * again. Unlike load, it needs no read callback.
	 */
	public final void loadFromStream(TElStream Stream) 
	{
		FReadOnly = false;
		FSignature.getSubpackets().clear();
		((TElPGPEntity) FSignature).loadFromStream(Stream);
		FReadOnly = true;
	}
	
	/**
	 * A writable signature is silently not written.
	 */
	public final void saveToStream(TElStream Stream) 
	{
		if (FReadOnly) {
			((TElPGPEntity) FSignature).saveToStream(Stream);
		}
	}
	
	/**
	 * Writes a version 3 one-pass signature entity built from this signature's class, algorithms
	 * and signer key ID. Nested false stores 1 and Nested true stores 0. The temporary entity is
	 * freed in finally even if saving throws.
	 */
	public final void saveOnePass(boolean Nested) 
	{
		TElPGPOnePassSignatureEntity OnePassSig = null;
		OnePassSig = null;
		// Uses the same gate as save, so a writable signature or an unset callback writes nothing.
		if ((FOnWrite.method.code != null) && FReadOnly) {
			OnePassSig = new TElPGPOnePassSignatureEntity();
			try {
				OnePassSig.setVersion(  ((byte) 3));
				OnePassSig.setSignatureClass(  ((byte) (FSignature.getSignatureClass() & 0xFF)));
				OnePassSig.setHashAlgorithm( FSignature.getHashAlgorithm());
				OnePassSig.setPublicKeyAlgorithm( FSignature.getPublicKeyAlgorithm());
				OnePassSig.setKeyID( signerKeyID());
				if (!Nested) {
					OnePassSig.setNested(  ((byte) 1));
				}
				else
				{
					OnePassSig.setNested(  ((byte) 0));
				}
				((TElPGPEntity) OnePassSig).setOnWrite(FOnWrite);
				((TElPGPEntity) OnePassSig).save(null, null);
			} finally {
				Object[] onePassRef = new Object[1];
				onePassRef[0] = OnePassSig;
				SBUtils.freeAndNil(onePassRef);
				OnePassSig = (TElPGPOnePassSignatureEntity) onePassRef[0];
			}
		}
	}
	
	/**
	 * Temporarily replaces FOnWrite with a callback bound to StreamIO's write method, then runs
	 * saveOnePass. The caller's callback is restored in finally, so an exception cannot leave the
	 * stream callback installed.
	 */
	public final void saveOnePassToStream(TElStream Stream, boolean Nested) 
	{
		TSBPGPWriteEvent OldOnWrite = new TSBPGPWriteEvent();
		TElPGPStreamIO StreamIO = null;
		StreamIO = null;
		FOnWrite.fpcDeepCopy(OldOnWrite);
		StreamIO = new TElPGPStreamIO(Stream);
		try {
			{
				// Looks up the write method by name and by its five parameter types; these must
				// match the method's signature in TElPGPStreamIO.
				TSBPGPWriteEvent temp = new TSBPGPWriteEvent(StreamIO, "write", new Class[]{TObject.class, TObject.class, byte[].class, int.class, int.class});

				temp.fpcDeepCopy(FOnWrite);
			}
			saveOnePass(Nested);
		} finally {
			((TSBPGPWriteEvent) OldOnWrite).fpcDeepCopy(FOnWrite);
			Object[] streamRef = new Object[1];
			streamRef[0] = StreamIO;
			SBUtils.freeAndNil(streamRef);
			StreamIO = (TElPGPStreamIO) streamRef[0];
		}
	}
	
	public final boolean isKeyRevocation() 
	{
		boolean result = false;
		if ((FSignature.getSignatureClass() & 0xFF) != 0x20) {
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	public final boolean isSubkeyRevocation() 
	{
		boolean result = false;
		if ((FSignature.getSignatureClass() & 0xFF) != 0x28) {
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	public final boolean isUserRevocation() 
	{
		boolean result = false;
		if ((FSignature.getSignatureClass() & 0xFF) != 0x30) {
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * True only for classes 0x00 and 0x01; any class from 0x02 up returns false.
	 */
	public final boolean isDocumentSignature() 
	{
		boolean result = false;
		if ((FSignature.getSignatureClass() & 0xFF) >= 0x02) {
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	public final boolean isStandalone() 
	{
		boolean result = false;
		if ((FSignature.getSignatureClass() & 0xFF) != 0x02) {
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Tests the inclusive range 0x10 to 0x13, the same classes getCertificationType maps.
	 */
	public final boolean isUserCertification() 
	{
		boolean result = false;
		if (((FSignature.getSignatureClass() & 0xFF) < 0x10) || ((FSignature.getSignatureClass() & 0xFF) > 0x13)) {
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	public final boolean isSubkeyBinding() 
	{
		boolean result = false;
		if ((FSignature.getSignatureClass() & 0xFF) != 0x18) {
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	public final boolean isDirectKeySignature() 
	{
		boolean result = false;
		if ((FSignature.getSignatureClass() & 0xFF) != 0x1f) {
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	public final boolean isTimestampSignature() 
	{
		boolean result = false;
		if ((FSignature.getSignatureClass() & 0xFF) != 0x40) {
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Always returns a new 8-byte array. A writable signature gets zeros. A read-only one copies
	 * from the entity for versions 2 and 3, or from the first issuer subpacket for version 4, with
	 * zeros when that subpacket is missing; other versions throw.
	 */
	public final byte[] signerKeyID() 
	{
		byte[] result = new byte[8];
		TElPGPIssuerKeyIDSignatureSubpacket Subpacket = null;
		Subpacket = null;
		if (!FReadOnly) {
			system.fillchar(result, 8, ((byte) 0));
		}
		else
		{
			switch (FSignature.getVersion() & 0xFF) {
				case 3:
				case 2:
					system.fpc_copy_shallow_array((byte[]) FSignature.getKeyID(), result, -1, -1);
					break;
				case 4:
					Subpacket = (TElPGPIssuerKeyIDSignatureSubpacket)  getExtensionByType(TSBPGPSignatureExtension.seIssuerKeyID, 0);
					if (Subpacket == null) {
						system.fillchar(result, 8, ((byte) 0));
					}
					else
					{
						system.fpc_copy_shallow_array((byte[]) Subpacket.getKeyID(), result, -1, -1);
						Subpacket = null;
					}
					break;
				default:
					throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
			}
		}
		return result;
	}
	
	public final int addExtension(TSBPGPSignatureExtension ExtType, boolean Hashed, boolean Critical) 
	{
		int result = 0;
		TElPGPSignatureSubpacket Subpacket = null;
		// Allowed when writable; on a read-only signature, only unhashed subpackets may be added,
		// since they do not change the signed data.
		if (!FReadOnly || !Hashed) {
			result = -1;
			Subpacket = null;
			// The extension's ordinal picks the subpacket class. Ordinal 0 or any value not listed
			// creates nothing, so the method returns -1.
			switch (ExtType.fpcOrdinal()) {
				case 1:
					Subpacket = new TElPGPCreationTimeSignatureSubpacket();
					break;
				case 2:
					Subpacket = new TElPGPExpirationTimeSignatureSubpacket();
					break;
				case 3:
					Subpacket = new TElPGPExportableCertificationSignatureSubpacket();
					break;
				case 4:
					Subpacket = new TElPGPTrustSignatureSubpacket();
					break;
				case 5:
					Subpacket = new TElPGPRegularExpressionSignatureSubpacket();
					break;
				case 6:
					Subpacket = new TElPGPRevocableSignatureSubpacket();
					break;
				case 7:
					Subpacket = new TElPGPKeyExpirationTimeSignatureSubpacket();
					break;
				case 8:
					Subpacket = new TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket();
					break;
				case 9:
					Subpacket = new TElPGPRevocationKeySignatureSubpacket();
					break;
				case 10:
					Subpacket = new TElPGPIssuerKeyIDSignatureSubpacket();
					break;
				case 11:
					Subpacket = new TElPGPNotationDataSignatureSubpacket();
					break;
				case 12:
					Subpacket = new TElPGPPreferredHashAlgorithmsSignatureSubpacket();
					break;
				case 13:
					Subpacket = new TElPGPPreferredCompressionAlgorithmsSignatureSubpacket();
					break;
				case 14:
					Subpacket = new TElPGPKeyServerPreferencesSignatureSubpacket();
					break;
				case 15:
					Subpacket = new TElPGPPreferredKeyServerSignatureSubpacket();
					break;
				case 16:
					Subpacket = new TElPGPPrimaryUserIDSignatureSubpacket();
					break;
				case 17:
					Subpacket = new TElPGPPolicyURLSignatureSubpacket();
					break;
				case 18:
					Subpacket = new TElPGPKeyFlagsSignatureSubpacket();
					break;
				case 19:
					Subpacket = new TElPGPSignersUserIDSignatureSubpacket();
					break;
				case 20:
					Subpacket = new TElPGPReasonForRevocationSignatureSubpacket();
					break;
				case 21:
					Subpacket = new TElPGPFeaturesSignatureSubpacket();
					break;
				case 22:
					Subpacket = new TElPGPTargetSignatureSubpacket();
					break;
				case 23:
					Subpacket = new TElPGPEmbeddedSignatureSignatureSubpacket();
					break;
				case 24:
					Subpacket = new TElPGPX509SignatureSubpacket();
					break;
			}
			if (Subpacket != null) {
				Subpacket.setHashed(Hashed);
				Subpacket.setCritical(Critical);
				// Returns the subpacket's position in the full list, which getExtensions and
				// removeExtension(int) accept.
				result = FSignature.getSubpackets().add(Subpacket);
				Subpacket = null;
			}
		}
		else
		{
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
		return result;
	}
	
	/**
	 * Throws only when the target exists, is hashed and the signature is read-only. Removing an
	 * unhashed one from a read-only signature is allowed, and a type with no subpacket code
	 * returns false.
	 */
	public final boolean removeExtension(TSBPGPSignatureExtension ExtType, int Index) 
	{
		boolean result = false;
		int ExtCode = 0;
		TElPGPSignatureSubpacket Subpacket = null;
		ExtCode = 0;
		Subpacket = null;
		Subpacket = getExtensionByType(ExtType, Index);
		if ((Subpacket != null) && FReadOnly && Subpacket.getHashed()) {
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
		ExtCode = (int) (SBPGPUtils.getSigSubpktTypeByExtension(ExtType) & 0xFF);
		if (ExtCode <= 0) {
			result = false;
		}
		else
		{
			result = FSignature.getSubpackets().removeSubpacket(  ((byte) ExtCode), Index);
		}
		return result;
	}
	
	/**
	 * Index is a position in the full list, as with getExtensions, not a per-type index.
	 */
	public final boolean removeExtension(int Index) 
	{
		boolean result = false;
		TElPGPSignatureSubpacket Subpacket = null;
		Subpacket = null;
		Subpacket = getExtensions(Index);
		if ((Subpacket != null) && FReadOnly && Subpacket.getHashed()) {
			throw new EElPGPInvalidSignatureException("Signature is in read-only state");
		}
		result = FSignature.getSubpackets().removeSubpacketByIndex(Index);
		return result;
	}
	
	/**
	 * Index counts only subpackets of the given type; callers in this class treat a null result as
	 * absent.
	 */
	public final TElPGPSignatureSubpacket getExtensionByType(TSBPGPSignatureExtension ExtType, int Index) 
	{
		TElPGPSignatureSubpacket result = null;
		int ExtCode = 0;
		ExtCode = 0;
		ExtCode = (int) (SBPGPUtils.getSigSubpktTypeByExtension(ExtType) & 0xFF);
		result = FSignature.getSubpackets().getSubpacket(  ((byte) ExtCode), Index);
		return result;
	}
	
	/**
	 * Ordinal 0 counts every entry in the list. Any other type counts entries whose subpacket type
	 * equals the mapped code, skipping null entries. Example: two creation-time subpackets and one
	 * regexp subpacket give 2 for seCreationTime and 3 for ordinal 0.
	 */
	public final int getExtensionCount(TSBPGPSignatureExtension ExtType) 
	{
		int result = 0;
		int ExtCode = 0;
		int Index = 0;
		ExtCode = 0;
		Index = 0;
		if (ExtType.fpcOrdinal() != 0) {
			ExtCode = (int) (SBPGPUtils.getSigSubpktTypeByExtension(ExtType) & 0xFF);
			result = 0;
			for(int Indexl2 = 0, stop2 = ((ArrayList) FSignature.getSubpackets()).getCount() - 1; Indexl2 <= stop2; Indexl2 += 1) {
				Index = Indexl2;
				if (((ArrayList) FSignature.getSubpackets()).getItem(Index) != null) {
					if ((((TElPGPSignatureSubpacket) ((ArrayList) FSignature.getSubpackets()).getItem(Index)).getSubpacketType() & 0xFF) == ExtCode) {
						result++;
					}
				}
			}
		}
		else
		{
			result = ((ArrayList) FSignature.getSubpackets()).getCount();
		}
		return result;
	}
	
	/**
	 * Ignores FReadOnly, so it also empties the hashed subpackets of a locked signature.
	 */
	public final void clearExtensions() 
	{
		FSignature.getSubpackets().clear();
	}
	
	public boolean getUseOldPackets() 
	{
		boolean result = false;
		result = FUseOldPackets;
		return result;
	}
	
	public boolean getValidated() 
	{
		boolean result = false;
		result = FValidated;
		return result;
	}
	
	public void setValidated(boolean value) 
	{
		FValidated = value;
	}
	
	public boolean getStrictlyValid() 
	{
		boolean result = false;
		result = FStrictlyValid;
		return result;
	}
	
	public void setStrictlyValid(boolean value) 
	{
		FStrictlyValid = value;
	}
	
	public TElPGPTrust getTrust() 
	{
		TElPGPTrust result = null;
		result = FTrust;
		return result;
	}
	
	public static TElPGPSignature create__fpcvirtualclassmethod__(Class c) 
	{
		TElPGPSignature result = null;
		TElPGPSignature Self = null;
		Self = new TElPGPSignature();
		result = Self;
		return result;
	}
	
	/**
	 * Binds a method wrapper to create__fpcvirtualclassmethod__, found by name and argument types
	 * with c as the instance, then invokes it. The shown implementation always builds a plain
	 * TElPGPSignature.
	 */
	public static TElPGPSignature create(Class c) 
	{
		__fpc_virtualclassmethod_pv_t257 __virtualclassmethod_pv = new __fpc_virtualclassmethod_pv_t257();
		TElPGPSignature result = null;
		{
			__fpc_virtualclassmethod_pv_t257 temp = new __fpc_virtualclassmethod_pv_t257(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class});

			temp.fpcDeepCopy(__virtualclassmethod_pv);
		}
		result = __virtualclassmethod_pv.invoke();
		return result;
	}
	
	public static TElPGPSignature create__fpcvirtualclassmethod__(Class<? extends TElPGPSignature> c, TElPGPSignatureEntity Entity) 
	{
		TElPGPSignature result = null;
		TElPGPSignature Self = null;
		Self = new TElPGPSignature(Entity);
		result = Self;
		return result;
	}
	
	/**
	 * Follows the same pattern, passing Entity through to the constructor that wraps an existing
	 * entity.
	 */
	public static TElPGPSignature create(Class<? extends TElPGPSignature> c, TElPGPSignatureEntity Entity) 
	{
		__fpc_virtualclassmethod_pv_t267 __virtualclassmethod_pv = new __fpc_virtualclassmethod_pv_t267();
		TElPGPSignature result = null;
		{
			__fpc_virtualclassmethod_pv_t267 temp = new __fpc_virtualclassmethod_pv_t267(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, TElPGPSignatureEntity.class});

			temp.fpcDeepCopy(__virtualclassmethod_pv);
		}
		result = __virtualclassmethod_pv.invoke(Entity);
		return result;
	}
	
	/**
	 * Wrapper whose invoke passes no arguments and casts the returned object.
	 */
	private final static class __fpc_virtualclassmethod_pv_t257 extends FpcBaseProcVarType
	{
	
		public  __fpc_virtualclassmethod_pv_t257(Object inst, String methodName,  /* array of */ Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
	
		public  __fpc_virtualclassmethod_pv_t257(TMethod meth)
		{
			super(meth);
		}
	
		public  __fpc_virtualclassmethod_pv_t257()
		{
			super();
		}
	
		public final TElPGPSignature invoke()
		{
			TElPGPSignature result = null;
			Object[] args = new Object[0];
			result = (TElPGPSignature) invokeObjectFunc(args);
			return result;
		}
	
	};
	
	/**
	 * Wrapper whose invoke forwards the entity as its only argument.
	 */
	private final static class __fpc_virtualclassmethod_pv_t267 extends FpcBaseProcVarType
	{
	
		public  __fpc_virtualclassmethod_pv_t267(Object inst, String methodName,  /* array of */ Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
	
		public  __fpc_virtualclassmethod_pv_t267(TMethod meth)
		{
			super(meth);
		}
	
		public  __fpc_virtualclassmethod_pv_t267()
		{
			super();
		}
	
		public final TElPGPSignature invoke(TElPGPSignatureEntity Entity)
		{
			TElPGPSignature result = null;
			Object[] args = new Object[1];
			args[0] = Entity;
			result = (TElPGPSignature) invokeObjectFunc(args);
			return result;
		}
	
	};
	
	/**
	 * Runs the empty initialiser once, when the class is loaded.
	 */
	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	public  static void fpc_init_typed_consts_helper()
	{
	}

}
