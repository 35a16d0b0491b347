/*
 * Decodes a PGP message pushed in through write and buffers the result, which callers drain
 * through read. Input bytes collect in an input spool. createProcessingStream picks a stream for
 * the leading packet or text form and binds that stream's read, write and finish callbacks back to
 * this object, so the stream pulls from the input spool and appends to the output spool. FState
 * walks from signature packets before the data, through the data, to signatures after it. One-pass
 * and trailing signatures are paired by count and reported through events. Callers call write
 * repeatedly and then nFinalize once; read can be called at any point to collect decoded output.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * FStream is the stream currently being fed; it is freed and set to null whenever a packet
 * sequence finishes, so the next write builds a new one from the remaining input.
 */
public class TElPGPProcessingUnit extends TObject {
    protected TElPGPStream FStream;
    /**
     * Spool arrays may be larger than their contents; only the first FInputSpoolLen and
     * FOutputSpoolLen bytes are valid.
     */
    protected byte[] FInputSpool;
    protected byte[] FOutputSpool;
    protected int FInputSpoolLen;
    protected int FOutputSpoolLen;
    /**
     * The constructor sets 100, and both 0 and 100 trigger detection on the next stream creation;
     * 1 selects packet-tag parsing, and any other value goes to the clear-text/armour check.
     */
    protected int FInputEncoding;
    protected boolean FFinished;
    protected boolean FAtomic;
    protected long FSkippedLength;
    protected long FProcessedLength;
    protected TSBPGPNewStreamEvent FOnNewStream;
    protected TNotifyEvent FOnFinish;
    protected TSBPGPSignatureEntityEvent FOnSignature;
    protected TSBPGPHashAlgorithmEvent FOnHashAlgorithm;
    protected TSBPGPProcessingUnitState FState;
    protected ArrayList FOnePassPackets;
    protected ArrayList FSigPackets;
    protected TElPGPProcessingUnit FPrev;
    protected TSBPGPMemoryConsumptionStrategy FMemoryConsumptionStrategy;
    protected boolean FIgnoreDataPacketLengths;
    
