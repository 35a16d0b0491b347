/*
 * Feeds the same data to every hash function in a list, either unchanged or, when DataIsText is
 * set, as text whose line breaks are hashed as CRLF. In text mode bytes pass through FSpool, and
 * each complete line is hashed without trailing whitespace unless CompMode is set. The unfinished
 * tail waits in the spool for the next update. The order of calls is: add the algorithms, set the
 * mode flags, call update as often as needed, then call nFinalize to flush the spool before the
 * functions are read through getHashFunctions.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPHashingPool extends TObject
{
	ArrayList FHashFunctions;
	boolean FDataIsText;
	/**
	 * When set, text mode keeps trailing whitespace, and nFinalize adds no closing CRLF.
	 */
	boolean FCompMode;
	/**
	 * Text-mode bytes that have been received but not yet hashed; they stay here until a later
	 * line break or nFinalize decides how they are hashed.
	 */
	byte [] FSpool;
	public final int getCount()
	{
		int result = 0;
		result = FHashFunctions.getCount();
		return result;
	}
	final void updateText(byte [] Buffer, int StartIndex, int Size) {
		TElPGPTextHashingFrame nestedVars = new TElPGPTextHashingFrame();
		int I = 0;
		int OldSize = 0;
		int EOLLen = 0;
		int Offset = 0;
		OldSize = 0;
		EOLLen = 0;
		OldSize = (FSpool == null ? 0 : FSpool.length);
		// The new chunk is appended to the held bytes, so a line split across two update calls is
		// still handled as one line.
		FSpool = (byte [])system.fpc_setlength_dynarr_generic(FSpool, new byte[OldSize + Size], false, true);
		SBUtils.sbMove(Buffer, StartIndex, FSpool, OldSize, Size);
		int [] eolLenRef = new int[] {EOLLen};
		I = getEndOfLineIndex(nestedVars, FSpool, 0, Size + OldSize, eolLenRef);
		EOLLen = eolLenRef[0];
		while (I >= 0)
		{
			Offset = I - 1;
			if (!FCompMode)
			{
				while ((Offset >= 0) && (SBPGPUtils.isWhitespace((byte)(FSpool[Offset] & 0xFF))))
				{
					Offset--;
				}

			}

			if (Offset >= 0)
			{
				internalUpdate(FSpool, 0, Offset + 1);
			}

			// Each line break, whether CR, LF, CRLF or LFCR, is hashed as CRLF.
			internalUpdate(TByteArrayConst.assign(SBConstants.CRLFByteArray), 0, 2);
			SBUtils.sbMove(FSpool, I + EOLLen, FSpool, 0, (FSpool == null ? 0 : FSpool.length) - I - EOLLen);
			FSpool = (byte [])system.fpc_setlength_dynarr_generic(FSpool, new byte[(FSpool == null ? 0 : FSpool.length) - I - EOLLen], false, true);
			eolLenRef = new int[] {EOLLen};
			I = getEndOfLineIndex(nestedVars, FSpool, 0, (FSpool == null ? 0 : FSpool.length), eolLenRef);
			EOLLen = eolLenRef[0];
		}

		Offset = (FSpool == null ? 0 : FSpool.length) - 1;
		if (!FCompMode)
		{
			while ((Offset >= 0) && (SBPGPUtils.isWhitespace((byte)(FSpool[Offset] & 0xFF))))
			{
				Offset--;
			}

		}
		else
		{
			// In CompMode the whole remainder is hashed at once and the spool is left empty.
			Offset = (FSpool == null ? 0 : FSpool.length);
		}

		// Outside CompMode, Offset is the index of the last non-whitespace byte, so hashing Offset
		// bytes holds back that byte and any whitespace after it. For 'ab' plus two whitespace
		// bytes, only 'a' is hashed and 'b' stays with its whitespace.
		if (Offset > 0)
		{
			internalUpdate(FSpool, 0, Offset);
			SBUtils.sbMove(FSpool, Offset, FSpool, 0, (FSpool == null ? 0 : FSpool.length) - Offset);
			FSpool = (byte [])system.fpc_setlength_dynarr_generic(FSpool, new byte[(FSpool == null ? 0 : FSpool.length) - Offset], false, true);
		}
	}

	// Returns the index of the first line break (EOLLen receives 1 or 2), or -1 if none
	public static final int getEndOfLineIndex(TElPGPTextHashingFrame parentFrame, byte [] Buffer, int StartIndex, int Size, int []EOLLen) {
		int result = 0;
		int I1 = 0;
		result = -1;
		{
			// The scan stops at the second-to-last byte so each break has a following byte to
			// test; a break in the last position is not reported until more data arrives, and a
			// Size below 2 returns -1.
			int _stop_FORINRANGE12 = Size - 2;
			I1 = 0;
			if (I1 <= _stop_FORINRANGE12)
				do
				{
					if (((Buffer[I1 + StartIndex] & 0xFF) == 13) || ((Buffer[I1 + StartIndex] & 0xFF) == 10))
					{
						EOLLen[0] = 1;
						// A CR followed by LF, or an LF followed by CR, counts as one two-byte
						// break, but two CRs or two LFs are two separate breaks.
						if ((((Buffer[I1 + StartIndex + 1] & 0xFF) == 13) || ((Buffer[I1 + StartIndex + 1] & 0xFF) == 10)) && ((Buffer[I1 + StartIndex + 1] & 0xFF) != (Buffer[I1 + StartIndex] & 0xFF)))
						{
							EOLLen[0] = 2;
						}

						result = I1 + StartIndex;
						return result;
					}

					I1++;
				} while (I1 <= _stop_FORINRANGE12);
		}
		return result;
	}

	final void internalUpdate(byte [] Buffer, int StartIndex, int Size) {
		TElHashFunction HashFunction = null;
		int I = 0;
		{
			int _stop_FORINRANGE19 = FHashFunctions.getCount() - 1;
			I = 0;
			if (I <= _stop_FORINRANGE19)
				do
				{
					HashFunction = (TElHashFunction)FHashFunctions.getItem(I);
					HashFunction.update(Buffer, StartIndex, Size);
					I++;
				} while (I <= _stop_FORINRANGE19);
		}
	}

	final TElHashFunction getHashFunction(int Index)	{
		TElHashFunction result = null;
		if ((Index < 0) || (FHashFunctions.getCount() <= Index))
		{
			throw new EElPGPInvalidArgException("Index out of bounds");
		}

		result = (TElHashFunction)FHashFunctions.getItem(Index);
		return result;
	}

	@Override
	public void Destroy()
	{
		clear();
		Object[] ref = new Object[] {FHashFunctions};
		SBUtils.freeAndNil(ref);
		FHashFunctions = (ArrayList)ref[0];
		super.Destroy();
	}

	public final int add(int Algorithm, boolean SkipIfExists)
	{
		int result = 0;
		TElHashFunction HashFunction = null;
		int Alg = 0;
		int I = 0;
		int i = 0;
		HashFunction = null;
		// The PGP algorithm number is translated to the hash function's own algorithm value for
		// comparison, while mdInitialize below takes the PGP number unchanged.
		Alg = SBPGPUtils.translateMDAlgorithmFromPGP(Algorithm);
		if (SkipIfExists)
		{
			{
				int _stop_FORINRANGE28 = FHashFunctions.getCount() - 1;
				I = 0;
				if (I <= _stop_FORINRANGE28)
					do
					{
						if (((TElHashFunction)FHashFunctions.getItem(I)).getAlgorithm() == Alg)
						{
							// With SkipIfExists set, the index of the first matching function is
							// returned and nothing is added.
							result = I;
							return result;
						}

						I++;
					} while (I <= _stop_FORINRANGE28);
			}
		}

		result = -1;
		try
		{
			TElHashFunction[] functions = new TElHashFunction[1];
			SBPGPMD.mdInitialize(functions, Algorithm);
			HashFunction = functions[0];
		}
		catch (Exception e) {
			// If the handler returns false, the failure is swallowed and -1 is returned without
			// adding anything; otherwise the exception propagates.
			if ( !SBUtils.defaultExceptionHandler(e) )
			{
				return result;
			}
			else throw e;
		}
		result = FHashFunctions.add(HashFunction);
		return result;
	}

	public final void clear()
	{
		int I = 0;
		TElHashFunction HashFunction = null;
		{
			int _stop_FORINRANGE46 = FHashFunctions.getCount() - 1;
			I = 0;
			if (I <= _stop_FORINRANGE46)
				do
				{
					HashFunction = (TElHashFunction)FHashFunctions.getItem(I);
					Object[] ref = new Object[] {HashFunction};
					SBUtils.freeAndNil(ref);
					HashFunction = (TElHashFunction)ref[0];
					I++;
				} while (I <= _stop_FORINRANGE46);
		}
		FHashFunctions.clear();
		FSpool = new byte[0];
	}

	public final void remove(int Index)
	{
		TElHashFunction HashFunction = null;
		if ((Index < 0) || (FHashFunctions.getCount() <= Index))
		{
			throw new EElPGPInvalidArgException("Index out of bounds");
		}

		HashFunction = (TElHashFunction)FHashFunctions.getItem(Index);
		Object[] ref = new Object[] {HashFunction};
		SBUtils.freeAndNil(ref);
		HashFunction = (TElHashFunction)ref[0];
		FHashFunctions.removeAt(Index);
	}

	public final void reset()
	{
		int I = 0;
		{
			int _stop_FORINRANGE51 = FHashFunctions.getCount() - 1;
			I = 0;
			if (I <= _stop_FORINRANGE51)
				do
				{
					((TElHashFunction)FHashFunctions.getItem(I)).reset();
					I++;
				} while (I <= _stop_FORINRANGE51);
		}
		// The functions stay in the list and only their state is restarted, so the same algorithms
		// can hash a new message.
		FSpool = new byte[0];
	}

	/**
	 * Flushes text-mode bytes still held in the spool; in binary mode, or with an empty spool, the
	 * hashes are left unchanged. The spool keeps its bytes afterwards, since only reset and clear
	 * empty it.
	 */
	public final void nFinalize()
	{
		int Index = 0;
		if (FDataIsText && ((FSpool == null ? 0 : FSpool.length) > 0))
		{
			Index = (FSpool == null ? 0 : FSpool.length) - 1;
			if (!FCompMode)
			{
				// Unlike updateText, this also trims trailing line-break bytes: for a spool of 'x'
				// then CR, if isEOL accepts CR, only 'x' is hashed and the check below appends one
				// CRLF.
				while ((Index >= 0) && (SBPGPUtils.isWhitespace((byte)(FSpool[Index] & 0xFF)) || SBPGPUtils.isEOL((byte)(FSpool[Index] & 0xFF))))
				{
					Index--;
				}

			}

			if (Index >= 0)
			{
				internalUpdate(FSpool, 0, Index + 1);
			}

			// A closing CRLF is hashed only when the held text ended with a break byte, so text
			// with no final line break gets none added.
			if (!FCompMode && SBPGPUtils.isEOL((byte)(FSpool[(FSpool == null ? 0 : FSpool.length) - 1] & 0xFF)))
			{
				internalUpdate(TByteArrayConst.assign(SBConstants.CRLFByteArray), 0, SBUtils.constLength(SBConstants.CRLFByteArray));
			}

		}
	}

	public final void update(byte [] Buffer, int StartIndex, int Size)
	{
		if (!FDataIsText)
		{
			internalUpdate(Buffer, StartIndex, Size);
		}
		else
		{
			updateText(Buffer, StartIndex, Size);
		}
	}

	public final void update(TElStream Stream, int Count)
	{
		byte [] Buffer = new byte[0];
		int ChunkSize = 0;
		Buffer = (byte [])system.fpc_setlength_dynarr_generic(Buffer, new byte[8192], false, true);
		// A count of 0 asks for the whole stream length; hashing stops early at the end of the stream.
		if (Count == 0)
		{
			Count = (int)Stream.getLength();
		}

		while (Count > 0)
		{
			// Reads at most 8192 bytes or the remaining Count, whichever is smaller; each chunk
			// goes through update, so text mode still applies.
			ChunkSize = Stream.read(Buffer, 0, (int)SBUtils.min(8192L, Count));
			if (ChunkSize <= 0)
			{
				break;
			}
			update(Buffer, 0, ChunkSize);
			Count -= ChunkSize;
		}

		byte[][] cw = new byte[1][];
		system.fpc_initialize_array_dynarr( cw, 0);
		cw[0] = Buffer;
		SBUtils.releaseArray( cw );
		Buffer = cw[0];
	}

	public final int getContextByAlgorithm(int Algorithm)
	{
		int result = 0;
		int I = 0;
		int i = 0;
		result = -1;
		// Returns the index of the first function whose algorithm matches, or -1, comparing the
		// same way add does.
		int Alg = SBPGPUtils.translateMDAlgorithmFromPGP(Algorithm);
		{
			int _stop_FORINRANGE89 = FHashFunctions.getCount() - 1;
			I = 0;
			if (I <= _stop_FORINRANGE89)
				do
				{
					if (((TElHashFunction)FHashFunctions.getItem(I)).getAlgorithm() == Alg)
					{
						result = I;
						return result;
					}

					I++;
				} while (I <= _stop_FORINRANGE89);
		}
		return result;
	}

	public final TElHashFunction getHashFunctions(int Index)	{
		TElHashFunction o = null;
		o = getHashFunction(Index);
		return o;
	}

	public boolean getDataIsText()
	{
		boolean result = false;
		result = FDataIsText;
		return result;
	}

	public void setDataIsText(boolean value)
	{
		FDataIsText = value;
	}

	public boolean getCompMode()
	{
		boolean result = false;
		result = FCompMode;
		return result;
	}

	public void setCompMode(boolean value)
	{
		FCompMode = value;
	}

	public TElPGPHashingPool()
	{
		super();
		FHashFunctions = new ArrayList();
		FDataIsText = false;
		FCompMode = false;
		FSpool = new byte[0];
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static {
		fpc_init_typed_consts_helper();
	}
}
