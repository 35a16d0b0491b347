/*
 * Compresses stream data into a PGP compressed-data packet, using zlib for algorithm 1 or BZip2
 * for algorithm 3. initialize starts the chosen compressor and begins saving an internal
 * TElPGPCompressed in async mode. Its read, write, finish and temp-stream events are routed back
 * to this object. Each dataAvailable call reads up to 64 KiB of input, and processBlock compresses
 * it into the shared FBuffer. The packet is then pumped: it pulls from FBuffer through
 * onEntityRead and emits through onEntityWrite to the output. On the last input, the compressor is
 * finalized and FLastChunk is set. onEntityFinish then sets state 255 and notifies FPassTo.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBBzip2;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TBzip2Context;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBBzip2OutputFunc;
import ObnoRix.Base.TZlibContext;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPCompressingStream extends TElPGPStream
{
	protected TZlibContext strm;
	protected TBzip2Context bz_strm;
	int FCompressionLevel;
	int FAlgorithm;
	protected TElPGPCompressed FCompressed;

	/**
	 * BZip2 output callback. Each compressed chunk is appended to FBuffer, where onEntityRead
	 * later picks it up.
	 */
	final boolean bzip2Output(byte[] Buffer, int StartIndex, int Size, TObject Param)
	{
		boolean Result = false;
		writeToInternalBuffer(Buffer, StartIndex, Size);
		Result = true;
        return Result;
	}
	
	/**
	 * Values outside 1..9 are ignored, so the level stays at its previous value (9 by default).
	 */
	public final void setCompressionLevel(int Value)
	{
		if (Value >= 1 && Value <= 9)
		{
			FCompressionLevel = Value;
		}
	}
	
	protected void initialize()
	{
		try 
		{
			// ZLIB (2) is handled as ZIP (1)
			if (this.FAlgorithm == 2)
			{
				// The field itself is overwritten, so after initialize getAlgorithm returns 1 and
				// the packet header records 1.
				this.FAlgorithm = 1;
			}
			
			switch (this.FAlgorithm)
			{
				case 1:
					SBZlib.initializeCompressionEx(strm, this.FCompressionLevel);
					break;
				case 3:
					SBBzip2.initializeCompression(bz_strm, this.FCompressionLevel, 0, 30);
					break;
				default:
					throw new EElPGPCompressionStreamException("Unknown compression algorithm: [%d]");
			}
			
			this.FCompressed.setOldPacket(this.FUseOldPackets);
			this.FCompressed.setAsyncMode(true);
			// Handlers are resolved by method name and parameter types. The names and Class lists
			// must match the methods below exactly. The byte[][] and int[] parameters act as
			// out-parameters.
			this.FCompressed.setOnRead((TSBPGPReadEvent)(new TSBPGPReadEvent(this, "onEntityRead", new Class[] {TObject.class, TObject.class
																											   , java.lang.Class.forName("[[B")
																											   , int.class
																											   , java.lang.Class.forName("[I")
																											   , TSBBoolean.class}
			)));
			this.FCompressed.setOnWrite((TSBPGPWriteEvent)(new TSBPGPWriteEvent(this, "onEntityWrite", new Class[] {TObject.class, TObject.class
																											    , java.lang.Class.forName("[B")
																											    , int.class
																											    , int.class})));
			this.FCompressed.setOnFinish((TNotifyEvent)(new TNotifyEvent(this, "onEntityFinish", new Class[] {TObject.class})));
			this.FCompressed.setOnTemporaryStream((TSBPGPTemporaryStreamEvent)(new TSBPGPTemporaryStreamEvent(this, "onEntityTempStream", new Class[] {TObject.class, TElPGPCreateStreamEventParams.class})));
			this.FCompressed.setOldPacket(this.getUseOldPackets());
			this.FCompressed.setWriteFixedLength(this.getUseOldPackets());
			this.FCompressed.setAlgorithm((byte)((short)this.FAlgorithm & 0x00FF));
			// Saving starts with no stream arguments, and the packet's traffic then flows through
			// the handlers wired above.
			this.FCompressed.save(null, null);
			
		} catch (Exception e)
		{
			// rethrow lets checked exceptions, such as those from Class.forName, escape without a
			// throws clause.
			throw rethrow(e);
		}
	}
	
	protected void processBlock(byte[] Buffer, int Index , int Size)
	{
		// By this point initialize has already turned 2 into 1, so only 1 and 3 are expected here.
		switch (this.FAlgorithm)
		{
			case 1:
				processBlockZIP(Buffer, Index, Size);
				break;
			case 3:
				processBlockBZIP2(Buffer, Index, Size);
				break;
			default:
				throw new EElPGPCompressionStreamException("Unknown compression algorithm: [%d]");
		}
	}
	
	protected final void processBlockZIP(byte[] Buffer, int Index , int Size)
	{
		int r = 0;
		byte[] tmpBuf = new byte[0];
		try 
		{
			if (Size > 0)
			{
				// Output capacity is the input size plus 33280 bytes of headroom. A 65536-byte
				// block needs 98816 bytes.
				r = Size + 32768 + 512;
				// The temp buffer only grows, never shrinks. The comparison is unsigned.
				if (Integer.compareUnsigned(FTempBufferSize, r) < 0)
				{
					FTempBuffer = (byte[])(system.fpc_setlength_dynarr_generic(FTempBuffer, new byte[r], false, true));
					FTempBufferSize = r;
				}
				
				try 
				{
					tmpBuf = SBStrUtils.sbCopy(Buffer, Index, Size);
					
					byte[][] passArray1;
					int [] passArray2;
					
					// One-element arrays serve as out-parameters. compressEx may replace the
					// buffer and reports the produced byte count back in passArray2.
					passArray1 = new byte[1][];
					system.fpc_initialize_array_dynarr(passArray1, 0);
					passArray1[0] = FTempBuffer;

					passArray2 = new int[1];
					passArray2[0] = r;
					
					SBZlib.compressEx(strm, tmpBuf, Size, passArray1, passArray2, false);
					FTempBuffer = passArray1[0];
					r = passArray2[0];
					
				} catch (Exception e)
				{
					// If the default handler does not claim the exception, it is wrapped as
					// EElPGPCompressionStreamException; otherwise it is rethrown unchanged.
					if (!SBUtils.defaultExceptionHandler(e))
					{
						throw new EElPGPCompressionStreamException(e.getMessage());
					}
					else
					{
						throw e;
					}
				}

				writeToInternalBuffer(FTempBuffer, 0, r);
				// Each packet dataAvailable call takes bytes out of FBuffer through onEntityRead.
				// The loop ends only once every compressed byte so far has been handed to the
				// packet.
				while ((this.FBuffer != null ? this.FBuffer.length : 0) > 0)
				{
					this.FCompressed.dataAvailable();
				}
			}
		} finally
		{
			// The copied input is released even if compression throws.
			byte[][] passArray1 = new byte[1][];
			system.fpc_initialize_array_dynarr(passArray1, 0);
			passArray1[0] = tmpBuf;
			SBUtils.releaseArray(passArray1);
			tmpBuf = passArray1[0];
		}
	}
	
	protected final void processBlockBZIP2(byte[] Buffer, int Index , int Size)
	{
		if (Size > 0)
		{
			try 
			{
					// These types must match bzip2Output's signature for the reflective lookup.
					Class[] fpcTmpParam0 = new Class[] {java.lang.Class.forName("[B"), int.class, int.class, TObject.class};
					SBBzip2.compress(bz_strm, Buffer, Index, Size, (TSBBzip2OutputFunc)(new TSBBzip2OutputFunc(this, "bzip2Output", fpcTmpParam0)), null);
			
			} catch (Exception e)
			{
				if (!SBUtils.defaultExceptionHandler(e))
				{
					throw new EElPGPCompressionStreamException(e.getMessage());
				}
				else
				{
					throw rethrow(e);
				}
			}
					
					
			while ((FBuffer != null ? FBuffer.length : 0) > 0)
			{
				FCompressed.dataAvailable();
			}
		}
	}
	
	protected void nFinalize()
	{
		
	}
	
	protected final void onEntityRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
	{
		// Written is min(available, MaxSize). With 100 buffered bytes and MaxSize 64, 64 are
		// copied, the remaining 36 move to the front, and the buffer shrinks to 36.
		Written[0] = (int)SBUtils.min((FBuffer != null ? FBuffer.length : 0), MaxSize);
		SBUtils.sbMove(FBuffer, 0, Buffer[0], 0, Written[0]);
		SBUtils.sbMove(FBuffer, Written[0], FBuffer, 0, (FBuffer != null ? FBuffer.length : 0) - Written[0]);
		FBuffer = (byte[])(system.fpc_setlength_dynarr_generic(FBuffer, new byte[(FBuffer != null ? FBuffer.length : 0) - Written[0]], false, true));
		// Last becomes true only when the buffer is drained and FLastChunk is set, which happens
		// only after finalization.
		if ((FBuffer != null ? FBuffer.length : 0) != 0)
		{
			TSBBoolean.assign(false).fpcDeepCopy(Last);
		}
		else
		{
			TSBBoolean.assign(FLastChunk).fpcDeepCopy(Last);
		}
		
	}
	
	protected final void onEntityWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
	{
		// Compressed packet bytes go directly to this stream's output.
		writeToOutput(Buffer, Index, Size);
	}
	
	protected final void onEntityFinish(TObject Sender)
	{
		// stream finished
		FState = 255;
		if (this.FOnFinish.method.code != null)
		{
			this.FOnFinish.invoke(this);
		}
		
		// The downstream stream is notified so it can consume what was just written.
		if (FPassTo != null)
		{
			FPassTo.dataAvailable();
		}
	}
	
	public TElPGPCompressingStream()
	{
		super();
		strm = new TZlibContext();
		bz_strm = new TBzip2Context();
		FCompressed = new TElPGPCompressed();
		FCompressionLevel = 9;
		FAlgorithm = 1;
	}

	public void Destroy()
	{
		// freeAndNil works through a one-element array, and the field takes back the slot's value
		// afterwards.
		Object[] passArray = new Object[] {FCompressed};
		SBUtils.freeAndNil(passArray);
		FCompressed = (TElPGPCompressed) passArray[0];
		super.Destroy();
	}

	public void dataAvailable()
	{
		TSBBoolean Last = new TSBBoolean();
		byte[] Buffer = new byte[0];
		int Written = 0;
		int r = 0;
		
		try 
		{
			byte[][] passArray1; 
			int[] passArray2; 
			
			TSBBoolean.assign(false).fpcDeepCopy(Last);
			Buffer = (byte[])(system.fpc_setlength_dynarr_generic(Buffer, new byte[65536], false, true));
			
			passArray1 = new byte[1][];
			system.fpc_initialize_array_dynarr(passArray1, 0);
			passArray1[0] = Buffer;
			// Written is the number of bytes actually read, at most 65536.
			Written = readFromInput(passArray1, 65536, Last);
			Buffer = passArray1[0];
			
			// The flag is cleared before each block so that draining partial output does not
			// signal the end to the packet.
			FLastChunk = false;
			processBlock(Buffer, 0, Written);
			// Finalization happens once: only when input reports its last chunk and the stream has
			// not yet reached state 255.
			if (TSBBoolean.and(Last, (boolean)(FState != 255)))
			{
				switch (this.FAlgorithm)
				{
					case 1:
						// The 64 KiB read buffer is reused as the zlib trailer's output. r goes in
						// as its capacity and comes back as the byte count.
						r = 65536;
						passArray1 = new byte[1][];
						system.fpc_initialize_array_dynarr(passArray1, 0);
						passArray1[0] = Buffer;

						passArray2 = new int[1];
						passArray2[0] = r;
						
						try 
						{
							SBZlib.finalizeCompressionEx(strm, passArray1, passArray2);
							Buffer = passArray1[0];
							r = passArray2[0];
							
						} catch (Exception e)
						{
							if (!SBUtils.defaultExceptionHandler(e))
							{
								throw new EElPGPCompressionStreamException(e.getMessage());
							}
							else
							{
								throw e;
							}
						}

						writeToInternalBuffer(Buffer, 0, r);
						break;
					case 3:
						
						try 
						{
							Class[] fpcTmpParam0 = new Class[] {java.lang.Class.forName("[B"), int.class, int.class, TObject.class};
							// BZip2 flushes its remaining data through bzip2Output into FBuffer.
							SBBzip2.finalizeCompression(bz_strm, (TSBBzip2OutputFunc)(new TSBBzip2OutputFunc(this, "bzip2Output", fpcTmpParam0)), null);
							
						} catch (Exception e)
						{
							if (!SBUtils.defaultExceptionHandler(e))
							{
								throw new EElPGPCompressionStreamException(e.getMessage());
							}
							else
							{
								throw rethrow(e);
							}
						}
						
						break;
				}
				
				// The flag is set only after all final output is buffered, so the read that
				// empties FBuffer reports Last and lets the packet finish.
				FLastChunk = true;
				while ((FBuffer != null ? FBuffer.length : 0) > 0)
				{
					FCompressed.dataAvailable();
				}
			}
		} finally
		{
			// The read buffer is released on every path, including exceptions.
			byte[][] passArray1 = new byte[1][];
			system.fpc_initialize_array_dynarr(passArray1, 0);
			passArray1[0] = Buffer;
			SBUtils.releaseArray(passArray1);
			Buffer = passArray1[0];
		}
	}

	public int getAlgorithm()
	{
		int Result = 0;
		Result = FAlgorithm;
		return Result;
	}

	/**
	 * No check is made here. Unknown values are rejected later by initialize and processBlock.
	 */
	public void setAlgorithm(int newValue)
	{
		FAlgorithm = newValue;
	}

	public int getCompressionLevel()
	{
		int Result = 0;
		Result = FCompressionLevel;
		return Result;
	}
	public static void fpc_init_typed_consts_helper()
	{
	}
	static
	{
		fpc_init_typed_consts_helper();
	}

	// Rethrows any exception, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast to T erases at runtime, so the original exception is thrown as is.
		// The RuntimeException return type only allows callers to write throw rethrow(e).
		throw (T) thrown;
	}

}