    /**
     * Returns null when more input is needed before a stream can be chosen, so callers must retry
     * after the next write; otherwise returns a stream that is already wired and started.
     */
    protected final TElPGPStream createProcessingStream() {
        TSBBoolean Atom = new TSBBoolean();
        TElPGPStream result = null;
        int Index = 0;
        short PktType = 0;
        
        TSBBoolean.assign(false).fpcDeepCopy(Atom);
        Index = 0;
        result = null;
        switch (FInputEncoding) {
            case 0:
            case 100:
                // Detection waits for at least 8 buffered bytes; with fewer it returns null and
                // leaves the encoding undetected.
                if (FInputSpoolLen < 8) {
                    return result;
                }
                int[] indexRef = new int[] { Index };
                FInputEncoding = SBPGPUtils.detectMessageEncoding(FInputSpool, 0, FInputSpool != null ? FInputSpool.length : 0, indexRef);
                Index = indexRef[0];
                // Bytes in front of the detected message are dropped by shifting the spool left
                // and are counted as skipped; for example, with Index 3 and 20 buffered bytes, 17
                // bytes remain at offset 0.
                if (Index > 0) {
                    SBUtils.sbMove(FInputSpool, Index, FInputSpool, 0, FInputSpoolLen - Index);
                    FInputSpoolLen -= Index;
                    FSkippedLength += Index;
                }
                break;
        }
        
        if (FInputEncoding == 1) {
            // Only tag-10 packets keep this loop going; any other tag either throws or leaves the
            // loop after one stream is chosen.
            while (FInputSpoolLen >= 1) {
                PktType = (short) ((FInputSpool[0] & 0xFF));
                // Bit 7 must be set on every packet header; bit 6 chooses the format, so 0xA8 is
                // old-format with tag (0xA8>>>2)&15 = 10, and 0xC8 is new-format with tag 0xC8&63
                // = 8.
                if ((PktType & 128) != 128) {
                    throw new EElPGPInvalidDataException("Invalid data");
                }
                if ((PktType & 64) != 64) {
                    PktType = (short) ((((PktType >>> 2) & 15) & 0xFF));
                }
                else {
                    PktType = (short) (((PktType & 63) & 0xFF));
                }
                if (PktType == 10) {
                    // A tag-10 packet is dropped as a fixed 5 bytes and counted as skipped; with
                    // fewer than 5 bytes buffered it waits for more input and returns null.
                    if (FInputSpoolLen < 5) {
                        return result;
                    }
                    SBUtils.sbMove(FInputSpool, 5, FInputSpool, 0, FInputSpoolLen - 5);
                    FInputSpoolLen -= 5;
                    FSkippedLength += 5;
                }
				if (PktType == 10) {
					continue;
				}
                // Atom defaults to false for decompressing and decrypting streams; entity streams
                // inherit the current FAtomic, and the unenveloping stream forces it to true.
                TSBBoolean.assign(false).fpcDeepCopy(Atom);
                
                // the packet tag selects the stream that handles the packet
                switch (PktType) {
                    case 8:
                        result =new TElPGPDecompressingStream();
                        result.setIgnoreDataPacketLengthTag(FIgnoreDataPacketLengths);
                        break;
        case 1:
        case 3:
        case 9:
            result =new TElPGPDecryptingStream();
            result.setIgnoreDataPacketLengthTag(FIgnoreDataPacketLengths);
            break;
                    case 2:
                        result =new TElPGPEntityStream((byte) (2));
                        TSBBoolean.assign(FAtomic).fpcDeepCopy(Atom);
                        break;
                    case 4:
                        result =new TElPGPEntityStream((byte) (4));
                        TSBBoolean.assign(FAtomic).fpcDeepCopy(Atom);
                        break;
                    case 11:
                        result =new TElPGPUnenvelopingStream();
                        TSBBoolean.assign(true).fpcDeepCopy(Atom);
                        break;
                    default:
                        throw new EElPGPInvalidDataException("Unexpected packet");
                }
                if (true) {
                	break;
                }
            }
            // The loop can end with no stream when the spool held only tag-10 packets, which have
            // all been consumed by now.
            if (result == null) {
                return result;
            }
        } else {
            // A negative result means the check needs more data, a nonzero result marks a
            // clear-text signed message, and zero leads to de-armouring.
            Index = SBPGPUtils.isCleartextMessage(FInputEncoding, FInputSpool, 0, FInputSpoolLen);
            if (Index < 0) {
                return result;
            }
            if (Index != 0) {
                result =new TElPGPClearTextVerifyingStream();
                ((TElPGPClearTextVerifyingStream) result).setInputEncoding(FInputEncoding);
            } else {
                result =new TElPGPDearmoringStream();
                ((TElPGPDearmoringStream) result).setInputEncoding(FInputEncoding);
            }
        }
        
        // Entity streams for signature packets are handled without a new-stream notification; for
        // any other stream the state moves to data before the handler runs, and the handler may
        // change Atom.
        if (FOnNewStream.method.code != null && !(result instanceof TElPGPEntityStream)) {
            FState = TSBPGPProcessingUnitState.usData;
            FOnNewStream.invoke(this, result, Atom);
        }
        FAtomic = TSBBoolean.assign(Atom);
        
		// Callbacks are bound by method name and parameter types, so streamRead, streamWrite and
		// streamFinish must keep these exact signatures.
		result.setOnRead(new TSBPGPReadEvent(this, "streamRead" , new Class[] { TObject.class,
			TObject.class,
			byte[][].class,
			int.class,
			int[].class,
			TSBBoolean.class }));

		result.setOnWrite(new TSBPGPWriteEvent(this, "streamWrite" , new Class[] { TObject.class,
			TObject.class,
			byte[].class,
			int.class,
			int.class }));

		result.setOnFinish(new TNotifyEvent(this, "streamFinish" , new Class[] { TObject.class }));

        // Starting the stream here lets it consume whatever input is already spooled before the
        // caller resumes pumping.
        result.process(null, null);
        return result;
    }
    
