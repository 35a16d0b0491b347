/*
 * Static helpers for OpenPGP data: multi-precision integers with a two-byte bit-length prefix,
 * packet header sizes and length encoding, CRC-24 and byte checksums, base64 quartets, PKCS#1 v1.5
 * block padding, and conversion between PGP algorithm numbers, the library's own identifiers and
 * display names. A second group detects the text encoding of a message, converts 16- and 32-bit
 * text to UTF-8 and looks for the cleartext marker at its start. Results often come back through
 * one-element arrays used as reference parameters (Dest[0], OutSize[0], ResSize[0]). Several
 * writers follow a size-query pattern: when the output is empty or too small, the buffer is left
 * alone and the needed size is reported. Shared state is limited to the lookup tables built in the
 * static block, the public charset name read by encodePassword and the counter bumped by
 * tickCounter.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElRandom;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TLInt;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import java.security.SecureRandom;
import java.util.Date;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public final class SBPGPUtils {
	/**
	 * The result comes straight from SBUtils.utcNow with no conversion.
	 */
	public static final Date utcTime() {

		Object o = null;
		Date result = SBUtils.utcNow();
		return result;
	}

	/**
	 * Treats the 32-bit value as unsigned seconds since the epoch. The mask keeps values with the
	 * top bit set positive, so -1 becomes 4294967295 seconds instead of one second before 1970;
	 * the product is then scaled to Date's milliseconds.
	 */
	public static final Date timestampToDateTime(int Timestamp) {
		Object o = null;
		Date result = new Date(((long) Timestamp & 0xFFFFFFFFL) * 1000L);
		return result;
	}

	/**
	 * Reverses timestampToDateTime. Dividing the milliseconds by 1000 truncates toward zero, and
	 * the cast keeps the low 32 bits. Instants from 2^31 to 2^32 seconds come out negative but
	 * read back correctly through timestampToDateTime's unsigned mask. Instants before the epoch
	 * also come out negative and read back as far-future times.
	 */
	public static final int dateTimeToTimestamp(Date DateTime) {
		final int result;
		result = (int) ((long) (DateTime.getTime()) / 1000);
		return result;
	}

	/**
	 * Parses one MPI at Buffer[Index] into Dest[0] and returns the bytes consumed, prefix
	 * included. The first two bytes hold the length in bits, big-endian, and the byte count is
	 * that length rounded up. Example: 00 09 01 FF is 9 bits, (9+7)>>>3 = 2 bytes, so 01 FF is
	 * read and 4 is returned. Size is the number of readable bytes from Index. Input that is too
	 * short throws EElPGPInvalidDataException before any read beyond it.
	 */
	public static final int readMPInt(byte[] Buffer, int Index, int Size, TLInt[] Dest) {
		int result = 0;
		byte[] TmpBuf = new byte[0];
		int MPILen = 0;

		if (Size < 2)
			throw new EElPGPInvalidDataException("Invalid multi-precision integer");

		// A length of bits
		MPILen = (((Buffer[Index] & 0xFF) << 8) | (Buffer[Index + 1] & 0xFF));
		// Find length in bytes
		MPILen = ((MPILen + 7) >>> 3); // ShiftRight
		Index += 2;
		Size -= 2;

		if (MPILen > Size)
			throw new EElPGPInvalidDataException("Invalid multi-precision integer");
		else {
			try {
				TmpBuf = new byte[MPILen];
				SBUtils.sbMove(Buffer, Index, TmpBuf, 0, MPILen);
				// The TLInt goes through a one-element array, so whatever pointerToLInt leaves in
				// slot 0 reaches Dest[0].
				TLInt[] tlis = new TLInt[1];
				tlis[0] = Dest[0];
				SBUtils.pointerToLInt(tlis, TmpBuf);
				Dest[0] = tlis[0];
				result = MPILen + 2;
			} finally {
				TmpBuf = new byte[0];
			}
		}

		return result;
	}

	/**
	 * Serializes Src in the same format readMPInt reads. Bits comes from lBitCount, and
	 * BytesNeeded is the body length rounded up plus the two prefix bytes: 9 bits gives (9+7)>>>3
	 * + 2 = 4. A zero value gives Bits 0 and the two bytes 00 00.
	 */
	public static final byte[] writeMPInt(TLInt Src) {
		byte[] result = new byte[0];
		byte[] TmpBuf = new byte[0];
		int Size, Bits, BytesNeeded;

		try {
			Bits = SBMath.lBitCount(Src);
			BytesNeeded = ((Bits + 7) >>> 3) + 2; // ShiftRight
			result = new byte[BytesNeeded];
			// The scratch buffer gets four bytes per unit of Src.Length. lIntToPointer reports the
			// size it used through sizeRef, and the copy offset below is computed from that
			// returned size.
			Size = Src.Length << 2;
			TmpBuf = new byte[Size]; // in bytes
			byte[][] bufRef = new byte[1][];
			bufRef[0] = TmpBuf;
			int[] sizeRef = new int[1];
			sizeRef[0] = Size;

			SBUtils.lIntToPointer(Src, bufRef, sizeRef);
			TmpBuf = bufRef[0];
			Size = sizeRef[0];
			// Copies only the last BytesNeeded-2 bytes of the filled buffer, so the leading bytes
			// beyond the bit count are dropped.
			SBUtils.sbMove(TmpBuf, Size - BytesNeeded + 2, result, 2, BytesNeeded - 2);
			// The prefix holds the bit count, not the byte count, high byte first. Counts above
			// 65535 lose their upper bits here.
			result[0] = (byte) ((Bits >>> 8) & 0xFF);
			result[1] = (byte) (Bits & 0xFF);
		} finally {
			TmpBuf = new byte[0];
		}

		return result;
	}

	/**
	 * Builds an MPI from a big-endian magnitude without going through TLInt. Leading zero bytes
	 * are skipped, the rest is copied after a two-byte slot, and mpIntBitCount measures the copied
	 * body to fill that slot. Example: 00 01 80 drops one zero, and the body 01 80 is 9 bits,
	 * giving 00 09 01 80. Null, empty or all-zero input yields the two bytes 00 00.
	 */
	public static final byte[] writeMPInt2(byte[] Src) {
		byte[] result = new byte[0];
		int Len, I, C;

		if (((Src != null) ? Src.length : 0) == 0)
			I = 0;
		else {
			C = (Src != null) ? Src.length : 0;
			I = 0;
			while (I < C) {
				if ((Src[I] & 0xFF) == 0)
					I++;
				else
					break;
			}
		}

		result = new byte[(((Src != null) ? Src.length : 0) + 2 - I)];
		if (((Src != null) ? Src.length : 0) == 0) {
			result[0] = 0;
			result[1] = 0;
		} else {
			SBUtils.sbMove(Src, I, result, 2, (((Src != null) ? Src.length : 0) - I));
			Len = mpIntBitCount(result);
			result[0] = (byte) ((Len >>> 8) & 0xFF);
			result[1] = (byte) (Len & 0xFF);
		}
		return result;
	}

	/**
	 * Returns how many bytes the packet header at Buffer[Index] occupies, tag byte included,
	 * without decoding the length value. Bit 0x40 of the tag byte selects the new format, whose
	 * size depends on the first length byte. The old format takes its size from the two low bits
	 * of the tag. Size must be at least 1, and at least 2 for the new format.
	 */
	public static final int getPGPPacketHeaderSize(byte[] Buffer, int Index, int Size) {
		int result = 0;

		if (Size < 1)
			throw new EElPGPInvalidDataException("Invalid parameter");
		else if (((Buffer[Index] & 0xFF) & 0x40) == 0) {
			// old packet format: length type in the two low bits
			switch ((Buffer[Index] & 0xFF) & 3) {
			// Old-format length types 0, 1 and 2 carry 1, 2 and 4 length bytes after the tag. Type
			// 3 has no length field, so the header is the tag byte alone.
			case 0:
				result = 2;
				break;
			case 1:
				result = 3;
				break;
			case 2:
				result = 5;
				break;
			case 3:
				result = 1;
				break;
			}
		} else {
			if (Size < 2)
				throw new EElPGPInvalidDataException("Invalid parameter");
			// New-format first length byte: below 192 it is the whole length (header 2), 192..223
			// starts a two-byte length (header 3), and 255 is followed by four length bytes
			// (header 6). Values 224..254 are likewise a single length byte, so they also give 2.
			if ((Buffer[Index + 1] & 0xFF) < 192)
				result = 2;
			else if ((Buffer[Index + 1] & 0xFF) <= 223)
				result = 3;
			else if ((Buffer[Index + 1] & 0xFF) < 255)
				result = 2;
			else if ((Buffer[Index + 1] & 0xFF) == 255)
				result = 6;
		}

		return result;
	}

	/**
	 * Maps a TSBPGPSignatureExtension ordinal to a subpacket type number through a fixed table.
	 * Ordinal 0, and any ordinal without a case, returns 0. The value is carried in a short and
	 * narrowed to byte, and every listed value (at most 100) fits.
	 */
	public static final byte getSigSubpktTypeByExtension(TSBPGPSignatureExtension ExtType) {
		short result = 0;

		switch (ExtType.fpcOrdinal()) {
		case 1:
			result = 2;
			break;
		case 2:
			result = 3;
			break;
		case 3:
			result = 4;
			break;
		case 4:
			result = 5;
			break;
		case 5:
			result = 6;
			break;
		case 6:
			result = 7;
			break;
		case 7:
			result = 9;
			break;
		case 8:
			result = 11;
			break;
		case 9:
			result = 12;
			break;
		case 10:
			result = 16;
			break;
		case 11:
			result = 20;
			break;
		case 12:
			result = 21;
			break;
		case 13:
			result = 22;
			break;
		case 14:
			result = 23;
			break;
		case 15:
			result = 24;
			break;
		case 16:
			result = 25;
			break;
		case 17:
			result = 26;
			break;
		case 18:
			result = 27;
			break;
		case 19:
			result = 28;
			break;
		case 20:
			result = 29;
			break;
		case 21:
			result = 30;
			break;
		case 22:
			result = 31;
			break;
		case 23:
			result = 32;
			break;
		case 24:
			result = 100;
			break;
		}

		return (byte) result;
	}

	/**
	 * Encodes Size as a new-format length of 1, 2 or 5 bytes and always sets ResSize[0] to the
	 * number of bytes needed. XOR with 0x80000000 turns both comparisons into unsigned ones, so a
	 * negative Size takes the 5-byte branch. Bytes are copied only when the incoming ResSize[0] is
	 * at least that count and Buffer[0] is non-empty. Passing 0 therefore just queries the length.
	 */
	public static final void writeSizeInt(int Size, byte[][] Buffer, int[] ResSize) {
		byte[] Buf = new byte[5];
		int WrBytes;

		WrBytes = 0;
		if (((Size ^ 0x80000000) < (0xC0 ^ 0x80000000)))
		// Size < 0xC0
		{
			Buf[0] = (byte) (Size & 0xFF);
			WrBytes = 1;
		} else if (((Size ^ 0x80000000) < (0x20C0 ^ 0x80000000)))
		// Size < 0x20C0
		{
			// The two-byte form stores Size-192, split into 0xC0 | high part and a low byte.
			// Example: 1000-192 = 808 = 0x328 gives C3 28, and a reader rebuilds ((0xC3-192)<<8) +
			// 0x28 + 192 = 1000. The bound 0x20C0 keeps the high part at most 0x1F, so the first
			// byte stays within 0xC0..0xDF.
			Buf[0] = (byte) (((((int) ((((Size & 0xFFFFFFFFL) - 192) >>> 8))) & 0xFF) | 0xC0) & 0xFF);
			Buf[1] = (byte) ((Size - 192) & 0xFF);
			WrBytes = 2;
		} else {
			// The five-byte form is the marker 0xFF followed by Size in big-endian order.
			Buf[0] = (byte) 0xFF;
			Buf[1] = (byte) ((Size >>> 24) & 0xFF);
			Buf[2] = (byte) ((Size >>> 16) & 0xFF);
			Buf[3] = (byte) ((Size >>> 8) & 0xFF);
			Buf[4] = (byte) (Size & 0xFF);
			WrBytes = 5;
		}

		if (ResSize[0] >= WrBytes) {
			if (!(Buffer[0] == null))
				if (((Buffer[0] != null) ? Buffer[0].length : 0) != 0)
					SBUtils.sbMove(Buf, 0, Buffer[0], 0, WrBytes);
		}

		ResSize[0] = WrBytes;
	}

	/**
	 * Reads the MPI at the start of Src and writes its value into Dest[0] through lIntToPointer.
	 * This happens only when OutSize[0] is at least four bytes per unit of the TLInt's Length.
	 * Otherwise Dest is untouched and OutSize[0] receives that required size, so the caller can
	 * allocate and call again. Parse errors from readMPInt propagate.
	 */
	public static final void mpIntToByteArray(byte[] Src, byte[][] Dest, int[] OutSize) {
		Object o = null;
		TLInt LInt = new TLInt();

		TLInt[] lintRef = new TLInt[1];
		lintRef[0] = LInt;
		readMPInt(Src, 0, (Src != null) ? Src.length : 0, lintRef);
		LInt = lintRef[0];
		if ((LInt.Length << 2) <= OutSize[0]) {
			byte[][] bufRef = new byte[1][];
			bufRef[0] = Dest[0];
			int[] sizeRef = new int[1];
			sizeRef[0] = OutSize[0];

			SBUtils.lIntToPointer(LInt, bufRef, sizeRef);
			Dest[0] = bufRef[0];
			OutSize[0] = sizeRef[0];
		} else
			OutSize[0] = LInt.Length << 2;
	}

	/**
	 * Accepts hash ids 1..3 and 8..14, the set that translateMDAlgorithmFromPGP, addPKCS1Prefix
	 * and hashAlg2Str handle. Each ((x - lo) ^ 0x80000000) >= (n ^ 0x80000000) is an unsigned test
	 * for x outside lo..lo+n-1. Values below lo wrap to large unsigned numbers and count as
	 * outside.
	 */
	public static final boolean isCorrectHashAlgorithm(int Algorithm) {
		boolean result = false;

		if ((((Algorithm - 1) ^ 0x80000000) >= (3 ^ 0x80000000)) && ((Algorithm - 8) ^ 0x80000000) >= (7 ^ 0x80000000))
			result = false;
		else
			result = true;

		return result;
	}

	/**
	 * Uses the same unsigned range test to accept 0..4 and 7..10, exactly the ids that
	 * translateSKAlgorithmFromPGP, skGetBlockSize and skGetKeySize accept.
	 */
	public static final boolean isCorrectSymmetricAlgorithm(int Algorithm) {
		boolean result = false;

		if ((((Algorithm) ^ 0x80000000) >= (5 ^ 0x80000000)) && ((Algorithm - 7) ^ 0x80000000) >= (4 ^ 0x80000000))
			result = false;
		else
			result = true;

		return result;
	}

	/**
	 * True for 1, 3, 17, 19 and 20, the same set as isPublicKeySigningAlgorithm. By pkAlg2Str's
	 * names these are RSA, RSA sign-only, DSA, ECDSA and Elgamal.
	 */
	public static final boolean algorithmCanSign(int Algorithm) {
		boolean result = false;

		switch (Algorithm) {
		case 1:
		case 3:
		case 17:
		case 19:
		case 20:
			result = true;
			break;
		default:
			result = false;
			break;
		}

		return result;
	}

	/**
	 * Accepts 1, 2, 16 and 20. Unlike isPublicKeyEncryptionAlgorithm, it leaves out 18, which
	 * pkAlg2Str names ECDH.
	 */
	public static final boolean algorithmCanEncrypt(int Algorithm) {
		boolean result = false;

		if ((((Algorithm - 1) ^ 0x80000000) >= (2 ^ 0x80000000)) && ((Algorithm) != 16) && ((Algorithm) != 20))
			result = false;
		else
			result = true;

		return result;
	}

	/**
	 * Converts a PGP hash id to the library's internal identifier, and translateMDAlgorithmToPGP
	 * is its exact inverse over the same ten ids. Any other id throws
	 * EElPGPUnsupportedAlgorithmException instead of returning a sentinel.
	 */
	public static final int translateMDAlgorithmFromPGP(int Algorithm) {
		final int result;

		switch (Algorithm) {
		case 1:
			result = 28930;
			break;
		case 2:
			result = 28929;
			break;
		case 3:
			result = 28937;
			break;
		case 8:
			result = 28932;
			break;
		case 9:
			result = 28933;
			break;
		case 10:
			result = 28934;
			break;
		case 11:
			result = 28935;
			break;
		case 12:
			result = 28946;
			break;
		case 13:
			result = 28944;
			break;
		case 14:
			result = 28945;
			break;
		default:
			throw new EElPGPUnsupportedAlgorithmException("Unsupported hash algorithm");
		}

		return result;
	}

	/**
	 * Maps each internal identifier produced by translateMDAlgorithmFromPGP back to its PGP id,
	 * and throws for anything else.
	 */
	public static final int translateMDAlgorithmToPGP(int Algorithm) {
		final int result;

		switch (Algorithm) {
		case 28929:
			result = 2;
			break;
		case 28930:
			result = 1;
			break;
		case 28932:
			result = 8;
			break;
		case 28933:
			result = 9;
			break;
		case 28934:
			result = 10;
			break;
		case 28935:
			result = 11;
			break;
		case 28937:
			result = 3;
			break;
		case 28944:
			result = 13;
			break;
		case 28945:
			result = 14;
			break;
		case 28946:
			result = 12;
			break;
		default:
			throw new EElPGPUnsupportedAlgorithmException("Unsupported hash algorithm");
		}

		return result;
	}

	/**
	 * Converts a PGP symmetric id to the identifier passed to createInstance, and
	 * translateSKAlgorithmToPGP undoes it for all nine ids. Id 0 is mapped too; skGetBlockSize and
	 * skGetKeySize give it size 0. symmetricInitialize selects its cipher through this method, so
	 * an unsupported id fails here with EElPGPUnsupportedAlgorithmException.
	 */
	public static final int translateSKAlgorithmFromPGP(int Algorithm) {
		final int result;

		switch (Algorithm) {
		case 0:
			result = 28682;
			break;
		case 1:
			result = 28692;
			break;
		case 2:
			result = 28675;
			break;
		case 3:
			result = 28691;
			break;
		case 4:
			result = 28688;
			break;
		case 7:
			result = 28677;
			break;
		case 8:
			result = 28678;
			break;
		case 9:
			result = 28679;
			break;
		case 10:
			result = 28696;
			break;
		default:
			throw new EElPGPUnsupportedAlgorithmException("Unsupported symmetric algorithm");
		}

		return result;
	}

	/**
	 * Inverse of translateSKAlgorithmFromPGP over the same nine identifiers.
	 */
	public static final int translateSKAlgorithmToPGP(int Algorithm) {
		final int result;

		switch (Algorithm) {
		case 28675:
			result = 2;
			break;
		case 28677:
			result = 7;
			break;
		case 28678:
			result = 8;
			break;
		case 28679:
			result = 9;
			break;
		case 28682:
			result = 0;
			break;
		case 28688:
			result = 4;
			break;
		case 28691:
			result = 3;
			break;
		case 28692:
			result = 1;
			break;
		case 28696:
			result = 10;
			break;
		default:
			throw new EElPGPUnsupportedAlgorithmException("Unsupported symmetric algorithm");
		}

		return result;
	}

	/**
	 * Maps a PGP hash id to the code used on the ECDSA side. It accepts the ids of
	 * translateMDAlgorithmFromPGP except 1 and 3, which throw like any unknown id.
	 */
	public static final int translateMDAlgorithmToECDSA(int Algorithm) {
		final int result;

		switch (Algorithm) {
		case 2:
			result = 15;
			break;
		case 8:
			result = 18;
			break;
		case 9:
			result = 19;
			break;
		case 10:
			result = 20;
			break;
		case 11:
			result = 17;
			break;
		case 12:
			result = 53;
			break;
		case 13:
			result = 54;
			break;
		case 14:
			result = 55;
			break;
		default:
			throw new EElPGPUnsupportedAlgorithmException("Unsupported hash algorithm");
		}

		return result;
	}

	/**
	 * Returns the fixed prefix for the hash id followed by the hash bytes. The count copied in
	 * each case equals the length of that table in the static block (18, 15 or 19 bytes). Example:
	 * id 8 with a 32-byte hash gives 19 + 32 = 51 bytes. A null Hash counts as zero length.
	 */
	public static final byte[] addPKCS1Prefix(byte[] Hash, int Algorithm) {
		byte[] result = new byte[0];
		int Size = 0;

		switch (Algorithm) {
		case 1:
			result = new byte[18];
			SBUtils.sbMove(PKCS1Prefix_MD5, 0, result, 0, 18);
			break;
		case 2:
			result = new byte[15];
			SBUtils.sbMove(PKCS1Prefix_SHA1, 0, result, 0, 15);
			break;
		case 3:
			result = new byte[15];
			SBUtils.sbMove(PKCS1Prefix_RIPEMD160, 0, result, 0, 15);
			break;
		case 11:
			result = new byte[19];
			SBUtils.sbMove(PKCS1Prefix_SHA224, 0, result, 0, 19);
			break;
		case 8:
			result = new byte[19];
			SBUtils.sbMove(PKCS1Prefix_SHA256, 0, result, 0, 19);
			break;
		case 9:
			result = new byte[19];
			SBUtils.sbMove(PKCS1Prefix_SHA384, 0, result, 0, 19);
			break;
		case 10:
			result = new byte[19];
			SBUtils.sbMove(PKCS1Prefix_SHA512, 0, result, 0, 19);
			break;
		case 12:
			result = new byte[19];
			SBUtils.sbMove(PKCS1Prefix_SHA3_256, 0, result, 0, 19);
			break;
		case 13:
			result = new byte[19];
			SBUtils.sbMove(PKCS1Prefix_SHA3_384, 0, result, 0, 19);
			break;
		case 14:
			result = new byte[19];
			SBUtils.sbMove(PKCS1Prefix_SHA3_512, 0, result, 0, 19);
			break;
		default:
			throw new EElPGPUnsupportedAlgorithmException("Unsupported hash algorithm");
		}

		// Size keeps the prefix length, so after the resize the hash is copied starting right
		// after the prefix.
		Size = (result != null) ? result.length : 0;
		result = (byte[]) system.fpc_setlength_dynarr_generic(result,
				new byte[(Size + ((Hash != null) ? Hash.length : 0))], false, true);
		SBUtils.sbMove(Hash, 0, result, Size, ((Hash != null) ? Hash.length : 0));

		return result;
	}

	/**
	 * Creates a cipher for a PGP symmetric id in CFB8 mode with no padding, stores it in
	 * Crypto[0], attaches new key material and loads Key and InitialVector. The result should be
	 * released with symmetricFinalize, which also frees the key material. The factory is freed in
	 * the finally block whether or not creation succeeds.
	 */
	public static final void symmetricInitialize(int Algorithm, TElSymmetricCrypto[] Crypto, byte[] Key,
			byte[] InitialVector) {
		Crypto[0] = null;
		Object o = null;
		TElSymmetricCryptoFactory Factory = new TElSymmetricCryptoFactory();
		try {
			Crypto[0] = Factory
					.createInstance(translateSKAlgorithmFromPGP(Algorithm), TSBSymmetricCryptoMode.cmCFB8);
			// A null from createInstance becomes EElPGPUnsupportedAlgorithmException carrying the
			// PGP id.
			if (Crypto[0] == null)
				throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d",
						new Object[] { Algorithm }));

			Crypto[0].setPadding(TSBSymmetricCipherPadding.cpNone);
			Crypto[0].setKeyMaterial(new TElSymmetricKeyMaterial(null));
			try {
				Crypto[0].getKeyMaterial().setKey(Key);
				Crypto[0].getKeyMaterial().setIV(InitialVector);
			} catch (Exception e) {
				// A failure while setting the key or IV is rethrown on both branches. Only when
				// defaultExceptionHandler returns false are the key material and cipher freed
				// first, with Crypto[0] replaced by what freeAndNil leaves in the box.
				boolean handle;
				handle = SBUtils.defaultExceptionHandler(e);
				if (!handle) {
					Object[] boxed;
					((TObject) Crypto[0].getKeyMaterial()).Free();
					boxed = new Object[1];
					boxed[0] = Crypto[0];
					SBUtils.freeAndNil(boxed);
					Crypto[0] = (TElSymmetricCrypto) boxed[0];
					throw e;
				} else
					throw e;
			}
		} finally {
			Object[] boxed = new Object[1];
			boxed[0] = Factory;
			SBUtils.freeAndNil(boxed);
			Factory = (TElSymmetricCryptoFactory) boxed[0];
		}
	}

	/**
	 * Frees the key material explicitly, as the failure path of symmetricInitialize does, and then
	 * the cipher. Crypto[0] is replaced by what freeAndNil leaves in the box. A null Crypto[0] is
	 * ignored.
	 */
	public static final void symmetricFinalize(TElSymmetricCrypto[] Crypto) {
		if ((Crypto[0]) != null) {
			if (((Crypto[0].getKeyMaterial()) != null))
				((TObject) Crypto[0].getKeyMaterial()).Free();
			Object[] boxed = new Object[1];
			boxed[0] = Crypto[0];
			SBUtils.freeAndNil(boxed);
			Crypto[0] = (TElSymmetricCrypto) boxed[0];
		}
	}

	/**
	 * Returns the total byte length of the MPI at Buffer[Index], prefix included, without reading
	 * its body. Example: prefix 01 00 is 256 bits, so 32 + 2 = 34. Size below 2 throws
	 * EElPGPInvalidDataException, and a length beyond Size throws EElPGPInvalidPacketException.
	 */
	public static final int mpIntSize(byte[] Buffer, int Index, int Size) {
		final int result;

		if (Size < 2)
			throw new EElPGPInvalidDataException("Invalid multi-precision integer");

		result = (((((Buffer[Index] & 0xFF) << 8) | (Buffer[Index + 1] & 0xFF)) + 7) >>> 3) + 2; // ShiftRight
		if (result <= Size) {
		} else
			throw new EElPGPInvalidPacketException("Invalid PGP packet");

		return result;
	}

	/**
	 * Counts the significant bits of an MPI body, ignoring the two prefix bytes. Leading zero
	 * bytes are skipped, and the first non-zero byte is shifted right until it is 0 to get its bit
	 * length. Each byte after it adds 8. Example: 00 00 01 FF gives 1 + 8 = 9. A body that is
	 * empty or all zero, or an array shorter than 2 (C not positive), gives 0.
	 */
	public static final int mpIntBitCount(byte[] MPInt) {
		int result = 0;
		int I;
		short B1;
		int C;

		B1 = 0;
		result = 0;
		I = 2;
		C = (MPInt != null) ? MPInt.length : 0;
		C = C - 2;
		while (C > 0 && (MPInt[I] & 0xFF) == 0) {
			I++;
			C--;
		}

		if (C > 0) {
			B1 = (short) (MPInt[I] & 0xFF);
			while (B1 > 0) {
				B1 = (short) ((B1 >>> 1) & 0xFF);
				result++;
			}

			result += ((C - 1) << 3);
		}

		return result;
	}

	/**
	 * Computes a table-driven CRC-24 over Size bytes starting at Buffer[Index], with Init as the
	 * starting register value. Passing a previous result as Init continues the checksum across
	 * split buffers. This works because only bits 16..23 of the register select table entries, and
	 * everything above bit 23 is masked off at the end. Size 0 returns Init masked to 24 bits.
	 */
	public static final int crc24(byte[] Buffer, int Index, int Size, int Init) {
		final int result;
		int Ptr, I;

		Ptr = Index;
		for (I = 0; I < Size; I++) {
			// Each input byte is folded into the top byte of the 24-bit register. The shift then
			// moves that byte above bit 23, and the table entry it indexes applies the polynomial
			// for all eight of its bits at once.
			Init ^= (Buffer[Ptr] & 0xFF) << 16;
			Init = (Init << 8) ^ CRCXorTable[(Init >>> 16) & 0xFF]; // ShiftRight
			Ptr++;
		}

		result = Init & 0x00FFFFFF;

		return result;
	}

	/**
	 * Sums all bytes modulo 65536, so FF FF gives 0x01FE. The result is returned as a short, so
	 * sums of 0x8000 and above read back negative unless the caller masks with 0xFFFF. Null or
	 * empty input gives 0.
	 */
	public static final short calculateChecksum(byte[] Buffer) {
		int result;
		int I, C;

		result = 0;
		C = ((Buffer != null) ? Buffer.length : 0) - 1;
		for (I = 0; I <= C; I++) {
			result = (result + (Buffer[I] & 0xFF)) & 0xFFFF;
		}

		return (short) result;
	}

	/**
	 * Encodes the three bytes at InBuffer[Index] as four base64 characters in a new 4-byte
	 * OutBuffer[0], splitting the 24 bits into four 6-bit groups. Example: 4D 61 6E gives groups
	 * 19, 22, 5 and 46, which base64Digit turns into T W F u.
	 */
	public static final void toBase64_3(byte[] InBuffer, int Index, byte[][] OutBuffer) {
		byte[] D = new byte[4];
		int I;

		OutBuffer[0] = new byte[4];
		D[0] = (byte) ((((InBuffer[Index] & 0xFF) & 0xFC) >>> 2) & 0xFF); // ShiftRight
		D[1] = (byte) (((InBuffer[Index] & 0xFF) & 3) << 4 & 0xFF);
		D[1] = (byte) ((D[1] & 0xFF) | (((InBuffer[Index + 1] & 0xFF) & 0xF0) >>> 4)); // ShiftRight
		D[2] = (byte) (((InBuffer[Index + 1] & 0xFF) & 0x0F) << 2 & 0xFF);
		D[2] = (byte) ((D[2] & 0xFF) | (((InBuffer[Index + 2] & 0xFF) & 0xF0) >>> 6)); // ShiftRight
		D[3] = (byte) ((InBuffer[Index + 2] & 0xFF) & 0x3F & 0xFF);

		for (I = 0; I <= 3; I++) {
			OutBuffer[0][I] = (byte) (base64Digit(D[I] & 0xFF) & 0xFF);
		}
	}

	/**
	 * Handles a two-byte tail. Its 16 bits fill three groups, the last one with two zero low bits,
	 * and the fourth output byte is '=' (0x3D).
	 */
	public static final void toBase64_2(byte[] InBuffer, int Index, byte[][] OutBuffer) {
		byte[] D = new byte[3];
		int I;

		OutBuffer[0] = new byte[4];
		D[0] = (byte) ((((InBuffer[Index] & 0xFF) & 0xFC) >>> 2) & 0xFF); // ShiftRight
		D[1] = (byte) (((InBuffer[Index] & 0xFF) & 3) << 4 & 0xFF);
		D[1] = (byte) ((D[1] & 0xFF) | (((InBuffer[Index + 1] & 0xFF) & 0xF0) >>> 4)); // ShiftRight
		D[2] = (byte) (((InBuffer[Index + 1] & 0xFF) & 0x0F) << 2 & 0xFF);

		for (I = 0; I <= 2; I++) {
			OutBuffer[0][I] = (byte) (base64Digit(D[I] & 0xFF) & 0xFF);
		}

		OutBuffer[0][3] = 0x3D;
	}

	/**
	 * Handles a one-byte tail. The eight bits make two groups, followed by two '=' characters.
	 */
	public static final void toBase64_1(byte[] InBuffer, int Index, byte[][] OutBuffer) {
		byte[] D = new byte[3];
		int I;

		OutBuffer[0] = new byte[4];
		D[0] = (byte) ((((InBuffer[Index] & 0xFF) & 0xFC) >>> 2) & 0xFF); // ShiftRight
		D[1] = (byte) (((InBuffer[Index] & 0xFF) & 3) << 4 & 0xFF);

		for (I = 0; I <= 1; I++) {
			OutBuffer[0][I] = (byte) (base64Digit(D[I] & 0xFF) & 0xFF);
		}

		OutBuffer[0][2] = 0x3D;
		OutBuffer[0][3] = 0x3D;
	}

	/**
	 * Maps a 6-bit value to its base64 character: 0..25 to A..Z, 26..51 to a..z, 52..61 to 0..9
	 * and 62 to '+'. 63, and any larger value, becomes '/'.
	 */
	static final byte base64Digit(int I) {
		final short result;

		if (I >= 26) {
			if (I >= 52) {
				if (I >= 62)
					if ((I) != 62)
						result = (short) '/';
					else
						result = (short) '+';
				else
					result = (short) (('0' + I - 52) & 0xFF);
			} else
				result = (short) (('a' + I - 26) & 0xFF);
		} else
			result = (short) (('A' + I) & 0xFF);

		return (byte) result;
	}

	/**
	 * Decodes the four characters at InBuffer[Index] into OutBuffer[0]. The destination is first
	 * made at least 3 bytes long, because the core decoder writes up to index 2. It is then
	 * resized to the number of bytes actually produced, 0 to 3.
	 */
	public static final void fromBase64(byte[] InBuffer, int Index, byte[][] OutBuffer) {
		byte[] TmpBuf = new byte[0];
		int Size;

		TmpBuf = new byte[4];
		if (((OutBuffer[0] != null) ? OutBuffer[0].length : 0) < 3) {
			OutBuffer[0] = new byte[3];
		}

		TmpBuf[0] = (byte) (InBuffer[Index] & 0xFF);
		TmpBuf[1] = (byte) (InBuffer[Index + 1] & 0xFF);
		TmpBuf[2] = (byte) (InBuffer[Index + 2] & 0xFF);
		TmpBuf[3] = (byte) (InBuffer[Index + 3] & 0xFF);
		byte[][] bufRef = new byte[1][];
		bufRef[0] = OutBuffer[0];
		int[] sizeRef = new int[1];
		sizeRef[0] = 0;

		fromBase64(TmpBuf, bufRef, sizeRef);
		OutBuffer[0] = bufRef[0];
		Size = sizeRef[0];
		OutBuffer[0] = (byte[]) system.fpc_setlength_dynarr_generic(OutBuffer[0], new byte[Size], false, true);
	}

	/**
	 * Decodes the first four bytes of InBuffer. Len counts the characters other than '=' among all
	 * four, but only the first Len are mapped, so padding has to come last. Output is built from
	 * the last byte backwards: Len 4 gives 3 bytes, 3 gives 2, 2 gives 1 and less gives 0.
	 * Example: T W E = has Len 3 and yields 4D 61. A character outside the alphabet leaves its
	 * group at 0. OutBuffer[0] must already hold 3 bytes.
	 */
	public static final void fromBase64(byte[] InBuffer, byte[][] OutBuffer, int[] OutSize) {
		int[] D = new int[4];
		int Len, I, V;
		short C;

		OutSize[0] = 0;
		Len = 0;
		C = 0;
		for (I = 0; I <= 3; I++) {
			if (((InBuffer[I] & 0xFF)) != '=')
				Len++;
		}

		for (I = 0; I < Len; I++) {
			C = (short) (InBuffer[I] & 0xFF);
			if (C >= 'A' && C <= 'Z')
				D[I] = C - 'A';
			else if (C >= 'a' && C <= 'z')
				D[I] = C - 'a' + 26;
			else if (C >= '0' && C <= '9')
				D[I] = C + 4; // digits map to 52..61
			else if (C == '+')
				D[I] = 0x3E;
			else if (C == '/')
				D[I] = 0x3F;
		}

		if (Len == 4) {
			V = (D[2] & 3) << 6;
			V |= D[3];
			OutBuffer[0][2] = (byte) (V & 0xFF);
			OutSize[0]++;
		}

		if (Len >= 3) {
			V = ((D[2] & 0x3C) >>> 2); // ShiftRight
			V |= ((D[1] & 0x0F) << 4);
			OutBuffer[0][1] = (byte) (V & 0xFF);
			OutSize[0]++;
		}

		if (Len >= 2) {
			V = ((D[1] & 0x30) >>> 4); // ShiftRight
			V |= (D[0] << 2);
			OutBuffer[0][0] = (byte) (V & 0xFF);
			OutSize[0]++;
		}
	}

	/**
	 * This overload takes four separate characters; it sets Size[0] to 0 and then always throws
	 * EElPGPNotImplementedException. The array overloads do the decoding.
	 */
	public static final void fromBase64(byte A, byte B, byte C, byte D, byte[][] Buffer, int[] Size) {
		Size[0] = 0;
		throw new EElPGPNotImplementedException("Not implemented");
	}

	/**
	 * Block size in bytes per PGP symmetric id: 8 for ids 1..4, 16 for 7..10 and 0 for id 0. Other
	 * ids throw, with the same message as skGetKeySize.
	 */
	public static final int skGetBlockSize(int Algorithm) {
		final int result;

		switch (Algorithm) {
		case 0:
			result = 0;
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			result = 8;
			break;
		case 7:
		case 8:
		case 9:
		case 10:
			result = 16;
			break;
		default:
			throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format(
					"Unsupported stream cipher algorithm : %d", new Object[] { Algorithm }));
		}

		return result;
	}

	/**
	 * Key size in bytes: 16 for ids 1, 3, 4 and 7, 24 for 2 and 8, 32 for 9 and 10, and 0 for id
	 * 0. symmetricAlgorithmByPGPCurve picks ids 7, 8 and 9, so curves 1..3 get 16-, 24- and
	 * 32-byte keys.
	 */
	public static final int skGetKeySize(int Algorithm) {
		final int result;

		switch (Algorithm) {
		case 0:
			result = 0;
			break;
		case 1:
		case 3:
		case 4:
		case 7:
			result = 16;
			break;
		case 2:
		case 8:
			result = 24;
			break;
		case 9:
		case 10:
			result = 32;
			break;
		default:
			throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format(
					"Unsupported stream cipher algorithm : %d", new Object[] { Algorithm }));
		}

		return result;
	}

	/**
	 * Each call builds a new TElRandom and seeds it with 128 fresh bytes (16 * 8) from
	 * java.security.SecureRandom.
	 */
	public static final TElRandom createAndInitRandom() {
		Object o = null;

		byte[] Seed = new byte[0];

		Seed = new byte[(16 * 8)];
		TElRandom result = new TElRandom();

		// seed from a cryptographically strong source
		new SecureRandom().nextBytes(Seed);

		result.randomize(Seed);
		return result;
	}

	/**
	 * On a tie, Y is returned, which is the same value.
	 */
	public static final long max64(long X, long Y) {
		final long result;

		if (Y >= X)
			result = Y;
		else
			result = X;

		return result;
	}

	public static final long min64(long X, long Y) {
		final long result;

		if (Y <= X)
			result = Y;
		else
			result = X;

		return result;
	}

	/**
	 * The same set as algorithmCanEncrypt plus 18: ids 1, 2, 16, 18 and 20.
	 */
	public static final boolean isPublicKeyEncryptionAlgorithm(int Alg) {
		boolean result = false;

		if ((((Alg - 1) ^ 0x80000000) >= (2 ^ 0x80000000)) && ((Alg) != 16) && ((Alg) != 18)
				&& ((Alg) != 20))
			result = false;
		else
			result = true;

		return result;
	}

	/**
	 * Accepts 1, 3, 17, and 19..20 through the unsigned range test, the same set as
	 * algorithmCanSign.
	 */
	public static final boolean isPublicKeySigningAlgorithm(int Alg) {
		boolean result = false;

		if (((Alg) == 1) || ((Alg) == 3) || ((Alg) == 17) || ((Alg - 19) ^ 0x80000000) < (2 ^ 0x80000000))
			result = true;
		else
			result = false;

		return result;
	}

	/**
	 * Number of MPIs in the public part of a key, per public-key id: 2 for ids 1..3, 3 for 16 and
	 * 20, 4 for 17 and 1 for 18 and 19. Unknown ids give 0, so a loop driven by this count reads
	 * nothing for them.
	 */
	public static final int algorithmMPIntsPublic(int Algorithm) {
		int result = 0;

		switch (Algorithm) {
		case 1:
		case 2:
		case 3:
			result = 2;
			break;
		case 16:
			result = 3;
			break;
		case 17:
			result = 4;
			break;
		case 18:
			result = 1;
			break;
		case 19:
			result = 1;
			break;
		case 20:
			result = 3;
			break;
		default:
			result = 0;
			break;
		}

		return result;
	}

	/**
	 * Number of MPIs in the secret part: 4 for ids 1..3, 1 for 16..20 and 0 otherwise.
	 */
	public static final int algorithmMPIntsSecret(int Algorithm) {
		int result = 0;

		switch (Algorithm) {
		case 1:
		case 2:
		case 3:
			result = 4;
			break;
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
			result = 1;
			break;
		default:
			result = 0;
			break;
		}

		return result;
	}

	/**
	 * Compares the first eight bytes of both arrays, so longer arrays match when those bytes
	 * agree. An array shorter than eight bytes ends the loop with ArrayIndexOutOfBoundsException,
	 * unless a mismatch returns false first.
	 */
	public static final boolean compareKeyID(byte[] ID1, byte[] ID2) {
		boolean result;
		int I;

		result = false;
		for (I = 0; I <= 7; I++) {
			if ((ID2[I] & 0xFF) == (ID1[I] & 0xFF)) {
			} else {
				result = false;
				return result;
			}
		}

		result = true;

		return result;
	}

	/**
	 * Returns true only when the lengths are equal and every byte agrees. Null and empty count as
	 * equal, since both have length 0.
	 */
	public static final boolean compareKeyFP(byte[] FP1, byte[] FP2) {
		boolean result;
		int I, N;

		N = (FP2 != null) ? FP2.length : 0;
		result = false;
		if (((FP1 != null) ? FP1.length : 0) != N) {
			return result;
		}

		for (I = 0; I <= ((FP1 != null) ? FP1.length : 0) - 1; I++) {
			if ((FP2[I] & 0xFF) == (FP1[I] & 0xFF)) {
			} else {
				result = false;
				return result;
			}
		}

		result = true;

		return result;
	}

	/**
	 * Compares key IDs of 8 or 4 bytes. Equal sizes compare all bytes. A 4-byte ID against an
	 * 8-byte ID is compared with the last four bytes of the longer one, with the offset placed on
	 * whichever index belongs to the 8-byte array. Any other pair of lengths, null included,
	 * returns false. Example: ID1 of 8 bytes and ID2 of 4 sets I1 = 4 and compares ID1[4..7] with
	 * ID2[0..3].
	 */
	public static final boolean compareKeyIDArrays(byte[] ID1, byte[] ID2) {
		boolean result;
		int I1, I2, I, N;

		result = false;
		I1 = 0;
		I2 = 0;
		if (((((ID1 != null) ? ID1.length : 0) == 8) && (((ID2 != null) ? ID2.length : 0) == 8))
				|| (((((ID1 != null) ? ID1.length : 0) == 4) && (((ID2 != null) ? ID2.length : 0) == 4)))) {
			N = ((ID1 != null) ? ID1.length : 0);
		} else if ((((((ID1 != null) ? ID1.length : 0) == 4) && (((ID2 != null) ? ID2.length : 0) == 8)))
				|| (((((ID1 != null) ? ID1.length : 0) == 8) && (((ID2 != null) ? ID2.length : 0) == 4)))) {
			N = 4;
			if (((ID1 != null) ? ID1.length : 0) != 4) {
				I1 = 4;
			} else {
				I2 = 4;
			}
		} else
			return result;

		for (I = 1; I <= N; I++) {
			if ((ID2[I2] & 0xFF) == (ID1[I1] & 0xFF)) {
				I1++;
				I2++;
			} else {
				result = false;
				return result;
			}
		}

		result = true;

		return result;
	}

	/**
	 * Searches entries 0..8 of SBPGPConstants.SKAlgorithms and returns the name at the same index
	 * in SKAlgorithmNames, or "Unknown" if the id is absent. Both arrays must stay parallel and
	 * hold at least nine entries.
	 */
	public static final String getSymmetricKeyAlgorithmName(int Alg) {
		String result = "";
		int I;

		result = "Unknown";
		for (I = 0; I <= 8; I++) {
			if (SBPGPConstants.SKAlgorithms[I] == Alg) {
				result = SBPGPConstants.SKAlgorithmNames[I];
				return result;
			}
		}

		return result;
	}

	/**
	 * Reverse lookup: compares Name with each of the nine names through SBStrUtils.compareText,
	 * after converting both to ansistrings. Returns the matching id, or -1 if none matches.
	 */
	public static final int getSymmetricKeyAlgorithmByName(String Name) {
		int result = 0;
		int I;

		result = -1;
		for (I = 0; I <= 8; I++) {
			if (SBStrUtils.compareText(system.fpc_unicodestr_to_ansistr(
					SBPGPConstants.SKAlgorithmNames[I], (short) 0), system
					.fpc_unicodestr_to_ansistr(Name, (short) 0)) == 0) {
				result = SBPGPConstants.SKAlgorithms[I];
				return result;
			}
		}

		return result;
	}

	/**
	 * Builds a PKCS#1 v1.5 block as long as the modulus without its leading zero bytes: 00, the
	 * block type, padding, 00, then Data right-aligned. Data must leave at least 11 bytes free, so
	 * there are never fewer than eight padding bytes. Example: a 128-byte modulus and 36 data
	 * bytes place the data at 92..127, the separator at 91 and padding at 2..90. Block type 2 pads
	 * with random non-zero bytes and type 1 with FF; any other type throws.
	 */
	public static final byte[] formatPKCS1(byte[] Modulus, byte[] Data, byte b) {
		short BlockType = (short) (b & 0xff);
		byte[] result = new byte[0];
		int I, Size, DataLen;

		I = 0;
		Size = ((Modulus != null) ? Modulus.length : 0);

		// Size shrinks by one for each leading zero byte, so a modulus with extra leading 00 bytes
		// still yields a block of its significant length.
		while ((((Modulus != null) ? Modulus.length : 0) > I) && ((Modulus[I] & 0xFF) == 0)) {
			I++;
			Size--;
		}

		if ((11 + ((Data != null) ? Data.length : 0)) <= Size) {
		} else
			throw new EElPGPException("Data size is to large");

		result = new byte[Size];
		DataLen = ((Data != null) ? Data.length : 0);
		SBUtils.sbMove(Data, 0, result, Size - DataLen, DataLen);
		result[(Size - DataLen - 1)] = 0;
		result[0] = 0;
		switch (BlockType) {
		case 2:
			if (((Size - DataLen - 2) >= 2)) {
				for (I = 2; I <= Size - DataLen - 2; I++) {
					// Random bytes are drawn again until non-zero, because unformatPKCS1 takes the
					// first 00 after the type byte as the separator.
					do {
						result[I] = (byte) (SBRandom.sbRndGenerate(0) & 0xFF);
					} while ((result[I] & 0xFF) == 0);
				}
			}
			break;
		case 1:
			if (((Size - DataLen - 2) >= 2)) {
				for (I = 2; I <= Size - DataLen - 2; I++) {
					result[I] = (byte) 0xFF;
				}
			}
			break;
		default:
			throw new EElPGPException(SBStrUtils.format("Unknown block type: [%d]",
					new Object[] { (int) BlockType }));
		}
		// The type byte goes in last, at index 1, after the switch has rejected unknown types.
		result[1] = (byte) (BlockType & 0xFF);

		return result;
	}

	/**
	 * Converts the modulus to bytes with lIntToPointer, trims the scratch buffer to the size that
	 * call reported, and delegates to the byte-array overload, which strips any leading zeros.
	 */
	public static final byte[] formatPKCS1(TLInt Modulus, byte[] Data, byte b) {
		short BlockType = (short) (b & 0xff);
		byte[] result = new byte[0];
		byte[] Buf = new byte[0];
		int Size;

		try {
			Size = Modulus.Length << 2;
			Buf = new byte[Size];

			byte[][] bufRef = new byte[1][];
			bufRef[0] = Buf;
			int[] sizeRef = new int[1];
			sizeRef[0] = Size;

			SBUtils.lIntToPointer(Modulus, bufRef, sizeRef);
			Buf = bufRef[0];
			Size = sizeRef[0];
			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
			result = formatPKCS1(Buf, Data, (byte) BlockType);
		} finally {
			Buf = new byte[0];
		}

		return result;
	}

	/**
	 * Strips PKCS#1 v1.5 padding, returns the message and stores the block type found in bs[0].
	 * Leading 00 bytes are skipped first, so a block whose initial 00 was lost in integer
	 * conversion is also accepted. Type 2 skips to the first 00 and returns what follows it. Type
	 * 1 requires a run of FF ended by 00. Example: 00 01 FF FF 00 AB sets bs[0] to 1 and returns
	 * AB. A missing separator, or any other type, throws EElPGPException.
	 */
	public static final byte[] unformatPKCS1(byte[] Data, byte[] bs) {
		byte[] result = new byte[0];
		int I;

		I = 0;
		while ((((Data != null) ? Data.length : 0) > I) && ((Data[I] & 0xFF) == 0)) {
			I++;
		}

		if (((Data != null) ? Data.length : 0) > I) {
		} else
			throw new EElPGPException("Invalid PKCS1 padding");

		bs[0] = (byte) (Data[I] & 0xFF);
		I++;
		switch ((bs[0] & 0xFF)) {
		case 2:
			while ((((Data != null) ? Data.length : 0) > I) && ((Data[I] & 0xFF) != 0))
				I++;
			if (((Data != null) ? Data.length : 0) > I) {
			} else
				throw new EElPGPException("Invalid PKCS1 padding");
			I++;

			result = new byte[(((Data != null) ? Data.length : 0) - I)];
			SBUtils.sbMove(Data, I, result, 0, ((result != null) ? result.length : 0));
			break;
		case 1:
			while ((((Data != null) ? Data.length : 0) > I) && ((Data[I] & 0xFF) == 0xFF))
				I++;
			if (((Data != null) ? Data.length : 0) > I) {
				if ((Data[I] & 0xFF) != 0)
					throw new EElPGPException("Invalid PKCS1 padding");
			} else
				throw new EElPGPException("Invalid PKCS1 padding");

			I++;

			result = new byte[(((Data != null) ? Data.length : 0) - I)];
			SBUtils.sbMove(Data, I, result, 0, ((result != null) ? result.length : 0));
			break;
		default:
			throw new EElPGPException(SBStrUtils.format("Unknown block type: [%d]",
					new Object[] { bs[0] & 0xFF }));
		}

		return result;
	}

	/**
	 * Converts Data to bytes with lIntToPointer and trims them before calling the byte-array
	 * overload. The block type comes back through rbs into bs[0].
	 */
	public static final byte[] unformatPKCS1(TLInt Data, byte[] bs) {
		byte[] result = new byte[0];
		byte[] Buf = new byte[0];
		int Size;

		try {
			Size = Data.Length << 2;
			Buf = new byte[Size];
			byte[][] bufRef = new byte[1][];
			bufRef[0] = Buf;
			int[] sizeRef = new int[1];
			sizeRef[0] = Size;

			SBUtils.lIntToPointer(Data, bufRef, sizeRef);
			Buf = bufRef[0];
			Size = sizeRef[0];
			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true);
			byte[] rbs = new byte[1];
			rbs[0] = (byte) (bs[0] & 0xFF);

			result = unformatPKCS1(Buf, rbs);
			bs[0] = (byte) (rbs[0] & 0xFF);
		} finally {
			Buf = new byte[0];
		}

		return result;
	}

	/**
	 * Checks the three SBConstants curve OIDs in turn and returns 1, 2 or 3 for SECP256R1,
	 * SECP384R1 or SECP521R1, or 0 for any other OID.
	 */
	public static final int pgpCurveByOID(byte[] OID) {
		int result = 0;

		if (!SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP256R1))) {
			if (!SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP384R1))) {
				if (!SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP521R1)))
					result = 0;
				else
					result = 3;
			} else
				result = 2;
		} else
			result = 1;

		return result;
	}

	/**
	 * Inverse of pgpCurveByOID. Unknown curve numbers give SBUtils.emptyArray().
	 */
	public static final byte[] oidByPGPCurve(int Curve) {
		byte[] result = new byte[0];

		if (Curve == 1) {
			result = TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP256R1);
			return result;
		}

		if (Curve == 2) {
			result = TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP384R1);
			return result;
		}

		if (Curve == 3) {
			result = TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP521R1);
			return result;
		}

		result = SBUtils.emptyArray();

		return result;
	}

	/**
	 * Up to 256 bits gives 1, 257..384 gives 2 and anything larger gives 3. Zero and negative
	 * values also give 1.
	 */
	public static final int pgpCurveByBits(int Bits) {
		int result = 0;

		if (Bits > 256) {
			if (Bits > 384)
				result = 3;
			else
				result = 2;
		} else
			result = 1;

		return result;
	}

	/**
	 * Bit sizes of curves 1..3. Unknown curves throw EElPGPException, whereas
	 * hashAlgorithmByPGPCurve and symmetricAlgorithmByPGPCurve fall back to the value for curve 1.
	 */
	public static final int bitsInPGPCurve(int Curve) {
		final int result;

		switch (Curve) {
		case 1:
			result = 256;
			break;
		case 2:
			result = 384;
			break;
		case 3:
			result = 521;
			break;
		default:
			throw new EElPGPException("Unsupported elliptic curve");
		}

		return result;
	}

	/**
	 * Hash id per curve: 8, 9 and 10, which hashAlg2Str names SHA256, SHA384 and SHA512. Unknown
	 * curves get 8.
	 */
	public static final int hashAlgorithmByPGPCurve(int Curve) {
		final int result;

		switch (Curve) {
		case 1:
			result = 8;
			break;
		case 2:
			result = 9;
			break;
		case 3:
			result = 10;
			break;
		default:
			result = 8;
			break;
		}

		return result;
	}

	/**
	 * Symmetric id per curve: 7, 8 and 9, with key sizes of 16, 24 and 32 bytes per skGetKeySize.
	 * Unknown curves get 7.
	 */
	public static final int symmetricAlgorithmByPGPCurve(int Curve) {
		final int result;

		switch (Curve) {
		case 1:
			result = 7;
			break;
		case 2:
			result = 8;
			break;
		case 3:
			result = 9;
			break;
		default:
			result = 7;
			break;
		}

		return result;
	}

	/**
	 * Guesses the text encoding from the first 8 bytes at Msg[Index] and stores any byte-order
	 * mark length in BOMSize[0]. Codes: 2 for single-byte text (ASCII without NUL, or a UTF-8
	 * BOM), 3 and 4 for 16-bit big- and little-endian, 5 and 6 for 32-bit big- and little-endian,
	 * and 1 when nothing fits. 100 is returned when fewer than 8 bytes are given. Tests run in
	 * order, and the first match returns.
	 */
	public static final int detectMessageEncoding(byte[] Msg, int Index, int Size, int[] BOMSize) {
		int result = 0;
		int i;
		boolean Found;

		result = 100;
		BOMSize[0] = 0;

		// First test: eight bytes that are all non-zero and below 128 mean single-byte text with
		// no BOM.
		if (Size >= 8) {
			Found = true;
			for (i = 0; i <= 7; i++) {
				if (Found && (Msg[Index + i] & 0xFF) < 128 && (Msg[Index + i] & 0xFF) != 0)
					Found = true;
				else
					Found = false;
			}

			if (!Found) {
				// UTF-8 BOM EF BB BF, followed by five bytes below 128.
				if ((Msg[Index] & 0xFF) == 0xEF && (Msg[Index + 1] & 0xFF) == 0xBB
						&& (Msg[Index + 2] & 0xFF) == 0xBF) {
					Found = true;
					for (i = 3; i <= 7; i++) {
						if (Found && (Msg[Index + i] & 0xFF) < 128)
							Found = true;
						else
							Found = false;
					}

					if (Found) {
						BOMSize[0] = 3;
						result = 2;
						return result;
					}
				}

				// FE FF, followed by three 16-bit units each with a zero high byte and an ASCII
				// low byte: big-endian 16-bit text with a 2-byte BOM.
				if ((Msg[Index] & 0xFF) == 0xFE && (Msg[Index + 1] & 0xFF) == 0xFF) {
					Found = true;
					for (i = 1; i <= 3; i++) {
						if (Found && ((Msg[Index + i * 2] & 0xFF) == 0)
								&& ((Msg[Index + i * 2 + 1] & 0xFF) < 128))
							Found = true;
						else
							Found = false;
					}

					if (Found) {
						BOMSize[0] = 2;
						result = 3;
						return result;
					}
				}

				// FF FE also begins the little-endian 32-bit BOM. Requiring byte 2 or 3 to be
				// non-zero leaves FF FE 00 00 to the 32-bit test below.
				if ((Msg[Index] & 0xFF) == 0xFF && (Msg[Index + 1] & 0xFF) == 0xFE
						&& ((Msg[Index + 2] & 0xFF) != 0 || (Msg[Index + 3] & 0xFF) != 0)) {
					Found = true;
					for (i = 1; i <= 3; i++) {
						if (Found && ((Msg[Index + i * 2] & 0xFF) < 128)
								&& ((Msg[Index + i * 2 + 1] & 0xFF) == 0))
							Found = true;
						else
							Found = false;
					}

					if (Found) {
						BOMSize[0] = 2;
						result = 4;
						return result;
					}
				}

				// 00 00 FE FF, followed by one big-endian 32-bit unit holding an ASCII value.
				if ((Msg[Index] & 0xFF) == 0 && (Msg[Index + 1] & 0xFF) == 0
						&& (Msg[Index + 2] & 0xFF) == 0xFE && (Msg[Index + 3] & 0xFF) == 0xFF) {
					if ((Msg[Index + 4] & 0xFF) == 0 && (Msg[Index + 5] & 0xFF) == 0
							&& (Msg[Index + 6] & 0xFF) == 0 && (Msg[Index + 7] & 0xFF) < 128)
						Found = true;
					else
						Found = false;

					if (Found) {
						BOMSize[0] = 4;
						result = 5;
						return result;
					}
				}

				// FF FE 00 00, followed by one little-endian 32-bit unit holding an ASCII value.
				if ((Msg[Index] & 0xFF) == 0xFF && (Msg[Index + 1] & 0xFF) == 0xFE
						&& (Msg[Index + 2] & 0xFF) == 0 && (Msg[Index + 3] & 0xFF) == 0) {
					if ((Msg[Index + 4] & 0xFF) < 128 && (Msg[Index + 5] & 0xFF) == 0
							&& (Msg[Index + 6] & 0xFF) == 0 && (Msg[Index + 7] & 0xFF) == 0)
						Found = true;
					else
						Found = false;

					if (Found) {
						BOMSize[0] = 4;
						result = 6;
						return result;
					}
				}

				// No BOM matched. The code first checks the zero pattern of two 32-bit units and
				// then of four 16-bit units; a zero first byte means big-endian and a zero second
				// byte little-endian. If neither fits, the result is code 1.
				BOMSize[0] = 0;
				if (((Msg[Index] & 0xFF) == 0) && ((Msg[Index + 1] & 0xFF) == 0)
						&& ((Msg[Index + 2] & 0xFF) == 0) && ((Msg[Index + 3] & 0xFF) < 128)
						&& ((Msg[Index + 4] & 0xFF) == 0) && ((Msg[Index + 5] & 0xFF) == 0)
						&& ((Msg[Index + 6] & 0xFF) == 0) && ((Msg[Index + 7] & 0xFF) < 128)) {
					result = 5;
				} else if (((Msg[Index] & 0xFF) < 128) && ((Msg[Index + 1] & 0xFF) == 0)
						&& ((Msg[Index + 2] & 0xFF) == 0) && ((Msg[Index + 3] & 0xFF) == 0)
						&& ((Msg[Index + 4] & 0xFF) < 128) && ((Msg[Index + 5] & 0xFF) == 0)
						&& ((Msg[Index + 6] & 0xFF) == 0) && ((Msg[Index + 7] & 0xFF) == 0)) {
					result = 6;
				} else {
					Found = true;
					for (i = 0; i <= 3; i++) {
						if (Found && ((Msg[Index + i * 2] & 0xFF) == 0)
								&& ((Msg[Index + i * 2 + 1] & 0xFF) < 128))
							Found = true;
						else
							Found = false;
					}

					if (!Found) {
						Found = true;
						for (i = 0; i <= 3; i++) {
							if (Found && ((Msg[Index + i * 2] & 0xFF) < 128)
									&& ((Msg[Index + i * 2 + 1] & 0xFF) == 0))
								Found = true;
							else
								Found = false;
						}

						if (!Found)
							result = 1;
						else
							result = 4;
					} else
						result = 3;
				}
			} else {
				BOMSize[0] = 0;
				result = 2;
			}
		}

		return result;
	}

	/**
	 * Bytes per code unit for an encoding code: 1 for code 2, 2 for codes 3 and 4, 4 for codes 5
	 * and 6, and 0 otherwise. unicodeMessageToUtf8 treats 0 as unsupported.
	 */
	public static final int bytesInEncoding(int Encoding) {
		int result = 0;

		result = 0;
		switch (Encoding) {
		case 2:
			result = 1;
			break;
		case 3:
		case 4:
			result = 2;
			break;
		case 5:
		case 6:
			result = 4;
			break;
		}

		return result;
	}

	/**
	 * Converts Size[0] bytes of Msg in a 16- or 32-bit encoding to UTF-8, written to OutBuf from
	 * OutIndex and limited to OutSize[0] bytes. On return, Size[0] holds the input bytes consumed
	 * and OutSize[0] the bytes written. If OutBuf is empty or OutSize[0] is 0, nothing is
	 * converted and OutSize[0] receives the estimate Size / unit * 4 + 8; for 1024 bytes of 16-bit
	 * text that is 2056. Encoding 2 is copied unchanged, and unsupported codes report 0.
	 */
	public static final void unicodeMessageToUtf8(int Encoding, byte[] Msg, int Index, int[] Size,
			byte[] OutBuf, int OutIndex, int[] OutSize) {
		int i, j, k, m, n, Ch;

		i = bytesInEncoding(Encoding);

		if (i != 0) {
			if (OutSize[0] != 0 && ((OutBuf != null) ? OutBuf.length : 0) != 0) {
				if (Encoding != 2) {
					j = Index;
					n = Index + Size[0];
					k = OutIndex;
					m = OutIndex + OutSize[0];
					Ch = 0;

					// The loop runs only while a full code unit remains, so a trailing partial
					// unit stays unconsumed and shows up as Size[0] below the input length.
					loop: while (n - i >= j) {
						switch (Encoding) {
						case 3:
						case 4: {
							if (Encoding == 3)
								Ch = ((Msg[j] & 0xFF) << 8) | (Msg[j + 1] & 0xFF);
							else
								Ch = ((Msg[j + 1] & 0xFF) << 8) | (Msg[j] & 0xFF);
							// surrogate pair
							if ((((Ch) ^ 0x80000000) >= ((0xD800 ^ 0x80000000))) && (((Ch) ^ 0x80000000) < ((0xE000 ^ 0x80000000)))) {
								// A high surrogate needs its partner unit, and with fewer than 4
								// bytes left the loop stops before consuming it. Example: D83D
								// DE00 combines to 0x10000 + (0x3D << 10 | 0x200) = 0x1F600.
								if (n - 4 >= j) {
								} else
									break loop;
								if (Encoding == 3)
									Ch = (int) (0x10000L + ((((Ch) & 0xFFFFFFFFL) - 0xD800L) << 10
											| (((((Msg[j + 2] & 0xFF) << 8) | (Msg[j + 3] & 0xFF)) & 0xFFFFFFFFL) - 0xDC00L) & 0x3FFL));
								else
									Ch = (int) (0x10000L + ((((Ch) & 0xFFFFFFFFL) - 0xD800L) << 10
											| (((((Msg[j + 3] & 0xFF) << 8) | (Msg[j + 2] & 0xFF)) & 0xFFFFFFFFL) - 0xDC00L) & 0x3FFL));
								j += 4;
							} else
								j += 2;
							break;
						}
						case 5:
							Ch = ((Msg[j] & 0xFF) << 24)
									| ((Msg[j + 1] & 0xFF) << 16)
									| ((Msg[j + 2] & 0xFF) << 8) | (Msg[j + 3] & 0xFF);
							j += 4;
							break;
						case 6:
							Ch = ((Msg[j + 3] & 0xFF) << 24)
									| ((Msg[j + 2] & 0xFF) << 16)
									| ((Msg[j + 1] & 0xFF) << 8) | (Msg[j] & 0xFF);
							j += 4;
							break;
						default:
							break loop;
						}

						// The number of UTF-8 bytes follows the code point: one below 0x80, two
						// below 0x800, three below 0x10000 and four below 0x200000. Example: 0xE9
						// becomes C3 A9. Each branch ends the loop instead of writing when its
						// bytes would not fit before m.
						if (((Ch ^ 0x80000000) < (0x80 ^ 0x80000000))) {
							if (m > k) {
							} else
								break;
							OutBuf[k] = (byte) (Ch & 0xFF);
							k++;
						} else if (((Ch ^ 0x80000000) < (0x800 ^ 0x80000000))) {
							if ((k + 1) < m) {
							} else
								break;
							OutBuf[k] = (byte) (((Ch >>> 6) | 0xC0) & 0xFF); // ShiftRight
							OutBuf[(k + 1)] = (byte) (((Ch & 0x3F) | 0x80) & 0xFF);
							k++;
							k++;
						} else if (((Ch ^ 0x80000000) < (0x10000 ^ 0x80000000))) {
							if ((k + 2) < m) {
							} else
								break;
							OutBuf[k] = (byte) (((Ch >>> 12) | 0xE0) & 0xFF); // ShiftRight
							OutBuf[(k + 1)] = (byte) ((((Ch >>> 6) & 0x3F) | 0x80) & 0xFF); // ShiftRight
							OutBuf[(k + 2)] = (byte) (((Ch & 0x3F) | 0x80) & 0xFF);
							k++;
							k++;
							k++;
						} else if (((Ch ^ 0x80000000) < (0x200000 ^ 0x80000000))) {
							if ((k + 3) < m) {
							} else
								break;
							OutBuf[k] = (byte) (((Ch >>> 18) | 0xF0) & 0xFF); // ShiftRight
							OutBuf[(k + 1)] = (byte) ((((Ch >>> 12) & 0x3F) | 0x80) & 0xFF); // ShiftRight
							OutBuf[(k + 2)] = (byte) ((((Ch >>> 6) & 0x3F) | 0x80) & 0xFF); // ShiftRight
							OutBuf[(k + 3)] = (byte) (((Ch & 0x3F) | 0x80) & 0xFF);
							k++;
							k++;
							k++;
							k++;
						} else {
							// not representable, replaced by '?'
							if (m > k) {
							} else
								break;
							OutBuf[k] = (byte) '?';
							k++;
						}

					}
					Size[0] = j - Index;
					OutSize[0] = k - OutIndex;
				} else {
					// UTF-8 input needs no conversion, so the smaller of the input and output
					// sizes is copied, and both counts report that amount.
					i = (int) SBUtils.min(Size[0], OutSize[0]);
					SBUtils.sbMove(Msg, Index, OutBuf, OutIndex, i);
					Size[0] = i;
					OutSize[0] = i;
				}
			} else
				OutSize[0] = Size[0] / i * 4 + 8;
		} else
			OutSize[0] = 0;
	}

	/**
	 * Checks whether the message starts with the SBPGPConstants.CLEARTEXT_ID bytes, looking at the
	 * first byte that is neither CR nor LF. Returns 1 on a match, 0 if that byte starts something
	 * else, and -1 if no decision is reached. Input is converted to UTF-8 in chunks of up to 1024
	 * source bytes. Each chunk is sized by a call with no output room, converted, appended to
	 * UtfBuf and scanned from where the previous scan stopped.
	 */
	public static final int isCleartextMessage(int Encoding, byte[] Msg, final int Index,
			final int Size) {
		int result = 0;
		byte[] UtfBuf = new byte[0];
		byte[] ClrTxtBuf = new byte[0];
		int i, j, Len, Processed, UtfProcessed;

		result = -1;
		Processed = 0;
		UtfProcessed = 0;
		Len = 0;
		ClrTxtBuf = SBUtils.emptyArray();

		while (Size > Processed) {
			i = 1024;
			if ((Processed + i) > Size)
				i = Size - Processed;
			if (i > 0)
				j = 0;
			else
				break;
			int[] sizeRef = new int[1];
			sizeRef[0] = i;
			int[] OutSizeRef = new int[1];
			OutSizeRef[0] = j;

			// first call only estimates the needed output size
			unicodeMessageToUtf8(Encoding, Msg, Index + Processed, sizeRef, UtfBuf, Len,
					OutSizeRef);
			i = sizeRef[0];
			j = OutSizeRef[0];
			// UtfBuf grows by the estimate, so the second call writes after the Len bytes already
			// kept.
			UtfBuf = (byte[]) system.fpc_setlength_dynarr_generic(UtfBuf, new byte[Len + j], false, true);

			int[] re1 = new int[1];
			re1[0] = i;

			int[] re2 = new int[1];
			re2[0] = j;

			unicodeMessageToUtf8(Encoding, Msg, Index + Processed, re1, UtfBuf, Len, re2);
			i = re1[0];
			j = re2[0];
			// only part of a character is left: undecided until more input comes
			if (i == 0)
				break;
			Len += j;
			Processed += i;
			// UtfBuf is trimmed back to the bytes actually produced, so unused estimate space
			// never enters the marker comparison.
			UtfBuf = (byte[]) system.fpc_setlength_dynarr_generic(UtfBuf, new byte[Len], false, true);

			scan: while (Len > UtfProcessed) {
				switch (UtfBuf[UtfProcessed] & 0xFF) {
				case 10:
				case 13:

					// This break leaves only the switch, so UtfProcessed still advances past the
					// CR or LF.
					break;
				default: {
					if ((UtfBuf[UtfProcessed] & 0xFF) == '-') {
						ClrTxtBuf = TByteArrayConst.assign(SBPGPConstants.CLEARTEXT_ID);

						// If the marker could run past the data converted so far, the scan stops
						// without a verdict, and the next chunk is scanned again from the same
						// '-'.
						if ((UtfProcessed + ((ClrTxtBuf != null) ? ClrTxtBuf.length : 0)) <= Len) {
						} else
							break scan;
						if (SBUtils.compareMem(UtfBuf, UtfProcessed, ClrTxtBuf, 0,
								((ClrTxtBuf != null) ? ClrTxtBuf.length : 0)))
							result = 1;
						else
							result = 0;
					} else
						result = 0;

					return result;
				}
				}
				UtfProcessed++;
			}
		}

		return result;
	}

	/**
	 * Estimates how many bytes UTF-8 text in Msg needs in a 16-bit encoding (codes 3, 4) or a
	 * 32-bit encoding (codes 5, 6). It steps over sequences by their lead byte: below 128 one
	 * byte, below 224 two, below 240 three, otherwise four. In 16-bit each character adds 2,
	 * except four-byte sequences, which add 4; in 32-bit every character adds 4. Example: C3 A9 41
	 * with code 3 gives 2 + 2 = 4. Other encodings return Size.
	 */
	public static final int sizeOfMessageInEncoding(int Encoding, byte[] Msg, int Index, int Size) {
		int result = 0;
		int i, j;

		if (Encoding == 3 || Encoding == 4) {
			i = Index;
			j = Index + Size;
			result = 0;
			while (j > i) {
				if ((Msg[i] & 0xFF) >= 128) {
					if ((Msg[i] & 0xFF) < 224) {
						result += 2;
						i += 2;
					} else if ((Msg[i] & 0xFF) < 240) {
						result += 2;
						i += 3;
					} else {
						result += 4;
						i += 4;
					}
				} else {
					result += 2;
					i++;
				}
			}
		} else if (Encoding == 5 || Encoding == 6) {
			i = Index;
			j = Index + Size;
			result = 0;
			while (j > i) {
				if ((Msg[i] & 0xFF) >= 128) {
					if ((Msg[i] & 0xFF) < 224) {
						result += 4;
						i += 2;
					} else if ((Msg[i] & 0xFF) < 240) {
						result += 4;
						i += 3;
					} else {
						result += 4;
						i += 4;
					}
				} else {
					result += 4;
					i++;
				}
			}
		} else
			result = Size;

		return result;
	}

	public static final boolean isWhitespace(byte b) {
		short B = (short) (b & 0xff);

		final boolean result;

		if (B != 9 && B != 32)
			result = false;
		else
			result = true;

		return result;
	}

	public static final boolean isEOL(byte b) {
		short B = (short) (b & 0xff);

		final boolean result;

		if (B != 10 && B != 13)
			result = false;
		else
			result = true;

		return result;
	}

	/**
	 * Each range uses the unsigned test: (B - lo) compared as unsigned against the width, so bytes
	 * below lo wrap high and fall outside.
	 */
	public static final boolean isEmailChar(byte b) {
		short B = (short) (b & 0xff);

		final boolean result;

		// '-', '.', '0'..'9', '@'..'Z' and 'a'..'z'
		if ((((B - 45) ^ 0x80000000) >= (2 ^ 0x80000000))
				&& (((B - 48) ^ 0x80000000) >= (10 ^ 0x80000000))
				&& (((B - 64) ^ 0x80000000) >= (27 ^ 0x80000000))
				&& (((B - 97) ^ 0x80000000) >= (26 ^ 0x80000000)))
			result = false;
		else
			result = true;

		return result;
	}

	public static final boolean userIDCorrespondsToEmail(String UserID, String Email) {
		String ULow = "";
		String ELow = "";
		boolean result;
		int P, ULen, ELen;

		ULow = SBStrUtils.stringToLower(UserID);
		ELow = SBStrUtils.stringToLower(Email);

		// P is 1-based
		P = SBStrUtils.stringIndexOf(ULow, ELow);
		if (P < 1)
			result = false;
		else {
			result = true;
			if (P > 1) {
				// P is 1-based, so P - 2 is the 0-based index of the character before the match.
				if (isEmailChar((byte) (ULow.charAt(P - 1 - 1) & 0xFF)))
					result = false;
			}

			if (ULow == null)
				ULen = 0;
			else
				ULen = ULow.length();

			if (ELow == null)
				ELen = 0;
			else
				ELen = ELow.length();

			// P + ELen - 1 is the 0-based index just after the match. When the match ends the
			// string, this check is skipped.
			if (P + ELen <= ULen) {
				if (isEmailChar((byte) (ULow.charAt(P + ELen - 1) & 0xFF)))
					result = false;
			}
		}
		return result;
	}

	/**
	 * Builds hex text of the key ID, two digits per byte from SBUtils.intToHex. All eight bytes
	 * are used, or only bytes 4..7 when OnlyLowBytes is set. KeyID must hold eight bytes.
	 */
	public static final String keyID2Str(byte[] KeyID, boolean OnlyLowBytes) {
		String result = "";
		int I;

		result = "";
		if (!OnlyLowBytes) {
			for (I = 0; I <= 3; I++) {
				result = result + SBUtils.intToHex(KeyID[I] & 0xFF, 2);
			}
		}

		for (I = 4; I <= 7; I++) {
			result = result + SBUtils.intToHex(KeyID[I] & 0xFF, 2);
		}

		return result;
	}

	/**
	 * Copies exactly eight bytes of KeyID into a new array.
	 */
	public static final byte[] keyID2Array(byte[] KeyID) {
		byte[] result = new byte[0];

		result = new byte[8];
		SBUtils.sbMove(KeyID, 0, result, 0, ((result != null) ? result.length : 0));

		return result;
	}

	/**
	 * Converts the fingerprint bytes with SBUtils.binaryToString, and beautifyBinaryString then
	 * groups the text with ':'.
	 */
	public static final String keyFP2Str(byte[] KeyFP) {
		String result = "";

		result = SBUtils.beautifyBinaryString(SBUtils.binaryToString(KeyFP), ':');

		return result;
	}

	/**
	 * Display names for public-key ids. Unknown ids give "Unknown".
	 */
	public static final String pkAlg2Str(int Alg) {
		String result = "";

		switch (Alg) {
		case 1:
			result = "RSA";
			break;
		case 2:
			result = "RSA (encrypt-only)";
			break;
		case 3:
			result = "RSA (sign-only)";
			break;
		case 16:
			result = "Elgamal (encrypt-only)";
			break;
		case 17:
			result = "DSA";
			break;
		case 18:
			result = "ECDH";
			break;
		case 19:
			result = "ECDSA";
			break;
		case 20:
			result = "Elgamal";
			break;
		default:
			result = "Unknown";
			break;
		}

		return result;
	}

	/**
	 * Display names for the hash ids of translateMDAlgorithmFromPGP. Unknown ids give an empty
	 * string rather than "Unknown". str2HashAlg accepts exactly these spellings.
	 */
	public static final String hashAlg2Str(int Alg) {
		String result = "";

		switch (Alg) {
		case 1:
			result = "MD5";
			break;
		case 2:
			result = "SHA1";
			break;
		case 3:
			result = "RIPEMD160";
			break;
		case 8:
			result = "SHA256";
			break;
		case 9:
			result = "SHA384";
			break;
		case 10:
			result = "SHA512";
			break;
		case 11:
			result = "SHA224";
			break;
		case 12:
			result = "SHA3-256";
			break;
		case 13:
			result = "SHA3-384";
			break;
		case 14:
			result = "SHA3-512";
			break;
		default:
			result = "";
			break;
		}

		return result;
	}

	/**
	 * Inverse of hashAlg2Str, matching exactly the same spellings. Any other string returns -1.
	 */
	public static final int str2HashAlg(String Alg) {
		int result = 0;

		if (system.fpc_unicodestr_compare_equal(Alg, "MD5") == 0) {
			result = 1;
		} else {
			if (system.fpc_unicodestr_compare_equal(Alg, "SHA1") == 0) {
				result = 2;
			} else {
				if (system.fpc_unicodestr_compare_equal(Alg, "RIPEMD160") == 0) {
					result = 3;
				} else {
					if (system.fpc_unicodestr_compare_equal(Alg, "SHA224") == 0) {
						result = 11;
					} else {
						if (system.fpc_unicodestr_compare_equal(Alg, "SHA256") == 0) {
							result = 8;
						} else {
							if (system.fpc_unicodestr_compare_equal(Alg, "SHA384") == 0) {
								result = 9;
							} else {
								if (system.fpc_unicodestr_compare_equal(Alg, "SHA512") == 0) {
									result = 10;
								} else {
									if (system.fpc_unicodestr_compare_equal(Alg,
											"SHA3-256") == 0) {
										result = 12;
									} else {
										if (system.fpc_unicodestr_compare_equal(Alg,
												"SHA3-384") == 0) {
											result = 13;
										} else {
											if (system.fpc_unicodestr_compare_equal(Alg,
													"SHA3-512") == 0) {
												result = 14;
											} else
												result = -1;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Names for compression ids 0..3. Other ids give "Unknown".
	 */
	public static final String comprAlg2Str(int Alg) {
		String result = "";

		switch (Alg) {
		case 0:
			result = "Uncompressed";
			break;
		case 1:
			result = "ZIP";
			break;
		case 2:
			result = "ZLIB";
			break;
		case 3:
			result = "BZip2";
			break;
		default:
			result = "Unknown";
			break;
		}

		return result;
	}

	/**
	 * Removes null items in place. The index advances only past kept items, because removeAt
	 * shifts the next item into position i.
	 */
	public static final void packList(ArrayList List) {
		int i;

		i = 0;
		while (List.getCount() > i) {
			if (List.getItem(i) != null)
				i++;
			else
				List.removeAt(i);
		}
	}

	/**
	 * Multiplies by 86400 in int arithmetic, so beyond 24855 days the product wraps.
	 */
	public static final int convertDaysToSeconds(int Value) {
		final int result;

		result = Value * daysToSecondsPerDay;

		return result;
	}

	/**
	 * Integer division by 86400 truncates toward zero: 86399 seconds give 0 days.
	 */
	public static final int convertSecondsToDays(int Value) {
		final int result;

		result = Value / secondsToDaysPerDay;

		return result;
	}

	/**
	 * Converts Password to bytes in the charset named by OpenPGPPasswordCharset. The text is taken
	 * as UTF-16LE bytes, passed through a TPlConverter from "unicode" to that charset, and the
	 * converter's output is returned as bytes. A null or empty password gives SBUtils.emptyArray()
	 * without creating a converter. The converter is freed in finally, even if conversion throws.
	 */
	public static final byte[] encodePassword(String Password) {
		byte[] result = new byte[0];
		AnsistringClass Buf = null;
		AnsistringClass Dst = null;
		Object o = null;

		if ((Password == null ? 0 : Password.length()) != 0) {
			TPlConverter Converter = new TPlConverter();
			try {
				Converter.setSrcCharsetName("unicode");
				Converter.setDstCharsetName(OpenPGPPasswordCharset);
				Buf = SBUtils.ansiStringOfBytes(SBUtils.getBytesUTF16LEStr(Password));

				AnsistringClass[] re1 = new AnsistringClass[1];
				system.fpc_initialize_array_ansistring(re1, 0);
				AnsistringClass[] re2 = re1;
				Converter.convert(Buf, re2, (short) 0);
				Dst = re2[0];
				result = SBUtils.bytesOfAnsiString(Dst);

				// Both temporary ansistrings are released through one-element arrays, and only
				// after result has been taken from Dst.
				AnsistringClass[] ts11 = new AnsistringClass[1];
				system.fpc_initialize_array_ansistring(ts11, 0);
				AnsistringClass[] ts12 = ts11;
				ts12[0] = Dst;
				SBUtils.releaseString(ts12);
				Dst = ts12[0];

				AnsistringClass[] ts21 = new AnsistringClass[1];
				system.fpc_initialize_array_ansistring(ts21, 0);
				AnsistringClass[] ts22 = ts21;
				ts22[0] = Buf;
				SBUtils.releaseString(ts22);
				Buf = ts22[0];
			} finally {
				Object[] boxed = new Object[1];
				boxed[0] = Converter;
				SBUtils.freeAndNil(boxed);
				Converter = (TPlConverter) boxed[0];
			}
		} else
			result = SBUtils.emptyArray();
		return result;
	}

	/**
	 * Adds one to the shared G_TickCounter on each call.
	 */
	public static final void tickCounter() {
		G_TickCounter += 1;
	}

	private static final void SBPGPUTILS_$$_finalize_implicit() {
	}

	/**
	 * Seconds per day, used by convertDaysToSeconds. secondsToDaysPerDay holds the same value for
	 * the reverse conversion.
	 */
	static int daysToSecondsPerDay = 24 * 3600;
	static int secondsToDaysPerDay = 24 * 3600;
	static int tickCounterMaxCount = 16;

	/**
	 * Each flag has its own bit, so the flags can be combined with OR.
	 */
	public final static byte SB_PGP_FILE_CREATE = 0x01;
	public final static byte SB_PGP_FILE_READ = 0x02;
	public final static byte SB_PGP_FILE_WRITE = 0x04;

	/**
	 * Target charset for encodePassword. The field is public and mutable, so a change applies to
	 * every later call.
	 */
	public static String OpenPGPPasswordCharset = "utf-8";

	/**
	 * Prefix tables for addPKCS1Prefix, filled in the static block. addPKCS1Prefix copies a fixed
	 * count from each (18, 15 or 19 bytes), which must equal the table's length.
	 */
	static byte[] PKCS1Prefix_MD5 = new byte[18];

	static byte[] PKCS1Prefix_RIPEMD160 = new byte[15];

	static byte[] PKCS1Prefix_SHA1 = new byte[15];

	static byte[] PKCS1Prefix_SHA256 = new byte[19];

	static byte[] PKCS1Prefix_SHA384 = new byte[19];

	static byte[] PKCS1Prefix_SHA512 = new byte[19];

	static byte[] PKCS1Prefix_SHA224 = new byte[19];

	static byte[] PKCS1Prefix_SHA3_256 = new byte[19];

	static byte[] PKCS1Prefix_SHA3_384 = new byte[19];

	static byte[] PKCS1Prefix_SHA3_512 = new byte[19];

	static byte[] UTF8Bytes = new byte[256];

	static long G_TickCounter = 0;

	/**
	 * Lookup table for crc24, filled once in the static block.
	 */
	static int[] CRCXorTable = new int[256];

	static {
		PKCS1Prefix_MD5 = new byte[] {0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10};
		PKCS1Prefix_RIPEMD160 = new byte[] {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x24, 0x03, 0x02, 0x01, 0x05, 0x00, 0x04, 0x14};
		PKCS1Prefix_SHA1 = new byte[] {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14};
		PKCS1Prefix_SHA256 = new byte[] {0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
		PKCS1Prefix_SHA384 = new byte[] {0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30};
		PKCS1Prefix_SHA512 = new byte[] {0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40};
		PKCS1Prefix_SHA224 = new byte[] {0x30, 0x2D, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x04, 0x05, 0x00, 0x04, 0x1C};
		PKCS1Prefix_SHA3_256 = new byte[] {0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x08, 0x05, 0x00, 0x04, 0x20};
		PKCS1Prefix_SHA3_384 = new byte[] {0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x09, 0x05, 0x00, 0x04, 0x30};
		PKCS1Prefix_SHA3_512 = new byte[] {0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x0A, 0x05, 0x00, 0x04, 0x40};
		system.fpc_tcon_byte_array_from_string("", UTF8Bytes, 0, 256);
		// CRC-24 table, polynomial 0x864CFB (RFC 4880, 6.1), highest bit first
		for (int I = 0; I < 256; I++) {
			// Each entry starts with the index byte in the top of the 24-bit register. Eight shift
			// steps follow, with the polynomial XORed in whenever bit 23 is set before the shift,
			// so that crc24 handles a whole byte with one lookup.
			int C = I << 16;
			for (int J = 0; J < 8; J++)
				C = ((C & 0x800000) != 0) ? (C << 1) ^ 0x864CFB : C << 1;
			// Bits pushed above bit 23 by the shifts are dropped, keeping each entry within 24
			// bits.
			CRCXorTable[I] = C & 0xFFFFFF;
		}
	}

}
