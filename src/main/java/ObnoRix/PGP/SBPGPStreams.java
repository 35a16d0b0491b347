/*
 * Keeps package-wide constants for the PGP stream classes. These are byte state codes for each
 * stream kind's state machine, an armor block size, and two byte strings for cleartext-signed
 * messages that are built once when the class loads. Each kind numbers its states from 0, so equal
 * values only mean something within their own stream. For example, 1 is both ENVELOPE_DATA and
 * DECRYPT_ESKS.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;

public final class SBPGPStreams
{
	/**
	 * The only negative code, so it cannot collide with any kind's 0-based states.
	 */
	static final byte STATE_STRM_OVER = -1;
	static final byte STATE_STRM_START = 0;
	static final byte STATE_STRM_ENVELOPE_START = 0;
	static final byte STATE_STRM_ENVELOPE_DATA = 1;
	static final byte STATE_STRM_DECRYPT_START = 0;
	static final byte STATE_STRM_DECRYPT_ESKS = 1;
	static final byte STATE_STRM_DECRYPT_DATA = 2;
	static final byte STATE_STRM_DECRYPT_DATA_PREFIX = 3;
	static final byte STATE_STRM_ENCRYPT_START = 0;
	static final byte STATE_STRM_ENCRYPT_DATA = 1;
	static final byte STATE_STRM_UNENVELOPE_START = 0;
	static final byte STATE_STRM_UNENVELOPE_DATA = 1;
	static final byte STATE_STRM_DEARMOR_START = 0;
	static final byte STATE_STRM_DEARMOR_HEADERS = 1;
	static final byte STATE_STRM_DEARMOR_DATA = 2;
	static final byte STATE_STRM_DEARMOR_CRC = 3;
	static final byte STATE_STRM_DEARMOR_FOOTER = 4;
	static final byte STATE_STRM_CLEARTEXT_VERIFY_START = 0;
	static final byte STATE_STRM_CLEARTEXT_VERIFY_HEADER = 1;
	static final byte STATE_STRM_CLEARTEXT_VERIFY_DATA = 2;
	static final byte STATE_STRM_CLEARTEXT_VERIFY_SIG = 3;
	static final byte STATE_STRM_ONEPASS_VERIFY_START = 0;
	/**
	 * The one-pass verify states skip 1 and go from START straight to 2.
	 */
	static final byte STATE_STRM_ONEPASS_VERIFY_CONT = 2;
	static final byte STATE_STRM_ONEPASS_VERIFY_SIGPKT = 3;
	static final byte SB_PGP_ARMOR_BLOCK_SIZE = 16;
	static TByteArrayConst HEADER = new TByteArrayConst();
	static TByteArrayConst HASHLINE = new TByteArrayConst();

	private static final void finalizeImplicit()
	{
	}

	static
	{
		// The byte form of the cleartext-signature begin line, including its CRLF, is deep-copied
		// into the HEADER object already created, so the field keeps its identity. HASHLINE gets
		// the "Hash: " prefix the same way.
		TByteArrayConst.assign(SBUtils.bytesOfString("-----BEGIN PGP SIGNED MESSAGE-----\r\n")).fpcDeepCopy(HEADER);
		TByteArrayConst.assign(SBUtils.bytesOfString("Hash: ")).fpcDeepCopy(HASHLINE);
	}

}
