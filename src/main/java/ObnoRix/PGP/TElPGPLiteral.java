package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * <p> The Literal Data packet contains actual message to be processed. In signed messages, the literal data is stored
 * in cleartext. In encrypted ones, it gets encrypted with symmetric session key zipped, if needed. </p>
 */
public class TElPGPLiteral extends TElPGPStreamingEntity
{
	protected String FFilename;
	protected Date FTimestamp;
	protected boolean FTextMode;
	
    @Override
	protected boolean isValidType(byte PacketType) {
		boolean result = false;
		// Packet tag 11 is the literal data packet. Every other tag is refused.
		if (PacketType != 0xB) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

    @Override
	protected void saveDeterminedPart() {
		byte[] FNBuf = new byte[0];
        short B;
        short NameLen = 0;
		int Stamp = 0;

        try {
		FNBuf = SBStrUtils.strToUTF8(FFilename);
        // The name length must fit in the single length octet, so it is capped at 255.
        NameLen = (short)Math.min((FNBuf != null) ? FNBuf.length : 0, 255);
        FBuffer = (byte[])system.fpc_setlength_dynarr_generic(FBuffer, new byte[NameLen + 6], false, true);
        if(!FTextMode)
            B = (byte)('b'); else B = (byte)('t');
        FBuffer[0] = (byte)B;
		FBuffer[1] = (byte)(NameLen);
        SBUtils.sbMove(FNBuf, 0, FBuffer, 2, NameLen);
		Stamp = SBPGPUtils.dateTimeToTimestamp(FTimestamp);
        FBuffer[NameLen + 2] = (byte)((Stamp >>> 24) & 0xFF);
        FBuffer[NameLen + 3] = (byte)(((Stamp >>> 16) & 0xFF) & 0xFF);
        FBuffer[NameLen + 4] = (byte)(((Stamp >>> 8) & 0xFF) & 0xFF);
        FBuffer[NameLen + 5] = (byte)(((Stamp) & 0xFF) & 0xFF);
		} finally {
		byte[][] tmp = new byte[][]{FNBuf};
        SBUtils.releaseArray(tmp);
		FNBuf = tmp[0];
		}
	}

    @Override
	protected void bodyLoaded() {}

    @Override
	protected boolean loadHeader() {
		byte[] FNBuf = new byte[0];
		boolean result = false;
		int NameLen = 0;
        int Stamp = 0;

		result = false;
		if (((FBuffer != null) ? FBuffer.length : 0) < 2) {
			return result;
		}
		try {
		// Any mode byte other than 't', including 'b', is read as binary mode.
		if ((FBuffer[0] & 0xFF) != 't') {
			FTextMode = false;
		} else {
			FTextMode = true;
		}
		NameLen = FBuffer[1] & 0xFF;
        if(NameLen + 6 > (FBuffer != null ? FBuffer.length : 0))

            return result;
        FNBuf = (byte[])system.fpc_setlength_dynarr_generic(FNBuf, new byte[NameLen], false, true);

        SBUtils.sbMove(FBuffer, 2, FNBuf, 0, NameLen);
		FFilename = SBStrUtils.utf8ToStr(FNBuf);
        // The timestamp is read big-endian, mirroring saveDeterminedPart.
        Stamp = (int)(((FBuffer[NameLen + 2] & 0xFF) << 24) | ((FBuffer[NameLen + 3] & 0xFF) << 16) | ((FBuffer[NameLen + 4] & 0xFF) << 8) | (FBuffer[NameLen + 5] & 0xFF));

        FTimestamp = SBPGPUtils.timestampToDateTime(Stamp);
		result = true;

        // Bytes that follow the header in the same buffer are already body data, so they are
        // written out now.
        doWrite(FWriteUserData, FBuffer, NameLen + 6, (FBuffer != null ? FBuffer.length : 0) - 6 - NameLen);

        // The buffer is cleared so the header is never parsed or written again.
        FBuffer = new byte[0];
		// The event fires only when a handler is assigned.
		if (((TNotifyEvent)super.FOnHeaderProcessed).method.code != null) {
            ((TNotifyEvent)super.FOnHeaderProcessed).invoke(this);
        }
		} finally {
		byte[][] tmp = new byte[][]{FNBuf};
		SBUtils.releaseArray(tmp);
		FNBuf = tmp[0];
		}
		return result;
	}

	/**
	 * The constructor.
	 */
	public TElPGPLiteral() {
		super();
        // Sets packet tag 11, the only tag isValidType accepts.
        FPacketType = (byte)(0xB);
		FTextMode = false;
	}

	@Override
	public void Destroy() {
		// !!! Class derives 'TElPGPEntity' and has to be freed in its hierarchy
		{
			String[] tmp = new String[]{FFilename};
            SBUtils.releaseString(tmp);
			FFilename = tmp[0];
		}
		super.Destroy();
	}

    /**
	 * Assigns to this instance.
     */ 
	public void assign(TObject Source) {
		super.assign(Source);
        if (!(Source instanceof TElPGPLiteral))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");

		FFilename = ((TElPGPLiteral)(Source)).FFilename;
		FTimestamp = ((TElPGPLiteral)(Source)).FTimestamp;
		FTextMode = ((TElPGPLiteral)(Source)).FTextMode;
	}

    /**
	 * Assigns this object to the Dest object.
     */ 
	public void assignTo(TObject Dest) {
        if (!(Dest instanceof TElPGPLiteral))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");

        ((TElPGPLiteral)(Dest)).assign(this);
	}

	/**
	 * The file name of the encoded data.
	 * @remark The file name is stored in UTF-8 character encoding and is
	 * being automatically converted to Unicode on file load.
	 */
	public String getFilename() {
		String result = "";
		result = FFilename;
		return result;
	}

    /**
	 * The file name of the encoded data.
     * @remark The file name is stored in UTF-8 character encoding and is
     * being automatically converted to Unicode on file load.
     */
	public void setFilename(String value) {
		FFilename = value;
	}

	/**
	 * File date and time.
	 */
	public Date getTimestamp() {
		Date result = null;
		result = (Date)FTimestamp;
		return result;
	}


    /**
	 * File date and time.
     */
	public void setTimestamp(Date value) {
		FTimestamp = (Date)value;
	}

	/**
	 * The text mode flag. 
	 */
	public boolean getTextMode() {
		boolean result = false;
		result = FTextMode;
		return result;
	}


    /**
	 * The text mode flag. 
     */
	public void setTextMode(boolean value) {
		FTextMode = value;
	}

	public static void fpc_init_typed_consts_helper() {
	}

	/**
	 * The constructor.
	 */
	public static TElPGPLiteral create(Class c) {
		VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
		Object instance = null;
		((FpcBaseProcVarType)(new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class}))).fpcDeepCopy(pv);
		TElPGPLiteral result = pv.invoke();
		return result;
	}
	
	public static TElPGPLiteral create__fpcvirtualclassmethod__(Class c) {
		Object instance = null;
		TElPGPLiteral result = new TElPGPLiteral();
		return result;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType {
		public  VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public VirtualClassMethodProcVar(TMethod meth) {
			super(meth);
		}

		public VirtualClassMethodProcVar() {
		}

        public final TElPGPLiteral invoke() {
			TElPGPLiteral result = null;
			Object[] args = new Object[0];
			Object[] args1 = args;
			result = (TElPGPLiteral)invokeObjectFunc(args);
			return result;
		}
    
	}

}
