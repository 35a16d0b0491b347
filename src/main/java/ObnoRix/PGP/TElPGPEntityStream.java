package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.TObject;

/**
 * Stream that reads exactly one packet of a given type (a signature or a one-pass signature)
 * through a TElPGPStreamProcessor and keeps the loaded entity. It writes no output; the bytes
 * after the packet stay in the source for the next stream.
 */
public class TElPGPEntityStream extends TElPGPStream
{
	protected byte FPacketType;

	protected TElPGPEntity FEntity;

	protected TElPGPStreamProcessor FProcessor;

	/**
	 * Binds the processor callbacks and prepares it in async mode, so that each dataAvailable
	 * reads only the bytes the packet still needs.
	 */
	@Override
	protected void initialize()
	{
		Object[] entityRef = new Object[] {FEntity};
		SBUtils.freeAndNil(entityRef);
		FEntity = (TElPGPEntity) entityRef[0];
		FProcessor.setOnRead((TSBPGPReadEvent) new TSBPGPReadEvent(this, "onProcessorRead", new Class[] {TObject.class, TObject.class, byte[][].class, java.lang.Integer.TYPE, int[].class, TSBBoolean.class}));
		FProcessor.setOnPacket((TSBPGPPacketEvent) new TSBPGPPacketEvent(this, "onProcessorPacket", new Class[] {TObject.class, java.lang.Byte.TYPE, TElPGPEntity[].class, TSBBoolean.class}));
		FProcessor.setOnFinish((TNotifyEvent) new TNotifyEvent(this, "onProcessorFinish", new Class[] {TObject.class}));
		FProcessor.setOnPacketProcessed((TSBPGPPacketProcessedEvent) new TSBPGPPacketProcessedEvent(this, "onProcessorPacketProcessed", new Class[] {TObject.class, TElPGPEntity.class, TSBBoolean.class}));
		FProcessor.setAsyncMode(true);
		FProcessor.process(null, null);
		FState = SBPGPStreams.STATE_STRM_START;
		super.FProcessedLength = 0;
	}

	/**
	 * Marks the stream finished and fires OnFinish; the entity stays available to the handler.
	 */
	@Override
	protected void nFinalize()
	{
		FState = 255;
		if (super.FOnFinish.method.code != null)
		{
			super.FOnFinish.invoke(this);
		}
	}

	/**
	 * Pulls input for the processor and counts every byte taken from the source.
	 */
	protected final void onProcessorRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
	{
		Written[0] = 0;
		if (super.FInputFunc.method.code != null)
		{
			Written[0] = super.FInputFunc.invoke(Buffer, MaxSize, Last);
		}
		super.FProcessedLength += Written[0];
	}

	/**
	 * Hands out a fresh entity for the expected packet type; any other type is an error.
	 */
	protected final void onProcessorPacket(TObject Sender, byte PacketType, TElPGPEntity[] NewEntity, TSBBoolean SkipPacket)
	{
		if ((PacketType & 0xFF) != (FPacketType & 0xFF))
		{
			throw new EElPGPStreamException("Unexpected packet");
		}
		FEntity = SBPGPEntities.createEntity(PacketType);
		NewEntity[0] = FEntity;
	}

	/**
	 * Stops the processor after the one packet, so that it fires its OnFinish.
	 */
	protected final void onProcessorPacketProcessed(TObject Sender, TElPGPEntity Entity, TSBBoolean Continue)
	{
		TSBBoolean.assign(false).fpcDeepCopy(Continue);
	}

	protected final void onProcessorFinish(TObject Sender)
	{
		nFinalize();
	}

	/**
	 * PacketType is the packet tag to read: 2 (signature) or 4 (one-pass signature).
	 */
	public TElPGPEntityStream(byte PacketType)
	{
		super();
		FPacketType = PacketType;
		FEntity = null;
		FProcessor = new TElPGPStreamProcessor();
	}

	@Override
	public void Destroy()
	{
		Object[] processorRef = new Object[] {FProcessor};
		SBUtils.freeAndNil(processorRef);
		FProcessor = (TElPGPStreamProcessor) processorRef[0];
		Object[] entityRef = new Object[] {FEntity};
		SBUtils.freeAndNil(entityRef);
		FEntity = (TElPGPEntity) entityRef[0];
		super.Destroy();
	}

	/**
	 * Lets the processor read what it needs; does nothing once the packet is complete.
	 */
	@Override
	public void dataAvailable()
	{
		if (FState != 255)
		{
			FProcessor.dataAvailable();
		}
	}

	/**
	 * The loaded entity, owned by this stream (null until the packet type is known).
	 */
	public TElPGPEntity getEntity()
	{
		TElPGPEntity result = null;
		result = FEntity;
		return result;
	}

	static
	{
		TElPGPEntityStream.fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

}
