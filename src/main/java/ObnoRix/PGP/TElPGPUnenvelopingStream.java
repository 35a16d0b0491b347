/*
 * Unwraps a PGP stream down to its literal data by driving a TElPGPStreamProcessor in async mode
 * and routing its read, write, packet, finish and packet-processed callbacks back into this
 * object. Input is pulled through the inherited input function, and decoded literal bytes go to
 * each assigned hashing pool and then to the output function. A type 11 packet creates a literal
 * entity whose header callback records filename and timestamp and fires OnInfo. Every packet other
 * than 10 and 11 is skipped, and processing stops once packet 11 has been handled.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import java.util.Date;

import org.freepascal.rtl.TObject;

public class TElPGPUnenvelopingStream extends TElPGPStream
{
	/**
	 * Filled from the literal packet header in onEntityHeaderProcessed.
	 */
	protected String FFilename;
	
	protected Date FTimestamp;
	
	protected TElPGPLiteral FLiteral;
	
	protected TElPGPStreamProcessor FProcessor;
	
	/**
	 * Unsigned type of the most recent packet, read by onProcessorPacketProcessed to decide
	 * whether to stop.
	 */
	protected byte FLastPacket;
	
	protected TNotifyEvent FOnInfo = new TNotifyEvent();
	
	/**
	 * Optional pools that see every byte the processor writes out, before the output function
	 * does.
	 */
	protected TElPGPHashingPool FHashingPool;
	
	protected TElPGPHashingPool FTextHashingPool;
	
	protected TElPGPHashingPool FBuggyTextHashingPool;
	
	@Override
	protected void initialize()
	{
		try {
			// Frees any literal left from an earlier run so each run starts without one.
			Object[] literalRef = new Object[] {FLiteral};
			SBUtils.freeAndNil(literalRef);
			FLiteral = (TElPGPLiteral) literalRef[0];
			// The event signatures must match the handler methods below exactly, since handlers
			// are bound by name and argument types.
			FProcessor.setOnRead((TSBPGPReadEvent) new TSBPGPReadEvent(this, "onProcessorRead", new Class[] {TObject.class, TObject.class, Class.forName("[[B"), java.lang.Integer.TYPE, Class.forName("[I"), ObnoRix.Base.TSBBoolean.class}));
			FProcessor.setOnWrite((TSBPGPWriteEvent) new TSBPGPWriteEvent(this, "onProcessorWrite", new Class[] {TObject.class, TObject.class, Class.forName("[B"), java.lang.Integer.TYPE, java.lang.Integer.TYPE}));
			FProcessor.setOnPacket((TSBPGPPacketEvent) new TSBPGPPacketEvent(this, "onProcessorPacket", new Class[] {TObject.class, java.lang.Byte.TYPE, Class.forName("[LObnoRix.PGP.TElPGPEntity;"), ObnoRix.Base.TSBBoolean.class}));
			FProcessor.setOnFinish((TNotifyEvent) new TNotifyEvent(this, "onProcessorFinish", new Class[] {TObject.class}));
			FProcessor.setOnPacketProcessed((TSBPGPPacketProcessedEvent) new TSBPGPPacketProcessedEvent(this, "onProcessorPacketProcessed", new Class[] {TObject.class, ObnoRix.PGP.TElPGPEntity.class, ObnoRix.Base.TSBBoolean.class}));
			// Async mode with null streams passed to process means data reaches the processor only
			// through onProcessorRead.
			FProcessor.setAsyncMode(true);
			FProcessor.process(null, null);
			// Reset so a packet type from an earlier run cannot stop the new one early.
			FLastPacket = (byte) 0;
			super.FProcessedLength = 0;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	@Override
	protected void processBlock(byte[] Buffer, int Index, int Size)
	{
		// Input is only buffered here; the processor pulls it later through dataAvailable and
		// onProcessorRead.
		writeToInternalBuffer(Buffer, Index, Size);
	}
	
	@Override
	protected void nFinalize()
	{
		// Called from onProcessorFinish, so the literal is released before listeners learn the
		// stream has ended.
		Object[] literalRef = new Object[] {FLiteral};
		SBUtils.freeAndNil(literalRef);
		FLiteral = (TElPGPLiteral) literalRef[0];
		if (super.FOnFinish.method.code != null)
		{
			super.FOnFinish.invoke(this);
		}
	}
	
	protected final void onProcessorRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
	{
		// If no input function is set, Written keeps whatever value the processor passed in, and
		// that value is still counted.
		if (super.FInputFunc.method.code != null)
		{
			Written[0] = super.FInputFunc.invoke(Buffer, MaxSize, Last);
		}
		super.FProcessedLength += Written[0];
	}
	
	protected final void onProcessorWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
	{
		// Every pool gets the same slice in the same order, so each can feed its own hash over
		// identical data.
		if (FHashingPool != null)
		{
			FHashingPool.update(Buffer, Index, Size);
		}
		if (FTextHashingPool != null)
		{
			FTextHashingPool.update(Buffer, Index, Size);
		}
		if (FBuggyTextHashingPool != null)
		{
			FBuggyTextHashingPool.update(Buffer, Index, Size);
		}
		if (super.FOutputFunc.method.code != null)
		{
			super.FOutputFunc.invoke(Buffer, Index, Size);
		}
	}
	
	protected final void onProcessorPacket(TObject Sender, byte PacketType, TElPGPEntity[] NewEntity, TSBBoolean SkipPacket)
	{
		// The mask gives the unsigned value, so types above 127 are not seen as negative.
		FLastPacket = (byte) (PacketType & 0xFF);
		switch (PacketType & 0xFF)
		{
			case 10:
				// marker packet: nothing to do
				break;
			case 11:
				FLiteral = new TElPGPLiteral();
				// The literal inherits the stream's choice to ignore the packet length tag.
				FLiteral.setForceUndefLenProcessing(super.FIgnoreDataPacketLengthTag);
				FLiteral.setOnHeaderProcessed((TNotifyEvent) new TNotifyEvent(this, "onEntityHeaderProcessed", new Class[] {TObject.class}));
				// Handing the entity back through NewEntity lets the processor parse the packet
				// body into it.
				NewEntity[0] = FLiteral;
				break;
			default:
				// SkipPacket is a shared holder, so the result is written into it rather than by
				// reassigning the parameter.
				TSBBoolean.assign(true).fpcDeepCopy(SkipPacket);
				break;
		}
	}
	
	protected final void onProcessorFinish(TObject Sender)
	{
		nFinalize();
	}
	
	protected final void onProcessorPacketProcessed(TObject Sender, TElPGPEntity Entity, TSBBoolean Continue)
	{
		// stop after the literal data packet
		boolean continueProcessing = (FLastPacket & 0xFF) != 11;
		// Example: after a marker (10) Continue is true; after literal data (11) it is false and
		// processing halts.
		TSBBoolean.assign(continueProcessing).fpcDeepCopy(Continue);
	}
	
	protected final void onEntityHeaderProcessed(TObject Sender)
	{
		// Runs once the literal header is parsed, so filename and timestamp are set before any
		// body bytes are written.
		FFilename = ((TElPGPLiteral) FLiteral).getFilename();
		FTimestamp = ((TElPGPLiteral) FLiteral).getTimestamp();
		if (FOnInfo.method.code != null)
		{
			FOnInfo.invoke(this);
		}
	}
	
	public  TElPGPUnenvelopingStream()
	{
		FLiteral = null;
		FProcessor = new TElPGPStreamProcessor();
	}
	
	@Override
	public void Destroy()
	{
		// The processor is freed before the literal and the filename, and the base class is torn
		// down last.
		Object[] processorRef = new Object[] {FProcessor};
		SBUtils.freeAndNil(processorRef);
		FProcessor = (TElPGPStreamProcessor) processorRef[0];
		Object[] literalRef = new Object[] {FLiteral};
		SBUtils.freeAndNil(literalRef);
		FLiteral = (TElPGPLiteral) literalRef[0];
		String[] filenameRef = new String[] {FFilename};
		SBUtils.releaseString(filenameRef);
		FFilename = filenameRef[0];
		super.Destroy();
	}
	
	@Override
	public void dataAvailable()
	{
		FProcessor.dataAvailable();
	}
	
	public final boolean dataCompleted()
	{
		boolean result = false;
		// True when there is no processor, no current entity, or the current entity has zero bytes
		// left.
		result = (FProcessor == null) || (FProcessor.getCurrentEntity() == null) || (FProcessor.getCurrentEntity().getBytesLeft() == 0);
		return result;
	}
	
	public String getFilename()
	{
		String result = "";
		result = FFilename;
		return result;
	}
	
	public Date getTimestamp()
	{
		Date result = null;
		result = FTimestamp;
		return result;
	}
	
	public void setTimestamp(Date value)
	{
		FTimestamp = value;
	}
	
	public TElPGPHashingPool getHashingPool()
	{
		TElPGPHashingPool result = null;
		result = FHashingPool;
		return result;
	}
	
	public void setHashingPool(TElPGPHashingPool value)
	{
		FHashingPool = value;
	}
	
	public TElPGPHashingPool getTextHashingPool()
	{
		TElPGPHashingPool result = null;
		result = FTextHashingPool;
		return result;
	}
	
	public void setTextHashingPool(TElPGPHashingPool value)
	{
		FTextHashingPool = value;
	}
	
	public TElPGPHashingPool getBuggyTextHashingPool()
	{
		TElPGPHashingPool result = null;
		result = FBuggyTextHashingPool;
		return result;
	}
	
	public void setBuggyTextHashingPool(TElPGPHashingPool value)
	{
		FBuggyTextHashingPool = value;
	}
	
	public TNotifyEvent getOnInfo()
	{
		TNotifyEvent result = new TNotifyEvent();
		FOnInfo.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnInfo(TNotifyEvent value)
	{
		value.fpcDeepCopy(FOnInfo);
	}
	
	
	
	static
	{
		TElPGPUnenvelopingStream.fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	/**
	 * Lets checked exceptions such as those from Class.forName escape initialize unwrapped; the
	 * caller's throw is never reached.
	 */
	private static <T extends java.lang.Throwable> RuntimeException rethrow(java.lang.Throwable e) throws T {
		throw (T) e;
	}

}
