/*
 * Writes a PGP packet whose body arrives in chunks and sends headers and body through doWrite,
 * either to a stream or to a write callback. The chunks come from a read callback in a loop, or
 * one per dataAvailable call in async mode. By default, body bytes collect in FBuffer and leave as
 * 8192-byte partial parts, and a final header carries the length of the remainder. In fixed-length
 * mode, the whole body is spooled into a temporary stream so that one exact length can precede it.
 * On load, incoming bytes are buffered until loadHeader accepts them, and are then forwarded
 * unchanged.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPStreamingEntity extends TElPGPEntity {
    /**
     * Set once the packet tag byte has gone out, so later parts carry only length bytes; save
     * paths reset it before the body starts.
     */
    protected boolean FHeaderWritten;
    /**
     * Until loadHeader accepts the buffered bytes, incoming load chunks are appended to FBuffer
     * instead of being forwarded.
     */
    protected boolean FHeaderLoaded;
    /**
     * When true, the body is spooled to FTempStream and written after a single four-byte length,
     * instead of as partial parts.
     */
    protected boolean FWriteFixedLength;
    protected TNotifyEvent FOnHeaderProcessed;
    protected TSBPGPTemporaryStreamEvent FOnTemporaryStream;
    /**
     * Spool for fixed-length mode; FFreeTempStream records whether this entity owns it and must
     * free it.
     */
    protected TElStream FTempStream;
    protected TSBBoolean FFreeTempStream;

    static {
        fpc_init_typed_consts_helper();
    }
    @Override
    protected void beforeLoad() {
        FHeaderLoaded = false;
    }
    protected void saveDeterminedPart() {
    }
    protected final void saveUndeterminedPart() {
        TSBBoolean Last = new TSBBoolean();
        byte[] Buffer = new byte[0];
        int Written = 0;
        try {
            FHeaderWritten = false;
            // The 64 KiB scratch buffer matches the maximum count passed to the read handler.
            Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[65536], false, true);
            do {
                // read continuous chunks here
                TSBBoolean.assign(true).fpcDeepCopy(Last);
                Written = 0;
                // Last was set true just before this check, so with no read handler assigned the
                // loop runs once and ends with an empty final chunk.
                if (((TSBPGPReadEvent)FOnRead).method.code != null) // if (Assigned(FOnRead))
                {
                    byte[][] BufferRef = new byte[][] { Buffer };
                    int[] WrittenRef = new int[] { Written };
                    ((TSBPGPReadEvent)FOnRead).invoke(this, FReadUserData, BufferRef, 65536, WrittenRef, Last);
                    Buffer = BufferRef[0];
                    Written = WrittenRef[0];
                }
                // first reset length to payload length
                Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[Written], false, true);
                // second actually save to stream
                saveBodyChunk(Buffer, TSBBoolean.assign(Last));
            }
            while (!TSBBoolean.assign(Last));
        } finally {
            SBUtils.releaseArray(new byte[][] { Buffer });
        }
    }
    /**
     * Appends P to the pending body and writes out whatever the chosen length mode allows; Last
     * marks the final chunk, which forces every pending byte out with a closing length.
     */
    protected final void saveBodyChunk(byte[] P, boolean Last) {
        byte[] Buf = new byte[0];
        int OldSize = 0;
        int Index = 0;
        int Count = 0;
        int Len = 0;
        int SizeFlag = 0;
        int Size = 0;
        Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[6], false, true);
        Size = P != null ? P.length : 0;
        if (!FWriteFixedLength) {
            // Pending bytes stay in FBuffer across calls until at least 8192 are available or the
            // final chunk arrives.
            OldSize = FBuffer != null ? FBuffer.length : 0;
            FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FBuffer, new byte[OldSize + Size], false, true);
            SBUtils.sbMove(P, 0, FBuffer, OldSize, Size);
            while (true) {
                if ((FBuffer != null ? FBuffer.length : 0) < 8192) {
                    // With fewer than 8192 bytes pending, a non-final call just waits for more
                    // data.
                    if (!Last)
                        break;
                    Index = 0;
                    if (!FOldPacket) {
                        if (!FHeaderWritten) {
                            Buf[Index] = (byte)((FPacketType & 0xff) | 0xC0);
                            Index++;
                        }
                        OldSize = FBuffer != null ? FBuffer.length : 0;
                        // Only lengths of 8384 and above reach this branch and get 255 plus a
                        // four-byte big-endian length; for example, 10000 gives FF 00 00 27 10.
                        if ((OldSize >= 192) && (OldSize < 192 || OldSize >= 8384)) {
                            Buf[Index] = (byte)255;
                            Buf[Index + 1] = (byte)(((OldSize >>> 24) & 0xff) & 0xff);
                            Buf[Index + 2] = (byte)(((OldSize >>> 16) & 0xff) & 0xff);
                            Buf[Index + 3] = (byte)(((OldSize >>> 8) & 0xff) & 0xff);
                            Buf[Index + 4] = (byte)((OldSize & 0xff) & 0xff);
                            Index += 5;
                        } else if ((OldSize >= 192) && (OldSize < 8384)) {
                            // Two-byte form for 192 to 8383; for example, 1000 becomes 808, giving
                            // bytes 195 and 40, which decode as ((195-192)<<8)+40+192 = 1000.
                            OldSize -= 192;
                            Buf[Index] = (byte)(((OldSize >>> 8) + 192) & 0xff);
                            Buf[Index + 1] = (byte)((OldSize & 0xff) & 0xff);
                            Index += 2;
                        } else {
                            // Below 192 a single byte holds the length, including 0 for an empty
                            // final part.
                            Buf[Index] = (byte)(OldSize & 0xff);
                            Index++;
                        }
                    } else {
                        // SizeFlag stays -1, so only OldSize decides the length form below.
                        SizeFlag = -1;
                        // If the tag was already written with the indeterminate length type during
                        // partial parts, the last bytes follow with no length at all.
                        if (!FHeaderWritten) {
                            Buf[Index] = (byte)((((FPacketType & 0xff) << 2) | 128) & 0xff);
                            Index++;
                            OldSize = FBuffer != null ? FBuffer.length : 0;
                            // The low two bits of the tag byte (0, 1 or 2) tell a reader whether
                            // one, two or four length bytes follow.
                            if (OldSize >= 256 || SizeFlag >= 2) {
                                if (OldSize > 65535 || SizeFlag >= 4) {
                                    Buf[Index - 1] = (byte)(((Buf[Index - 1] & 0xff) | 2) & 0xff);
                                    Buf[Index] = (byte)((OldSize >>> 24) & 0xff);
                                    Buf[Index + 1] = (byte)(((OldSize >>> 16) & 0xff) & 0xff);
                                    Buf[Index + 2] = (byte)(((OldSize >>> 8) & 0xff) & 0xff);
                                    Buf[Index + 3] = (byte)((OldSize & 0xff) & 0xff);
                                    Index += 4;
                                } else {
                                    Buf[Index - 1] = (byte)(((Buf[Index - 1] & 0xff) | 1) & 0xff);
                                    Buf[Index] = (byte)((OldSize >>> 8) & 0xff);
                                    Buf[Index + 1] = (byte)((OldSize & 0xff) & 0xff);
                                    Index += 2;
                                }
                            } else {
                                Buf[Index] = (byte)(OldSize & 0xff);
                                Index++;
                            }
                        }
                    }
                    // first we write the whole static buffer
                    doWrite(FWriteUserData, Buf, 0, Index);
                    // then we write the remainder of our dynamic buffer
                    doWrite(FWriteUserData, FBuffer, 0, FBuffer != null ? FBuffer.length : 0);
                    // Emptying FBuffer leaves nothing pending for a later save.
                    FBuffer = new byte[0];
                    break;
                }
                // At least 8192 bytes are pending, so exactly one 8192-byte part is emitted on
                // each pass of the loop.
                if (!FOldPacket) {
                    if (!FHeaderWritten) {
                        Buf[0] = (byte)((FPacketType & 0xff) | 0xC0);
                        Index = 1;
                        FHeaderWritten = true;
                    } else
                        Index = 0;
                    // Shifting 8192 right until zero takes 14 steps; minus one gives 13, and
                    // 13|224 = 0xED announces a partial part of 2^13 = 8192 bytes.
                    Count = 0;
                    Len = 8192;
                    while (Len > 0) {
                        Len >>>= 1;
                        Count++;
                    }
                    Count--;
                    Buf[Index] = (byte)((Count | 224) & 0xff);
                    Index++;
                } else {
                    if (!FHeaderWritten) {
                        // Old-format length type 3 means indeterminate length: the body runs to
                        // the end of the output, so no part gets its own length.
                        Buf[0] = (byte)((((FPacketType & 0xff) << 2) | 128 | 3) & 0xff);
                        Index = 1;
                        FHeaderWritten = true;
                    } else
                        Index = 0;
                }
                doWrite(FWriteUserData, Buf, 0, Index);
                doWrite(FWriteUserData, FBuffer, 0, 8192);
                // The unsent tail moves to the front and the buffer shrinks by 8192, so the loop
                // repeats while 8192 or more bytes remain.
                SBUtils.sbMove(FBuffer, 8192, FBuffer, 0, (FBuffer != null ? FBuffer.length : 0) - 8192);
                FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FBuffer, new byte[(FBuffer != null ? FBuffer.length : 0) - 8192], false, true);
            }
        } else {
            // On the first fixed-length chunk, any bytes already pending in FBuffer go into the
            // new spool ahead of P.
            if (FTempStream == null) {
                createTemporaryStream();
                FTempStream.write(FBuffer, 0, FBuffer != null ? FBuffer.length : 0);
            }
            // here we can always accommodate all the data
            FTempStream.write(P, 0, Size);
            if (Last) {
                if (!FOldPacket) {
                    Buf[0] = (byte)((FPacketType & 0xff) | 0xC0);
                    // New format uses 255 and old format uses length type 2; both are followed by
                    // a four-byte big-endian length taken from the spool size.
                    Buf[1] = (byte)255;
                    Index = 2;
                } else {
                    Buf[0] = (byte)(((((FPacketType & 0xff) << 2) | 128) | 2) & 0xff);
                    Index = 1;
                }
                // The length is cast to int, so only its low 32 bits are written.
                Buf[Index] = (byte)(((int)(FTempStream.getLength() >>> 24)) & 0xff);
                Buf[Index + 1] = (byte)((((int)(FTempStream.getLength() >>> 16)) & 0xff) & 0xff);
                Buf[Index + 2] = (byte)((((int)(FTempStream.getLength() >>> 8)) & 0xff) & 0xff);
                Buf[Index + 3] = (byte)(((int)FTempStream.getLength() & 0xff) & 0xff);
                doWrite(FWriteUserData, Buf, 0, Index + 4);
                FTempStream.setPosition(0);
                // FBuffer is reused as a 64 KiB copy buffer to stream the spool out in pieces.
                FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FBuffer, new byte[65536], false, true);
                while (FTempStream.getLength() > FTempStream.getPosition()) {
                    Size = FTempStream.read(FBuffer, 0, FBuffer != null ? FBuffer.length : 0);
                    doWrite(FWriteUserData, FBuffer, 0, Size);
                }
                FTempStream.setLength(0);
                FTempStream.setPosition(0);
                // A stream this entity does not own is only dropped, while an owned one is freed;
                // either way the next fixed-length save creates a fresh spool.
                if (!TSBBoolean.assign(FFreeTempStream)) // if (!FFreeTempStream)
                    FTempStream = null;
                else {
                    Object[] TempStreamRef = new Object[] { FTempStream };
                    SBUtils.freeAndNil(TempStreamRef);
                    FTempStream = (TElStream) TempStreamRef[0];
                }
            }
        }
        SBUtils.releaseArray(new byte[][] { Buf });
    }
    /**
     * Sends bytes to FStream when saving to a stream that is set, otherwise to the write handler;
     * with neither available the bytes are discarded.
     */
    protected final void doWrite(TObject UserData, byte[] Buffer, int Index, int Size) {
        if (!FSavingToStream || FStream == null) {
            if (((TSBPGPWriteEvent)FOnWrite).method.code != null) // if (Assigned(FOnWrite))
                ((TSBPGPWriteEvent)FOnWrite).invoke(this, UserData, Buffer, Index, Size);
        } else {
            FStream.write(Buffer, Index, Size);
        }
    }
    /**
     * Before the header is accepted, chunks accumulate in FBuffer and loadHeader is retried on the
     * whole buffer; afterwards, each chunk is forwarded directly.
     */
    @Override
    protected void loadBodyChunk(byte[] Buffer, boolean ALastChunk) {
        int OldSize = 0;
        if (!FHeaderLoaded) {
            OldSize = FBuffer != null ? FBuffer.length : 0;
            FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FBuffer, new byte[OldSize + (Buffer != null ? Buffer.length : 0)], false, true);
            SBUtils.sbMove(Buffer, 0, FBuffer, OldSize, Buffer != null ? Buffer.length : 0);
            FHeaderLoaded = loadHeader();
        } else
            doWrite(FWriteUserData, Buffer, 0, Buffer != null ? Buffer.length : 0);
    }
    /**
     * Accepts at once: it forwards all buffered bytes, clears FBuffer and returns true, so an
     * override returning false would keep load chunks accumulating.
     */
    protected boolean loadHeader() {
        boolean result = false;
        result = true;
        doWrite(FWriteUserData, FBuffer, 0, FBuffer != null ? FBuffer.length : 0);
        FBuffer = new byte[0];
        return result;
    }
    /**
     * Gets the spool and its ownership flag from the temporary-stream handler, which may leave the
     * stream null.
     */
    protected final void createTemporaryStream() {
        TElPGPCreateStreamEventParams Params = null;
        if (((TSBPGPTemporaryStreamEvent)FOnTemporaryStream).method.code != null) // if (Assigned(FOnTemporaryStream))
        {
            Params = new TElPGPCreateStreamEventParams();
            try {
                Params.Stream = null;
                Params.FreeOnFinish = false;
                ((TSBPGPTemporaryStreamEvent)FOnTemporaryStream).invoke(this, Params);
                FTempStream = Params.Stream;
                TSBBoolean.assign(Params.FreeOnFinish).fpcDeepCopy(FFreeTempStream);
            } finally {
                Object[] ParamsRef = new Object[] { Params };
                SBUtils.freeAndNil(ParamsRef);
                Params = (TElPGPCreateStreamEventParams) ParamsRef[0];
            }
        }
        // With no handler or no stream supplied, an owned memory stream is used.
        if (FTempStream == null) {
            FTempStream = new TElMemoryStream();
            TSBBoolean.assign(((boolean)(true))).fpcDeepCopy(FFreeTempStream);
        }
        // The spool is truncated so that a reused supplied stream starts empty.
        FTempStream.setPosition(0);
        FTempStream.setLength(0);
        FTempStream.setPosition(0);
    }
    public TElPGPStreamingEntity() {
        FOnHeaderProcessed = new TNotifyEvent();
        FOnTemporaryStream = new TSBPGPTemporaryStreamEvent();
        FFreeTempStream = new TSBBoolean();
        FAsyncMode = false;
        FWriteFixedLength = false;
        FTempStream = null;
    }
    /**
     * Frees the spool only when this entity owns it.
     */
    @Override
    public void Destroy() {
        if (TSBBoolean.and(FTempStream != null, FFreeTempStream)) {
            Object[] TempStreamRef = new Object[] { FTempStream };
            SBUtils.freeAndNil(TempStreamRef);
            FTempStream = (TElStream) TempStreamRef[0];
        }
        super.Destroy();
    }
    /**
     * In async save mode, each call pulls one chunk of up to 64 KiB through doRead and encodes it;
     * while loading, the call goes to the base class instead.
     */
    @Override
    public void dataAvailable() {
        TSBBoolean Last = new TSBBoolean();
        byte[] Buffer = new byte[0];
        int Written = 0;
        Written = 0;
        TSBBoolean.assign(((boolean)(false))).fpcDeepCopy(Last);
        if (!FLoading) {
            if (FLoadState.fpcOrdinal() == 6)
                return;
            Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[65536], false, true);
            try {
                byte[][] BufferRef = new byte[][] { Buffer };
                int[] WrittenRef = new int[] { Written };
                doRead(BufferRef, 65536, WrittenRef, Last);
                Buffer = BufferRef[0];
                Written = WrittenRef[0];
                // first reset length to payload length
                Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[Written], false, true);
                // second actually save to stream
                saveBodyChunk(Buffer, TSBBoolean.assign(Last));
            } finally {
                SBUtils.releaseArray(new byte[][] { Buffer });
            }
            // After the final chunk, the state becomes finished and OnFinish fires.
            if (TSBBoolean.assign(Last)) {
                FLoadState = TSBPGPLoadState.lsFinished;
                if (((TNotifyEvent)FOnFinish).method.code != null) // if (Assigned(FOnFinish))
                    ((TNotifyEvent)FOnFinish).invoke(this);
            }
        } else
            super.dataAvailable();
    }
    /**
     * Loading from a stream does nothing here.
     */
    @Override
    public void loadFromStream(TElStream Stream) {
    }
    /**
     * The determined part is written before the chunked body; FSavingToStream stays set, so
     * doWrite keeps targeting FStream.
     */
    @Override
    public void saveToStream(TElStream Stream) {
        FStream = Stream;
        FSavingToStream = true;
        saveDeterminedPart();
        saveUndeterminedPart();
    }
    /**
     * Callback-based save: in async mode only the determined part is written now, and the body
     * comes from later dataAvailable calls.
     */
    @Override
    public void save(TObject AReadUserData, TObject AWriteUserData) {
        FSavingToStream = false;
        FReadUserData = AReadUserData;
        FWriteUserData = AWriteUserData;
        FLoading = false;
        FLoadState = TSBPGPLoadState.lsChunk;
        saveDeterminedPart();
        if (!FAsyncMode)
            saveUndeterminedPart();
        else
            FHeaderWritten = false;
    }
    public boolean getWriteFixedLength() {
        boolean result = false;
        result = FWriteFixedLength;
        return result;
    }
    public void setWriteFixedLength(boolean newValue) {
        FWriteFixedLength = newValue;
    }
    /**
     * The caller receives a copy, so changing the result does not alter the stored handler.
     */
    public TNotifyEvent getOnHeaderProcessed() {
        TNotifyEvent result;
        result = new TNotifyEvent();
        ((FpcBaseProcVarType)FOnHeaderProcessed).fpcDeepCopy(result);
        return result;
    }
    public void setOnHeaderProcessed(TNotifyEvent newValue) {
        ((FpcBaseProcVarType)newValue).fpcDeepCopy(FOnHeaderProcessed);
    }
    public TSBPGPTemporaryStreamEvent getOnTemporaryStream() {
        TSBPGPTemporaryStreamEvent result;
        result = new TSBPGPTemporaryStreamEvent();
        ((FpcBaseProcVarType)FOnTemporaryStream).fpcDeepCopy(result);
        return result;
    }
    public void setOnTemporaryStream(TSBPGPTemporaryStreamEvent newValue) {
        ((FpcBaseProcVarType)newValue).fpcDeepCopy(FOnTemporaryStream);
    }
    public static TElPGPStreamingEntity create__fpcvirtualclassmethod__(Class c) {
        Object o = null;
        TElPGPStreamingEntity result = new TElPGPStreamingEntity();
        return result;
    }
    /**
     * Finds the static method create__fpcvirtualclassmethod__ by name on the given class and calls
     * it, so the class passed in chooses which constructor runs.
     */
    public static TElPGPStreamingEntity create(Class c) {
        CreateProcVar pv = new CreateProcVar();
        Object o = null;
        // the class method is looked up by name on the given class
        new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class }).fpcDeepCopy(pv);
        TElPGPStreamingEntity result = pv.invoke();
        return result;
    }
    public static void fpc_init_typed_consts_helper() {
    }
    /**
     * Wraps a by-name method reference; invoke calls it with no arguments and casts the result to
     * this entity type.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType {
        public final TElPGPStreamingEntity invoke() {
            TElPGPStreamingEntity result = null;
            Object [] os = new Object[0];
            result = (TElPGPStreamingEntity)this.invokeObjectFunc(os);
            return result;
        }
        public CreateProcVar(Object inst, String methodName, Class [] argTypes) {
            super(inst, methodName, argTypes);
        }
        public CreateProcVar(TMethod meth) {
            super(meth);
        }
        public CreateProcVar() {
        }
    }
}
