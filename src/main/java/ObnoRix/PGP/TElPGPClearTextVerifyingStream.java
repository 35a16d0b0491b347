package ObnoRix.PGP;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

/**
 * Reads a clear-text signed message (RFC 4880 section 7), the inverse of TElPGPSigningStream in
 * clear-text mode. The text goes to the output with the dash escapes removed; it is hashed line by
 * line with trailing blanks removed and CR LF line ends, except the line end before the signature.
 * The armored signature block is then dearmored, its signatures are checked against the keyring,
 * and OnKeyIDs, OnSignatures and OnFinish fire in that order.
 */
public class TElPGPClearTextVerifyingStream extends TElPGPStream
{
	protected int FInputEncoding;

	protected TElPGPKeyring FKeyring;

	protected TSBPGPKeyIDsEvent FOnKeyIDs;

	protected TSBPGPSignaturesEvent FOnSignatures;

	protected TElPGPHashingPool FHashingPool;

	/**
	 * Raw input not yet converted to UTF-8, such as a split multi-byte character.
	 */
	protected byte[] FUnicodeSpool;

	/**
	 * Line end of the last text line. It is written and hashed only when another text line
	 * follows, because the line end before the signature is not part of the signed text. Null
	 * before the first text line.
	 */
	protected byte[] FLineEnd;

	/**
	 * The armored signature block collected so far, from its BEGIN line on.
	 */
	protected byte[] FSigBuffer;

	/**
	 * Signatures of the last message, owned by this stream.
	 */
	protected TElPGPSignature[] FSignatures;

	@Override
	protected void initialize()
	{
		FState = SBPGPStreams.STATE_STRM_CLEARTEXT_VERIFY_START;
		FHashingPool.clear();
		FHashingPool.setDataIsText(false);
		FUnicodeSpool = new byte[0];
		FLineEnd = null;
		FSigBuffer = new byte[0];
		freeSignatures();
	}

