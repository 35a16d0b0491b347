/*
 * Decompresses a PGP data stream by driving a TElPGPStreamProcessor in async mode and reacting to
 * its callbacks. initialize binds the processor's read, write, packet, packet-processed and finish
 * events to this object's handlers and then starts processing. Input reaches the processor through
 * onProcessorRead and the inherited input function. A type 8 packet creates the TElPGPCompressed
 * entity whose algorithm code chooses the decompressor, and the payload then arrives through
 * onProcessorWrite into processBlock. Output leaves through writeToOutput, either directly or
 * through the zlib and bzip2 output callbacks, and onProcessorFinish flushes the decompressor
 * before firing the inherited finish event.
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
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPDecompressingStream extends TElPGPStream 
{
    static 
    {
        fpc_init_typed_consts_helper();
    };

    /**
     * Created in onProcessorPacket for a type 8 packet and freed in initialize, nFinalize and
     * Destroy. processBlock reads its algorithm on the first block.
     */
    protected TElPGPCompressed FCompressed;
    protected TElPGPStreamProcessor FProcessor;
    protected TZlibContext strm;
    protected TBzip2Context bz_strm;
    /**
     * Type of the most recent packet; onProcessorPacketProcessed uses it to decide whether
     * processing goes on.
     */
    protected byte FLastPacket;
    /**
     * Set by initialize so that processBlock sets up the decompressor and fires
     * OnDecompressionStart once, on the first block.
     */
    protected boolean FFirstBlock;
    /**
     * Read on the first block: 0 copies bytes through, 1 and 2 use zlib with a different flag
     * passed to initializeDecompressionEx, and 3 uses bzip2.
     */
    protected int FAlgorithm;
    protected TNotifyEvent FOnDecompressionStart;


    /**
     * zlib output callback. It writes Size bytes from the start of Buffer and returns true so
     * decompression carries on.
     */
    protected final boolean decomprOutput(byte[] Buffer, int Size, TObject Param)
    {
        boolean result = false;
        writeToOutput(Buffer, 0, Size);
        result= true;
        return result;
    };

    /**
     * bzip2 counterpart of decomprOutput; it honours StartIndex.
     */
    protected final boolean bzip2DecomprOutput(byte[] Buffer, int StartIndex, int Size, TObject Param)
    {
        boolean result = false;
        writeToOutput(Buffer, StartIndex, Size);
        result= true;
        return result;
    };

    @Override
    protected void initialize()
    {
        try
        {
            // A compressed entity left over from an earlier run is freed before the new run.
            if (FCompressed != null)
            {
                Object[] compressedRef = new Object[1];
                compressedRef[0] = FCompressed;
                SBUtils.freeAndNil(compressedRef);
                FCompressed = (TElPGPCompressed)compressedRef[0];
            };
            // Each handler is bound by name with a parameter-type list matching its Java
            // signature, for example "[[B" for byte[][] and "[I" for int[]. A change to a
            // handler's parameters must be mirrored in its list here.
            Class[] paramTypes2002 = new Class[6];
            paramTypes2002[0] = TObject.class;
            paramTypes2002[1] = TObject.class;
            paramTypes2002[2] = Class.forName("[[B");
            paramTypes2002[3] = Integer.TYPE;
            paramTypes2002[4] = Class.forName("[I");
            paramTypes2002[5] = TSBBoolean.class;
            FProcessor.setOnRead(new TSBPGPReadEvent(this, "onProcessorRead", paramTypes2002));
            Class[] paramTypes2003 = new Class[5];
            paramTypes2003[0] = TObject.class;
            paramTypes2003[1] = TObject.class;
            paramTypes2003[2] = Class.forName("[B");
            paramTypes2003[3] = Integer.TYPE;
            paramTypes2003[4] = Integer.TYPE;
            FProcessor.setOnWrite(new TSBPGPWriteEvent(this, "onProcessorWrite", paramTypes2003));
            Class[] paramTypes2004 = new Class[4];
            paramTypes2004[0] = TObject.class;
            paramTypes2004[1] = Byte.TYPE;
            paramTypes2004[2] = Class.forName("[LObnoRix.PGP.TElPGPEntity;");
            paramTypes2004[3] = TSBBoolean.class;
            FProcessor.setOnPacket(new TSBPGPPacketEvent(this, "onProcessorPacket", paramTypes2004));
            Class[] paramTypes2005 = new Class[1];
            paramTypes2005[0] = TObject.class;
            FProcessor.setOnFinish(new TNotifyEvent(this, "onProcessorFinish", paramTypes2005));
            Class[] paramTypes2006 = new Class[3];
            paramTypes2006[0] = TObject.class;
            paramTypes2006[1] = TElPGPEntity.class;
            paramTypes2006[2] = TSBBoolean.class;
            FProcessor.setOnPacketProcessed(new TSBPGPPacketProcessedEvent(this, "onProcessorPacketProcessed", paramTypes2006));
            // Per-run state is reset before process starts, so a reused stream begins with a fresh
            // first block.
            FProcessor.setAsyncMode(true);
            FLastPacket = 0;
            FFirstBlock = true;
            FProcessor.process(null, null);
        }
        catch (Throwable undeclared)
        {
            throw sneakyThrow(undeclared);
        }
    };

    @Override
    protected void processBlock(byte[] Buffer, int _Index, int Size)
    {
        // The outer catch passes checked exceptions, such as those Class.forName can raise, out
        // unchanged through sneakyThrow.
        try
        {
            byte[] tmpBuf = new byte[0];
            try
            {
                // Relies on onProcessorPacket having created FCompressed before any payload is
                // written. Codes outside 0 to 3 throw; for example code 5 gives "Unknown
                // compression algorithm: [5]".
                if (FFirstBlock)
                {
                    FAlgorithm = FCompressed.getAlgorithm()&0xff;
                    if (!(FAlgorithm == 1))
                    {
                        if (!(FAlgorithm == 2))
                        {
                            if (!(FAlgorithm == 3))
                            {
                                if (!(FAlgorithm == 0))
                                {
                                    Object[] args2007 = new Object[1];
                                    args2007[0] = FCompressed.getAlgorithm()&0xff;
                                    throw new EElPGPDecompressionStreamException(SBStrUtils.format(
                                        "Unknown compression algorithm: [%d]", args2007));
                                };
                            } else
                            {
                                SBBzip2.initializeDecompression(bz_strm, 0, false);
                            };
                        } else
                        {
                            SBZlib.initializeDecompressionEx(strm, true);
                        };
                    } else
                    {
                        SBZlib.initializeDecompressionEx(strm, false);
                    };
                    // The start event fires only when a handler is assigned, and only after the
                    // decompressor has been set up.
                    if (FOnDecompressionStart.method.code!=null)
                    {
                        FOnDecompressionStart.invoke(this);
                    };
                    FFirstBlock = false;
                };
                try
                {
                    if (!(FAlgorithm == 3))
                    {
                        if ((FAlgorithm == 1) || (FAlgorithm == 2))
                        {
                            // The slice is copied because decompressEx takes a buffer and length
                            // with no start offset. The bzip2 branch reads Buffer from _Index
                            // directly.
                            tmpBuf = SBStrUtils.sbCopy(Buffer, _Index, Size);
                            Class[] paramTypes2008 = new Class[3];
                            paramTypes2008[0] = Class.forName("[B");
                            paramTypes2008[1] = Integer.TYPE;
                            paramTypes2008[2] = TObject.class;
                            SBZlib.decompressEx(strm, tmpBuf, Size, 
                                new TSBZLibOutputFunc(this, "decomprOutput", paramTypes2008), null);
                        } else
                        {
                            if (FAlgorithm == 0)
                            {
                                // Code 0 sends the bytes straight to output.
                                writeToOutput(Buffer, _Index, Size);
                            };
                        };
                    } else
                    {
                        Class[] paramTypes2009 = new Class[4];
                        paramTypes2009[0] = Class.forName("[B");
                        paramTypes2009[1] = Integer.TYPE;
                        paramTypes2009[2] = Integer.TYPE;
                        paramTypes2009[3] = TObject.class;
                        SBBzip2.decompress(bz_strm, Buffer, _Index, Size, 
                            new TSBBzip2OutputFunc(this, "bzip2DecomprOutput", paramTypes2009), null);
                    };
                }
                catch (Exception e)
                {
                    
                    // If defaultExceptionHandler returns false, the failure is replaced by
                    // EElPGPDecompressionStreamException; otherwise the original exception is
                    // rethrown.
                    if (!SBUtils.defaultExceptionHandler(e))
                    {
                        throw new EElPGPDecompressionStreamException("Decompression failed");
                    };
                    throw e;
                    
                };
            } finally
            {
                // tmpBuf is released on every path, failures included, and also when it is still
                // the empty array because no copy was made.
                byte[][] tmpBufRef = new byte[1][];
                system.fpc_initialize_array_dynarr(tmpBufRef,0);
                tmpBufRef[0] = tmpBuf;
                SBUtils.releaseArray(tmpBufRef);
                tmpBuf = tmpBufRef[0];
            }
        }
        catch (Throwable undeclared)
        {
            throw sneakyThrow(undeclared);
        }
    };

    @Override
    protected void nFinalize()
    {
        try
        {
            // zlib streams are finalized. bzip2 finalization may still produce output, so it
            // receives the output callback. Code 0 needs no step. The compressed entity is freed
            // afterwards.
            if (!(FAlgorithm == 3))
            {
                if ((FAlgorithm == 1) || (FAlgorithm == 2))
                {
                    SBZlib.finalizeDecompressionEx(strm);
                };
            } else
            {
                Class[] paramTypes2010 = new Class[4];
                paramTypes2010[0] = Class.forName("[B");
                paramTypes2010[1] = Integer.TYPE;
                paramTypes2010[2] = Integer.TYPE;
                paramTypes2010[3] = TObject.class;
                SBBzip2.finalizeDecompression(bz_strm, 
                    new TSBBzip2OutputFunc(this, "bzip2DecomprOutput", paramTypes2010), null);
            };
            Object[] compressedRef = new Object[1];
            compressedRef[0] = FCompressed;
            SBUtils.freeAndNil(compressedRef);
            FCompressed = (TElPGPCompressed)compressedRef[0];
        }
        catch (Throwable undeclared)
        {
            throw sneakyThrow(undeclared);
        }
    };

    protected final void onProcessorRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
    {
        // Runs only when an input function is assigned; otherwise Written is left unchanged.
        if (super.FInputFunc.method.code!=null)
        {
            
            // The one-element holder lets the input function hand back a different array, which is
            // written back into Buffer[0]. Its return value becomes the byte count in Written[0].
            byte[][] bufferRef = new byte[1][];
			system.fpc_initialize_array_dynarr(bufferRef,0);
            bufferRef[0] = Buffer[0];
            Written[0] = super.FInputFunc.invoke(bufferRef, MaxSize, Last);
            Buffer[0] = bufferRef[0];
        };
    };

    protected final void onProcessorWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
    {
        // The processor's output is the compressed payload, so it feeds processBlock directly.
        processBlock(Buffer, Index, Size);
    };

    protected final void onProcessorPacket(TObject Sender, byte PacketType, TElPGPEntity[] Entity, TSBBoolean Stop)
    {
        FLastPacket= (byte)(PacketType&0xff);
        // For type 8 a new TElPGPCompressed is handed back through Entity[0] with Stop cleared.
        // Type 10 is accepted with no action, and any other type throws.
        switch (FLastPacket)
        {
            case 8: 
                FCompressed = new TElPGPCompressed();
                // Passes on the inherited setting for ignoring the data packet length tag.
                FCompressed.setForceUndefLenProcessing(super.FIgnoreDataPacketLengthTag);
                Entity[0] = (TElPGPEntity)FCompressed;
                TSBBoolean.assign(false).fpcDeepCopy(Stop);
                return;
            case 10: 
                return;
            default: 
            break;
        };
        throw new EElPGPDecompressionStreamException("Unexpected packet");
    };

    protected final void onProcessorFinish(TObject Sender)
    {
        nFinalize();
        if (super.FOnFinish.method.code!=null)
        {
            super.FOnFinish.invoke(this);
        };
    };

    protected final void onProcessorPacketProcessed(TObject Sender, TElPGPEntity Entity, TSBBoolean Continue)
    {
        // Continue becomes false right after a type 8 packet and true after any other type.
        TSBBoolean.assign((!(FLastPacket == 8))).fpcDeepCopy(Continue);
    };

    public TElPGPDecompressingStream()
    {
        super();
        this.strm = new TZlibContext();
        this.bz_strm = new TBzip2Context();
        FOnDecompressionStart = new TNotifyEvent();
        FProcessor = new TElPGPStreamProcessor();
    };

    @Override
	public void Destroy() 
	{
		Object[] compressedRef = new Object[1];
		compressedRef[0] = FCompressed;
        SBUtils.freeAndNil(compressedRef);
        FCompressed = (TElPGPCompressed)compressedRef[0];
		Object[] processorRef = new Object[1];
		processorRef[0] = FProcessor;
        SBUtils.freeAndNil(processorRef);
        FProcessor = (TElPGPStreamProcessor)processorRef[0];
        super.Destroy();
    }

    @Override
    public void dataAvailable()
    {
        // In the async mode set by initialize, the processor takes up reading from here.
        FProcessor.dataAvailable();
    };

    /* Property accessors */
    
    public int getAlgorithm()
    {
        int result = 0;
        result= FAlgorithm;
        return result;
    };

    public TNotifyEvent getOnDecompressionStart()
    {
        // Returns a copy, so changing the result does not alter the stored handler.
        TNotifyEvent result = new TNotifyEvent();
			((FpcBaseProcVarType)FOnDecompressionStart).fpcDeepCopy(result);
        return result;
    };

    /**
     * Copies the new value into the existing field object rather than keeping the caller's
     * instance.
     */
    public void setOnDecompressionStart(TNotifyEvent __fpc_newval__)
    {
        ((FpcBaseProcVarType)__fpc_newval__).fpcDeepCopy(FOnDecompressionStart);
    };

    static public void fpc_init_typed_consts_helper()
    {
    };

    /* Rethrows any throwable, checked ones included, without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
