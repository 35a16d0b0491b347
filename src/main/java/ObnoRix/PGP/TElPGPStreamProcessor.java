/*
 * Reads a stream of PGP packets through a caller-supplied read handler and hands each packet to an
 * entity obtained from a packet handler, either in one blocking pass or step by step as data
 * arrives. In blocking mode process reads one header byte and derives the packet type. The packet
 * handler may then supply an entity, which loads itself through onEntityRead: that method first
 * returns the header byte, then pulls the rest through doRead, and packets with no entity are
 * drained by skipPacket. In async mode process only resets state; each later dataAvailable call
 * either reads a header byte and starts an entity or forwards to the current one, and
 * onEntityFinish returns to the header state. Entity output goes to the write handler, and FLast
 * records end of input or a request to stop.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPStreamProcessor extends TObject 
{
	/**
	 * Asked once per packet for an entity, and may set Stop; with no handler, packets are skipped
	 * in blocking mode and given a stub entity in async mode.
	 */
	TSBPGPPacketEvent FOnPacket;
	/**
	 * Entity being fed in async mode; dataAvailable forwards to it outside the header state.
	 */
	TElPGPEntity FCurrentEntity;
	/**
	 * In blocking mode holds the one header byte process has already read, so the entity's first
	 * read through onEntityRead gets it back before any new input.
	 */
	byte[] FBuffer;
	/**
	 * Source of all input; doRead calls it with FReadUserData.
	 */
	TSBPGPReadEvent FOnRead;
	TSBPGPWriteEvent FOnWrite;
	TNotifyEvent FOnFinish;
	TSBPGPPacketProcessedEvent FOnPacketProcessed;
	TObject FReadUserData;
	TObject FWriteUserData;
	/**
	 * Set when a read reports end of input or a packet-processed handler clears its continue flag;
	 * process ends its loop on it, and onEntityFinish fires the finish handler when it is set.
	 */
	boolean FLast;
	/**
	 * Read handler installed by processStream, with UserData being the stream. It only ever sets
	 * Last to true, once position reaches length, so callers must clear Last beforehand, as doRead
	 * does.
	 */
	final void onStreamRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
	{
		Written[0] = ((TElStream)UserData).read(Buffer[0], 0, MaxSize);
		if (((TElStream)UserData).getLength() == ((TElStream)UserData).getPosition())
			TSBBoolean.assign(true).fpcDeepCopy(Last);
	}
	/**
	 * Selects the blocking loop in process or the state machine driven by dataAvailable, and
	 * changes how doRead and onEntityRead behave.
	 */
	boolean FAsyncMode;
	/**
	 * Whether the next async input is a header byte or belongs to the current entity.
	 */
	TSBPGPLoadState FLoadState;
	/**
	 * Async counterpart of FBuffer: the header byte the entity must receive first.
	 */
	byte[] FHeaderBytes;
	/**
	 * True when the current entity is a stub created by dataAvailable, which onEntityFinish then
	 * frees.
	 */
	boolean FDestroyCurrentEntity;
	/**
	 * Fills Buffer[0] from the read handler and stores the end-of-input flag in FLast. In blocking
	 * mode it calls the handler repeatedly, asking only for the room left, until the buffer is
	 * full or Last is reported; e.g. MaxSize 10 with replies of 4 and then 6 bytes places them at
	 * offsets 0 and 4, giving Written 10. In async mode the handler is called once and may return
	 * less. With no handler Last is set at once, which callers treat as end of input.
	 */
	protected final void doRead(byte[][] Buffer, int MaxSize, int[] Written, final TSBBoolean Last)
	{
		byte[] TmpBuf = new byte[0];
		int Read = 0;
		int Ptr = 0;
		try 
		{
			if (!FAsyncMode) 
			{
				Written[0] = 0;
				if (((TSBPGPReadEvent)FOnRead).method.code != null) 
				{
					Ptr = 0;
					// Scratch buffer sized to the whole request, since each reply lands at offset
					// 0 here before being moved to its place.
					TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[MaxSize], false, true);
					do 
					{
						Read = 0;
						// Cleared before each call because handlers such as onStreamRead only ever
						// set it.
						TSBBoolean.assign(false).fpcDeepCopy(Last);
						{
							byte[][] TmpBufRef = new byte[][] {TmpBuf};
							int[] Read_temp = new int[1];
							Read_temp[0] = Read;
							((TSBPGPReadEvent)FOnRead).invoke(this, FReadUserData, TmpBufRef, MaxSize, Read_temp, Last);
							TmpBuf = TmpBufRef[0];
							Read = Read_temp[0];
						}
						SBUtils.sbMove(TmpBuf, 0, Buffer[0], Ptr, Read);
						// MaxSize shrinks by each reply so the next call asks only for the
						// remaining room.
						MaxSize -= Read;
						Ptr += Read;
						Written[0] += Read;
					}
					
					while (!TSBBoolean.or(Last, MaxSize <= 0));
				}
				
				else
					TSBBoolean.assign(true).fpcDeepCopy(Last);
			}
			
			else 
			{
				// The handler writes straight into the caller's buffer in a single call, with no
				// accumulation.
				if (((TSBPGPReadEvent)FOnRead).method.code != null) 
				{
					{
						((TSBPGPReadEvent)FOnRead).invoke(this, FReadUserData, Buffer, MaxSize, Written, Last);
					}
				}
				
				else
					TSBBoolean.assign(true).fpcDeepCopy(Last);
			}
			
			// Mirrors the latest read, so process and onEntityFinish see end of input even when
			// the read was made on behalf of an entity.
			FLast = TSBBoolean.assign(Last);
		}
		
		finally 
		{
			{
				byte[][] TmpBufRef = new byte[][] {TmpBuf};
				SBUtils.releaseArray(TmpBufRef);
				TmpBuf = TmpBufRef[0];
			}
		}
	}
	
	/**
	 * Asks the packet handler for an entity for PacketType, narrowed to a byte, returning null
	 * when there is no handler or it supplies none. A handler that sets Stop makes process and
	 * dataAvailable abandon the packet before any body byte is read.
	 */
	protected TElPGPEntity createEntity(int PacketType, TSBBoolean Stop)
	{
		TElPGPEntity result = null;
		result = null;
		if (((TSBPGPPacketEvent)FOnPacket).method.code != null) 
		{
			{
				TElPGPEntity[] result_temp = new TElPGPEntity[1];
				result_temp[0] = result;
				((TSBPGPPacketEvent)FOnPacket).invoke(this, (byte)(PacketType & 0xFF), result_temp, Stop);
				result = result_temp[0];
			}
		}
		
		return result;
		
	}
	
	/**
	 * Reads and discards the body of the packet whose header byte is Tag, using the length
	 * encoding that byte selects, then copies the end-of-input flag into Last. A length field that
	 * is cut short or reported as last input throws EElPGPInvalidPacketException, and a body that
	 * ends early throws "Unexpected end of packet".
	 */
	protected void skipPacket(byte Tag, TSBBoolean Last)
	{
		TSBBoolean IntLast = new TSBBoolean();
		short FirstByte = (short)(Tag & 0xFF);
		byte[] Buf = new byte[0];
		int ChunkSize = 0;
		boolean LastChunk = false;
		int Written = 0;
		byte[] Tmp = new byte[0];
		byte[] TmpBuf = new byte[0];
		try 
		{
			Written = 0;
			TSBBoolean.assign(false).fpcDeepCopy(IntLast);
			// Room for the longest length field, a marker byte plus four bytes.
			Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[7], false, true);
			TSBBoolean.assign(false).fpcDeepCopy(IntLast);
			if ((FirstByte & 0xC0) == 0xC0) 
			{
				// new-format packet: skip length-prefixed chunks until the last one
				do 
				{
					TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[1], false, true);
					{
						byte[][] TmpBufRef = new byte[][] {TmpBuf};
						int[] Written_temp = new int[1];
						Written_temp[0] = Written;
						doRead(TmpBufRef, 1, Written_temp, IntLast);
						TmpBuf = TmpBufRef[0];
						Written = Written_temp[0];
					}
					Buf[0] = (byte)(TmpBuf[0] & 0xFF);
					if (TSBBoolean.or(IntLast, Written < 1)) 
						throw new EElPGPInvalidPacketException("Invalid PGP packet");
					// Values below 192 are the whole length and end the packet.
					if ((Buf[0] & 0xFF) < 0xC0) 
					{
						ChunkSize = Buf[0] & 0xFF;
						LastChunk = true;
					}
					
					else 
						if ((Buf[0] & 0xFF) < 0xE0) 
						{
							byte[][] TmpBufRef = new byte[][] {TmpBuf};
							int[] Written_temp = new int[1];
							Written_temp[0] = Written;
							doRead(TmpBufRef, 1, Written_temp, IntLast);
							TmpBuf = TmpBufRef[0];
							Written = Written_temp[0];
							Buf[1] = (byte)(TmpBuf[0] & 0xFF);
							if (TSBBoolean.or(IntLast, Written < 1)) 
								throw new EElPGPInvalidPacketException("Invalid PGP packet");
							// Two-byte length; e.g. bytes 0xC5 and 0x10 give ((197 - 192) << 8) +
							// 16 + 192 = 1488.
							ChunkSize = ((Buf[0] & 0xFF) - 192 << 8) + (Buf[1] & 0xFF) + 192;
							LastChunk = true;
						}
						
						else 
							if ((Buf[0] & 0xFF) == 0xFF) 
							{
								TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[4], false, true);
								byte[][] TmpBufRef = new byte[][] {TmpBuf};
								int[] Written_temp = new int[1];
								Written_temp[0] = Written;
								doRead(TmpBufRef, 4, Written_temp, IntLast);
								TmpBuf = TmpBufRef[0];
								Written = Written_temp[0];
								Buf[1] = (byte)(TmpBuf[0] & 0xFF);
								Buf[2] = (byte)(TmpBuf[1] & 0xFF);
								Buf[3] = (byte)(TmpBuf[2] & 0xFF);
								Buf[4] = (byte)(TmpBuf[3] & 0xFF);
								if (TSBBoolean.or(IntLast, Written < 4)) 
									throw new EElPGPInvalidPacketException("Invalid PGP packet");
								// Four big-endian bytes after the 0xFF marker give the length; a
								// value of 0x80000000 or more does not fit in an int and is
								// rejected.
								ChunkSize = ((Buf[1] & 0xFF) << 24) | ((Buf[2] & 0xFF) << 16) | ((Buf[3] & 0xFF) << 8) | (Buf[4] & 0xFF);
								if (ChunkSize < 0) 
									throw new EElPGPInvalidPacketException("Invalid PGP packet");
								LastChunk = true;
							}
							
							else 
							{
								// partial body length
								ChunkSize = 1 << (Buf[0] & 0xFF & 0x1F);
								// A partial length, e.g. 0xE3 giving 1 << 3 = 8 bytes, is followed
								// by another length field, so the outer loop reads again after
								// draining this chunk.
								LastChunk = false;
							}
					
					// Drains the chunk in reads of at most 64 KiB, subtracting what each read
					// returned, and stops early if input ends.
					while (ChunkSize > 0 && TSBBoolean.not(IntLast)) 
					{
						Tmp = (byte[])system.fpc_setlength_dynarr_generic(Tmp, new byte[(int)SBUtils.min(ChunkSize, 65536L)], false, true);
						byte[][] TmpRef = new byte[][] {Tmp};
						int[] Written_temp = new int[1];
						Written_temp[0] = Written;
						doRead(TmpRef, Tmp != null ? Tmp.length : 0, Written_temp, IntLast);
						Tmp = TmpRef[0];
						Written = Written_temp[0];
						ChunkSize = ChunkSize - Written;
					}
					
					// Input ended while bytes of this chunk were still owed.
					if (ChunkSize > 0) 
						throw new EElPGPInvalidPacketException("Unexpected end of packet");
				}
				
				while (!LastChunk);
			}
			
			else 
			{
				// old-format packet: the low two bits give the size of the length field
				ChunkSize = FirstByte & 0x0003;
				// The low two bits pick the field: 0 is one byte, 1 is two bytes and 2 is four
				// bytes, big-endian; e.g. type 1 with bytes 0x01 0x00 gives 256.
				switch (ChunkSize) 
				{
					case 0 : 
					{
						TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[1], false, true);
						byte[][] TmpBufRef = new byte[][] {TmpBuf};
						int[] Written_temp = new int[1];
						Written_temp[0] = Written;
						doRead(TmpBufRef, 1, Written_temp, IntLast);
						TmpBuf = TmpBufRef[0];
						Written = Written_temp[0];
						Buf[0] = (byte)(TmpBuf[0] & 0xFF);
						if (TSBBoolean.or(IntLast, Written < 1)) 
							throw new EElPGPInvalidPacketException("Invalid PGP packet");
						ChunkSize = Buf[0] & 0xFF;
						break;
					}
					case 1 : 
					{
						TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[2], false, true);
						byte[][] TmpBufRef = new byte[][] {TmpBuf};
						int[] Written_temp = new int[1];
						Written_temp[0] = Written;
						doRead(TmpBufRef, 2, Written_temp, IntLast);
						TmpBuf = TmpBufRef[0];
						Written = Written_temp[0];
						Buf[0] = (byte)(TmpBuf[0] & 0xFF);
						Buf[1] = (byte)(TmpBuf[1] & 0xFF);
						if (TSBBoolean.or(IntLast, Written < 2)) 
							throw new EElPGPInvalidPacketException("Invalid PGP packet");
						ChunkSize = ((Buf[0] & 0xFF) << 8) | (Buf[1] & 0xFF);
						break;
					}
					case 2 : 
					{
						TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[4], false, true);
						byte[][] TmpBufRef = new byte[][] {TmpBuf};
						int[] Written_temp = new int[1];
						Written_temp[0] = Written;
						doRead(TmpBufRef, 4, Written_temp, IntLast);
						TmpBuf = TmpBufRef[0];
						Written = Written_temp[0];
						Buf[0] = (byte)(TmpBuf[0] & 0xFF);
						Buf[1] = (byte)(TmpBuf[1] & 0xFF);
						Buf[2] = (byte)(TmpBuf[2] & 0xFF);
						Buf[3] = (byte)(TmpBuf[3] & 0xFF);
						if (TSBBoolean.or(IntLast, Written < 4)) 
							throw new EElPGPInvalidPacketException("Invalid PGP packet");
						ChunkSize = ((Buf[0] & 0xFF) << 24) | ((Buf[1] & 0xFF) << 16) | ((Buf[2] & 0xFF) << 8) | (Buf[3] & 0xFF);
						// A four-byte length with its top bit set is negative as an int and is
						// rejected.
						if (ChunkSize < 0) 
							throw new EElPGPInvalidPacketException("Invalid PGP packet");
						break;
					}
					// Type 3 reads and discards everything up to the end of input.
					case 3 : 
					{
						// indeterminate length: the body runs to the end of input
						Tmp = (byte[])system.fpc_setlength_dynarr_generic(Tmp, new byte[65536], false, true);
						while (TSBBoolean.not(IntLast)) 
						{
							byte[][] TmpRef = new byte[][] {Tmp};
							int[] Written_temp = new int[1];
							doRead(TmpRef, 65536, Written_temp, IntLast);
							Tmp = TmpRef[0];
						}
						// All input is already consumed, so the drain loop below has nothing to
						// do.
						ChunkSize = 0;
						break;
					}
				}
				
				while (ChunkSize > 0 && TSBBoolean.not(IntLast)) 
				{
					Tmp = (byte[])system.fpc_setlength_dynarr_generic(Tmp, new byte[(int)SBUtils.min(ChunkSize, 65536L)], false, true);
					byte[][] TmpRef = new byte[][] {Tmp};
					int[] Written_temp = new int[1];
					Written_temp[0] = Written;
					doRead(TmpRef, Tmp != null ? Tmp.length : 0, Written_temp, IntLast);
					Tmp = TmpRef[0];
					Written = Written_temp[0];
					ChunkSize = ChunkSize - Written;
				}
				
				if (ChunkSize > 0) 
					throw new EElPGPInvalidPacketException("Unexpected end of packet");
			}
			
			// Tells process whether the skip reached end of input, which ends its loop.
			IntLast.fpcDeepCopy(Last);
		}
		
		finally 
		{
			{
				byte[][] BufRef = new byte[][] {Buf};
				byte[][] TmpRef = new byte[][] {Tmp};
				SBUtils.releaseArrays(BufRef, TmpRef);
				Buf = BufRef[0];
				Tmp = TmpRef[0];
			}
			
			{
				byte[][] TmpBufRef = new byte[][] {TmpBuf};
				SBUtils.releaseArray(TmpBufRef);
				TmpBuf = TmpBufRef[0];
			}
		}
	}
	
	
	/**
	 * Read handler given to every entity. In blocking mode it first returns the buffered header
	 * byte from FBuffer, then fills the remaining room through doRead; e.g. MaxSize 5 with one
	 * buffered byte returns that byte at offset 0 and asks doRead for 4 more at offset 1. In async
	 * mode a call that finds header bytes returns only those, and later calls pass straight
	 * through to doRead.
	 */
	protected final void onEntityRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
	{
		byte[] TmpBuf = new byte[0];
		int Read = 0;
		try 
		{
			if (!FAsyncMode) 
			{
				Written[0] = 0;
				if ((FBuffer != null ? FBuffer .length : 0) > 0) 
				{
					Written[0] = (int)SBUtils.min(MaxSize, FBuffer != null ?  FBuffer.length : 0);
					SBUtils.sbMove(FBuffer, 0, Buffer[0], 0, Written[0]);
					// Unread bytes move to the front and the array is trimmed, so the next call
					// resumes where this one stopped.
					SBUtils.sbMove(FBuffer, Written[0], FBuffer, 0, (FBuffer != null ? FBuffer .length : 0) - Written[0]);
					FBuffer = (byte[])system.fpc_setlength_dynarr_generic(FBuffer, new byte[(FBuffer != null ? FBuffer .length : 0) - Written[0]], false, true);
					MaxSize = MaxSize - Written[0];
				}
				
				if (MaxSize > 0) 
				{
					Read = 0;
					TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[MaxSize], false, true);
					{
						byte[][] TmpBufRef = new byte[][] {TmpBuf};
						int[] Read_temp = new int[1];
						Read_temp[0] = Read;
						doRead(TmpBufRef, MaxSize, Read_temp, Last);
						TmpBuf = TmpBufRef[0];
						Read = Read_temp[0];
					}
					SBUtils.sbMove(TmpBuf, 0, Buffer[0], Written[0], Read);
					Written[0] += Read;
				}
			}
			
			else 
			{
				// Cleared first so that a call served only from header bytes does not report end
				// of input.
				TSBBoolean.assign(false).fpcDeepCopy(Last);
				if ((FHeaderBytes != null ? FHeaderBytes .length : 0) <= 0) 
				{
					{
						doRead(Buffer, MaxSize, Written, Last);
					}
				}
				
				else 
				{
					Written[0] = (int)SBUtils.min(FHeaderBytes != null ? FHeaderBytes .length : 0, MaxSize);
					SBUtils.sbMove(FHeaderBytes, 0, Buffer[0], 0, Written[0]);
					SBUtils.sbMove(FHeaderBytes, Written[0], FHeaderBytes, 0, (FHeaderBytes != null ? FHeaderBytes .length : 0) - Written[0]);
					FHeaderBytes = (byte[])system.fpc_setlength_dynarr_generic(FHeaderBytes, new byte[(FHeaderBytes != null ? FHeaderBytes .length : 0) - Written[0]], false, true);
				}
			}
			
		}
		
		finally 
		{
			{
				byte[][] TmpBufRef = new byte[][] {TmpBuf};
				SBUtils.releaseArray(TmpBufRef);
				TmpBuf = TmpBufRef[0];
			}
		}
	}
	
	/**
	 * Forwards entity output to the write handler, passing the processor's write user data in
	 * place of the entity's.
	 */
	protected final void onEntityWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
	{
		if (((TSBPGPWriteEvent)FOnWrite).method.code != null) 
			((TSBPGPWriteEvent)FOnWrite).invoke(this, FWriteUserData, Buffer, Index, Size);
	}
	
	/**
	 * Finish handler bound to async entities. It reports the entity to the packet-processed
	 * handler before any stub is freed, so the handler sees it intact. It then returns to the
	 * header state so the next dataAvailable reads a new header, and fires the finish handler once
	 * input has ended or the handler cleared Cont.
	 */
	protected final void onEntityFinish(TObject Sender)
	{
		TSBBoolean Cont = new TSBBoolean();
		TSBBoolean.assign(true).fpcDeepCopy(Cont);
		if (((TSBPGPPacketProcessedEvent)FOnPacketProcessed).method.code != null) 
			((TSBPGPPacketProcessedEvent)FOnPacketProcessed).invoke(this, FCurrentEntity, Cont);
		if (TSBBoolean.not(Cont)) 
			FLast = true;
		FLoadState = TSBPGPLoadState.lsHeader;
		// Only stubs made by dataAvailable are freed here; entities from the packet handler are
		// left to their owner.
		if (FDestroyCurrentEntity) 
		{
			{
				Object[] os = new Object[1];
				os[0] = FCurrentEntity;
				SBUtils.freeAndNil(os);
				FCurrentEntity = (TElPGPEntity)os[0];
			}
			
		}
		
		if(FLast && ((TNotifyEvent)FOnFinish).method.code != null) 
			((TNotifyEvent)FOnFinish).invoke(this);
	}
	
	/**
	 * Every handler field gets an empty holder, because handlers are tested through method.code
	 * without a null check on the field. FLoadState is not set here; process in async mode sets
	 * it, and dataAvailable reads it, so process must run first.
	 */
	public TElPGPStreamProcessor()
	{ 
		FOnPacket = new TSBPGPPacketEvent();
		FOnRead = new TSBPGPReadEvent();
		FOnWrite = new TSBPGPWriteEvent();
		FOnFinish = new TNotifyEvent();
		FOnPacketProcessed = new TSBPGPPacketProcessedEvent();
		FAsyncMode = false;
		FDestroyCurrentEntity = false;
	}
	
	/**
	 * Releases both byte buffers before the base teardown.
	 */
	@Override
	public void Destroy() 
	{
		{
			byte[][] FHeaderBytesRef = new byte[][] {FHeaderBytes};
			SBUtils.releaseArray(FHeaderBytesRef);
			FHeaderBytes = FHeaderBytesRef[0];
		}
		
		{
			byte[][] FBufferRef = new byte[][] {FBuffer};
			SBUtils.releaseArray(FBufferRef);
			FBuffer = FBufferRef[0];
		}
		
		super.Destroy();
	}
	
	/**
	 * Copies handlers, async mode, user data, read-ahead buffer and Empty state; the current entity is shared
	 * by reference, not copied. Any other source type throws EElPGPInvalidTypeCastException.
	 */
	public void assign(final TObject Source)
	{
		if (Source instanceof TElPGPStreamProcessor) 
		{
			((FpcBaseProcVarType)(TSBPGPPacketEvent)((TElPGPStreamProcessor)Source).FOnPacket).fpcDeepCopy(FOnPacket);
			FCurrentEntity = ((TElPGPStreamProcessor)Source).FCurrentEntity;
			// Resized to the source length and then filled; an empty source leaves an empty buffer
			// and skips the copy. Load state, header bytes and the stub flag are left unchanged.
			FBuffer = (byte[])system.fpc_setlength_dynarr_generic(FBuffer, new byte[(((TElPGPStreamProcessor)Source).FBuffer != null ? ((TElPGPStreamProcessor)Source).FBuffer .length : 0)], false, true);
			if ((FBuffer != null ? FBuffer .length : 0) > 0) 
			{
				SBUtils.sbMove(((TElPGPStreamProcessor)Source).FBuffer, 0, FBuffer, 0, FBuffer != null ? FBuffer .length : 0);
			}
			
			((FpcBaseProcVarType)(TSBPGPReadEvent)((TElPGPStreamProcessor)Source).FOnRead).fpcDeepCopy(FOnRead);
			((FpcBaseProcVarType)(TSBPGPWriteEvent)((TElPGPStreamProcessor)Source).FOnWrite).fpcDeepCopy(FOnWrite);
			((FpcBaseProcVarType)((TElPGPStreamProcessor)Source).FOnFinish).fpcDeepCopy(FOnFinish);
			((FpcBaseProcVarType)((TElPGPStreamProcessor)Source).FOnPacketProcessed).fpcDeepCopy(FOnPacketProcessed);
			FAsyncMode = ((TElPGPStreamProcessor)Source).FAsyncMode;
			FReadUserData = ((TElPGPStreamProcessor)Source).FReadUserData;
			FWriteUserData = ((TElPGPStreamProcessor)Source).FWriteUserData;
			FLast = ((TElPGPStreamProcessor)Source).FLast;
		}
		
		else
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
	}
	
	/**
	 * The copy runs from this processor into Dest, through Dest.assign.
	 */
	public void assignTo(final TObject Dest)
	{
		if (Dest instanceof TElPGPStreamProcessor) 
		{
			((TElPGPStreamProcessor)Dest).assign(this);
		}
		
		else
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
	}
	
	/**
	 * Stores the user data for both handlers and starts a run. In blocking mode it handles packets
	 * until end of input, a Stop from the packet handler, or a packet-processed handler clearing
	 * Cont; in async mode it only resets to the header state and leaves the work to dataAvailable.
	 * Checked exceptions from reflective binding pass through rethrow unchanged.
	 */
	public final void process(TObject AReadUserData, TObject AWriteUserData)
	{
		try 
		{
			TSBBoolean Last = new TSBBoolean();
			TSBBoolean Stop = new TSBBoolean();
			TSBBoolean Cont = new TSBBoolean();
			byte[] TmpBuf = new byte[0];
			int Written = 0;
			short PktType = 0;
			TElPGPEntity Entity = null;
			try 
			{
				FReadUserData = AReadUserData;
				FWriteUserData = AWriteUserData;
				if (!FAsyncMode) 
				{
					// Cleared so that an end of input or stop recorded by an earlier run does not
					// end this one at once.
					FLast = false;
					do 
					{
						Written = 0;
						TSBBoolean.assign(false).fpcDeepCopy(Last);
						// Exactly one slot, so onEntityRead returns just the header byte before
						// new input.
						FBuffer = (byte[])system.fpc_setlength_dynarr_generic(FBuffer, new byte[1], false, true);
						TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[1], false, true);
						byte[][] TmpBufRef = new byte[][] {TmpBuf};
						int[] Written_temp = new int[1];
						Written_temp[0] = Written;
						doRead(TmpBufRef, 1, Written_temp, Last);
						TmpBuf = TmpBufRef[0];
						Written = Written_temp[0];
						FBuffer[0] = (byte)(TmpBuf[0] & 0xFF);
						// A missing header byte, or one reported as the last of input, is
						// rejected.
						if (TSBBoolean.or(Written < 1, Last)) 
							throw new EElPGPInvalidPacketException("Invalid PGP packet");
						// Bit 7 must be set in every header byte.
						if ((FBuffer[0] & 0xFF & 0x80) != 0x80) 
							throw new EElPGPInvalidPacketException("Invalid PGP packet");
						if ((FBuffer[0] & 0xFF & 0xC0) != 0xC0) 
						{
							// Old-format header: the type sits in bits 5 to 2; e.g. 0x99 gives
							// 0x19 >> 2 = 6.
							PktType = (short)(((FBuffer[0] & 0xFF & 0x3F) & 0xFF) >>> 2 & 0xFF);
							TSBBoolean.assign(false).fpcDeepCopy(Stop);
							Entity = createEntity(PktType, Stop);
							// Stop ends the loop before the packet-processed handler runs, so that
							// handler is not told about this packet.
							if (TSBBoolean.assign(Stop)) 
								break;
							if (Entity != null) 
							{
								{
									// Handlers are bound by reflection on method name and
									// parameter types, so renaming onEntityRead or onEntityWrite,
									// or changing their parameters, breaks this binding at run
									// time.
									Entity.setOnRead(new TSBPGPReadEvent(this, "onEntityRead", new Class[] {TObject.class, TObject.class, Class.forName("[[B"), int.class, Class.forName("[I"), TSBBoolean.class}));
								}
								
								{
									Entity.setOnWrite(new TSBPGPWriteEvent(this, "onEntityWrite", new Class[] {TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
								}
								
								// The entity pulls its body through onEntityRead, and doRead keeps
								// FLast current while it does.
								Entity.load(null, null);
							}
							
							else
								skipPacket((byte)(FBuffer[0] & 0xFF), Last);
						}
						
						else 
						{
							// New-format header: the type is the low six bits; e.g. 0xC6 gives 6.
							PktType = (short)(((FBuffer[0] & 0xFF & 0x3F) & 0xFF) & 0xFF);
							TSBBoolean.assign(false).fpcDeepCopy(Stop);
							Entity = createEntity(PktType, Stop);
							if (TSBBoolean.assign(Stop)) 
								break;
							if (Entity != null) 
							{
								{
									Entity.setOnRead(new TSBPGPReadEvent(this, "onEntityRead", new Class[] {TObject.class, TObject.class, Class.forName("[[B"), int.class, Class.forName("[I"), TSBBoolean.class}));
								}
								
								{
									Entity.setOnWrite(new TSBPGPWriteEvent(this, "onEntityWrite", new Class[] {TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
								}
								
								Entity.load(null, null);
							}
							
							else
								skipPacket((byte)(FBuffer[0] & 0xFF), Last);
						}
						
						// The handler receives the entity, or null for a skipped packet, and can
						// clear Cont to end the loop.
						TSBBoolean.assign(true).fpcDeepCopy(Cont);
						if (((TSBPGPPacketProcessedEvent)FOnPacketProcessed).method.code != null) 
							((TSBPGPPacketProcessedEvent)FOnPacketProcessed).invoke(this, Entity, Cont);
						// Here Last is set only by skipPacket; end of input during an entity load
						// arrives through FLast.
						if (TSBBoolean.assign(Last)) 
							FLast = true;
					}
					
					while (!(TSBBoolean.or(Last, FLast) || TSBBoolean.not(Cont)));
				}
				
				else 
				{
					// Async start: the next dataAvailable reads a header byte, beginning with an
					// empty header buffer.
					FLoadState = TSBPGPLoadState.lsHeader;
					FHeaderBytes = new byte[0];
				}
				
			}
			
			finally 
			{
				{
					byte[][] TmpBufRef = new byte[][] {TmpBuf};
					SBUtils.releaseArray(TmpBufRef);
					TmpBuf = TmpBufRef[0];
				}
			}
		}
		
		catch (Throwable e) 
		{
			// Rethrows unchanged, including checked exceptions from Class.forName.
			throw rethrow(e);
		}
	}
	
	/**
	 * Runs process with Stream as the read user data, read through onStreamRead, and with no write
	 * user data. The previous read handler is restored in finally, even if processing throws.
	 */
	public final void processStream(TElStream Stream)
	{
		try 
		{
			TSBPGPReadEvent FOldReadEvent = new TSBPGPReadEvent();
			((FpcBaseProcVarType)FOnRead).fpcDeepCopy(FOldReadEvent);
			{
				(new TSBPGPReadEvent(this, "onStreamRead", new Class[] {TObject.class, TObject.class, Class.forName("[[B"), int.class, Class.forName("[I"), TSBBoolean.class})).fpcDeepCopy(FOnRead);
			}
			
			try 
			{
				process(Stream, null);
			}
			
			finally 
			{
				((FpcBaseProcVarType)FOldReadEvent).fpcDeepCopy(FOnRead);
			}
		}
		
		catch (Throwable e) 
		{
			throw rethrow(e);
		}
	}
	
	/**
	 * One async step, which does nothing unless async mode is on. In the header state it reads one
	 * byte; if none arrives it returns to wait for the next call, firing the finish handler first
	 * if input has ended. Otherwise it validates the byte, derives the type as process does, takes
	 * an entity or a stub, binds its handlers, switches to the chunk state and starts the load. In
	 * any other state the call goes to the current entity.
	 */
	public final void dataAvailable()
	{
		try 
		{
			TSBBoolean Last = new TSBBoolean();
			TSBBoolean Stop = new TSBBoolean();
			byte[] TmpBuf = new byte[0];
			int Written = 0;
			short PktType = 0;
			TElPGPEntity Entity = null;
			if (FAsyncMode) 
			{
				try 
				{
					Written = 0;
					TSBBoolean.assign(false).fpcDeepCopy(Last);
					TSBBoolean.assign(false).fpcDeepCopy(Stop);
					// Relies on FLoadState having been set by process.
					if (FLoadState.fpcOrdinal() == 0) 
					{
						// Keeps the header byte so the entity's first read through onEntityRead
						// returns it.
						FHeaderBytes = (byte[])system.fpc_setlength_dynarr_generic(FHeaderBytes, new byte[1], false, true);
						TSBBoolean.assign(false).fpcDeepCopy(Last);
						TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[1], false, true);
						byte[][] TmpBufRef = new byte[][] {TmpBuf};
						int[] Written_temp = new int[1];
						Written_temp[0] = Written;
						doRead(TmpBufRef, 1, Written_temp, Last);
						TmpBuf = TmpBufRef[0];
						Written = Written_temp[0];
						FHeaderBytes[0] = (byte)(TmpBuf[0] & 0xFF);
						FLast = TSBBoolean.assign(Last);
						if (Written == 0 && FLast && ((TNotifyEvent)FOnFinish).method.code != null) 
							((TNotifyEvent)FOnFinish).invoke(this);
						if (Written == 0) 
							return ;
						if ((FHeaderBytes[0] & 0xFF & 0x80) != 0x80) 
							throw new EElPGPInvalidPacketException("Invalid PGP packet");
						if ((FHeaderBytes[0] & 0xFF & 0xC0) != 0xC0) 
						{
							PktType = (short)(((FHeaderBytes[0] & 0xFF & 0x3F) & 0xFF) >>> 2 & 0xFF);
							TSBBoolean.assign(false).fpcDeepCopy(Stop);
							Entity = createEntity(PktType, Stop);
							// Returns in the header state, so the next call reads a fresh header
							// byte.
							if (TSBBoolean.assign(Stop)) 
								return ;
							if (Entity != null) 
								FDestroyCurrentEntity = false;
							else
							{
								// With no entity from the handler, a TElPGPStubEntity takes the
								// packet and is marked to be freed in onEntityFinish.
								Entity = new TElPGPStubEntity();
								FDestroyCurrentEntity = true;
							}
							
							{
								Entity.setOnRead(new TSBPGPReadEvent(this, "onEntityRead", new Class[] {TObject.class, TObject.class, Class.forName("[[B"), int.class, Class.forName("[I"), TSBBoolean.class}));
							}
							
							{
								Entity.setOnWrite(new TSBPGPWriteEvent(this, "onEntityWrite", new Class[] {TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
							}
							
							{
								Entity.setOnFinish(new TNotifyEvent(this, "onEntityFinish", new Class[] {TObject.class}));
							}
							
							Entity.setAsyncMode(true);
							// Current entity and chunk state are set before load, so that if load
							// finishes the entity, onEntityFinish sees this entity and its reset
							// to the header state is not overwritten.
							FCurrentEntity = Entity;
							FLoadState = TSBPGPLoadState.lsChunk;
							Entity.load(null, null);
						}
						
						else 
						{
							PktType = (short)(((FHeaderBytes[0] & 0xFF & 0x3F) & 0xFF) & 0xFF);
							TSBBoolean.assign(false).fpcDeepCopy(Stop);
							Entity = createEntity(PktType, Stop);
							if (TSBBoolean.assign(Stop)) 
								return ;
							if (Entity != null) 
								FDestroyCurrentEntity = false;
							else
							{
								Entity = new TElPGPStubEntity();
								FDestroyCurrentEntity = true;
							}
							
							{
								Entity.setOnRead(new TSBPGPReadEvent(this, "onEntityRead", new Class[] {TObject.class, TObject.class, Class.forName("[[B"), int.class, Class.forName("[I"), TSBBoolean.class}));
							}
							
							{
								Entity.setOnWrite(new TSBPGPWriteEvent(this, "onEntityWrite", new Class[] {TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
							}
							
							{
								Entity.setOnFinish(new TNotifyEvent(this, "onEntityFinish", new Class[] {TObject.class}));
							}
							
							Entity.setAsyncMode(true);
							FCurrentEntity = Entity;
							FLoadState = TSBPGPLoadState.lsChunk;
							Entity.load(null, null);
						}
					}
					
					else 
					{
						// With no current entity the data is left unread.
						if (FCurrentEntity != null) 
							FCurrentEntity.dataAvailable();
					}
					
				}
				
				finally 
				{
					{
						byte[][] TmpBufRef = new byte[][] {TmpBuf};
						SBUtils.releaseArray(TmpBufRef);
						TmpBuf = TmpBufRef[0];
					}
				}
			}
		}
		
		catch (Throwable e) 
		{
			throw rethrow(e);
		}
	}
	
	public TElPGPEntity getCurrentEntity() 
	{
		TElPGPEntity result = null;
		result = FCurrentEntity;
		return result;
	}
	
	/**
	 * True once end of input or a stop request has been recorded.
	 */
	public boolean getEmpty() 
	{
		boolean result = false;
		result = FLast;
		return result;
	}
	
	public void setEmpty(final boolean value) 
	{
		FLast = value;
	}
	
	public boolean getAsyncMode() 
	{
		boolean result = false;
		result = FAsyncMode;
		return result;
	}
	
	public void setAsyncMode(final boolean value) 
	{
		FAsyncMode = value;
	}
	
	public TObject getReadUserData() 
	{
		TObject result = null;
		result = FReadUserData;
		return result;
	}
	
	public TObject getWriteUserData() 
	{
		TObject result = null;
		result = FWriteUserData;
		return result;
	}
	
	/**
	 * Returns a new holder filled from the stored one; each setter copies into the stored holder,
	 * so the field keeps the object process tests.
	 */
	public TSBPGPReadEvent getOnRead() 
	{
		TSBPGPReadEvent result = new TSBPGPReadEvent();
		((FpcBaseProcVarType)FOnRead).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnRead(TSBPGPReadEvent value) 
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(FOnRead);
	}
	
	public TSBPGPWriteEvent getOnWrite() 
	{
		TSBPGPWriteEvent result = new TSBPGPWriteEvent();
		((FpcBaseProcVarType)FOnWrite).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnWrite(TSBPGPWriteEvent value) 
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(FOnWrite);
	}
	
	public TSBPGPPacketEvent getOnPacket() 
	{
		TSBPGPPacketEvent result = new TSBPGPPacketEvent();
		((FpcBaseProcVarType)FOnPacket).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnPacket(TSBPGPPacketEvent value) 
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(FOnPacket);
	}
	
	public TSBPGPPacketProcessedEvent getOnPacketProcessed() 
	{
		TSBPGPPacketProcessedEvent result = new TSBPGPPacketProcessedEvent();
		((FpcBaseProcVarType)FOnPacketProcessed).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnPacketProcessed(TSBPGPPacketProcessedEvent value) 
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(FOnPacketProcessed);
	}
	
	public TNotifyEvent getOnFinish() 
	{
		TNotifyEvent result = new TNotifyEvent();
		((FpcBaseProcVarType)FOnFinish).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnFinish(TNotifyEvent value) 
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(FOnFinish);
	}
	
	/**
	 * Static factory reached through CreateProcVar; builds a plain processor.
	 */
	public static TElPGPStreamProcessor create__fpcvirtualclassmethod__(final Class __classType)
	{
		TElPGPStreamProcessor result = null;
		result = new TElPGPStreamProcessor();
		return result;
	}
	
	/**
	 * Looks up a static create__fpcvirtualclassmethod__ on __classType by reflection and calls it,
	 * so the method found for that class decides which instance is built.
	 */
	public static TElPGPStreamProcessor create(final Class __classType)
	{
		TElPGPStreamProcessor result = null;
		CreateProcVar pv = new CreateProcVar();
		{
			((CreateProcVar)new CreateProcVar(__classType, "create__fpcvirtualclassmethod__", new Class[] {Class.class})).fpcDeepCopy(pv);
		}
		
		result = ((CreateProcVar)pv).invoke();
		return result;
	}
	
	// rethrows any throwable without declaring checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
	
	/**
	 * Procedure-variable wrapper for a no-argument function returning a processor, used by create.
	 */
	private final static class CreateProcVar extends FpcBaseProcVarType 
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}
		
		public CreateProcVar()
		{
			super();
		}
		
		/**
		 * Calls the bound method with no arguments and casts its result.
		 */
		public final TElPGPStreamProcessor invoke() 
		{
			TElPGPStreamProcessor result = null;
			Object[] args = new Object[0];
			result = (TElPGPStreamProcessor)invokeObjectFunc(args);
			return result;
		}
		
	}
	
	static 
	{
		fpc_init_typed_consts_helper();
	}
	public static void fpc_init_typed_consts_helper() { }
}
