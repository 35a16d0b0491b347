/*
 * Base stage of a chained byte-processing pipeline with empty hooks: initialize, processBlock,
 * nFinalize and dataAvailable. process binds the input and output functions to the OnRead and
 * OnWrite events, resets the buffers and counters, starts any downstream stage set through
 * setPassTo, and then calls initialize. When a downstream stage is attached, writeToOutput queues
 * bytes in FPassToBuffer and keeps calling that stage's dataAvailable; the downstream stage pulls
 * those bytes through onPassToRead. processStream runs a whole stream. It swaps in events that
 * read a bounded byte count from one TElStream and write to another, loops dataAvailable until
 * FState becomes 255, then restores the caller's events.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPStream extends TObject
{
    TSBInputFunc FInputFunc;
    TSBOutputFunc FOutputFunc;
    TSBPGPReadEvent FOnRead;
    TSBPGPWriteEvent FOnWrite;
    TNotifyEvent FOnFinish;
    TSBPGPTemporaryStreamEvent FOnTemporaryStream;

    TObject FReadUserData;
    TObject FWriteUserData;
    byte[] FBuffer;
    byte[] FPassToBuffer;

    boolean FLastChunk;
    TElPGPStream FPassTo;
    /**
     * Holds 255 once the stage has finished, set by onSelfFinish; processStream loops until it
     * sees 255, and onPassToRead reports Last from it.
     */
    int FState;
    /**
     * Allocated at 131072 bytes in the constructor, with FTempBufferSize kept equal to that
     * length.
     */
    byte[] FTempBuffer;
    int FTempBufferSize;
    /**
     * Bytes processStream still allows to be read from the input stream; onSelfRead lowers it
     * after each read.
     */
    int FBytesLeft;
    boolean FUseOldPackets;

    long FProcessedLength;
    boolean FIgnoreDataPacketLengthTag;

    final void writeOutputToEvent(byte[] Buffer, int Index, int Size)
    {
        if (FOnWrite.method.code != null)
            FOnWrite.invoke(this, FWriteUserData, Buffer, Index, Size);
    }

    /**
     * Bound as FInputFunc by process; with no OnRead handler it reports 0 bytes and sets Last, so
     * the stage sees end of input at once.
     */
    final int readInputFromEvent(byte[][] Buffer, int MaxSize, TSBBoolean Last)
    {
        int Written = 0;
        Written = 0;
        if (FOnRead.method.code == null)
        {
            Written = 0;
            TSBBoolean.assign(true).fpcDeepCopy(Last);
        }
        else
        {
            // the event takes the buffer and the written count by reference
            byte[][] bufferRef = new byte[][]{Buffer[0]};
            int[] writtenRef = new int[]{Written};
            FOnRead.invoke(this, FReadUserData, bufferRef, MaxSize, writtenRef, Last);
            Buffer[0] = bufferRef[0];
            Written = writtenRef[0];
        }
        return Written;
    }

    /**
     * Installed as the downstream stage's OnRead. It hands out the front of FPassToBuffer, up to
     * MaxSize bytes, shifts the rest down and shrinks the buffer. Example: 10 queued bytes with
     * MaxSize 4 gives Written 4, bytes 4..9 moved to 0..5, length 6.
     */
    final void onPassToRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
    {
        Written[0] = (int) SBUtils.min(((FPassToBuffer != null)?FPassToBuffer.length:0), MaxSize);
        SBUtils.sbMove(FPassToBuffer, 0, Buffer[0], 0, Written[0]);
        SBUtils.sbMove(FPassToBuffer, Written[0], FPassToBuffer, 0, ((FPassToBuffer != null)?FPassToBuffer.length:0) - Written[0]);
        FPassToBuffer = (byte[])system.fpc_setlength_dynarr_generic(FPassToBuffer, new byte[((FPassToBuffer != null)?FPassToBuffer.length:0) - Written[0]], false, true);
        TSBBoolean.assign(false).fpcDeepCopy(Last);
        // Last depends only on this stage having finished, not on the queue being empty.
        TSBBoolean.assign(FState == 255).fpcDeepCopy(Last);
    }

    /**
     * Reads min(MaxSize, FBytesLeft) bytes from the stream passed as user data. Example:
     * FBytesLeft 100 and MaxSize 64 gives 64 and then 36; Last turns true on the second read, or
     * earlier if the stream reaches its end.
     */
    final void onSelfRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
    {
        TElStream Stream = null;
        Stream = (TElStream)UserData;
        Written[0] = Stream.read(Buffer[0], 0, (int) SBUtils.min(MaxSize, FBytesLeft));
        FBytesLeft -= Written[0];
        TSBBoolean.assign((FBytesLeft == 0) || (SBStreams.streamSize(Stream) <= SBStreams.streamPosition(Stream))).fpcDeepCopy(Last);
    }

    final void onSelfWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
    {
        ((TElStream)UserData).write(Buffer, Index, Size);
    }

    final void onSelfFinish(TObject Sender)
    {
        FState = 255;
    }

    /**
     * With no handler, the request gets no stream and FreeOnFinish false.
     */
    final void onEntityTempStream(TObject Sender, TElPGPCreateStreamEventParams Params)
    {
        if (FOnTemporaryStream.method.code == null)
        {
            Params.Stream = null;
            Params.FreeOnFinish = false;
        }
        else
        {
            FOnTemporaryStream.invoke(this, Params);
        }
    }

    protected void initialize()
    {
    }

    protected void processBlock(byte[] Block, int Index, int Size)
    {
    }

    protected void nFinalize()
    {
    }

    /**
     * Returns 0 when no input function is bound; the buffer goes by reference because the function
     * may hand back a different array.
     */
    protected final int readFromInput(byte[][] Buffer, int MaxSize, TSBBoolean Last)
    {
        int result = 0;
        if (FInputFunc.method.code == null)
            result = 0;
        else
        {
            byte[][] bufferRef = new byte[][]{Buffer[0]};
            result = FInputFunc.invoke(bufferRef, MaxSize, Last);
            Buffer[0] = bufferRef[0];
        }
        return result;
    }

    /**
     * With a downstream stage attached, this loop ends only after that stage's reads through
     * onPassToRead have emptied FPassToBuffer; otherwise the bytes go straight to the output
     * function, if one is bound.
     */
    protected final void writeToOutput(byte[] Buffer, int Index, int Size)
    {
        if (FPassTo != null)
        {
            writeToPassToBuffer(Buffer, Index, Size);
            while (((FPassToBuffer != null)?FPassToBuffer.length:0) > 0)
            {
                FPassTo.dataAvailable();
            }
        }
        else if (FOutputFunc.method.code != null)
            FOutputFunc.invoke(Buffer, Index, Size);
    }

    /**
     * Appends by growing the array first and then copying at the old length: 5 stored bytes plus
     * Size 3 gives length 8, with the new bytes at 5..7.
     */
    protected final void writeToInternalBuffer(byte[] Buffer, int Index, int Size)
    {
        FBuffer = (byte[])system.fpc_setlength_dynarr_generic(FBuffer, new byte[((FBuffer != null)?FBuffer.length:0) + Size], false, true);
        SBUtils.sbMove(Buffer, Index, FBuffer, ((FBuffer != null)?FBuffer.length:0) - Size, Size);
    }

    protected final void writeToPassToBuffer(byte[] Buffer, int Index, int Size)
    {
        FPassToBuffer = (byte[])system.fpc_setlength_dynarr_generic(FPassToBuffer, new byte[((FPassToBuffer != null)?FPassToBuffer.length:0) + Size], false, true);
        SBUtils.sbMove(Buffer, Index, FPassToBuffer, ((FPassToBuffer != null)?FPassToBuffer.length:0) - Size, Size);
    }

    public final void setPassTo(TElPGPStream Value)
    {
        FPassTo = Value;
    }

    /**
     * Every event holder starts empty, so each dispatch path checks method.code before invoking.
     */
    public TElPGPStream()
    {
        super();
        FInputFunc = new TSBInputFunc();
        FOutputFunc = new TSBOutputFunc();
        FOnRead = new TSBPGPReadEvent();
        FOnWrite = new TSBPGPWriteEvent();
        FOnFinish = new TNotifyEvent();
        FOnTemporaryStream = new TSBPGPTemporaryStreamEvent();
        (new TSBOutputFunc()).fpcDeepCopy(FOutputFunc);
        FUseOldPackets = false;
        {
            FTempBuffer = (byte[])system.fpc_setlength_dynarr_generic(FTempBuffer, new byte[131072], false, true);
            FTempBufferSize = 131072;
            FProcessedLength = 0;
            FIgnoreDataPacketLengthTag = false;
        }
    }

    /**
     * Releases the three buffers and drops references; the downstream stage itself is only
     * unlinked here, not destroyed.
     */
    @Override
    public void Destroy()
    {
        byte[][] bufferRef = new byte[][]{FBuffer};
        SBUtils.releaseArray(bufferRef);
        FBuffer = bufferRef[0];
        byte[][] passToBufferRef = new byte[][]{FPassToBuffer};
        SBUtils.releaseArray(passToBufferRef);
        FPassToBuffer = passToBufferRef[0];
        byte[][] tempBufferRef = new byte[][]{FTempBuffer};
        SBUtils.releaseArray(tempBufferRef);
        FTempBuffer = tempBufferRef[0];
        FReadUserData = null;
        FWriteUserData = null;
        FPassTo = null;
        super.Destroy();
    }

    public void dataAvailable()
    {
    }

    /**
     * The order matters: the functions and buffers must be reset before the downstream stage is
     * started, and initialize runs last so it sees the fresh state. Class.forName can throw a
     * checked exception, which rethrow passes on unchecked.
     */
    public final void process(TObject AReadUserData, TObject AWriteUserData)
    {
        try
        {
            FWriteUserData = AWriteUserData;
            FReadUserData = AReadUserData;
            (new TSBInputFunc(this, "readInputFromEvent", new Class[]{Class.forName("[[B"), Integer.TYPE, TSBBoolean.class})).fpcDeepCopy(FInputFunc);
            (new TSBOutputFunc(this, "writeOutputToEvent", new Class[]{Class.forName("[B"), Integer.TYPE, Integer.TYPE})).fpcDeepCopy(FOutputFunc);
            // Fresh empty buffers and counters discard anything left from a previous run.
            FBuffer = new byte[0];
            FPassToBuffer = new byte[0];
            FProcessedLength = 0;
            FLastChunk = false;
            if (FPassTo != null)
            {
                // Overwrites any OnRead handler the downstream stage had, so it reads only from
                // this stage's queue.
                FPassTo.setOnRead(new TSBPGPReadEvent(this, "onPassToRead", new Class[]{TObject.class, TObject.class, Class.forName("[[B"), Integer.TYPE, Class.forName("[I"), TSBBoolean.class}));
                FPassTo.process(AReadUserData, AWriteUserData);
            }
            initialize();
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }

    public final void processStream(TElStream AInputStream, TElStream AOutputStream, int Count)
    {
        try
        {
            // The caller's handlers are saved here and restored in the finally block, even when
            // processing throws.
            TSBPGPReadEvent OldRead = new TSBPGPReadEvent();
            TSBPGPWriteEvent OldWrite = new TSBPGPWriteEvent();
            TNotifyEvent OldFinish = new TNotifyEvent();
            ((FpcBaseProcVarType)FOnRead).fpcDeepCopy(OldRead);
            ((FpcBaseProcVarType)FOnWrite).fpcDeepCopy(OldWrite);
            ((FpcBaseProcVarType)FOnFinish).fpcDeepCopy(OldFinish);

            // Reset so the loop below runs until onSelfFinish sets 255.
            FState = 0;

            // Count 0 means the rest of the stream. Example: size 1000, position 200 gives 800 for
            // Count 0 and 500 for Count 500.
            if (Count != 0)
                FBytesLeft = (int) SBUtils.min(SBStreams.streamSize(AInputStream) - SBStreams.streamPosition(AInputStream), Count);
            else
                FBytesLeft = (int) (SBStreams.streamSize(AInputStream) - SBStreams.streamPosition(AInputStream));

            (new TSBPGPReadEvent(this, "onSelfRead", new Class[]{TObject.class, TObject.class, Class.forName("[[B"), Integer.TYPE, Class.forName("[I"), TSBBoolean.class})).fpcDeepCopy(FOnRead);
            (new TSBPGPWriteEvent(this, "onSelfWrite", new Class[]{TObject.class, TObject.class, Class.forName("[B"), Integer.TYPE, Integer.TYPE})).fpcDeepCopy(FOnWrite);
            (new TNotifyEvent(this, "onSelfFinish", new Class[]{TObject.class})).fpcDeepCopy(FOnFinish);
            // The streams go in as user data, which onSelfRead and onSelfWrite cast back to
            // TElStream.
            process(AInputStream, AOutputStream);
            try
            {
                // Ends only when something invokes FOnFinish, which now points at onSelfFinish.
                while (FState != 255)
                    dataAvailable();
            }
            finally
            {
                ((FpcBaseProcVarType)OldRead).fpcDeepCopy(FOnRead);
                ((FpcBaseProcVarType)OldWrite).fpcDeepCopy(FOnWrite);
                ((FpcBaseProcVarType)OldFinish).fpcDeepCopy(FOnFinish);
            }
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }

    public TElPGPStream getPassTo()
    {
        TElPGPStream result = null;
        result = FPassTo;
        return result;
    }

    public boolean getUseOldPackets()
    {
        boolean result = false;
        result = FUseOldPackets;
        return result;
    }

    public void setUseOldPackets(boolean value)
    {
        FUseOldPackets = value;
    }

    public long getProcessedLength()
    {
        long result = 0;
        result = FProcessedLength;
        return result;
    }

    public boolean getIgnoreDataPacketLengthTag()
    {
        boolean result = false;
        result = FIgnoreDataPacketLengthTag;
        return result;
    }

    public void setIgnoreDataPacketLengthTag(boolean value)
    {
        FIgnoreDataPacketLengthTag = value;
    }

    /**
     * Returns a separate holder filled from the stored event; the setters below copy into the
     * existing holder rather than storing the argument.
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

    public TSBPGPTemporaryStreamEvent getOnTemporaryStream()
    {
        TSBPGPTemporaryStreamEvent result = new TSBPGPTemporaryStreamEvent();
        ((FpcBaseProcVarType)FOnTemporaryStream).fpcDeepCopy(result);
        return result;
    }

    public void setOnTemporaryStream(TSBPGPTemporaryStreamEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnTemporaryStream);
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    static
{ fpc_init_typed_consts_helper();
 }

}
