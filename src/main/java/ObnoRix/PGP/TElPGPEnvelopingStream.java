package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Wraps the input into a literal data packet (tag 11). Signatures that were computed beforehand
 * are written around it: with one-pass signatures, the one-pass packets come first and the
 * signature packets follow the literal in reverse order; without, the signature packets come
 * first. TElPGPUnenvelopingStream is the reading counterpart.
 */
public class TElPGPEnvelopingStream extends TElPGPStream
{
	protected TElPGPLiteral FLiteral;

	/**
	 * Signatures to write; they belong to the caller.
	 */
	protected ArrayList FSignatures;

	protected boolean FUseOnePassSignatures;

	protected String FFilename;

	protected Date FTimestamp;

	protected boolean FTextMode;

	/**
	 * Writes the leading signature packets and starts the literal packet; its header goes out with
	 * the first body chunk.
	 */
	@Override
	protected void initialize()
	{
		int I = 0;
		FLiteral.setOldPacket(getUseOldPackets());
		FLiteral.setAsyncMode(true);
		FLiteral.setOnRead((TSBPGPReadEvent) new TSBPGPReadEvent(this, "onEntityRead", new Class[] {TObject.class, TObject.class, byte[][].class, int.class, int[].class, TSBBoolean.class}));
		FLiteral.setOnWrite((TSBPGPWriteEvent) new TSBPGPWriteEvent(this, "onEntityWrite", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
		FLiteral.setOnFinish((TNotifyEvent) new TNotifyEvent(this, "onEntityFinish", new Class[] {TObject.class}));
		FLiteral.setOnTemporaryStream((TSBPGPTemporaryStreamEvent) new TSBPGPTemporaryStreamEvent(this, "onEntityTempStream", new Class[] {TObject.class, TElPGPCreateStreamEventParams.class}));
		// Old packets cannot carry partial lengths, so the literal is then staged and written
		// with a fixed length.
		FLiteral.setWriteFixedLength(getUseOldPackets());
		FLiteral.setFilename(FFilename);
		FLiteral.setTimestamp(FTimestamp);
		FLiteral.setTextMode(FTextMode);
		FState = SBPGPStreams.STATE_STRM_ENVELOPE_START;
		for (I = 0; I <= FSignatures.getCount() - 1; I++)
		{
			TElPGPSignature Sig = (TElPGPSignature) FSignatures.getItem(I);
			Sig.setOnWrite((TSBPGPWriteEvent) new TSBPGPWriteEvent(this, "onEntityWrite", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
			// Only the one-pass packet next to the literal is marked as not nested.
			if (FUseOnePassSignatures)
				Sig.saveOnePass(I < FSignatures.getCount() - 1);
			else
				Sig.save();
		}
		FLiteral.save(null, null);
		FState = SBPGPStreams.STATE_STRM_ENVELOPE_DATA;
	}

	/**
	 * Buffers the block and lets the literal consume it.
	 */
	@Override
	protected void processBlock(byte[] Buffer, int Index, int Size)
	{
		if (Size > 0)
		{
			writeToInternalBuffer(Buffer, Index, Size);
			while ((FBuffer != null ? FBuffer.length : 0) > 0)
			{
				FLiteral.dataAvailable();
			}
		}
	}

	/**
	 * Marks the input as complete, so that the literal's next read reports Last.
	 */
	@Override
	protected void nFinalize()
	{
		FLastChunk = true;
	}

	protected final void onEntityRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
	{
		Written[0] = (int) SBUtils.min((FBuffer != null ? FBuffer.length : 0), MaxSize);
		SBUtils.sbMove(FBuffer, 0, Buffer[0], 0, Written[0]);
		SBUtils.sbMove(FBuffer, Written[0], FBuffer, 0, (FBuffer != null ? FBuffer.length : 0) - Written[0]);
		FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FBuffer, new byte[(FBuffer != null ? FBuffer.length : 0) - Written[0]], false, true);
		// Last only once the buffer is drained and the input has ended.
		TSBBoolean.assign(((FBuffer != null ? FBuffer.length : 0) == 0) && FLastChunk).fpcDeepCopy(Last);
	}

	protected final void onEntityWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
	{
		writeToOutput(Buffer, Index, Size);
	}

	/**
	 * The literal is complete: the trailing signature packets follow (one-pass mode only, in
	 * reverse order), then the stream finishes and the chained stream sees the end.
	 */
	protected final void onEntityFinish(TObject Sender)
	{
		int I = 0;
		if (FUseOnePassSignatures)
		{
			for (I = FSignatures.getCount() - 1; I >= 0; I--)
			{
				((TElPGPSignature) FSignatures.getItem(I)).save();
			}
		}
		FState = 255;
		if (super.FOnFinish.method.code != null)
		{
			super.FOnFinish.invoke(this);
		}
		if (FPassTo != null)
		{
			FPassTo.dataAvailable();
		}
	}

	public TElPGPEnvelopingStream()
	{
		super();
		FLiteral = new TElPGPLiteral();
		FSignatures = new ArrayList();
		FUseOnePassSignatures = true;
		FFilename = "";
		FTimestamp = new Date();
		FTextMode = false;
	}

	@Override
	public void Destroy()
	{
		Object[] literalRef = new Object[] {FLiteral};
		SBUtils.freeAndNil(literalRef);
		FLiteral = (TElPGPLiteral) literalRef[0];
		// The signatures belong to the caller; only the list is freed.
		FSignatures.clear();
		Object[] signaturesRef = new Object[] {FSignatures};
		SBUtils.freeAndNil(signaturesRef);
		FSignatures = (ArrayList) signaturesRef[0];
		super.Destroy();
	}

	/**
	 * Reads up to 64 KiB of input and packs it; at the end of input the literal is closed.
	 */
	@Override
	public void dataAvailable()
	{
		TSBBoolean Last = new TSBBoolean();
		byte[] Buffer = new byte[0];
		int Written = 0;
		if (FState == 255)
			return;
		try
		{
			TSBBoolean.assign(false).fpcDeepCopy(Last);
			Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[65536], false, true);
			byte[][] bufferRef = new byte[][] {Buffer};
			Written = readFromInput(bufferRef, 65536, Last);
			Buffer = bufferRef[0];
			FLastChunk = false;
			processBlock(Buffer, 0, Written);
			if (TSBBoolean.assign(Last))
			{
				nFinalize();
				// An empty input still needs one read that reports Last.
				while (FState != 255)
				{
					FLiteral.dataAvailable();
				}
			}
		}
		finally
		{
			byte[][] bufferRef = new byte[][] {Buffer};
			SBUtils.releaseArray(bufferRef);
		}
	}

	/**
	 * Adds a signature that is already computed; it is written, not copied.
	 */
	public final void addSignature(TElPGPSignature Signature)
	{
		FSignatures.add(Signature);
	}

	public void setFilename(String value)
	{
		FFilename = value;
	}

	public void setTimestamp(Date value)
	{
		FTimestamp = value;
	}

	public void setTextMode(boolean value)
	{
		FTextMode = value;
	}

	public void setUseOnePassSignatures(boolean value)
	{
		FUseOnePassSignatures = value;
	}

	static
	{
		TElPGPEnvelopingStream.fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

}