	/**
	 * Takes UTF-8 text: every complete line is handled by processLine; an incomplete line waits in
	 * FBuffer. In the signature state all bytes go to FSigBuffer until the END line is seen.
	 */
	@Override
	protected void processBlock(byte[] Buffer, int Index, int Size)
	{
		TElPGPClearTextVerifyingFrame nestedVars = new TElPGPClearTextVerifyingFrame();
		int Start = 0;
		int I = 0;
		int Len = 0;
		nestedVars.self = this;
		writeToInternalBuffer(Buffer, Index, Size);
		Len = FBuffer != null ? FBuffer.length : 0;
		while (FState != 255)
		{
			if (FState == SBPGPStreams.STATE_STRM_CLEARTEXT_VERIFY_SIG)
			{
				appendToSigBuffer(FBuffer, Start, Len - Start);
				Start = Len;
				I = findFooterEnd(nestedVars, FSigBuffer);
				if (I >= 0)
				{
					processSignatures(nestedVars, I);
				}
				break;
			}
			I = Start;
			while ((I < Len) && ((FBuffer[I] & 0xFF) != 10))
			{
				I++;
			}
			if (I == Len)
			{
				break;
			}
			processLine(nestedVars, Start, I - Start);
			Start = I + 1;
		}
		if (FState == 255)
		{
			Start = Len;
		}
		SBUtils.sbMove(FBuffer, Start, FBuffer, 0, Len - Start);
		FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FBuffer, new byte[Len - Start], false, true);
	}

	/**
	 * Handles one line of FBuffer, Size bytes from Index without the LF. Before the text it expects
	 * the clear-text header, then the armor headers up to the blank line; in the text it writes and
	 * hashes the line, and the signature BEGIN line switches to the signature state.
	 */
	public static final void processLine(TElPGPClearTextVerifyingFrame parentFrame, int Index, int Size)
	{
		TElPGPClearTextVerifyingStream self = parentFrame.self;
		byte[] Buf = self.FBuffer;
		byte[] Header = TByteArrayConst.assign(SBPGPStreams.HEADER);
		byte[] SigBegin = SBUtils.bytesOfString("-----BEGIN PGP SIGNATURE");
		int ContentSize = Size;
		int J = 0;
		boolean HasCR = false;
		String S = "";
		String[] Names = null;
		int Alg = 0;

		HasCR = (Size > 0) && ((Buf[Index + Size - 1] & 0xFF) == 13);
		if (HasCR)
			ContentSize--;
		// J is the end of the line without trailing spaces, tabs and CRs
		J = Index + ContentSize;
		while ((J > Index) && (((Buf[J - 1] & 0xFF) == 32) || ((Buf[J - 1] & 0xFF) == 9) || ((Buf[J - 1] & 0xFF) == 13)))
			J--;

		switch (self.FState)
		{
			case SBPGPStreams.STATE_STRM_CLEARTEXT_VERIFY_START:
				if (J == Index)
					break;
				// HEADER carries its own CR LF, which the line here does not
				if ((J - Index != Header.length - 2) || !SBUtils.compareMem(Buf, Index, Header, 0, J - Index))
					throw new EElPGPVerifyingStreamException("Invalid cleartext header");
				self.FState = SBPGPStreams.STATE_STRM_CLEARTEXT_VERIFY_HEADER;
				break;
			case SBPGPStreams.STATE_STRM_CLEARTEXT_VERIFY_HEADER:
				if (J == Index)
				{
					// no Hash header means MD5 (RFC 4880 section 7)
					if (self.FHashingPool.getCount() == 0)
						self.FHashingPool.add(1, true);
					self.FHashingPool.reset();
					self.FState = SBPGPStreams.STATE_STRM_CLEARTEXT_VERIFY_DATA;
					break;
				}
				S = SBUtils.stringOfBytes(SBStrUtils.sbCopy(Buf, Index, J - Index));
				String HashLine = SBUtils.stringOfBytes(SBPGPStreams.HASHLINE).trim();
				if (S.startsWith(HashLine))
				{
					// "Hash: SHA256, SHA512"; names the library does not know are left out, and
					// their signatures are reported as svUnknownAlgorithm
					Names = S.substring(HashLine.length()).split(",");
					for (String Name : Names)
					{
						Alg = SBPGPUtils.str2HashAlg(Name.trim().toUpperCase());
						if (Alg > 0)
							self.FHashingPool.add(Alg, true);
					}
				}
				break;
			case SBPGPStreams.STATE_STRM_CLEARTEXT_VERIFY_DATA:
				if ((J - Index >= SigBegin.length) && SBUtils.compareMem(Buf, Index, SigBegin, 0, SigBegin.length))
				{
					// The pending line end is dropped: it separates the text from the armor.
					self.FState = SBPGPStreams.STATE_STRM_CLEARTEXT_VERIFY_SIG;
					self.appendToSigBuffer(Buf, Index, Size + 1);
					break;
				}
				if (self.FLineEnd != null)
				{
					self.writeToOutput(self.FLineEnd, 0, self.FLineEnd.length);
					self.FHashingPool.update(TByteArrayConst.assign(SBConstants.CRLFByteArray), 0, 2);
				}
				// A "- " escape is removed from both the output and the hashed text.
				if ((ContentSize >= 2) && SBUtils.compareMem(Buf, Index, SBPGPConstants.DASHSPACE, 0, 2))
				{
					Index += 2;
					ContentSize -= 2;
				}
				self.writeToOutput(Buf, Index, ContentSize);
				if (J > Index)
					self.FHashingPool.update(Buf, Index, J - Index);
				self.FLineEnd = HasCR ? TByteArrayConst.assign(SBConstants.CRLFByteArray) : new byte[] {10};
				break;
		}
	}

	/**
	 * Returns the index just past the closing dashes of the "-----END ...-----" line, or -1 while
	 * it has not arrived completely.
	 */
	public static final int findFooterEnd(TElPGPClearTextVerifyingFrame parentFrame, byte[] Buf)
	{
		byte[] Dashes = TByteArrayConst.assign(SBConstants.FiveDashesByteArray);
		byte[] EndLine = TByteArrayConst.assign(SBPGPConstants.END_LINE);
		int Len = Buf != null ? Buf.length : 0;
		int I = 0;
		int J = 0;
		for (I = 0; I + 5 + EndLine.length <= Len; I++)
		{
			if (SBUtils.compareMem(Buf, I, Dashes, 0, 5) && SBUtils.compareMem(Buf, I + 5, EndLine, 0, EndLine.length))
			{
				for (J = I + 5 + EndLine.length; J + 5 <= Len; J++)
				{
					if (SBUtils.compareMem(Buf, J, Dashes, 0, 5))
						return J + 5;
				}
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Dearmors the first Size bytes of FSigBuffer (the CRC is checked there), loads the signature
	 * packets, reports their key IDs, verifies them and finishes the stream.
	 */
	public static final void processSignatures(TElPGPClearTextVerifyingFrame parentFrame, int Size)
	{
		TElPGPClearTextVerifyingStream self = parentFrame.self;
		TElMemoryStream InStrm = new TElMemoryStream();
		TElMemoryStream OutStrm = new TElMemoryStream();
		TElPGPSignature Sig = null;
		byte[][] KeyIDs = new byte[0][];
		TSBPGPSignatureValidity[] Vals = null;
		int I = 0;
		int Index = 0;
		try
		{
			InStrm.write(self.FSigBuffer, 0, Size);
			InStrm.setPosition(0L);
			TElPGPReader.dearmorSignatures(null, InStrm, OutStrm, 0);
			OutStrm.setPosition(0L);
			while (OutStrm.getLength() > OutStrm.getPosition())
			{
				Sig = new TElPGPSignature();
				self.FSignatures = (TElPGPSignature[]) system.fpc_setlength_dynarr_generic(self.FSignatures, new TElPGPSignature[self.FSignatures.length + 1], false, true);
				self.FSignatures[self.FSignatures.length - 1] = Sig;
				Sig.loadFromStream(OutStrm);
			}
		}
		finally
		{
			Object[] strmRef = new Object[] {InStrm};
			SBUtils.freeAndNil(strmRef);
			strmRef = new Object[] {OutStrm};
			SBUtils.freeAndNil(strmRef);
		}

		KeyIDs = new byte[self.FSignatures.length][8];
		for (I = 0; I <= self.FSignatures.length - 1; I++)
			system.fpc_copy_shallow_array(self.FSignatures[I].signerKeyID(), KeyIDs[I], -1, -1);
		if (self.FOnKeyIDs.method.code != null)
			self.FOnKeyIDs.invoke(self, KeyIDs);

		Vals = new TSBPGPSignatureValidity[self.FSignatures.length];
		for (I = 0; I <= self.FSignatures.length - 1; I++)
		{
			Index = self.FHashingPool.getContextByAlgorithm(self.FSignatures[I].getHashAlgorithm());
			if (Index < 0)
				Vals[I] = TSBPGPSignatureValidity.svUnknownAlgorithm;
			else
				Vals[I] = verifySignature(parentFrame, self.FSignatures[I], self.FHashingPool.getHashFunctions(Index));
		}
		if (self.FOnSignatures.method.code != null)
			self.FOnSignatures.invoke(self, self.FSignatures, Vals);

		self.FState = 255;
		if (self.FOnFinish.method.code != null)
			self.FOnFinish.invoke(self);
	}

	/**
	 * Checks one signature against a copy of the text hash, as TElPGPReader.verifySignature does:
	 * svNoKey without a keyring or a key with the signer ID; only the first match is tried.
	 */
	public static final TSBPGPSignatureValidity verifySignature(TElPGPClearTextVerifyingFrame parentFrame, TElPGPSignature Signature, TElHashFunction HashFunction)
	{
		TElFindPublicKeyByIDResult FindRes = null;
		TElHashFunction HashFunc = null;
		if (parentFrame.self.FKeyring == null)
			return TSBPGPSignatureValidity.svNoKey;
		FindRes = parentFrame.self.FKeyring.findPublicKeyByID(Signature.signerKeyID(), 0);
		if ((FindRes.Total <= 0) || (FindRes.Key == null))
			return TSBPGPSignatureValidity.svNoKey;
		// The pool context is cloned, so several signatures with one algorithm can use it.
		HashFunc = (TElHashFunction) HashFunction.clone();
		if (FindRes.Key.verify(HashFunc, Signature))
			return TSBPGPSignatureValidity.svValid;
		return TSBPGPSignatureValidity.svCorrupted;
	}

	protected final void appendToSigBuffer(byte[] Buffer, int Index, int Size)
	{
		int OldSize = FSigBuffer != null ? FSigBuffer.length : 0;
		FSigBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FSigBuffer, new byte[OldSize + Size], false, true);
		SBUtils.sbMove(Buffer, Index, FSigBuffer, OldSize, Size);
	}

	protected final void freeSignatures()
	{
		int I = 0;
		for (I = 0; I <= (FSignatures != null ? FSignatures.length : 0) - 1; I++)
			FSignatures[I].Free();
		FSignatures = new TElPGPSignature[0];
	}

	public TElPGPClearTextVerifyingStream()
	{
		super();
		FInputEncoding = 2;
		FKeyring = null;
		FOnKeyIDs = new TSBPGPKeyIDsEvent();
		FOnSignatures = new TSBPGPSignaturesEvent();
		FHashingPool = new TElPGPHashingPool();
		FSignatures = new TElPGPSignature[0];
	}

	@Override
	public void Destroy()
	{
		freeSignatures();
		Object[] poolRef = new Object[] {FHashingPool};
		SBUtils.freeAndNil(poolRef);
		FHashingPool = (TElPGPHashingPool) poolRef[0];
		FKeyring = null;
		super.Destroy();
	}

	/**
	 * Reads up to 64 KiB, converts UTF-16 or UTF-32 input to UTF-8 as TElPGPDearmoringStream does,
	 * and processes it. Input that ends before the signature block is complete is reported by the
	 * processing unit's nFinalize, which asks dataCompleted.
	 */
	@Override
	public void dataAvailable()
	{
		TSBBoolean Last = new TSBBoolean();
		byte[] Buffer = new byte[0];
		byte[] OutBuf = new byte[0];
		int Read = 0;
		int[] SzRef = null;
		int[] OutRef = null;
		if (FState == 255)
			return;
		TSBBoolean.assign(false).fpcDeepCopy(Last);
		Buffer = new byte[65536];
		byte[][] bufferRef = new byte[][] {Buffer};
		Read = readFromInput(bufferRef, 65536, Last);
		Buffer = bufferRef[0];
		FProcessedLength += Read;
		if (FInputEncoding == 2)
		{
			processBlock(Buffer, 0, Read);
		}
		else
		{
			FUnicodeSpool = SBUtils.sbConcatArrays(FUnicodeSpool, SBStrUtils.sbCopy(Buffer, 0, Read));
			// The first call sizes the output, the second converts; a tail that does not make a
			// whole character, or did not fit, stays in the spool.
			while (FUnicodeSpool.length > 0)
			{
				SzRef = new int[] {FUnicodeSpool.length};
				OutRef = new int[] {0};
				SBPGPUtils.unicodeMessageToUtf8(FInputEncoding, FUnicodeSpool, 0, SzRef, OutBuf, 0, OutRef);
				OutBuf = new byte[OutRef[0]];
				SzRef = new int[] {FUnicodeSpool.length};
				SBPGPUtils.unicodeMessageToUtf8(FInputEncoding, FUnicodeSpool, 0, SzRef, OutBuf, 0, OutRef);
				if (SzRef[0] == 0)
					break;
				FUnicodeSpool = SBStrUtils.sbCopy(FUnicodeSpool, SzRef[0], FUnicodeSpool.length - SzRef[0]);
				processBlock(OutBuf, 0, OutRef[0]);
			}
		}
	}

	/**
	 * True once the signature block has been read to its END line and checked.
	 */
	public final boolean dataCompleted()
	{
		return FState == 255;
	}

	public void setInputEncoding(int value)
	{
		FInputEncoding = value;
	}

	public void setKeyring(TElPGPKeyring value)
	{
		FKeyring = value;
	}

	public void setOnKeyIDs(TSBPGPKeyIDsEvent value)
	{
		((FpcBaseProcVarType) value).fpcDeepCopy(FOnKeyIDs);
	}

	public void setOnSignatures(TSBPGPSignaturesEvent value)
	{
		((FpcBaseProcVarType) value).fpcDeepCopy(FOnSignatures);
	}

	static
	{
		TElPGPClearTextVerifyingStream.fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

}
