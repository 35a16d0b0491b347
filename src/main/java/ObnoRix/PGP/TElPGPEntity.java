/*
 * Reads and writes one PGP packet's framing, in old or new header format, around a body handled by
 * overridable hook methods. Reading pulls bytes from the FOnRead handler through doRead. load
 * parses the tag and length bytes and feeds the body to loadBodyChunk, which appends to FBuffer
 * and calls bodyLoaded on the final piece. In async mode load only primes the state, and each
 * later dataAvailable call advances a state machine kept in FLoadState, FBytesNeeded and
 * FInternalBuffer. Writing runs beforeSave, drains FInternalBuffer through saveBodyChunk, then
 * pushes headers and body to FOnWrite via doWrite. loadFromStream and saveToStream temporarily
 * swap those handlers for ones bound to a stream.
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

/**
 * Holds one packet's type, header format and body buffers together with the read, write and finish
 * handlers; the same two buffers are used by both loading and saving.
 */
public class TElPGPEntity extends TObject {
  static {
    fpc_init_typed_consts_helper();
  }
  /**
   * True when the packet uses the old header format (tag byte bit 6 clear); load and dataAvailable
   * set it from the tag byte and save uses it to choose the header layout.
   */
  protected boolean FOldPacket;
  /**
   * Packet tag number: bits 2 to 5 of an old-format tag byte or bits 0 to 5 of a new-format one,
   * always read as unsigned through & 0xff.
   */
  protected byte FPacketType;
  protected int FPacketSize;
  /**
   * Body bytes: load appends each chunk here through loadBodyChunk, and save reuses it as staging
   * for the outgoing body.
   */
  protected byte[] FBuffer;
  /**
   * Two roles: during async loading it accumulates tag and length bytes until the current state
   * has all it needs; during saving it holds the body still to be written, which saveBodyChunk
   * consumes from the front.
   */
  protected byte[] FInternalBuffer;
  protected boolean FSavingToStream;
  protected TElStream FStream;

  // Operation-specific data
  protected TObject FReadUserData;
  /**
   * Handed to FOnWrite by doWrite; load sets it and Destroy clears it.
   */
  protected TObject FWriteUserData;
  /**
   * Bit flags read by save: value 1 suppresses the packet's own length header, the value-2 bit
   * adds an outer header, and for type 2 either value 1 or value 8 suppresses that outer header.
   */
  protected int FWriteFlags;

  // Event handlers
  protected TSBPGPReadEvent FOnRead;
  protected TSBPGPWriteEvent FOnWrite;
  /**
   * Raised by dataAvailable when an asynchronous load finishes; the synchronous load path never
   * raises it.
   */
  protected TNotifyEvent FOnFinish;

  // Asynchronous loading state
  protected boolean FAsyncMode;
  /**
   * Async load state; dataAvailable switches on its ordinal (0 tag byte, 1 old-format length, 2
   * new-format length, 3 partial chunk, 4 body read until Last, 5 final chunk) and stops reading
   * at 6.
   */
  protected TSBPGPLoadState FLoadState;
  /**
   * Bytes the current async state still waits for; load primes it to 1 for the tag byte and
   * getBytesLeft exposes it.
   */
  protected int FBytesNeeded;
  /**
   * Set true by load and false by save.
   */
  protected boolean FLoading;
  /**
   * When true, async loading routes a definite-length final body to the undefined-size state
   * instead of the final-chunk state.
   */
  protected boolean FForceUndefLenProcessing;

  /**
   * Hook with an empty body; nothing in this class calls it.
   */
  protected void beforeLoad() {
  }

  /**
   * Called after the final body piece has been appended to FBuffer, from loadBodyChunk on the
   * synchronous path or from dataAvailable in async mode; empty here.
   */
  protected void bodyLoaded() {
  }

  /**
   * Starts a save from an empty FInternalBuffer, so with this implementation the body is empty;
   * save measures FInternalBuffer right after this call.
   */
  protected void beforeSave() {
    this.FPacketSize = 0;
    this.FInternalBuffer = new byte[0];
  }

  /**
   * Moves up to Size bytes from the front of FInternalBuffer into Buffer[0] and returns the count,
   * setting Last once nothing is left. Example: 20000 bytes with Size 16384 give 16384 and Last
   * false, then 3616 and Last true. Because the test is <=, an exact fit also sets Last on that
   * call, and an empty buffer returns 0 with Last true.
   */
  protected int saveBodyChunk(byte[][] Buffer, int Size, TSBBoolean Last) {
    byte[] NewBuf = new byte[0];
    int result = 0;
    if (((this.FInternalBuffer != null) ? this.FInternalBuffer.length : 0) <= Size) {
      result = (this.FInternalBuffer != null) ? this.FInternalBuffer.length : 0;
      SBUtils.sbMove(this.FInternalBuffer, 0, Buffer[0], 0, result);
      this.FInternalBuffer = new byte[0];
      TSBBoolean.assign(true).fpcDeepCopy(Last);
    } else {
      // The remainder is copied into a new array of the old length minus Size, which then replaces
      // FInternalBuffer.
      SBUtils.sbMove(this.FInternalBuffer, 0, Buffer[0], 0, Size);
      NewBuf = (byte[]) system.fpc_setlength_dynarr_generic(NewBuf,
        new byte[((this.FInternalBuffer != null) ? this.FInternalBuffer.length : 0) - Size], false, true);
      SBUtils.sbMove(this.FInternalBuffer, Size, NewBuf, 0, (NewBuf != null) ? NewBuf.length : 0);
      this.FInternalBuffer = NewBuf;
      result = Size;
      TSBBoolean.assign(false).fpcDeepCopy(Last);
    }
    return result;
  }

  /**
   * Appends Buffer after FBuffer's existing bytes, growing FBuffer by Buffer's length; an empty
   * Buffer adds nothing but still triggers bodyLoaded when ALastChunk is set.
   */
  protected void loadBodyChunk(byte[] Buffer, boolean ALastChunk) {
    int OldSize = 0;
    OldSize = (this.FBuffer != null) ? this.FBuffer.length : 0;
    this.FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(this.FBuffer,
      new byte[OldSize + ((Buffer != null) ? Buffer.length : 0)], false, true);
    SBUtils.sbMove(Buffer, 0, this.FBuffer, OldSize, (Buffer != null) ? Buffer.length : 0);
    if (ALastChunk) {
      bodyLoaded();
    }
  }

  /**
   * Decides whether a parsed tag number is accepted; load and dataAvailable throw
   * EElPGPInvalidPacketTypeException whenever it returns false.
   */
  protected boolean isValidType(byte b) {
    short PacketType = (short) (b & 0xff);
    boolean result = false;
    result = false;
    return result;
  }