    /**
     * Hands the stream up to MaxSize bytes from the front of the input spool and shifts the rest
     * left; for example, MaxSize 4096 with 100 buffered bytes gives Written 100 and an empty
     * spool. Last reports whether the unit is already finished.
     */
    protected final void streamRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last) {
        Written[0] = (int) SBUtils.min(MaxSize, FInputSpoolLen);
        SBUtils.sbMove(FInputSpool, 0, Buffer[0], 0, Written[0]);
        SBUtils.sbMove(FInputSpool, Written[0], FInputSpool, 0, FInputSpoolLen - Written[0]);
        FInputSpoolLen -= Written[0];
        TSBBoolean.assign(FFinished).fpcDeepCopy(Last);
    }
    
    /**
     * Appends the stream's output to the output spool, growing it when needed; for example, 100
     * bytes in a 100-byte spool plus Size 30 grows to 130 under strategy 0 and to max(130, 200) =
     * 200 under strategy 1.
     */
    protected final void streamWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size) {
        int OldSize = 0;
        
        OldSize = FOutputSpoolLen;
        if (OldSize + Size > (FOutputSpool != null ? FOutputSpool.length : 0)) {
            // strategy 0 grows to the exact size, strategy 1 at least doubles the spool
            switch (FMemoryConsumptionStrategy.fpcOrdinal()) {
                case 0:
                    FOutputSpool = (byte[]) system.fpc_setlength_dynarr_generic(FOutputSpool, new byte[OldSize + Size], false, true);
                    break;
                case 1:
                    FOutputSpool = (byte[]) system.fpc_setlength_dynarr_generic(FOutputSpool, new byte[(int) SBUtils.max(OldSize + Size, OldSize << 1)], false, true);
                    break;
            }
            
        }
        SBUtils.sbMove(Buffer, Index, FOutputSpool, OldSize, Size);
        FOutputSpoolLen += Size;
    }
    
    /**
     * Runs when the current stream ends, and chooses between collecting signature packets,
     * finishing, or waiting for trailing signatures based on FState; freeing FStream here makes
     * write create the next stream from the remaining input.
     */
    protected final void streamFinish(TObject Sender) {
    	TElPGPStreamFinishFrame frame = new TElPGPStreamFinishFrame();
        TElPGPEntity Entity = null;
        int I = 0;
        
        frame.owner = this;
        
        // Lengths add up across every stream the unit finishes, not just the last one.
        FProcessedLength += frame.owner.FStream.getProcessedLength();
        switch (FState) {
            case usPreSignaturePackets:
                if (!(Sender instanceof TElPGPEntityStream)) {
                    throw new EElPGPInternalException(SBStrUtils.format("Internal exception [%d]", new Object[]{ 2 }));
                }
                
                try {
                    // The entity is cloned because the stream that owns the original is freed
                    // below; when the default handler rejects a failure, it is replaced by an
                    // internal exception carrying the code 3.
                    Entity = SBPGPEntities.cloneEntity(((TElPGPEntityStream) Sender).getEntity());
                } catch (Exception e) {
                    if (!SBUtils.defaultExceptionHandler(e)) {
                        throw new EElPGPInternalException(SBStrUtils.format("Internal exception [%d]", new Object[]{ 3 }));
                    }
                    else throw e;
                }
                
                // One-pass entries are kept until the matching trailing signatures arrive; the
                // signature class is masked to a single byte before it is reported.
                if (Entity instanceof TElPGPOnePassSignatureEntity) {
                    frame.owner.FOnePassPackets.add((Object) Entity);
                    if (FOnHashAlgorithm.method.code != null) {
                        FOnHashAlgorithm.invoke(frame.owner, ((TElPGPOnePassSignatureEntity) Entity).getHashAlgorithm(), ((((TElPGPOnePassSignatureEntity) Entity).getSignatureClass() & 255)));
                    }
                }
                else if (Entity instanceof TElPGPSignatureEntity) {
                    // A standalone signature ahead of the data is reported at once and then freed,
                    // so the unit keeps nothing for it.
                    if (FOnHashAlgorithm.method.code != null) {
                        FOnHashAlgorithm.invoke(frame.owner, ((TElPGPSignatureEntity) Entity).getHashAlgorithm(), ((((TElPGPSignatureEntity) Entity).getSignatureClass() & 255)));
                    }
                    if (FOnSignature.method.code != null) {
                        FOnSignature.invoke(frame.owner, (TElPGPSignatureEntity) Entity);
                    }
                    Object[] entityRef = new Object[] { Entity };
                    SBUtils.freeAndNil(entityRef);
                    Entity = (TElPGPEntity) entityRef[0];
                }
                else {
                    Object[] entityRef = new Object[] { Entity };
                    SBUtils.freeAndNil(entityRef);
                    Entity = (TElPGPEntity) entityRef[0];
                    throw  new EElPGPStreamException("Unexpected packet");
                }
                Object[] preStreamRef = new Object[] { FStream };
                SBUtils.freeAndNil(preStreamRef);
                FStream = (TElPGPStream) preStreamRef[0];
                break;
            case usData:
                // When one-pass packets were seen, the data stream is dropped and the unit waits
                // for as many signature packets as there are one-pass packets; otherwise the
                // message is complete.
                if (frame.owner.FOnePassPackets.getCount() != 0) {
                    Object[] dataStreamRef = new Object[] { FStream };
                    SBUtils.freeAndNil(dataStreamRef);
                    FStream = (TElPGPStream) dataStreamRef[0];
                    FState = TSBPGPProcessingUnitState.usPostSignaturePackets;
                }
                else {
                    FFinished = true;
                    if (FOnFinish.method.code != null) {
                        FOnFinish.invoke(frame.owner);
                    }
                }
                break;
            case usPostSignaturePackets:
                if (!(Sender instanceof TElPGPEntityStream)) {
                    throw new EElPGPInternalException(SBStrUtils.format("Internal exception [%d]", new Object[]{ 4 }));
                }
                
                try {
                    Entity = SBPGPEntities.cloneEntity(((TElPGPEntityStream) Sender).getEntity());
                } catch (Exception e) {
                    if (!SBUtils.defaultExceptionHandler(e)) {
                        throw new EElPGPInternalException(SBStrUtils.format("Internal exception [%d]", new Object[]{ 5 }));
                    }
                    else throw e;
                }
                
                // After the data only signature packets are allowed; anything else is freed and
                // raises an error.
                if (!(Entity instanceof TElPGPSignatureEntity)) {
                    Object[] entityRef = new Object[] { Entity };
                    SBUtils.freeAndNil(entityRef);
                    Entity = (TElPGPEntity) entityRef[0];
                    throw  new EElPGPStreamException("Unexpected packet");
                }
                
                frame.owner.FSigPackets.add((Object) Entity);
                // Signatures are reported only once the counts match, in arrival order, so two
                // one-pass packets need two trailing signatures before OnSignature fires.
                if (frame.owner.FSigPackets.getCount() == frame.owner.FOnePassPackets.getCount()) {
                    if (FOnSignature.method.code != null) {
                        for (int _for_I = 0, _count_I = frame.owner.FSigPackets.getCount() - 1;
                            _for_I <= _count_I; I = ++_for_I) {
                            FOnSignature.invoke(frame.owner, (TElPGPSignatureEntity) frame.owner.FSigPackets.getItem(I));
                        }
                    }
                    frame.owner.clearSignaturePackets();
                    finishedInternal(frame);
                }
                Object[] postStreamRef = new Object[] { FStream };
                SBUtils.freeAndNil(postStreamRef);
                FStream = (TElPGPStream) postStreamRef[0];
                break;
        }
    }
    
	/**
	 * Marks the frame's owner as finished and fires its OnFinish handler when one is assigned.
	 */
	public static final void finishedInternal(TElPGPStreamFinishFrame parentFrame)
	{
		parentFrame.owner.FFinished = true;
		if (parentFrame.owner.FOnFinish.method.code != null)
		{
			parentFrame.owner.FOnFinish.invoke(parentFrame.owner);
		}
	}

    /**
     * Frees every held entity in both lists and empties them; it runs after signatures are
     * reported and during Destroy and nFinalize, so no entity outlives these calls.
     */
    protected final void clearSignaturePackets() {
        int I = 0;
        
        for (int _for_I = 0, _count_I = FOnePassPackets.getCount() - 1;
            _for_I <= _count_I; I = ++_for_I) {
            ((TElPGPEntity) FOnePassPackets.getItem(I)).Free();
        }
        FOnePassPackets.clear();
        I = 0;
        for (int _for_I = 0, _count_I = FSigPackets.getCount() - 1;
            _for_I <= _count_I; I = ++_for_I) {
            ((TElPGPEntity) FSigPackets.getItem(I)).Free();
        }
        FSigPackets.clear();
    }
    
    /**
     * The state starts before the signature packets and the encoding starts undetected, so the
     * first write triggers detection.
     */
    public TElPGPProcessingUnit() {
        FOnNewStream = new TSBPGPNewStreamEvent();
        FOnFinish = new TNotifyEvent();
        FOnSignature =new TSBPGPSignatureEntityEvent();
        FOnHashAlgorithm = new TSBPGPHashAlgorithmEvent();
        FStream = null;
        FFinished = false;
        FAtomic = false;
        FState = TSBPGPProcessingUnitState.usPreSignaturePackets;
        FOnePassPackets =  new ArrayList();
        FSigPackets =  new ArrayList();
        FInputSpoolLen = 0;
        FOutputSpoolLen = 0;
        FSkippedLength = 0;
        FProcessedLength = 0;
        FInputEncoding = 100;
        FMemoryConsumptionStrategy = TSBPGPMemoryConsumptionStrategy.mcsGreedy;
    }
    
    @Override
    public void Destroy() {
        // The stream, the held entities and both lists are owned by this unit and freed here;
        // FPrev is only cleared, not freed.
        if (FStream != null) {
            Object[] streamRef = new Object[] { FStream };
            SBUtils.freeAndNil(streamRef);
            FStream = (TElPGPStream) streamRef[0];
        }
        clearSignaturePackets();
        Object[] onePassRef = new Object[] { FOnePassPackets };
        SBUtils.freeAndNil(onePassRef);
        FOnePassPackets = (ArrayList) onePassRef[0];
        Object[] sigPacketsRef = new Object[] { FSigPackets };
        SBUtils.freeAndNil(sigPacketsRef);
        FSigPackets = (ArrayList) sigPacketsRef[0];
        byte[][] inputSpoolRef = new byte[][] { FInputSpool };
        SBUtils.releaseArray(inputSpoolRef);
        FInputSpool = inputSpoolRef[0];
        byte[][] outputSpoolRef = new byte[][] { FOutputSpool };
        SBUtils.releaseArray(outputSpoolRef);
        FOutputSpool = outputSpoolRef[0];
        FPrev = null;
        super.Destroy();
    }
    
    /**
     * Moves up to Size bytes from the front of the output spool into Buffer[0] and shifts the rest
     * left; it returns 0 when nothing is buffered.
     */
    public final int read(byte[][] Buffer, int Size) {
        int result = 0;
        result = (int) SBUtils.min(Size, FOutputSpoolLen);
        SBUtils.sbMove(FOutputSpool, 0, Buffer[0], 0, result);
        SBUtils.sbMove(FOutputSpool, result, FOutputSpool, 0, FOutputSpoolLen - result);
        FOutputSpoolLen -= result;
        return result;
    }
    
    /**
     * Writes with Count at or below zero are ignored entirely, including stream creation.
     */
    public final void write(byte[] Buffer, int Offset, int Count) {
        int OldSize = 0;
        
        if (Count > 0) {
            OldSize = FInputSpoolLen;
            if (OldSize + Count > (FInputSpool != null ? FInputSpool.length : 0)) {
                // strategy 0 grows to the exact size, strategy 1 at least doubles the spool
                switch (FMemoryConsumptionStrategy.fpcOrdinal()) {
                    case 0:
                        FInputSpool = (byte[]) system.fpc_setlength_dynarr_generic(FInputSpool, new byte[OldSize + Count], false, true);
                        break;
                    case 1:
                        FInputSpool = (byte[]) system.fpc_setlength_dynarr_generic(FInputSpool, new byte[(int) SBUtils.max(OldSize + Count, OldSize << 1)], false, true);
                        break;
                }
                
            }
            SBUtils.sbMove(Buffer, Offset, FInputSpool, OldSize, Count);
            FInputSpoolLen += Count;
            // Creation can still return null while detection lacks data; the bytes stay spooled
            // for the next call.
            if (FStream == null) {
                FStream = createProcessingStream();
            }
            if (FStream != null) {
                if (!FFinished) {
                    FStream.dataAvailable();
                }
                // dataAvailable may finish the stream and free FStream through streamFinish, so a
                // new stream is built for input that is still left, such as the data after a
                // one-pass packet.
                if (FStream == null && FInputSpoolLen > 0) {
                    FStream = createProcessingStream();
                }
                // Pumping stops when the input is used up, the unit is finished, or no new stream
                // could be built yet because more bytes are needed.
                while (FInputSpoolLen > 0 && !FFinished && FStream != null) {
                    FStream.dataAvailable();
                    if (FStream == null && FInputSpoolLen > 0) {
                        FStream = createProcessingStream();
                    }
                }
            }
        }
    }
    
    /**
     * Ends processing once no more input will come. It parses leftover trailing signatures,
     * reports all collected signatures, and flushes the stream until its output stops growing.
     */
    public final void nFinalize() {
        TElPGPSignatureEntity Sig = null;
        TElPGPSignatureEntity NewSig = null;
        TElMemoryStream Strm = null;
        int OldSize = 0;
        int I = 0;
        
        // signature packets left in the input spool are parsed directly
        if (FInputSpoolLen > 0 && FState == TSBPGPProcessingUnitState.usPostSignaturePackets) {
            Strm =new TElMemoryStream();
            Strm.write(FInputSpool, 0, FInputSpoolLen);
            Strm.setPosition(0);
            Sig =new TElPGPSignatureEntity();
            try {
                try {
                    while (FOnePassPackets.getCount() > FSigPackets.getCount()) {
                        Sig.loadFromStream(Strm);
                        NewSig = (TElPGPSignatureEntity) SBPGPEntities.cloneEntity(Sig);
                        FSigPackets.add((Object) NewSig);
                    }
                }
                finally {
                    Object[] sigRef = new Object[] { Sig };
                    SBUtils.freeAndNil(sigRef);
                    Sig = (TElPGPSignatureEntity) sigRef[0];
                    Object[] strmRef = new Object[] { Strm };
                    SBUtils.freeAndNil(strmRef);
                    Strm = (TElMemoryStream) strmRef[0];
                }
            }
            catch (Exception __Exception) {
                if (!SBUtils.defaultExceptionHandler(__Exception)) {
                    throw new EElPGPVerifyingStreamException("Invalid signature");
                }
                else throw __Exception;
            }
        }
        // Signatures are reported here even when fewer were found than one-pass packets, and then
        // all held entities are freed.
        if (FOnSignature.method.code != null) {
            for (int _for_I = 0, _count_I = FSigPackets.getCount() - 1;
                _for_I <= _count_I; I = ++_for_I) {
                FOnSignature.invoke(this, (TElPGPSignatureEntity) FSigPackets.getItem(I));
            }
        }
        clearSignaturePackets();
        if (!FFinished && FStream != null) {
            // The stream is pumped until one call adds no output; if the spool is empty or the
            // stream has been dropped, the method returns without marking the unit finished.
            while (true) {
                OldSize = FOutputSpoolLen;
                if (FStream != null) {
                    FStream.dataAvailable();
                }
                if (FOutputSpoolLen == OldSize) {
                	break;
                }
                if (FOutputSpoolLen == 0 || FStream == null) {
                    return;
                }
            }
            FFinished = true;
            if (FOnFinish.method.code != null) {
                FOnFinish.invoke(this);
            }
            // Reaching the end before the enveloped data or the clear-text signature block is
            // complete raises an error after OnFinish has already fired.
            if (FStream instanceof TElPGPUnenvelopingStream) {
                if (!((TElPGPUnenvelopingStream) getStream()).dataCompleted()) {
                    throw new EElPGPReaderException("Unexpected end of data");
                }
            }
            if (FStream instanceof TElPGPClearTextVerifyingStream && !((TElPGPClearTextVerifyingStream) FStream).dataCompleted()) {
                throw new EElPGPReaderException("Unexpected end of data");
            }
        }
    }
    
    /**
     * Reflects the Atom value left by the last stream creation, including any change made by the
     * new-stream handler.
     */
    public boolean getAtomic() {
        boolean result = false;
        result = FAtomic;
        return result;
    }
    
    public boolean getFinished() {
        boolean result = false;
        result = FFinished;
        return result;
    }
    
    public TElPGPStream getStream() {
        TElPGPStream result = null;
        result = FStream;
        return result;
    }
    
    public TElPGPProcessingUnit getPrev() {
        TElPGPProcessingUnit result = null;
        result = FPrev;
        return result;
    }
    
    /**
     * Counts bytes dropped in front of a detected message plus 5 bytes for each tag-10 packet
     * skipped.
     */
    public long getSkippedLength() {
        long result = 0;
        result = FSkippedLength;
        return result;
    }
    
    /**
     * Grows only as streams finish, so it stays zero while the first stream is still running.
     */
    public long getProcessedLength() {
        long result = 0;
        result = FProcessedLength;
        return result;
    }
    
    public int getInputEncoding() {
        int result = 0;
        result = FInputEncoding;
        return result;
    }
    
    /**
     * Only the values 0 and 100 cause detection, and only before a stream exists; setting any
     * other value before the first write bypasses detection.
     */
    public void setInputEncoding(int __fpc_newval__) {
        FInputEncoding = __fpc_newval__;
    }
    
    public boolean getIgnoreDataPacketLengths() {
        boolean result = false;
        result = FIgnoreDataPacketLengths;
        return result;
    }
    
    public void setIgnoreDataPacketLengths(boolean __fpc_newval__) {
        FIgnoreDataPacketLengths = __fpc_newval__;
    }
    
    /**
     * Returns a copy, so changing the result does not change the stored handler.
     */
    public TSBPGPNewStreamEvent getOnNewStream() {
        TSBPGPNewStreamEvent result = new TSBPGPNewStreamEvent();
        ((FpcBaseProcVarType) FOnNewStream).fpcDeepCopy(result);
        return result;
    }
    
    /**
     * Copies into the existing event object rather than replacing it; the same pattern applies to
     * the other event setters below.
     */
    public void setOnNewStream(TSBPGPNewStreamEvent __fpc_newval__) {
        ((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnNewStream);
    }
    
    public TNotifyEvent getOnFinish() {
        TNotifyEvent result = new TNotifyEvent();
        ((FpcBaseProcVarType) FOnFinish).fpcDeepCopy(result);
        return result;
    }
    
    public void setOnFinish(TNotifyEvent __fpc_newval__) {
        ((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnFinish);
    }
    
    public TSBPGPSignatureEntityEvent getOnSignature() {
    	TSBPGPSignatureEntityEvent result = new TSBPGPSignatureEntityEvent();
        ((FpcBaseProcVarType) FOnSignature).fpcDeepCopy(result);
        return result;
    }
    
    public void setOnSignature(TSBPGPSignatureEntityEvent __fpc_newval__) {
        ((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnSignature);
    }
    
    public TSBPGPHashAlgorithmEvent getOnHashAlgorithm() {
        TSBPGPHashAlgorithmEvent result = new TSBPGPHashAlgorithmEvent();
        ((FpcBaseProcVarType) FOnHashAlgorithm).fpcDeepCopy(result);
        return result;
    }
    
    public void setOnHashAlgorithm(TSBPGPHashAlgorithmEvent __fpc_newval__) {
        ((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnHashAlgorithm);
    }
    
	static {
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
    }
}
