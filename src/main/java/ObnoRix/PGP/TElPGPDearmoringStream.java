/*
 * Decodes ASCII-armored PGP text as a stream. dataAvailable reads chunks of FBytesNeeded bytes,
 * converts them to UTF-8 unless FInputEncoding is 2, and passes them to processBlock, which
 * dispatches on FState. processHeaders first waits for the begin line and its header block.
 * processArmoredBlock then base64-decodes the body to the output while folding it into the CRC-24
 * in FCRC, and at a '=' after whitespace decodes the checksum line and compares it. Bytes from the
 * next '-' gather in FSpool until processFooterBlock sees the closing dashes; the stream then
 * finishes or, in multi-part mode, restarts on what follows. The static helpers reach the stream
 * through the frame's self field.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBase64Context;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

public class TElPGPDearmoringStream extends TElPGPStream {

	/**
	 * Header text is collected in this state, which is also the state between parts in multi-part
	 * mode.
	 */
	static final int PGPDSDATA = 0;
	/**
	 * Base64 body decoding; left when a '=' follows whitespace.
	 */
	static final int PGPDSSPACE = 2;
	/**
	 * Decoding the checksum line after the '='; left at the first '-' that follows it.
	 */
	static final int PGPDSAFTERSPACE = 3;
	/**
	 * Collecting footer bytes in FSpool until both runs of five dashes are present.
	 */
	static final int PGPDSFOOTER = 4;
	/**
	 * Set by nFinalize; dataAvailable accepts end of input in this state as normal.
	 */
	static final int PGPDSFINISHED = 255;


	/**
	 * Last input byte looked at by processArmoredBlock. It survives between calls, so a '=' at the
	 * start of a chunk can still be checked against the byte before it, which arrived in the
	 * previous chunk.
	 */
	protected byte FLastChar;

	/**
	 * Base64 decoder state, reset by initialize for each part; the body is flushed with
	 * b64FinalizeDecoding and the context re-initialized before the checksum line is decoded.
	 */
	protected TSBBase64Context FContext = new TSBBase64Context();

	/**
	 * Text of the begin line after BEGIN_LINE, filled by processHeaders and returned by
	 * getBoundary.
	 */
	protected String FHeader;

	/**
	 * Header lines between the begin line and the empty line, one entry per line and decoded from
	 * UTF-8; created once in the constructor and cleared by initialize.
	 */
	protected TElStringList FHeaders;

	/**
	 * Footer bytes from the first '-' after the checksum line onward, kept across chunks because
	 * processFooterBlock rescans the whole spool on every call.
	 */
	protected byte[] FSpool;

	/**
	 * Raw input bytes not yet converted to UTF-8, such as a character split across two reads; used
	 * only when FInputEncoding is not 2.
	 */
	protected byte[] FUnicodeSpool;

	/**
	 * Running CRC-24 over every decoded body byte of the current part, compared with the checksum
	 * line.
	 */
	protected int FCRC;

	/**
	 * Byte count dataAvailable asks readFromInput for: 65536 after initialize, the few bytes still
	 * missing while a footer is incomplete, and 0 after nFinalize.
	 */
	protected int FBytesNeeded;

	/**
	 * Handler raised once per part after the headers are parsed, and only when one has been
	 * assigned.
	 */
	protected TNotifyEvent FOnInfo = new TNotifyEvent();

	/**
	 * When true, a completed footer restarts parsing on the bytes after it instead of finishing,
	 * and end of input in the data state is accepted.
	 */
	protected boolean FMultiPart;

	/**
	 * Encoding id handed to SBPGPUtils for conversion and size calculation; any value other than 2
	 * routes input through FUnicodeSpool.
	 */
	protected int FInputEncoding;

	/**
	 * Bytes one ASCII character takes in the input encoding, used to scale counts of UTF-8 bytes
	 * back into FProcessedLength units; after construction only initialize recomputes it.
	 */
	protected int FASCIICharSize;

	protected final void writeToSpoolBuffer(byte[] Buffer, int Index, int Size)
    {
		// Grows the spool by Size and copies the new bytes to its old end, which after the resize
		// is FSpool.length - Size, so repeated calls append in arrival order.
		FSpool = (byte[]) system.fpc_setlength_dynarr_generic(FSpool, new byte[FSpool.length + Size], false, true);
		SBUtils.sbMove(Buffer, Index, FSpool, FSpool.length - Size, Size);
    }

	/**
	 * Resets every per-part field so a new armored message can be parsed. The multi-part path
	 * calls it only after the leftover bytes have been copied out of FSpool, since it empties the
	 * spool; it also clears FHeaders, which the constructor creates.
	 */
	@Override
	protected void initialize()
    {
		FSpool = new byte[0];
		FUnicodeSpool = new byte[0];

		// CRC-24 initial value (0xB704CE)
		FCRC = 11994318;
		// Starting in the data state makes the next processBlock look for a begin line.
		super.FState = PGPDSDATA;
		FHeader = "";
		FHeaders.clear();

		// Tied to FInputEncoding here, so an encoding set later changes the scaling only from the
		// next initialize.
		FASCIICharSize = SBPGPUtils.bytesInEncoding(FInputEncoding);

		// Restores full-size reads, which processFooterBlock may have shrunk while waiting for
		// footer bytes.
		FBytesNeeded = 65536;
		SBEncoding.b64InitializeDecoding(FContext);
    }

	/**
	 * Entry point for each chunk of UTF-8 text; dataAvailable calls it, and it calls itself with
	 * an empty chunk to start the next part. In the data state the chunk joins the internal
	 * buffer, and once processHeaders succeeds whatever follows the header block is decoded at
	 * once. Body and checksum chunks go straight to processArmoredBlock, footer chunks are
	 * appended to FSpool and the whole spool is re-checked, and nothing happens in the finished
	 * state.
	 */
	@Override
	protected void processBlock(byte[] Buffer, int Index, int Size)
    {
		// frame shared with the nested helper routines below
		TElPGPDearmoringFrame nestedVars = new TElPGPDearmoringFrame();
		// The static helpers read and change stream fields only through this self reference.
		nestedVars.self = this;

		if (FState != PGPDSDATA)
		{
			switch (FState)
			{
				case PGPDSSPACE:
				case PGPDSAFTERSPACE:
				{
					processArmoredBlock(nestedVars, Buffer, Index, Size);
					break;
				}

				case PGPDSFOOTER:
				{
					// Footer bytes can arrive over several chunks, so each one is appended and the
					// footer is re-parsed from its first dash.
					writeToSpoolBuffer(Buffer, Index, Size);
					if (processFooterBlock(nestedVars, FSpool))
					{
						// A single-part stream ignores whatever follows the footer and raises
						// OnFinish only if a handler is set.
						if (!FMultiPart)
						{
							nFinalize();
							if (FOnFinish.method.code != null)
							{
								FOnFinish.invoke(this);
							}

						}
						else
						{
							// The buffer still holds the previous part's text, so it is emptied
							// before the bytes after the footer are copied in.
							FBuffer = new byte[0];
							// Size is reused as the footer length: the spool starts at the
							// footer's first dash, so everything from this offset on belongs to
							// the next part.
							Size = getFooterLength(nestedVars, FSpool);
							writeToInternalBuffer(FSpool, Size, FSpool.length  - Size);

							// Must come after the copy above, because initialize empties FSpool.
							initialize();
							// An empty chunk in the data state makes processHeaders look at the
							// copied bytes at once instead of waiting for the next read.
							processBlock(null,0,0);
						}

					}
					break;
				}

			}
		}
		else
		{
			// The header block may span chunks, so text accumulates in the internal buffer until
			// processHeaders finds it complete; a false result simply waits for more input.
			writeToInternalBuffer(Buffer, Index, Size);
			if (processHeaders(nestedVars))
			{
				FState = PGPDSSPACE;
				// Resets the byte remembered from earlier chunks so that only bytes of this part
				// decide whether a '=' begins the checksum line.
				FLastChar = 0;
				// processHeaders has cut the header off the internal buffer, so this decodes the
				// body bytes that came in with the header chunk.
				processArmoredBlock(nestedVars, FBuffer, 0, FBuffer.length);
			}
		}
	}

    /**
     * Tries to parse the armor header block at the start of the internal buffer. It returns false
     * while more input is needed, and true once FHeader and FHeaders are filled, the header text
     * is removed from the buffer and OnInfo has fired; malformed text raises
     * EElPGPDearmoringStreamException. The block ends at the first empty line, meaning two line
     * ends with only spaces or tabs between them, found by three searches for different line-end
     * styles.
     */
    public static final boolean processHeaders(TElPGPDearmoringFrame owner)
    {
        boolean result = false;
        byte[] S = new byte[0];
        byte[] Head = new byte[0];
        int I = 0;
        int J = 0;
        boolean Found = false;
        boolean LastIsCRLF = false;
        boolean EOL3Used = false;
        int BufSize = 0;
        int Ptr = 0;
        int StartPtr = 0;
        int PtrSize = 0;
        long Tmp;

        try
        {
            {
                result = false;
                Found = false;
                J = 0;
                EOL3Used = false;
                // skip leading tabs, line breaks and spaces
                I = 0;   while (true)
                {
                    // Leading whitespace is dropped first so the begin line's dashes sit at offset
                    // 0 for the checks below.
                    if (owner.self.FBuffer.length  <= I || !((owner.self.FBuffer[I] & 0xff) == '\t' || (owner.self.FBuffer[I] & 0xff) == '\n' || (owner.self.FBuffer[I] & 0xff) == '\r' || (owner.self.FBuffer[I] & 0xff) == ' '))
                    {
                        break;
                    }
                    ++I;
                }

                if (I > 0)
                {
                    SBUtils.sbMove(owner.self.FBuffer, I, owner.self.FBuffer, 0, owner.self.FBuffer.length  - I);
                    owner.self.FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(owner.self.FBuffer, new byte[owner.self.FBuffer.length  - I], false, true);

                    // Whitespace is ASCII, so each dropped byte stands for FASCIICharSize bytes of
                    // original input.
                    long l = I * owner.self.FASCIICharSize;
                    owner.self.FProcessedLength += l;
                }

                BufSize = owner.self.FBuffer.length ;
                // With fewer than five bytes not even the opening dashes are present, so the
                // method returns false and waits.
                if (BufSize >= 5)
                {
                    // look for an empty line written with CR CR LF line ends
                    LastIsCRLF = false;
                    // First search, CR CR LF line ends: J keeps the start of the latest line end,
                    // any non-blank byte clears LastIsCRLF, and a second CR CR LF with only blanks
                    // since the first means the empty line is found, with J at the end of the last
                    // header line. For a header line ending in x followed by two CR CR LF, J stops
                    // at the CR right after the x.
                    I = 0;   mainEqual2Loop:
                    while (true)
                    {
                        // I + 2 must stay inside the buffer for the three-byte comparison.
                        if (BufSize - 2 > I)
                        {
                            if ((owner.self.FBuffer[I] & 0xff) != '\t' && (owner.self.FBuffer[I] & 0xff) != '\n' && (owner.self.FBuffer[I] & 0xff) != '\r' && (owner.self.FBuffer[I] & 0xff) != ' ')
                            {
                                LastIsCRLF = false;
                            }

                            if ((owner.self.FBuffer[I] & 0xff) == '\r' && (owner.self.FBuffer[I + 1] & 0xff) == '\r' && (owner.self.FBuffer[I + 2] & 0xff) == '\n')
                            {
                                if (!LastIsCRLF)
                                {
                                    // Set even if no empty line follows, so the single-character
                                    // search is skipped for this whole buffer.
                                    EOL3Used = true;
                                    LastIsCRLF = true;
                                    J = I;
                                    // Skips the rest of this three-byte line end so its LF is not
                                    // read as a line end of its own.
                                    I = I + 2;
                                }
                                else
                                {
                                    Found = true;
                                    break mainEqual2Loop;
                                }

                            }

                            ++I;
                            continue;
                        }

                        else
                        {
                            break mainEqual2Loop;
                        }
                    }

                    // look for an empty line written with CR LF or LF CR line ends
                    if (!Found)
                    {
                        LastIsCRLF = false;
                        // Second search, two-byte line ends: a CR LF or LF CR pair of two
                        // different bytes counts as one line end, and two such pairs with only
                        // blanks between them end the block, J marking the first pair.
                        I = 0;   mainEqualLoop:
                        while (true)
                        {
                            if (BufSize - 1 > I)
                            {
                                if ((owner.self.FBuffer[I] & 0xff) != '\t' && (owner.self.FBuffer[I] & 0xff) != '\n' && (owner.self.FBuffer[I] & 0xff) != '\r' && (owner.self.FBuffer[I] & 0xff) != ' ')
                                {
                                    LastIsCRLF = false;
                                }

                                if ((owner.self.FBuffer[(int) (I )] & 0xff) == '\n' || (owner.self.FBuffer[I] & 0xff) == '\r')
                                {
                                    if ((owner.self.FBuffer[I + 1] & 0xff) == '\n' || (owner.self.FBuffer[I + 1] & 0xff) == '\r')
                                    {
                                        if (((owner.self.FBuffer[(int) (I )] & 0xff) != (owner.self.FBuffer[I+1] & 0xff)))
                                        {
                                            if (LastIsCRLF)
                                            {
                                                Found = true;
                                                break mainEqualLoop;
                                            }

                                            LastIsCRLF = true;
                                            J = I;
                                            // Skips the pair's second byte so it cannot also pair
                                            // with the next byte; without this, CR LF CR followed
                                            // by text would already count as an empty line.
                                            ++I;
                                        }
                                    }
                                }

                                ++I;
                                continue;
                            }

                            else
                            {
                                break mainEqualLoop;
                            }
                        }

                    }

                    // look for an empty line written with single CR or LF line ends
                    if (!Found && !EOL3Used)
                    {
                        // Third search, single CR or LF line ends. It runs only when no CR CR LF
                        // was seen, because the CR CR inside that line end would match here as two
                        // line ends.
                        I = 0;
                        LastIsCRLF = false;
                        while (BufSize > I)
                        {
                            if ((owner.self.FBuffer[I] & 0xff) != '\t' && (owner.self.FBuffer[I] & 0xff) != '\n' && (owner.self.FBuffer[I] & 0xff) != '\r' && (owner.self.FBuffer[I] & 0xff) != ' ')
                            {
                                LastIsCRLF = false;
                            }

                            if ((owner.self.FBuffer[I] & 0xff) == '\r' || (owner.self.FBuffer[I] & 0xff) == '\n')
                            {
                                if (LastIsCRLF)
                                {
                                    // Comparing with the previous line end keeps CR LF, whose two
                                    // bytes differ, from counting as an empty line; for x, LF, LF,
                                    // y the search stops with J on the first LF.
                                    if ((owner.self.FBuffer[I] & 0xff) == (owner.self.FBuffer[J] & 0xff))
                                    {
                                        Found = true;
                                        break;
                                    }

                                }

                                LastIsCRLF = true;
                                J = I;
                            }

                            ++I;
                        }
                    }

                    if (!Found)
                    {
                        // Not finding the empty line is only a wait while the text can still be an
                        // armor header, namely exactly five bytes or a start with five dashes; up
                        // to 4096 bytes are buffered before giving up.
                        if (BufSize <= 5 || SBUtils.compareMem(owner.self.FBuffer, 0, TByteArrayConst.assign(SBConstants.FiveDashesByteArray), 0, 5))
                        {
                            // the header block is not complete yet
                            if (BufSize <= 4096)
                            {
                                return result;
                            }

                            throw new EElPGPDearmoringStreamException("Invalid header line");
                        }

                        else
                        {
                            throw new EElPGPDearmoringStreamException("Invalid header line");
                        }

                    }

                    // S takes the text before the empty line, the begin line plus any header
                    // lines, and then loses its first five bytes, where the opening dashes belong.
                    S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[J], false, true);
                    SBUtils.sbMove(owner.self.FBuffer, 0, S, 0, J);

                    SBUtils.sbMove(S, 5, S, 0, S.length  - 5);
                    S = (byte[]) system.fpc_setlength_dynarr_generic(S, new byte[S.length  - 5], false, true);
                    // The next five dashes close the begin line; text before them becomes the
                    // boundary, text after them holds the header lines.
                    I = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.FiveDashesByteArray), S, 0);

                    if (I >= 0)
                    {
                        owner.self.FHeader = SBUtils.stringOfBytes(SBStrUtils.sbCopy(S, 0, I - 1));
                        S = SBStrUtils.sbCopy(S, I + 5, (S != null)?S.length  : 0);
                        // The begin line must start with BEGIN_LINE, and only the rest of it is
                        // kept as FHeader.
                        if (!SBStrUtils.stringStartsWith(owner.self.FHeader, SBUtils.stringOfBytes(SBPGPConstants.BEGIN_LINE)))
                        {
                            throw new EElPGPDearmoringStreamException("Invalid header line");
                        }


                        owner.self.FHeader = SBStrUtils.stringSubstring(owner.self.FHeader,
                                SBUtils.constLength(SBPGPConstants.BEGIN_LINE) + 1);

                        // split the remaining text into header lines
                        Ptr = 0;
                        // Splits the header text at runs of CR and LF, adding each line as a UTF-8
                        // string; when there are no header lines, one empty entry is still added.
                        PtrSize = (S != null)?S.length  : 0;
                        while (true)
                        {
                            while (true)
                            {
                                if (PtrSize <= 0 || (S[Ptr] & 0xff) != '\n' && (S[Ptr] & 0xff) != '\r')
                                {
                                    break;
                                }
                                ++Ptr;
                                --PtrSize;
                            }

                            StartPtr = Ptr;
                            while (true)
                            {
                                if (!(PtrSize > 0 && (S[Ptr] & 0xff) != '\n' && (S[Ptr] & 0xff) != '\r'))
                                {
                                    break;
                                }
                                ++Ptr;
                                --PtrSize;
                            }

                            Head = SBStrUtils.sbCopy(S, StartPtr, Ptr - StartPtr);
                            owner.self.FHeaders.add(SBStrUtils.utf8ToStr(Head));
                            if (PtrSize <= 0)
                            {
                                break;
                            }
                        }

                        // Header lines can hold non-ASCII UTF-8, so the input size of the J header
                        // bytes is computed by SBPGPUtils instead of multiplying by
                        // FASCIICharSize.
                        Tmp = SBPGPUtils.sizeOfMessageInEncoding(owner.self.FInputEncoding, owner.self.FBuffer, 0, J);
                        owner.self.FProcessedLength = owner.self.FProcessedLength + Tmp;

                        // Cutting at J leaves the empty line's line ends at the front of the
                        // buffer, ahead of the body text that processBlock decodes next.
                        SBUtils.sbMove(owner.self.FBuffer, J, owner.self.FBuffer, 0, owner.self.FBuffer.length  - J);
                        owner.self.FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(owner.self.FBuffer, new byte[owner.self.FBuffer.length  - J], false, true);

                        // Raised only after FHeader and FHeaders are complete, so a handler can
                        // read them.
                        if (owner.self.FOnInfo.method.code != null)
                        {
                            owner.self.FOnInfo.invoke(owner.self);
                        }

                        result = true;
                        return result;
                    }

                    else
                    {
                        // A begin line without closing dashes is rejected.
                        throw new EElPGPDearmoringStreamException("Invalid header line");
                    }

                }

                else
                {
                    return result;
                }

            }

        }
        finally
        {
            // S and Head are released on every exit, including the early returns and exceptions.
            byte[][] SRef = new byte[][] {S};
            SBUtils.releaseArray(SRef);
            byte[][] HeadRef = new byte[][] {Head};
            SBUtils.releaseArray(HeadRef);
        }
    }

	/**
	 * Checks whether Buf, which starts at a footer's first dash, holds a whole footer: five
	 * dashes, any text, then five more dashes. Once both runs are present it returns true and adds
	 * the footer's length in input units to FProcessedLength; otherwise it returns false and sets
	 * FBytesNeeded to the bytes still missing, at most five. For the closing END line plus CR LF,
	 * 27 bytes, the scan stops at offset 20 with 7 bytes left, so 27 - 7 + 5 = 25 bytes are
	 * counted.
	 */
	public static final boolean processFooterBlock(TElPGPDearmoringFrame owner, byte[] Buf)
    {
        boolean result = false;
        int OrigBufSize = 0;
        int BufSize = 0;
        int Ptr = 0;

        BufSize = Buf.length ;
        OrigBufSize = BufSize;

        result = false;
        if (BufSize >= 5)
        {
            // The spool always begins at a '-', so any other byte among the first five is an
            // error.
            if (!SBUtils.compareMem(Buf, 0, SBConstants.FiveDashesByteArray, 0, 5))
            {
                throw new EElPGPDearmoringStreamException("Unexpected character");
            }

            Ptr = 0;
            Ptr += 5;

            BufSize -= 5;
            while (BufSize > 0 && (Buf[Ptr] & 0xff) != '-')
            {
                ++Ptr;
                --BufSize;
            }

            if (BufSize != 0)
            {
                // Part of the closing run is here but not all of it; three trailing dashes, for
                // example, set FBytesNeeded to 2.
                if (BufSize < 5)
                {
                    owner.self.FBytesNeeded = 5 - BufSize;
                    return result;
                }

                if (!SBUtils.compareMem(Buf, Ptr, SBConstants.FiveDashesByteArray, 0, 5))
                {
                    throw new EElPGPDearmoringStreamException("Unexpected character");
                }

                result = true;
                long l = (OrigBufSize - BufSize + 5) * owner.self.FASCIICharSize;
                owner.self.FProcessedLength += l;
                return result;
            }

            else
            {
                // No closing dash yet, so the next read asks for five bytes, enough for a whole
                // closing run.
                owner.self.FBytesNeeded = 5;
                return result;
            }

        }

        else
        {
            // Even the opening run is incomplete, and its shortfall becomes the next read size.
            owner.self.FBytesNeeded = 5 - BufSize;
            return result;
        }
    }

	/**
	 * Returns the offset just past the footer's closing dashes, 25 for the example under
	 * processFooterBlock, and throws wherever processFooterBlock would return false. Both callers
	 * use it only after processFooterBlock returned true on the same spool, to find where the next
	 * part begins.
	 */
	public static final int getFooterLength(TElPGPDearmoringFrame owner, byte[] Buf)
    {
        int result = 0;
        int Ptr = 0;
        int BufSize = 0;

        result = 0;

        BufSize = Buf.length ;
        if (BufSize >= 5)
        {
            if (!SBUtils.compareMem(Buf, 0, SBConstants.FiveDashesByteArray, 0, 5))
            {
                throw new EElPGPDearmoringStreamException("Unexpected character");
            }

            Ptr = 0;
            Ptr += 5;

            BufSize -= 5;
            // result counts the same bytes Ptr passes over, starting with the opening run.
            result += 5;
            while (BufSize > 0 && (Buf[Ptr] & 0xff) != '-')
            {
                ++Ptr;
                --BufSize;
                ++result;
            }

            if (BufSize == 0)
            {
                throw new EElPGPDearmoringStreamException("Unexpected character");
            }

            if (BufSize < 5)
            {
                throw new EElPGPDearmoringStreamException("Unexpected character");
            }

            if (!SBUtils.compareMem(Buf, Ptr, SBConstants.FiveDashesByteArray, 0, 5))
            {
                throw new EElPGPDearmoringStreamException("Unexpected character");
            }

            result += 5;
            return result;


        }

        else
        {
            throw new EElPGPDearmoringStreamException("Unexpected character");
        }
    }

	/**
	 * Decodes Size bytes of armor from Buf at Index in the body or checksum state. In the body
	 * state it decodes up to the checksum marker, writes the bytes to the output and updates FCRC;
	 * at the marker it flushes the decoder, switches state and calls itself for the rest of the
	 * chunk. In the checksum state it decodes the checksum, compares it with FCRC and, at the
	 * first '-', hands over to footer handling, finishing or restarting the stream when the footer
	 * is already whole.
	 */
	public static final void processArmoredBlock(TElPGPDearmoringFrame owner, byte[] Buf, int Index, int Size)
    {
        byte[] OutBuf = new byte[0];
        int I1 = 0;
        boolean Res = false;
        int Count = 0;
        int ProcessSize = 0;
        int MessageCRC = 0;
        int Len = 0;
        byte[][] OutBufRef;
        int[] CountRef;
        try
        {
            {

                // Checksum state: the checksum characters run up to the first line end, blank or
                // dash.
                if (owner.self.FState == PGPDSAFTERSPACE)
                {
                    ProcessSize = Size;
                    I1 = 0;
                    for (I1 = 0; I1 <= Size - 1; I1++)
                    {
                        owner.self.FLastChar = (byte) (Buf[Index + I1] & 0xff);

                        if ((Buf[Index + I1] & 0xff) == '\r' || (Buf[Index + I1] & 0xff) == '\n' || (Buf[Index + I1] & 0xff) == ' ' || (Buf[Index + I1] & 0xff) == '\t' || (Buf[Index + I1] & 0xff) == '-')
                        {
                            // ProcessSize counts from Index here; with no terminator the whole
                            // chunk is checksum text.
                            ProcessSize = I1;
                            break;
                        }

                    }

                    if (ProcessSize > 0)
                    {
                        Count = 0;
                        OutBufRef = new byte[][] {OutBuf};
                        CountRef = new int[] {Count};
                        // The first call is made with an empty output and Count 0; the Count it
                        // reports sizes OutBuf for the second call, whose result is the one
                        // checked and used. The body branch below follows the same two-call
                        // pattern.
                        Res = SBEncoding.b64Decode(owner.self.FContext, Buf, Index, ProcessSize, OutBufRef, 0, CountRef);
                        OutBuf = OutBufRef[0];
                        Count = CountRef[0];
                        if (Count > 0)
                        {
                            OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[Count], false, true);
                            OutBufRef = new byte[][] {OutBuf};
                            CountRef = new int[] {Count};
                            Res = SBEncoding.b64Decode(owner.self.FContext, Buf, Index, ProcessSize, OutBufRef, 0, CountRef);
                            OutBuf = OutBufRef[0];
                            Count = CountRef[0];
                            if (!Res)
                            {
                                throw new EElPGPDearmoringStreamException("Invalid armor");
                            }

                            // The three decoded bytes form the 24-bit checksum, most significant
                            // first: bytes 0x12, 0x34, 0x56 give 0x123456, which must equal FCRC.
                            MessageCRC = ((OutBuf[0] & 0xff) << 16) + ((OutBuf[1] & 0xff) << 8) + (OutBuf[2] & 0xff);

                            if (owner.self.FCRC != MessageCRC)
                            {
                                throw new EElPGPInvalidCRCException("Invalid CRC");
                            }

                        }

                        else
                        {
                            if (!Res)
                            {
                                throw new EElPGPDearmoringStreamException("Invalid armor");
                            }

                        }

                        long l = ProcessSize * owner.self.FASCIICharSize;
                        owner.self.FProcessedLength += l;
                    }

                    // Bytes after the checksum up to the first '-' are skipped; that dash starts
                    // the footer, and the rest of the chunk goes to FSpool.
                    for (I1 = ProcessSize; I1 <= Size - 1; I1++)
                    {
                        owner.self.FLastChar = (byte) (Buf[Index + I1] & 0xff);
                        if ((Buf[Index + I1] & 0xff) == '-')
                        {
                            // Counts the skipped bytes between checksum and footer; the footer
                            // bytes themselves are counted by processFooterBlock.
                            long l = (I1 - ProcessSize) * owner.self.FASCIICharSize;
                            owner.self.FProcessedLength += l;
                            owner.self.writeToSpoolBuffer(Buf, Index + I1, Size - I1);
                            owner.self.FState = PGPDSFOOTER;
                            // If the footer is incomplete, later chunks reach processBlock in the
                            // footer state and are appended there.
                            if (!processFooterBlock(owner, owner.self.FSpool))
                            {
                                return;
                            }

                            // Same finishing and multi-part restart as processBlock's footer
                            // branch, again with initialize only after the spool has been copied.
                            if (!owner.self.FMultiPart)
                            {
                                owner.self.nFinalize();
                                if (owner.self.FOnFinish.method.code != null)
                                {
                                    owner.self.FOnFinish.invoke(owner.self);
                                }

                            }

                            else
                            {
                                owner.self.FBuffer = new byte[0];
                                Len = getFooterLength(owner, owner.self.FSpool);
                                owner.self.writeToInternalBuffer(owner.self.FSpool, Len, owner.self.FSpool.length  - Len);

                                owner.self.initialize();

                                owner.self.processBlock(null,0,0);
                            }

                            return;
                        }

                    }

                }

                else
                {
                    if (owner.self.FState == PGPDSSPACE)
                    {
                        // ProcessSize stays Size when no marker is found, so the whole chunk is
                        // body text.
                        ProcessSize = Size;
                        I1 = Index;
                        for (I1 = Index; I1 <= Index + Size - 1; I1++)
                        {
                            // a '=' preceded by whitespace starts the CRC line
                            if ((Buf[I1] & 0xff) == '=')
                            {
                                // At offset 0 there is no byte before the '=' in this buffer, so
                                // the FLastChar kept from the previous chunk is tested instead.
                                if (I1 > 0)
                                {
                                    owner.self.FLastChar = (byte) (Buf[I1 - 1] & 0xff);
                                }

                                if ((owner.self.FLastChar & 0xff) == '\r' || (owner.self.FLastChar & 0xff) == '\n' || (owner.self.FLastChar & 0xff) == ' ' || (owner.self.FLastChar & 0xff) == '\t')
                                {
                                    ProcessSize = I1;
                                    break;
                                }

                            }

                        }

                        if (ProcessSize > 0)
                        {
                            // Saves the last body byte so the next chunk can test a '=' at its
                            // first position.
                            owner.self.FLastChar = (byte) (Buf[Index + ProcessSize - 1] & 0xff);
                        }

                        Count = 0;
                        OutBufRef = new byte[][] {OutBuf};
                        CountRef = new int[] {Count};
                        Res = SBEncoding.b64Decode(owner.self.FContext, Buf, Index, ProcessSize, OutBufRef, 0, CountRef);
                        OutBuf = OutBufRef[0];
                        Count = CountRef[0];
                        if (Count > 0)
                        {
                            OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[Count], false, true);
                            OutBufRef = new byte[][] {OutBuf};
                            CountRef = new int[] {Count};
                            Res = SBEncoding.b64Decode(owner.self.FContext, Buf, Index, ProcessSize, OutBufRef, 0, CountRef);
                            OutBuf = OutBufRef[0];
                            Count = CountRef[0];
                            if (!Res)
                            {
                                throw new EElPGPDearmoringStreamException("Invalid armor");
                            }

                            owner.self.writeToOutput(OutBuf, 0, Count);

                            // FCRC is updated only with bytes actually written, so over all chunks
                            // it covers exactly the decoded body.
                            owner.self.FCRC = SBPGPUtils.crc24(OutBuf, 0, Count, owner.self.FCRC);

                        }

                        else
                        {
                            if (!Res)
                            {
                                throw new EElPGPDearmoringStreamException("Invalid armor");
                            }

                        }

                        long l = ProcessSize * owner.self.FASCIICharSize;
                        owner.self.FProcessedLength += l;
                        // The marker is in this chunk, so leftover decoder bits are flushed into
                        // the output and the CRC before the state changes.
                        if (Size > ProcessSize)
                        {
                            Count = 0;
                            OutBufRef = new byte[][] {OutBuf};
                            CountRef = new int[] {Count};
                            Res = SBEncoding.b64FinalizeDecoding(owner.self.FContext, OutBufRef, 0, CountRef);
                            OutBuf = OutBufRef[0];
                            Count = CountRef[0];
                            if (Count > 0)
                            {
                                OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[Count], false, true);
                                OutBufRef = new byte[][] {OutBuf};
                                CountRef = new int[] {Count};
                                Res = SBEncoding.b64FinalizeDecoding(owner.self.FContext, OutBufRef, 0, CountRef);
                                OutBuf = OutBufRef[0];
                                Count = CountRef[0];
                                if (!Res)
                                {
                                    throw new EElPGPException("Invalid armor");
                                }

                                owner.self.writeToOutput(OutBuf, 0, Count);

                                owner.self.FCRC = SBPGPUtils.crc24(OutBuf, 0, Count, owner.self.FCRC);

                            }

                            else
                            {
                                if (!Res)
                                {
                                    throw new EElPGPDearmoringStreamException("Invalid armor");
                                }

                            }

                            owner.self.FState = PGPDSAFTERSPACE;
                            // A fresh context keeps the checksum characters apart from the body's
                            // decoding state.
                            SBEncoding.b64InitializeDecoding(owner.self.FContext);

                            // One input character is counted for the '=' itself and the bytes
                            // after it are handled at once in the checksum state; a chunk that
                            // ends right at the '=' leaves the next chunk to start there.
                            if (Size - ProcessSize > 1)
                            {
                                long l1 = owner.self.FASCIICharSize;
                                owner.self.FProcessedLength += l1;
                                processArmoredBlock(owner, Buf, Index + ProcessSize + 1, Size - ProcessSize - 1);
                            }

                        }

                    }

                }

            }

        }
        finally
        {
            // OutBuf is released on every exit path, including the exceptions above.
            OutBufRef = new byte[][] {OutBuf};
            SBUtils.releaseArray(OutBufRef);
        }
    }

	/**
	 * Marks the stream finished; with FBytesNeeded at 0, later dataAvailable calls request zero
	 * bytes.
	 */
	@Override
	protected void nFinalize()
    {
		FState = PGPDSFINISHED;
        FBytesNeeded = 0;
    }

	/**
	 * Sets defaults before any parsing: single-part, no conversion, one byte per ASCII character,
	 * plus the header list that initialize clears.
	 */
	public TElPGPDearmoringStream()
    {
		
        FHeaders = new TElStringList();

        FMultiPart = false;
        // 2: input is taken as is, without Unicode conversion
        FInputEncoding = 2;
		
        FASCIICharSize = 1;
    }

	/**
	 * Frees the header list and releases the spools and the boundary string before the inherited
	 * cleanup, writing each field back from its holder array.
	 */
	@Override
	public void Destroy()
    {
        Object[] HeadersRef = new Object[] {FHeaders};
        SBUtils.freeAndNil(HeadersRef);
        FHeaders = (TElStringList) HeadersRef[0];
        byte[][] SpoolRef = new byte[][] {FSpool};
        SBUtils.releaseArray(SpoolRef);
        FSpool = SpoolRef[0];
        byte[][] UnicodeSpoolRef = new byte[][] {FUnicodeSpool};
        SBUtils.releaseArray(UnicodeSpoolRef);
        FUnicodeSpool = UnicodeSpoolRef[0];
        String[] HeaderRef = new String[] {FHeader};
        SBUtils.releaseString(HeaderRef);
        FHeader = HeaderRef[0];
        super.Destroy();
    }

	/**
	 * Pulls one chunk from the input, converts it when needed and feeds it to processBlock; at the
	 * end of input it checks that the armor ended properly. The read size is FBytesNeeded, so near
	 * a footer only a few bytes are read at a time, and Last reports whether the input is
	 * exhausted.
	 */
	@Override
	public void dataAvailable()
    {
		TSBBoolean Last = new TSBBoolean();
		byte[] Buffer = new byte[0];
		TSBBoolean.assign(false).fpcDeepCopy(Last);
		int Read = 0, Sz = 0;

		try
		{
			TSBBoolean.assign(false).fpcDeepCopy(Last);
			Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[FBytesNeeded], false, true);
			byte[][] BufferRef = new byte[][] {Buffer};
			Read = readFromInput(BufferRef, FBytesNeeded, Last);
			Buffer = BufferRef[0];

			// Trims the buffer to the bytes actually read, which can be fewer than requested.
			Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[Read], false, true);

			if (FInputEncoding != 2)
			{
				// Raw bytes join whatever was left from the previous read, so a character split
				// between reads can be converted once complete.
				Sz = FUnicodeSpool.length ;
				FUnicodeSpool = (byte[]) system.fpc_setlength_dynarr_generic(FUnicodeSpool, new byte[Sz + Read], false, true);
				SBUtils.sbMove(Buffer, 0, FUnicodeSpool, Sz, Read);
				Sz = FUnicodeSpool.length ;
				Read = 0;
				int[] SzRef = new int[] {Sz};
				int[] ReadRef = new int[] {Read};
				// The first conversion call, with an output count of 0, yields the UTF-8 size; the
				// second converts into a buffer of that size. Sz comes back as the number of spool
				// bytes consumed.
				SBPGPUtils.unicodeMessageToUtf8(FInputEncoding, FUnicodeSpool, 0, SzRef, Buffer, 0, ReadRef);
				Sz = SzRef[0];
				Read = ReadRef[0];
				Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[Read], false, true);
				SzRef = new int[] {Sz};
				ReadRef = new int[] {Read};
				SBPGPUtils.unicodeMessageToUtf8(FInputEncoding, FUnicodeSpool, 0, SzRef, Buffer, 0, ReadRef);
				Sz = SzRef[0];
				Read = ReadRef[0];
				Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[Read], false, true);

				// Unconsumed bytes move to the front and wait for the next read; 7 spooled bytes
				// with 6 consumed leave 1.
				if (FUnicodeSpool.length  > Sz)
					SBUtils.sbMove(FUnicodeSpool, Sz, FUnicodeSpool, 0, FUnicodeSpool.length  - Sz);
				FUnicodeSpool = (byte[]) system.fpc_setlength_dynarr_generic(FUnicodeSpool, new byte[FUnicodeSpool.length  - Sz], false, true);
				processBlock(Buffer, 0, Buffer.length );
			}
			else
				processBlock(Buffer, 0, Buffer.length );

			if (TSBBoolean.assign(Last))
			{
				// End of input is accepted only when the armor is finished, or in multi-part mode
				// while waiting for a next part; any other state means the footer never arrived.
				if (!(FState == PGPDSFINISHED || FState == PGPDSDATA && FMultiPart))
					throw new EElPGPDearmoringStreamException("Unexpected end of data");
				// In multi-part mode OnFinish fires only here at end of input, because each
				// completed part restarts parsing instead of finishing.
				if (FState != PGPDSFINISHED)
				{
					nFinalize();
					if (super.FOnFinish.method.code != null)
						super.FOnFinish.invoke(this);
				}
			}
			
		}
		finally
		{
			byte[][] BufferRef = new byte[][] {Buffer};
			SBUtils.releaseArray(BufferRef);
		}
    }

	/**
	 * Returns the begin-line text stored by processHeaders for the current part; initialize resets
	 * it to empty for each part.
	 */
	public String getBoundary()
    {
        String result = "";
        result = FHeader;
        return result;
    }

	/**
	 * Returns the stream's own list, which initialize clears at the start of each part.
	 */
	public TElStringList getHeaders()
    {
        TElStringList result = null;
        result = FHeaders;
        return result;
    }

	public boolean getMultiPart()
    {
        boolean result = false;
        result = FMultiPart;
        return result;
    }

	/**
	 * Read each time a footer completes, so a change takes effect at the next footer.
	 */
	public void setMultiPart(boolean __fpc_newval__)
    {
        FMultiPart = __fpc_newval__;
    }

	public int getInputEncoding()
    {
        int result = 0;
        result = FInputEncoding;
        return result;
    }

	/**
	 * dataAvailable reads it on every chunk, but FASCIICharSize follows it only after the next
	 * initialize.
	 */
	public void setInputEncoding(int __fpc_newval__)
    {
        FInputEncoding = __fpc_newval__;
    }

	/**
	 * Gives the handler that processHeaders raises once per part after the headers are parsed.
	 */
	public TNotifyEvent getOnInfo()
    {
        TNotifyEvent result = new TNotifyEvent();
        ((FpcBaseProcVarType) FOnInfo).fpcDeepCopy(result);
        return result;
    }

	public void setOnInfo(TNotifyEvent __fpc_newval__)
    {
        ((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnInfo);
    }

}
