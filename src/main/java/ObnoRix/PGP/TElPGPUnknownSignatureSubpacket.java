package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

/**
 * Signature subpacket of a type the library does not know (such as the issuer fingerprint,
 * type 33). Its type and body are kept as read and written back unchanged, so the hashed area of
 * a loaded signature still hashes as its maker hashed it.
 */
public class TElPGPUnknownSignatureSubpacket extends TElPGPSignatureSubpacket
{
	byte FType;
	byte[] FData = new byte[0];

	public TElPGPUnknownSignatureSubpacket(byte Type)
	{
		super();
		FType = Type;
	}

	byte getPacketType()
	{
		return FType;
	}

	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		FData = new byte[Size];
		SBUtils.sbMove(Buffer, 0, FData, 0, Size);
	}

	/**
	 * Two-pass sizing: an empty or too small buffer only reports the needed size.
	 */
	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		if (((Buffer[0] != null) ? Buffer[0].length : 0) == 0 || Size[0] < FData.length)
		{
			Size[0] = FData.length;
			return;
		}
		SBUtils.sbMove(FData, 0, Buffer[0], 0, FData.length);
		Size[0] = FData.length;
	}

	@Override
	public void assign(org.freepascal.rtl.TObject Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElPGPUnknownSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		FType = ((TElPGPUnknownSignatureSubpacket)Source).FType;
		FData = SBUtils.cloneArray(((TElPGPUnknownSignatureSubpacket)Source).FData);
	}
}