  /**
   * Fills Buffer[0] with at most MaxSize bytes from FOnRead, reporting the count in Written[0] and
   * end of input in Last. Synchronously it repeats reads into a scratch array and appends each
   * result at a running offset until MaxSize is met or Last is set, so a short read just causes
   * another call. In async mode it makes one call straight into Buffer[0] and a short count is
   * returned as is. With no handler, Written stays 0 and Last becomes true.
   */
  protected final void doRead(byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last) {
    byte[] TmpBuf = new byte[0];
    int Ptr = 0;
    int Read = 0;
    try {
      Written[0] = 0;
      if (!getAsyncMode()) {
        if (((TSBPGPReadEvent) this.FOnRead).method.code != null) {
          Ptr = 0;
          // The scratch array is sized to the whole request; each later call passes the shrinking
          // MaxSize so the handler is never asked for more than still fits in Buffer[0].
          TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[MaxSize], false, true);
          do {
            Read = 0;
            // Cleared before each call so only the latest handler call decides Last.
            TSBBoolean.assign(false).fpcDeepCopy(Last);
            {
              TSBPGPReadEvent event = (TSBPGPReadEvent) this.FOnRead;
              TObject object = this.FReadUserData;
              byte[][] tempBox = new byte[1][];
              system.fpc_initialize_array_dynarr(tempBox, 0);
              byte[][] tempAlias = tempBox;
              tempAlias[0] = TmpBuf;
              int[] countBox = new int[1];
              countBox[0] = Read;
              event.invoke(this, object, tempAlias, MaxSize, countBox, (Last));
              TmpBuf = tempAlias[0];
              Read = countBox[0];
            }
            // Example: MaxSize 4 with the handler returning 3 and then 1 bytes copies them to
            // offsets 0 and 3, leaving Written 4 and MaxSize 0, which ends the loop.
            SBUtils.sbMove(TmpBuf, 0, Buffer[0], Ptr, Read);
            Ptr = Ptr + Read;
            MaxSize = MaxSize - Read;
            Written[0] = Written[0] + Read;
          } while (!TSBBoolean.or((Last), ((MaxSize > 0) ? false : true)));
        } else {
          // No handler: report end of input with nothing written, which load treats as an invalid
          // packet.
          TSBBoolean.assign(true).fpcDeepCopy(Last);
        }
      } else if (((TSBPGPReadEvent) this.FOnRead).method.code == null) {
        TSBBoolean.assign(true).fpcDeepCopy(Last);
      } else {
        TSBPGPReadEvent event = (TSBPGPReadEvent) this.FOnRead;
        TObject object = this.FReadUserData;
        byte[][] tempBox = new byte[1][];
        system.fpc_initialize_array_dynarr(tempBox, 0);
        byte[][] tempAlias = tempBox;
        tempAlias[0] = Buffer[0];
        int[] countBox = new int[1];
        countBox[0] = Written[0];
        event.invoke(this, object, tempAlias, MaxSize, countBox, (Last));
        Buffer[0] = tempAlias[0];
        Written[0] = countBox[0];
      }
    } finally {
      byte[][] tempBox2 = new byte[1][];
      system.fpc_initialize_array_dynarr(tempBox2, 0);
      byte[][] tempAlias2 = tempBox2;
      tempAlias2[0] = TmpBuf;
      // Releases the scratch array even when the handler throws.
      SBUtils.releaseArray(tempAlias2);
      TmpBuf = tempAlias2[0];
    }
  }

  /**
   * Forwards a byte range to FOnWrite together with FWriteUserData; without a handler the bytes
   * are dropped.
   */
  protected final void doWrite(byte[] Buffer, int Index, int Size) {
    if (((TSBPGPWriteEvent) this.FOnWrite).method.code != null) {
      ((TSBPGPWriteEvent) this.FOnWrite).invoke(this, this.FWriteUserData, Buffer, Index, Size);
    }
  }

  /**
   * Handler fields start as empty event objects rather than null, so the method.code tests
   * elsewhere can check for an assigned handler; the defaults give new-format headers, synchronous
   * mode and no write flags.
   */
  public TElPGPEntity() {
    this.FOnRead = new TSBPGPReadEvent();
    this.FOnWrite = new TSBPGPWriteEvent();
    this.FOnFinish = new TNotifyEvent();
    this.FOldPacket = false;
    this.FWriteFlags = 0;
    this.FAsyncMode = false;
    this.FPacketType = 0;
    this.FForceUndefLenProcessing = false;
  }

  /**
   * Releases both buffers through SBUtils.releaseArray and drops the stream and user-data
   * references before the inherited destructor runs.
   */
  @Override
  public void Destroy() {
    byte[][] tempBox = new byte[1][];
    system.fpc_initialize_array_dynarr(tempBox, 0);
    byte[][] tempAlias = tempBox;
    tempAlias[0] = this.FBuffer;
    SBUtils.releaseArray(tempAlias);
    this.FBuffer = tempAlias[0];
    byte[][] tempBox2 = new byte[1][];
    system.fpc_initialize_array_dynarr(tempBox2, 0);
    byte[][] tempAlias2 = tempBox2;
    tempAlias2[0] = this.FInternalBuffer;
    SBUtils.releaseArray(tempAlias2);
    this.FInternalBuffer = tempAlias2[0];
    this.FStream = null;
    this.FReadUserData = null;
    this.FWriteUserData = null;
    super.Destroy();
  }

  /**
   * Copies the packet type, header format, size and clones of both buffers from another entity;
   * handlers, write flags and async state stay as they were. Any other source throws
   * EElPGPInvalidTypeCastException.
   */
  public void assign(TObject Source) {
    if (Source instanceof TElPGPEntity) {
      this.FOldPacket = ((TElPGPEntity) Source).FOldPacket;
      this.FPacketType = (byte) (((TElPGPEntity) Source).FPacketType);
      this.FPacketSize = ((TElPGPEntity) Source).FPacketSize;
      this.FInternalBuffer = SBUtils.cloneArray(((TElPGPEntity) Source).FInternalBuffer);
      this.FBuffer = SBUtils.cloneArray(((TElPGPEntity) Source).FBuffer);
    } else {
      throw new EElPGPInvalidTypeCastException("Invalid type cast");
    }
  }

  /**
   * Delegates to Dest.assign, so an override of assign in Dest's class decides what is copied.
   */
  public void assignTo(TObject Dest) {
    if (Dest instanceof TElPGPEntity) {
      ((TElPGPEntity) Dest).assign(this);
    } else {
      throw new EElPGPInvalidTypeCastException("Invalid type cast");
    }
  }

  /**
   * Synchronous path: reads the tag byte, the length bytes and the body through doRead, appending
   * the body via loadBodyChunk until bodyLoaded fires. In async mode it only resets the state
   * machine for dataAvailable and returns. Without a read handler it returns at once and resets
   * nothing.
   */
  public final void load(TObject AReadUserData, TObject AWriteUserData) {
    TSBBoolean Last = new TSBBoolean();
    byte[] Buffer = new byte[0];
    byte[] TempBuf = new byte[0];
    int Size = 0;
    int Written = 0;
    boolean LastChunk = false;
    short Tp = 0;
    short SizeFlag = 0;
    try {
      // Four-byte scratch for header bytes; every header read asks for 1, 2 or 4 bytes.
      TempBuf = (byte[]) system.fpc_setlength_dynarr_generic(TempBuf, new byte[4], false, true);
      if (((TSBPGPReadEvent) this.FOnRead).method.code == null) {
        return;
      }
      this.FLoading = true;
      // Clears any earlier body so appended chunks start from empty.
      this.FBuffer = new byte[0];
      this.FReadUserData = AReadUserData;
      this.FWriteUserData = AWriteUserData;
      if (this.FAsyncMode) {
        // Async start: wait for one byte, the tag, with an empty header accumulator.
        this.FLoadState = TSBPGPLoadState.lsHeader;
        this.FBytesNeeded = 1;
        this.FInternalBuffer = new byte[0];
        return;
      }
      // Buffer serves as a 64 KiB body read buffer and, in positions 0 to 5, as a copy of the
      // header bytes.
      Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[65536], false, true);
      // Non-asynch read
      Written = 0;
      TSBBoolean.assign(false).fpcDeepCopy(Last);
      byte[][] tempBox3 = new byte[1][];
      system.fpc_initialize_array_dynarr(tempBox3, 0);
      byte[][] tempAlias3 = tempBox3;
      tempAlias3[0] = TempBuf;
      int[] countBox = new int[1];
      countBox[0] = Written;
      doRead(tempAlias3, 1, countBox, (Last));
      TempBuf = tempAlias3[0];
      Written = countBox[0];
      Buffer[0] = (byte) (TempBuf[0] & 0xff);
      // Fewer bytes than asked, or Last already reported while header bytes are still due, means
      // the packet is cut short.
      if (TSBBoolean.or((Written >= 1) ? false : true, (Last))) {
        throw new EElPGPInvalidPacketException("Invalid PGP packet");
      }
      // Check that standard PGP packet header is set
      if (((Buffer[0] & 0xff) & 0x80) == 0) {
        throw new EElPGPInvalidPacketException("Invalid PGP packet");
      }
      // Bit 6 clear selects the old format. Example: tag 0x99 keeps 0x19 after masking off 0xc0,
      // giving type 6 after the shift and length type 1, so two length bytes follow.
      if (((Buffer[0] & 0xff) & 0xc0) != 0xc0) {
        this.FOldPacket = true;
        // Calc packet type
        Tp = (short) ((((Buffer[0] & 0xff) & ~0xc0) >>> 2 & 0xff));
        if (!isValidType((byte) Tp)) {
          throw new EElPGPInvalidPacketTypeException("Invalid PGP packet type");
        }
        this.FPacketType = (byte) Tp;
        // Reading size
        SizeFlag = (short) ((((Buffer[0] & 0xff) & 3) & 0xff));
        // Length type 3 falls to the default with Size -1, marking a body of undefined length that
        // runs until the source reports Last.
        switch ((short) (SizeFlag & 0xff)) {
          case 0:
            // One byte
            Written = 0;
            byte[][] tempBox4 = new byte[1][];
            system.fpc_initialize_array_dynarr(tempBox4, 0);
            byte[][] tempAlias4 = tempBox4;
            tempAlias4[0] = TempBuf;
            int[] countBox2 = new int[1];
            countBox2[0] = Written;
            doRead(tempAlias4, 1, countBox2, (Last));
            TempBuf = tempAlias4[0];
            Written = countBox2[0];
            Buffer[1] = (byte) (TempBuf[0] & 0xff);
            if (TSBBoolean.or((Written >= 1) ? false : true, (Last))) {
              throw new EElPGPInvalidPacketException("Invalid PGP packet");
            }
            Size = (Buffer[1] & 0xff);
            break;
          case 1:
            // Two bytes
            Written = 0;
            byte[][] tempBox5 = new byte[1][];
            system.fpc_initialize_array_dynarr(tempBox5, 0);
            byte[][] tempAlias5 = tempBox5;
            tempAlias5[0] = TempBuf;
            int[] countBox3 = new int[1];
            countBox3[0] = Written;
            doRead(tempAlias5, 2, countBox3, (Last));
            TempBuf = tempAlias5[0];
            Written = countBox3[0];
            Buffer[1] = (byte) (TempBuf[0] & 0xff);
            Buffer[2] = (byte) (TempBuf[1] & 0xff);
            if (TSBBoolean.or((Written >= 2) ? false : true, (Last))) {
              throw new EElPGPInvalidPacketException("Invalid PGP packet");
            }
            // Big-endian: bytes 0x01 0x00 give 256.
            Size = ((Buffer[1] & 0xff) << 8) | ((Buffer[2] & 0xff));
            break;
          case 2:
            // Four bytes
            Written = 0;
            byte[][] tempBox6 = new byte[1][];
            system.fpc_initialize_array_dynarr(tempBox6, 0);
            byte[][] tempAlias6 = tempBox6;
            tempAlias6[0] = TempBuf;
            int[] countBox4 = new int[1];
            countBox4[0] = Written;
            doRead(tempAlias6, 4, countBox4, (Last));
            TempBuf = tempAlias6[0];
            Written = countBox4[0];
            Buffer[1] = (byte) (TempBuf[0] & 0xff);
            Buffer[2] = (byte) (TempBuf[1] & 0xff);
            Buffer[3] = (byte) (TempBuf[2] & 0xff);
            Buffer[4] = (byte) (TempBuf[3] & 0xff);
            if (TSBBoolean.or((Written >= 4) ? false : true, (Last))) {
              throw new EElPGPInvalidPacketException("Invalid PGP packet");
            }
            Size = (Buffer[1] & 0xff) << 24 | (Buffer[2] & 0xff) << 16 | (Buffer[3] & 0xff) << 8 | (Buffer[4] & 0xff);
            // A first byte of 0x80 or more makes the int negative, so lengths of 2^31 and above
            // are rejected.
            if (Size < 0) {
              throw new EElPGPInvalidPacketException("Invalid PGP packet");
            }
            break;
          default:
            Size = -1;
        }
        // Copying body
        if (Size != -1) {
          do {
            // Buffer may have been shrunk to the previous read count, so it is restored to 64 KiB
            // before each read.
            if (((Buffer != null) ? Buffer.length : 0) != 65536) {
              Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[65536], false, true);
            }
            // Read bytes
            byte[][] tempBox7 = new byte[1][];
            system.fpc_initialize_array_dynarr(tempBox7, 0);
            byte[][] tempAlias7 = tempBox7;
            tempAlias7[0] = Buffer;
            // Never asks for more than the 64 KiB buffer holds or more than the body still owes.
            int readMax = (int) SBUtils.min(Size, 65536L);
            int[] countBox5 = new int[1];
            countBox5[0] = Written;
            doRead(tempAlias7, readMax, countBox5, (Last));
            Buffer = tempAlias7[0];
            Written = countBox5[0];
            // Shrinks Buffer to the bytes actually read so loadBodyChunk appends exactly those.
            Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[Written], false, true);
            // Reaching the declared length forces Last so loadBodyChunk gets the final flag and
            // calls bodyLoaded; a declared length of 0 still makes one read of at most 0 bytes
            // and, if that returns nothing, one empty final chunk.
            if (Size == Written) {
              TSBBoolean.assign(true).fpcDeepCopy(Last);
            }
            // Load data onto internal buffer
            loadBodyChunk(Buffer, TSBBoolean.assign((Last)));
            Size = Size - Written;
          } while (!TSBBoolean.or((Last), (Size > 0) ? false : true));
          // The loop also ends when the source reports Last early; any bytes still owed then make
          // the packet invalid.
          if (TSBBoolean.and((Last), (Size > 0))) {
            throw new EElPGPInvalidPacketException("Unexpected end of packet");
          }
        } else {
          // Undefined length: read 64 KiB at a time and pass the source's Last flag straight to
          // loadBodyChunk until it is set.
          do {
            if (((Buffer != null) ? Buffer.length : 0) != 65536) {
              Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[65536], false, true);
            }
            byte[][] tempBox8 = new byte[1][];
            system.fpc_initialize_array_dynarr(tempBox8, 0);
            byte[][] tempAlias8 = tempBox8;
            tempAlias8[0] = Buffer;
            int readMax = 65536;
            int[] countBox6 = new int[1];
            countBox6[0] = Written;
            doRead(tempAlias8, readMax, countBox6, (Last));
            Buffer = tempAlias8[0];
            Written = countBox6[0];
            Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[Written], false, true);
            loadBodyChunk(Buffer, TSBBoolean.assign((Last)));
          } while (!TSBBoolean.assign((Last)));
        }
      } else {
        this.FOldPacket = false;
        // Calc packet type
        Tp = (short) (((Buffer[0] & 0xff) & 0x3f) & 0xff);
        if (!isValidType((byte) Tp)) {
          throw new EElPGPInvalidPacketTypeException("Invalid PGP packet type");
        }
        this.FPacketType = (byte) Tp;
        // Reading chunks
        LastChunk = false;
        // Each pass reads one length header and then that many body bytes; only a partial-length
        // header (224 to 254) leaves LastChunk false and causes another pass.
        while (!LastChunk) {
          // After a body read Buffer may be shorter than the six slots used for header bytes, so
          // it is regrown first.
          if (((Buffer != null) ? Buffer.length : 0) < 6) {
            Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[65536], false, true);
          }
          // First we read the first size byte
          Written = 0;
          byte[][] tempBox9 = new byte[1][];
          system.fpc_initialize_array_dynarr(tempBox9, 0);
          byte[][] tempAlias9 = tempBox9;
          tempAlias9[0] = TempBuf;
          int[] countBox7 = new int[1];
          countBox7[0] = Written;
          doRead(tempAlias9, 1, countBox7, (Last));
          TempBuf = tempAlias9[0];
          Written = countBox7[0];
          Buffer[1] = (byte) (TempBuf[0] & 0xff);
          if (TSBBoolean.or((Written >= 1) ? false : true, (Last))) {
            throw new EElPGPInvalidPacketException("Invalid PGP packet");
          }
          // Depending on the first one size byte might be too short
          if ((Buffer[1] & 0xff) >= 192) {
            if (((Buffer[1] & 0xff) >= 192) && ((Buffer[1] & 0xff) < 224)) {
              Written = 0;
              byte[][] tempBox10 = new byte[1][];
              system.fpc_initialize_array_dynarr(tempBox10, 0);
              byte[][] tempAlias10 = tempBox10;
              tempAlias10[0] = TempBuf;
              int[] countBox8 = new int[1];
              countBox8[0] = Written;
              doRead(tempAlias10, 1, countBox8, (Last));
              TempBuf = tempAlias10[0];
              Written = countBox8[0];
              Buffer[2] = (byte) (TempBuf[0] & 0xff);
              if (TSBBoolean.or((Written >= 1) ? false : true, (Last))) {
                throw new EElPGPInvalidPacketException("Invalid PGP packet");
              }
              // Two-byte length: ((first - 192) << 8) + second + 192, covering 192 to 8383.
              // Example: 0xc3 0x28 gives (3 << 8) + 40 + 192 = 1000.
              Size = (((Buffer[1] & 0xff) - 192) << 8) + (Buffer[2] & 0xff) + 192;
              LastChunk = true;
            } else if ((Buffer[1] & 0xff) == 0xff) {
              Written = 0;
              byte[][] tempBox11 = new byte[1][];
              system.fpc_initialize_array_dynarr(tempBox11, 0);
              byte[][] tempAlias11 = tempBox11;
              tempAlias11[0] = TempBuf;
              int[] countBox9 = new int[1];
              countBox9[0] = Written;
              doRead(tempAlias11, 4, countBox9, (Last));
              TempBuf = tempAlias11[0];
              Written = countBox9[0];
              Buffer[2] = (byte) (TempBuf[0] & 0xff);
              Buffer[3] = (byte) (TempBuf[1] & 0xff);
              Buffer[4] = (byte) (TempBuf[2] & 0xff);
              Buffer[5] = (byte) (TempBuf[3] & 0xff);
              if (TSBBoolean.or((Written >= 4) ? false : true, (Last))) {
                throw new EElPGPInvalidPacketException("Invalid PGP packet");
              }
              // Five-byte form: after the 255 marker come four big-endian bytes; a value with the
              // top bit set goes negative and is rejected.
              Size = (Buffer[2] & 0xff) << 24 | (Buffer[3] & 0xff) << 16 | (Buffer[4] & 0xff) << 8 | (Buffer[5] & 0xff);
              if (Size < 0) {
                throw new EElPGPInvalidPacketException("Invalid PGP packet");
              }
              LastChunk = true;
            } else {
              // Partial length: the low five bits give a power of two, so 0xed (237, low bits 13)
              // means an 8192-byte chunk with another length header after it.
              Size = 1 << (Buffer[1] & 0xff & 0x1f);
              LastChunk = false;
            }
          } else {
            // A one-byte length from 0 to 191 is the size itself.
            Size = (Buffer[1] & 0xff);
            LastChunk = true;
          }

          // Body reading
          do {
            if (((Buffer != null) ? Buffer.length : 0) != 65536) {
              Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[65536], false, true);
            }
            byte[][] tempBox12 = new byte[1][];
            system.fpc_initialize_array_dynarr(tempBox12, 0);
            byte[][] tempAlias12 = tempBox12;
            tempAlias12[0] = Buffer;
            int readMax = (int) SBUtils.min(Size, 65536L);
            int[] countBox8 = new int[1];
            countBox8[0] = Written;
            doRead(tempAlias12, readMax, countBox8, (Last));
            Buffer = tempAlias12[0];
            Written = countBox8[0];
            Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[Written], false, true);
            // Only the piece that completes the final chunk is flagged as last, so bodyLoaded runs
            // once after the whole body across all partial chunks.
            loadBodyChunk(Buffer, LastChunk && (Size == Written));
            Size = Size - Written;
          } while (!TSBBoolean.or((Last), (Size > 0) ? false : true));
          if (TSBBoolean.and((Last), (Size > 0))) {
            throw new EElPGPInvalidPacketException("Unexpected end of packet");
          }
        }
      }
    } finally {
      // Scratch buffers are released even when a parse error is thrown.
      byte[][] tempBox13 = new byte[1][];
      system.fpc_initialize_array_dynarr(tempBox13, 0);
      byte[][] tempAlias13 = tempBox13;
      tempAlias13[0] = Buffer;
      SBUtils.releaseArray(tempAlias13);
      Buffer = tempAlias13[0];
      byte[][] tempBox14 = new byte[1][];
      system.fpc_initialize_array_dynarr(tempBox14, 0);
      byte[][] tempAlias14 = tempBox14;
      tempAlias14[0] = TempBuf;
      SBUtils.releaseArray(tempAlias14);
      TempBuf = tempAlias14[0];
    }
  }

  /**
   * Writes the packet: after beforeSave the body is pulled from FInternalBuffer with
   * saveBodyChunk, then headers and body go out through doWrite. New-format packets get one
   * definite length, except types 8, 9 and 11, which go out in 8192-byte partial chunks;
   * old-format packets with a tag number below 16 get the old header.
   */
  public void save(TObject AReadUserData, TObject AWriteUserData) {
    TSBBoolean Last = new TSBBoolean();
    byte[] Buf = new byte[0];
    byte[] TmpBuf = new byte[0];
    int Size = 0;
    int PartSize = 0;
    int BufSize = 0;
    int SizeFlag = 0;
    int BodySize = 0;
    try {
      // Preparing
      this.FLoading = false;
      this.FLoadState = TSBPGPLoadState.lsChunk;
      beforeSave();
      TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[16384], false, true);
      this.FBuffer = new byte[0];
      Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[6], false, true);
      Size = 0;
      TSBBoolean.assign(false).fpcDeepCopy(Last);
      // Writing an outer packet header if requested by the write flags
      if ((((getWriteFlags() & 3) ^ 0x80000000)) > -2147483647) {
        // BodySize is what beforeSave left in FInternalBuffer, measured before saveBodyChunk
        // starts draining it.
        BodySize = (this.FInternalBuffer != null) ? this.FInternalBuffer.length : 0;
        // Each listed tag number gets a fixed tag byte followed by BodySize big-endian, in four
        // bytes for 2, 13 and 17 and two bytes for 5, 6, 7 and 14; other types get no outer
        // header.
        switch ((FPacketType & 0xff)) {
          case 2:
            // For type 2 the outer header is skipped if flag value 1 or 8 is set.
            if ((this.FWriteFlags & 9) == 0) {
              // Saving packet header
              Buf[0] = (byte) (136 & 0xff);
              Buf[1] = (byte) ((BodySize >>> 24 & 0xff) & 0xff);
              Buf[2] = (byte) ((BodySize >>> 16 & 0xff) & 0xff);
              Buf[3] = (byte) ((BodySize >>> 8 & 0xff) & 0xff);
              Buf[4] = (byte) ((BodySize & 0xff) & 0xff);
              doWrite(Buf, 0, 5);
            }
            break;
          case 5:
          case 6:
          case 7:
          case 14:
            // Saving packet header
            Buf[0] = (byte) (0x99 & 0xff);
            Buf[1] = (byte) ((BodySize >>> 8 & 0xff) & 0xff);
            Buf[2] = (byte) ((BodySize & 0xff) & 0xff);
            doWrite(Buf, 0, 3);
            break;
          case 13:
            // Saving packet header
            Buf[0] = (byte) (0xb4 & 0xff);
            Buf[1] = (byte) ((BodySize >>> 24 & 0xff) & 0xff);
            Buf[2] = (byte) ((BodySize >>> 16 & 0xff) & 0xff);
            Buf[3] = (byte) ((BodySize >>> 8 & 0xff) & 0xff);
            Buf[4] = (byte) ((BodySize & 0xff) & 0xff);
            doWrite(Buf, 0, 5);
            break;
          case 17:
            // Saving packet header
            Buf[0] = (byte) (0xd1 & 0xff);
            Buf[1] = (byte) ((BodySize >>> 24 & 0xff) & 0xff);
            Buf[2] = (byte) ((BodySize >>> 16 & 0xff) & 0xff);
            Buf[3] = (byte) ((BodySize >>> 8 & 0xff) & 0xff);
            Buf[4] = (byte) ((BodySize & 0xff) & 0xff);
            doWrite(Buf, 0, 5);
            break;
          default:
            break;
        }
      }
      // Saving packets' body
      if (!this.FOldPacket || ((this.FPacketType & 0xff) >= 16)) {
        // Types 8, 9 and 11 are streamed in partial-length chunks; every other new-format packet
        // is fully buffered first so its exact length can precede it.
        if (((this.FPacketType & 0xff) != 8) && ((this.FPacketType & 0xff) != 9)
          && ((this.FPacketType & 0xff) != 11)) {
          // Saving new-style packet
          TSBBoolean.assign(false).fpcDeepCopy(Last);
          TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[16384], false, true);
          // Drains FInternalBuffer 16384 bytes at a time, appending each piece to FBuffer; Size
          // ends as the full body length.
          do {
            byte[][] tempBox = new byte[1][];
            system.fpc_initialize_array_dynarr(tempBox, 0);
            byte[][] tempAlias = tempBox;
            tempAlias[0] = TmpBuf;
            int saveBodyChunk = saveBodyChunk(tempAlias, 16384, Last);
            TmpBuf = tempAlias[0];
            PartSize = saveBodyChunk;
            this.FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(this.FBuffer,
              new byte[PartSize + ((this.FBuffer != null) ? this.FBuffer.length : 0)], false, true);
            SBUtils.sbMove(TmpBuf, 0, this.FBuffer, ((this.FBuffer != null) ? this.FBuffer.length : 0) - PartSize,
              PartSize);
            Size = Size + PartSize;
          } while (!TSBBoolean.assign((Last)));
          // Saving packet header, if required
          if ((getWriteFlags() & 1) == 0) {
            // New-format tag byte: type in the low six bits with bits 6 and 7 set.
            Buf[0] = (byte) (((this.FPacketType & 0xff) | 0xc0) & 0xff);
            if (Size >= 192/* 0xc0 */) {
              // 8383 is the largest two-byte length, ((223 - 192) << 8) + 255 + 192, so 8384 and
              // above need 0xff plus four bytes.
              if (Size >= 8384/* 0x2000 + 0xc0 */) {
                Buf[1] = (byte) 0xff;
                Buf[2] = (byte) ((Size >>> 24 & 0xff) & 0xff);
                Buf[3] = (byte) ((Size >>> 16 & 0xff) & 0xff);
                Buf[4] = (byte) ((Size >>> 8 & 0xff) & 0xff);
                Buf[5] = (byte) ((Size & 0xff) & 0xff);
                BufSize = 6;
              } else {
                // Encodes Size - 192 across two bytes, the first ORed with 0xc0. Example: Size
                // 1000 gives 808, written as 0xc3 0x28, which load turns back into 1000.
                Buf[1] = (byte) ((((Size - 192/* 0xc0 */) >>> 8 & 0xff) | 0xc0) & 0xff);
                Buf[2] = (byte) (((Size - 192/* 0xc0 */) & 0xff) & 0xff);
                BufSize = 3;
              }
            } else {
              Buf[1] = (byte) (Size & 0xff);
              BufSize = 2;
            }
            doWrite(Buf, 0, BufSize);
          }
          doWrite(this.FBuffer, 0, Size);
        } else {
          // FBuffer becomes a fixed 8192-byte chunk buffer that each saveBodyChunk call fills from
          // the front.
          this.FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(this.FBuffer, new byte[8192], false, true);
          // Saving partial-length packets
          do {
            byte[][] tempBox2 = new byte[1][];
            system.fpc_initialize_array_dynarr(tempBox2, 0);
            byte[][] tempAlias2 = tempBox2;
            tempAlias2[0] = this.FBuffer;
            int saveBodyChunk = saveBodyChunk(tempAlias2, 8192, Last);
            this.FBuffer = tempAlias2[0];
            Size = saveBodyChunk;
            // Last means the remainder fitted, so this chunk gets a definite length and ends the
            // packet. Example: exactly 8192 bytes left gives Last true and the two-byte length
            // 0xdf 0x40, which decodes back to 8192.
            if (!TSBBoolean.not((Last))) {
              Buf[0] = (byte) (((this.FPacketType & 0xff) | 0xc0) & 0xff);
              if (Size >= 192/* 0xc0 */) {
                if (Size >= 8384/* 0x2000 + 0xc0 */) {
                  Buf[1] = (byte) 0xff;
                  Buf[2] = (byte) ((Size >>> 24 & 0xff) & 0xff);
                  Buf[3] = (byte) ((Size >>> 16 & 0xff) & 0xff);
                  Buf[4] = (byte) ((Size >>> 8 & 0xff) & 0xff);
                  Buf[5] = (byte) ((Size & 0xff) & 0xff);
                  BufSize = 6;
                } else {
                  Buf[1] = (byte) ((((Size - 192/* 0xc0 */) >>> 8 & 0xff) | 0xc0) & 0xff);
                  Buf[2] = (byte) (((Size - 192/* 0xc0 */) & 0xff) & 0xff);
                  BufSize = 3;
                }
              } else {
                Buf[1] = (byte) (Size & 0xff);
                BufSize = 2;
              }
              doWrite(Buf, 0, BufSize);
              doWrite(this.FBuffer, 0, Size);
            } else {
              // Not last: saveBodyChunk returned a full 8192 bytes, announced by length byte 0xed,
              // which load decodes as 1 << 13. These chunk headers are written whatever the write
              // flags hold.
              Buf[0] = (byte) (((this.FPacketType & 0xff) | 0xc0) & 0xff);
              Buf[1] = (byte) 0xed;
              doWrite(Buf, 0, 2);
              doWrite(this.FBuffer, 0, 8192);
            }
          } while (!TSBBoolean.assign((Last)));
        }
      } else {
        // Saving old-style packet
        do {
          // Old format: the whole body is collected in FBuffer first, since the length header
          // needs its size.
          byte[][] tempBox3 = new byte[1][];
          system.fpc_initialize_array_dynarr(tempBox3, 0);
          byte[][] tempAlias3 = tempBox3;
          tempAlias3[0] = TmpBuf;
          int saveBodyChunk = saveBodyChunk(tempAlias3, 16384, Last);
          TmpBuf = tempAlias3[0];
          PartSize = saveBodyChunk;
          this.FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(this.FBuffer,
            new byte[PartSize + ((this.FBuffer != null) ? this.FBuffer.length : 0)], false, true);
          SBUtils.sbMove(TmpBuf, 0, this.FBuffer, ((this.FBuffer != null) ? this.FBuffer.length : 0) - PartSize,
            PartSize);
        } while (!TSBBoolean.assign((Last)));
        Size = (this.FBuffer != null) ? this.FBuffer.length : 0;
        // Saving packet header, if required
        if ((getWriteFlags() & 1) == 0) {
          // Types 2, 5 and 6 are forced to at least a two-byte length field; for all other types
          // only Size picks the width.
          SizeFlag = -1;
          switch ((short) (FPacketType & 0xff)) {
            case 2:
            case 5:
            case 6:
              SizeFlag = 2;
              break;
            case 12:
            case 13:
              SizeFlag = 1;
              break;
          }
          // Assigning packet header byte
          Buf[0] = (byte) ((((FPacketType & 0xff) << 2 | 0x80)) & 0xff);
          // Widths: under 256 one byte, under 65536 two bytes, otherwise four; SizeFlag can only
          // raise the width.
          if ((Size >= 256/* 0x100 */) || (SizeFlag >= 2)) {
            if ((Size >= 65536/* 0x10000 */) || (SizeFlag >= 4)) {
              BufSize = 5;
              Buf[0] = (byte) (((Buf[0] & 0xff) | 2) & 0xff);
              Buf[1] = (byte) ((Size >>> 24 & 0xff));
              Buf[2] = (byte) ((Size >>> 16 & 0xff) & 0xff);
              Buf[3] = (byte) ((Size >>> 8 & 0xff) & 0xff);
              Buf[4] = (byte) ((Size & 0xff) & 0xff);
            } else {
              BufSize = 3;
              Buf[0] = (byte) (((Buf[0] & 0xff) | 1) & 0xff);
              Buf[1] = (byte) (Size >>> 8 & 0xff);
              Buf[2] = (byte) ((Size & 0xff) & 0xff);
            }
          } else {
            BufSize = 2;
            Buf[1] = (byte) (Size & 0xff);
          }
          doWrite(Buf, 0, BufSize);
        }
        // Saving packet body
        doWrite(this.FBuffer, 0, Size);
        // Clearing body buffer
        this.FBuffer = new byte[0];
      }
    } finally {
      byte[][] tempBox4 = new byte[1][];
      system.fpc_initialize_array_dynarr(tempBox4, 0);
      byte[][] tempAlias4 = tempBox4;
      tempAlias4[0] = Buf;
      SBUtils.releaseArray(tempAlias4);
      Buf = tempAlias4[0];
      byte[][] tempBox5 = new byte[1][];
      system.fpc_initialize_array_dynarr(tempBox5, 0);
      byte[][] tempAlias5 = tempBox5;
      tempAlias5[0] = TmpBuf;
      SBUtils.releaseArray(tempAlias5);
      TmpBuf = tempAlias5[0];
    }
  }

  /**
   * Advances an asynchronous load by one step; call it whenever the read handler may have more
   * data, after load has primed the state. Outside async mode it does nothing. Each call makes at
   * most one read: header states read exactly FBytesNeeded bytes into FInternalBuffer, body states
   * read into FBuffer via loadBodyChunk, and when FBytesNeeded reaches zero the state advances.
   * Finishing raises FOnFinish.
   */
  public void dataAvailable() {
    TSBBoolean Last = new TSBBoolean();
    byte[] Buffer = new byte[0];
    byte[] TmpBuf = new byte[0];
    int OldSize = 0;
    int Written = 0;
    short Tp = 0;
    // Processing data chunk which came through OnRead
    if (this.FAsyncMode) {
      // Working on reading chunk
      try {
        Written = 0;
        TSBBoolean.assign(false).fpcDeepCopy(Last);
        Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[65536], false, true);
        // (FBytesNeeded ^ 0x80000000) > Integer.MIN_VALUE holds exactly when FBytesNeeded is
        // non-zero. Reading happens when bytes are owed outside state 6, and always in states 4
        // and 5, so an undefined-size body and a zero-length final chunk still reach the step
        // below.
        if ((((FBytesNeeded ^ 0x80000000)) > Integer.MIN_VALUE && (FLoadState.fpcOrdinal() != 6))
          || (FLoadState.fpcOrdinal() == 4) || (FLoadState.fpcOrdinal() == 5)) {
          // Some useful data has come
          switch (FLoadState.fpcOrdinal()) {
            case 3:
            case 5:
              TSBBoolean.assign(false).fpcDeepCopy(Last);
              byte[][] tempBox6 = new byte[1][];
              system.fpc_initialize_array_dynarr(tempBox6, 0);
              byte[][] tempAlias6 = tempBox6;
              tempAlias6[0] = Buffer;
              // Body reads are capped at 64 KiB, so a large chunk takes several calls; the piece
              // is appended without the final flag because bodyLoaded is called separately when
              // the final-chunk state completes.
              int readMax = (int) (SBUtils.min(FBytesNeeded & 0xffffffffL, 65536L));
              int[] countBox11 = new int[1];
              countBox11[0] = Written;
              doRead(tempAlias6, readMax, countBox11, (Last));
              Buffer = tempAlias6[0];
              Written = countBox11[0];
              Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[Written], false, true);
              // Loading chunk
              loadBodyChunk(Buffer, false);
              FBytesNeeded = FBytesNeeded - Written;
              break;
            case 4:
              TSBBoolean.assign(false).fpcDeepCopy(Last);
              byte[][] tempBox7 = new byte[1][];
              system.fpc_initialize_array_dynarr(tempBox7, 0);
              byte[][] tempAlias7 = tempBox7;
              tempAlias7[0] = Buffer;
              int[] countBox12 = new int[1];
              countBox12[0] = Written;
              // Undefined size: take whatever the source has, up to 64 KiB, and finish only when
              // it reports Last.
              doRead(tempAlias7, 65536, countBox12, (Last));
              Buffer = tempAlias7[0];
              Written = countBox12[0];
              Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[Written], false, true);
              // Loading chunk
              loadBodyChunk(Buffer, false);
              if (TSBBoolean.assign((Last))) {
                bodyLoaded();
                this.FLoadState = TSBPGPLoadState.lsFinished;
                if (((TNotifyEvent) this.FOnFinish).method.code != null) {
                  ((TNotifyEvent) this.FOnFinish).invoke(this);
                }
              }
              break;
            default:
              // Header bytes accumulate across calls: a short read leaves FBytesNeeded above zero
              // and the next call asks only for the rest.
              OldSize = (this.FInternalBuffer != null) ? this.FInternalBuffer.length : 0;
              TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[FBytesNeeded], false, true);
              byte[][] tempBox8 = new byte[1][];
              system.fpc_initialize_array_dynarr(tempBox8, 0);
              byte[][] tempAlias8 = tempBox8;
              tempAlias8[0] = TmpBuf;
              int bytesToRead = FBytesNeeded;
              int[] countBox13 = new int[1];
              countBox13[0] = Written;
              doRead(tempAlias8, bytesToRead, countBox13, (Last));
              TmpBuf = tempAlias8[0];
              Written = countBox13[0];
              this.FInternalBuffer = (byte[]) system.fpc_setlength_dynarr_generic(this.FInternalBuffer,
                new byte[OldSize + Written], false, true);
              FBytesNeeded = FBytesNeeded - Written;
              SBUtils.sbMove(TmpBuf, 0, this.FInternalBuffer, OldSize, Written);
              break;
          }
          // Continuing processing if anything else left
          if (TSBBoolean.and(((FBytesNeeded ^ 0x80000000)) > Integer.MIN_VALUE, (Last))) {
            throw new EElPGPInvalidPacketException("Unexpected end of packet");
          }
          if (FBytesNeeded == 0) {
            switch (FLoadState.fpcOrdinal()) {
              case 0:
                // Reading the packet tag byte
                if ((FInternalBuffer[0] & 0xff & 0x80) == 0) {
                  throw new EElPGPInvalidPacketException("Invalid PGP packet");
                }
                if ((FInternalBuffer[0] & 0xff & 0xc0) != 0xc0) {
                  FOldPacket = true;
                  // Calc packet type
                  Tp = (short) ((((FInternalBuffer[0] & 0xff & ~0xc0) >>> 2) & 0xff));
                  if (!isValidType((byte) Tp)) {
                    throw new EElPGPInvalidPacketTypeException("Invalid PGP packet type");
                  }
                  FPacketType = (byte) Tp;
                  FLoadState = TSBPGPLoadState.lsOldPacketLen;
                  int lengthType = FInternalBuffer[0] & 0xff & 3;
                  if (lengthType >= 0) {
                    switch (lengthType) {
                      case 0:
                        FBytesNeeded = 1;
                        break;
                      case 1:
                        FBytesNeeded = 2;
                        break;
                      case 2:
                        FBytesNeeded = 4;
                        break;
                      case 3:
                        FBytesNeeded = 0;
                        // Undefined size skips the length step and goes straight to body reading
                        // with FBytesNeeded 0.
                        FLoadState = TSBPGPLoadState.lsUndefSizeChunk;
                        break;
                    }
                  }
                } else {
                  this.FOldPacket = false;
                  // Calc packet type
                  Tp = (short) ((((FInternalBuffer[0] & 0xff) & 0x3f) & 0xff));
                  if (!isValidType((byte) Tp)) {
                    throw new EElPGPInvalidPacketTypeException("Invalid PGP packet type");
                  }
                  FPacketType = (byte) Tp;
                  FLoadState = TSBPGPLoadState.lsNewPacketLen;
                  FBytesNeeded = 1;
                }
                // The tag byte is consumed so the next state's bytes start at index 0.
                FInternalBuffer = new byte[0];
                break;
              case 2:
                // Reading the first packet length byte.
                // Depending on the first one size byte might be too short
                if ((FInternalBuffer[0] & 0xff) >= 192/* 0xc0 */) {
                  if (((FInternalBuffer[0] & 0xff) >= 192/* 0xc0 */) && ((FInternalBuffer[0] & 0xff) < 224)) {
                    // The state stays the same while the length is incomplete: after the first
                    // byte FBytesNeeded becomes 1, and on the next call FInternalBuffer holds both
                    // bytes. Example: 0xc3 then 0x28 yields FBytesNeeded 1000.
                    if ((this.FInternalBuffer != null) ? this.FInternalBuffer.length >= 2 : false) {
                      FBytesNeeded = (((this.FInternalBuffer[0] & 0xff) - 192) << 8) + (this.FInternalBuffer[1] & 0xff)
                        + 192;
                      if (!this.FForceUndefLenProcessing) {
                        FLoadState = TSBPGPLoadState.lsLastChunk;
                      } else {
                        FLoadState = TSBPGPLoadState.lsUndefSizeChunk;
                      }
                      FInternalBuffer = new byte[0];
                    } else {
                      this.FBytesNeeded = 2 - (((this.FInternalBuffer != null) ? this.FInternalBuffer.length : 0));
                    }
                  } else if ((FInternalBuffer[0] & 0xff) == 0xff) {
                    // Likewise 0xff waits until all five bytes are buffered, then takes four
                    // big-endian bytes.
                    if ((this.FInternalBuffer != null) ? this.FInternalBuffer.length >= 5 : false) {
                      this.FBytesNeeded = (this.FInternalBuffer[1] & 0xff) << 24 | (FInternalBuffer[2] & 0xff) << 16
                        | (FInternalBuffer[3] & 0xff) << 8 | (FInternalBuffer[4] & 0xff);
                      if (this.FBytesNeeded < 0) {
                        throw new EElPGPInvalidPacketException("Invalid PGP packet");
                      }
                      if (!FForceUndefLenProcessing) {
                        FLoadState = TSBPGPLoadState.lsLastChunk;
                      } else {
                        FLoadState = TSBPGPLoadState.lsUndefSizeChunk;
                      }
                      FInternalBuffer = new byte[0];
                    } else {
                      this.FBytesNeeded = 5 - (((this.FInternalBuffer != null) ? this.FInternalBuffer.length : 0));
                    }
                  } else {
                    // Partial chunk: 1 << (low five bits) body bytes follow, after which state 3
                    // returns to reading a length byte.
                    this.FBytesNeeded = 1 << (FInternalBuffer[0] & 0xff & 0x1f);
                    this.FLoadState = TSBPGPLoadState.lsChunk;
                    this.FInternalBuffer = new byte[0];
                  }
                } else {
                  // A one-byte length below 192 is the final body length itself; a 0 leaves
                  // nothing owed, and the next call completes the load.
                  if (!FForceUndefLenProcessing) {
                    FLoadState = TSBPGPLoadState.lsLastChunk;
                  } else {
                    FLoadState = TSBPGPLoadState.lsUndefSizeChunk;
                  }
                  FBytesNeeded = (FInternalBuffer[0] & 0xff);
                  FInternalBuffer = new byte[0];
                }
                break;
              case 1:
                // Reading old-style packet length
                switch ((this.FInternalBuffer != null) ? this.FInternalBuffer.length : 0) {
                  case 1:
                    FBytesNeeded = (FInternalBuffer[0] & 0xff);
                    break;
                  case 2:
                    FBytesNeeded = (FInternalBuffer[0] & 0xff) << 8 | (FInternalBuffer[1] & 0xff);
                    break;
                  case 4:
                    FBytesNeeded = (FInternalBuffer[1] & 0xff) << 16 |
                      (FInternalBuffer[0] & 0xff) << 24 | (FInternalBuffer[2] & 0xff) << 8 | (FInternalBuffer[3] & 0xff);
                    if (FBytesNeeded < 0) {
                      throw new EElPGPInvalidPacketException("Invalid PGP packet");
                    }
                    break;
                }
                if (!FForceUndefLenProcessing) {
                  FLoadState = TSBPGPLoadState.lsLastChunk;
                } else {
                  FLoadState = TSBPGPLoadState.lsUndefSizeChunk;
                }
                // A zero-length body completes right here without another call.
                if (FBytesNeeded == 0) {
                  bodyLoaded();
                  FLoadState = TSBPGPLoadState.lsFinished;
                  if (((TNotifyEvent) FOnFinish).method.code != null) {
                    ((TNotifyEvent) FOnFinish).invoke(this);
                  }
                }
                break;
              case 3:
                // Partial chunk done, the next length follows
                this.FLoadState = TSBPGPLoadState.lsNewPacketLen;
                this.FBytesNeeded = 1;
                break;
              // Reached once the final chunk's owed bytes hit zero, with the whole body now in
              // FBuffer.
              case 5:
                // Reading final body chunk
                bodyLoaded();
                this.FLoadState = TSBPGPLoadState.lsFinished;
                if (((TNotifyEvent) this.FOnFinish).method.code != null) {
                  ((TNotifyEvent) this.FOnFinish).invoke(this);
                }
                break;
            }
          }
        }
      } finally {
        byte[][] tempBox9 = new byte[1][];
        system.fpc_initialize_array_dynarr(tempBox9, 0);
        byte[][] tempAlias9 = tempBox9;
        tempAlias9[0] = Buffer;
        SBUtils.releaseArray(tempAlias9);
        Buffer = tempAlias9[0];
        byte[][] tempBox10 = new byte[1][];
        system.fpc_initialize_array_dynarr(tempBox10, 0);
        byte[][] tempAlias10 = tempBox10;
        tempAlias10[0] = TmpBuf;
        SBUtils.releaseArray(tempAlias10);
        TmpBuf = tempAlias10[0];
      }
    }
  }

  /**
   * Loads from a stream by temporarily replacing FOnRead with a handler bound to the read method
   * of a TElPGPStreamIO wrapping Stream; the stream is also passed as the read user data. The
   * previous handler is restored and the wrapper freed in the finally block, even if parsing
   * throws.
   */
  public void loadFromStream(TElStream Stream) {
    TSBPGPReadEvent FOldReadHandler = new TSBPGPReadEvent();
    TElPGPStreamIO StreamIO = null;
    try {
      ((FpcBaseProcVarType) this.FOnRead).fpcDeepCopy(FOldReadHandler);
      StreamIO = new TElPGPStreamIO(Stream);
      // Parameter types for the reflective lookup of read: two TObject, byte[][] (JVM name "[[B"),
      // int, int[] and TSBBoolean, matching how doRead invokes the handler.
      Class[] cs = new Class[6];
      cs[0] = TObject.class;
      cs[1] = TObject.class;
      cs[2] = Class.forName("[[B");
      cs[3] = int.class;
      cs[4] = Class.forName("[I");
      cs[5] = TSBBoolean.class;
      ((TSBPGPReadEvent) new TSBPGPReadEvent(StreamIO, "read", cs)).fpcDeepCopy(this.FOnRead);
      try {
        load(Stream, null);
      } finally {
        ((FpcBaseProcVarType) FOldReadHandler).fpcDeepCopy(this.FOnRead);
        Object tempBox6[] = new Object[1];
        tempBox6[0] = StreamIO;
        SBUtils.freeAndNil(tempBox6);
        StreamIO = (TElPGPStreamIO) tempBox6[0];
      }
    } catch (Throwable tempPasObjParam) {
      throw rethrow(tempPasObjParam);
    }
  }

  /**
   * Counterpart of loadFromStream for saving: FOnWrite is bound to the wrapper's write method with
   * parameters TObject, TObject, byte[], int, int, and the old handler is restored afterwards.
   */
  public void saveToStream(TElStream Stream) {
    TSBPGPWriteEvent FOldWriteHandler = new TSBPGPWriteEvent();
    TElPGPStreamIO StreamIO = null;
    try {
      StreamIO = new TElPGPStreamIO(Stream);
      ((FpcBaseProcVarType) this.FOnWrite).fpcDeepCopy(FOldWriteHandler);
      Class[] cs = new Class[5];
      cs[0] = TObject.class;
      cs[1] = TObject.class;
      cs[2] = Class.forName("[B");
      cs[3] = int.class;
      cs[4] = int.class;
      ((TSBPGPWriteEvent) new TSBPGPWriteEvent(StreamIO, "write", cs)).fpcDeepCopy(this.FOnWrite);
      try {
        save(Stream, null);
      } finally {
        ((FpcBaseProcVarType) FOldWriteHandler).fpcDeepCopy(this.FOnWrite);
        Object tempBox5[] = new Object[1];
        tempBox5[0] = StreamIO;
        SBUtils.freeAndNil(tempBox5);
        StreamIO = (TElPGPStreamIO) tempBox5[0];
      }
    } catch (Throwable tempPasObjParam) {
      throw rethrow(tempPasObjParam);
    }
  }

  public int getWriteFlags() {
    int result = 0;
    result = this.FWriteFlags;
    return result;
  }

  public void setWriteFlags(int value) {
    this.FWriteFlags = value;
  }

  public boolean getAsyncMode() {
    boolean result = false;
    result = this.FAsyncMode;
    return result;
  }

  public void setAsyncMode(boolean value) {
    this.FAsyncMode = value;
  }

  /**
   * Masks to 0 to 255 and casts back, so the result has the same bits as FPacketType.
   */
  public byte getPacketType() {
    short result = 0;
    result = (short) (this.FPacketType & 0xff);
    return (byte) result;
  }

  /**
   * Bytes the current async state still waits for; 0 in the undefined-size state and once
   * finished.
   */
  public int getBytesLeft() {
    int result = 0;
    result = this.FBytesNeeded;
    return result;
  }

  public boolean getOldPacket() {
    boolean result = false;
    result = this.FOldPacket;
    return result;
  }

  public void setOldPacket(boolean value) {
    this.FOldPacket = value;
  }

  public boolean getForceUndefLenProcessing() {
    boolean result = false;
    result = this.FForceUndefLenProcessing;
    return result;
  }

  public void setForceUndefLenProcessing(boolean value) {
    this.FForceUndefLenProcessing = value;
  }

  /**
   * Returns a new event object filled from FOnRead by fpcDeepCopy, not the field itself.
   */
  public TSBPGPReadEvent getOnRead() {
    TSBPGPReadEvent result = new TSBPGPReadEvent();
    ((FpcBaseProcVarType) this.FOnRead).fpcDeepCopy(result);
    return result;
  }

  /**
   * Copies value into the existing FOnRead object, which remains the one doRead invokes.
   */
  public void setOnRead(TSBPGPReadEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(this.FOnRead);
  }

  public TSBPGPWriteEvent getOnWrite() {
    TSBPGPWriteEvent result = new TSBPGPWriteEvent();
    ((FpcBaseProcVarType) this.FOnWrite).fpcDeepCopy(result);
    return result;
  }

  public void setOnWrite(TSBPGPWriteEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(this.FOnWrite);
  }

  public TNotifyEvent getOnFinish() {
    TNotifyEvent result = new TNotifyEvent();
    ((FpcBaseProcVarType) this.FOnFinish).fpcDeepCopy(result);
    return result;
  }

  public void setOnFinish(TNotifyEvent value) {
    ((FpcBaseProcVarType) value).fpcDeepCopy(this.FOnFinish);
  }

  /**
   * Constructs a new TElPGPEntity through the no-argument constructor.
   */
  public static TElPGPEntity create__fpcvirtualclassmethod__(Class selfclass__) {
    Object self = null;
    TElPGPEntity result = new TElPGPEntity();
    return result;
  }

  /**
   * Builds a CreateProcVar naming create__fpcvirtualclassmethod__ on selfclass__ with a Class
   * parameter type, invokes it with no arguments and returns the entity it produces.
   */
  public static TElPGPEntity create(Class selfclass__) {
    CreateProcVar pv = new CreateProcVar();
    Object o = null;
    Class[] cs = new Class[1];
    cs[0] = Class.class;
    ((CreateProcVar) new CreateProcVar(selfclass__, "create__fpcvirtualclassmethod__", cs)).fpcDeepCopy(pv);
    TElPGPEntity result = ((CreateProcVar) pv).invoke();
    return result;
  }

  /**
   * Function-pointer wrapper over FpcBaseProcVarType whose invoke casts the result of
   * invokeObjectFunc to TElPGPEntity.
   */
  private final static class CreateProcVar extends FpcBaseProcVarType {
    public CreateProcVar(Object methodContainer, String methodName, Class[] parameterTypes) {
      super(methodContainer, methodName, parameterTypes);
    }

    public CreateProcVar(TMethod meth) {
      super(meth);
    }

    public CreateProcVar() {
    }

    public final TElPGPEntity invoke() {
      TElPGPEntity result = null;
      Object[] argsarray = new Object[0];
      result = (TElPGPEntity) super.invokeObjectFunc(argsarray);
      return result;
    }
  }

  public static void fpc_init_typed_consts_helper() {
  }

  /**
   * Throws e unchanged; the unchecked cast to T lets checked exceptions pass through without
   * wrapping or being declared.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
    throw (T) e;
  }
}
