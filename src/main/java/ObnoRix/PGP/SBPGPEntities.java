/*
 * Maps a one-byte PGP packet tag to a new entity object of the matching class. It also copies an
 * entity by creating a new one for the source's packet type and assigning the source into it.
 * createEntity returns null for tags it does not map, and cloneEntity builds on createEntity.
 */
package ObnoRix.PGP;

public final class SBPGPEntities
{
	public static final short rrNoReason = 0;
	public static final short rrKeySuperseded = 1;
	public static final short rrKeyCompromised = 2;
	public static final short rrKeyRetired = 3;
	public static final short rrUserIDNotValid = 4;
	public static final int SB_PGP_BLOCK_SIZE = 65536;
	public static final byte SB_PGP_PACKET_BLOCK_BASE_SIZE = 13;
	public static final short SB_PGP_PACKET_BLOCK_SIZE = 8192;

	/**
	 * Tags 5 and 7 both yield a secret key entity, 6 and 14 a public key entity, and 9 and 18 a
	 * symmetrically encrypted entity; each call returns a new object.
	 */
	public static final TElPGPEntity createEntity(byte b)
	{
		// Masking makes the tag unsigned, so (byte)0xD2 becomes 210 rather than -46.
		short PktType = (short) (b & 0xff);
		TElPGPEntity result = null;
		short tagType = PktType;
		// Each step subtracts the gap to the next packet tag and tests what is left
		if (tagType >= 1)
		{
			short tagCopy = tagType;
			int left1 = tagType - 1 & 0xff;
			if (tagCopy == 1)
			{
				result = new TElPGPPublicKeyEncryptedSessionKeyEntity();
				return result;
			}
			int check1 = left1;
			int left2 = left1 - 1 & 0xff;
			if (check1 == 1)
			{
				result = new TElPGPSignatureEntity();
				return result;
			}
			int check2 = left2;
			int left3 = left2 - 1 & 0xff;
			if (check2 == 1)
			{
				result = new TElPGPSymmetricKeyEncryptedSessionKeyEntity();
				return result;
			}
			int check3 = left3;
			int left4 = left3 - 1 & 0xff;
			if (check3 == 1)
			{
				result = new TElPGPOnePassSignatureEntity();
				return result;
			}
			int check4 = left4;
			int left5 = left4 - 1 & 0xff;
			if (check4 == 1)
			{
				result = new TElPGPSecretKeyEntity();
				return result;
			}
			int check5 = left5;
			int left6 = left5 - 1 & 0xff;
			if (check5 == 1)
			{
				result = new TElPGPPublicKeyEntity();
				return result;
			}
			int check6 = left6;
			int left7 = left6 - 1 & 0xff;
			if (check6 == 1)
			{
				result = new TElPGPSecretKeyEntity();
				return result;
			}
			int check7 = left7;
			int left8 = left7 - 1 & 0xff;
			if (check7 == 1)
			{
				result = new TElPGPCompressed();
				return result;
			}
			int check8 = left8;
			int left9 = left8 - 1 & 0xff;
			if (check8 == 1)
			{
				result = new TElPGPSymmetricallyEncrypted();
				return result;
			}
			int check9 = left9;
			// Subtracting 2 skips tag 10, so tag 11 gives a literal entity.
			int left10 = left9 - 2 & 0xff;
			if (check9 == 2)
			{
				result = new TElPGPLiteral();
				return result;
			}
			int check10 = left10;
			int left11 = left10 - 1 & 0xff;
			if (check10 == 1)
			{
				result = new TElPGPTrustEntity();
				return result;
			}
			int check11 = left11;
			int left12 = left11 - 1 & 0xff;
			if (check11 == 1)
			{
				result = new TElPGPUserIDEntity();
				return result;
			}
			int check12 = left12;
			int left13 = left12 - 1 & 0xff;
			if (check12 == 1)
			{
				result = new TElPGPPublicKeyEntity();
				return result;
			}
			int check13 = left13;
			// Subtracting 3 skips tags 15 and 16; tag 17 leaves 3 here.
			int left14 = left13 - 3 & 0xff;
			if (check13 == 3)
			{
				result = new TElPGPUserAttrEntity();
				return result;
			}
			int check14 = left14;
			int left15 = left14 - 1 & 0xff;
			if (check14 == 1)
			{
				result = new TElPGPSymmetricallyEncrypted();
				return result;
			}
		}
		// Reached for tags 0, 10, 15, 16 and 19 or above; for tag 10 the remainder wraps through &
		// 0xff to 255, so no later test matches.
		result = null;
		return result;
	}

	public static final TElPGPEntity cloneEntity(TElPGPEntity Entity)
	{
		Object o = null;
		// The packet type picks the concrete class, then assign copies the source's state into the
		// new object.
		TElPGPEntity result = createEntity((byte) (Entity.FPacketType & 0xff));
		result.assign(Entity);
		return result;
	}

}
