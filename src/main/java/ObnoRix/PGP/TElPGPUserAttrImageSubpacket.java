/*
 * Parses and writes the body of a user attribute subpacket that carries an image. The body is a
 * 16-byte header followed by raw image bytes. The header holds a two-byte little-endian header
 * length, a header version, an image format and twelve further bytes. loadFromBuffer checks that
 * header and splits it into FHeaderVersion, FImageFormat, FHeaderBytes and FImageData, and
 * saveToBuffer rebuilds the same layout from those fields. A first saveToBuffer call with an empty
 * or short buffer only reports the size it needs.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPUserAttrImageSubpacket extends TElPGPUserAttrSubpacket {
    /**
     * Only version 1 is parsed or written: the constructor sets it, loadFromBuffer rejects
     * anything else and saveToBuffer writes nothing for other values.
     */
    protected byte FHeaderVersion;
    /**
     * Header bytes 4 to 15, stored only when at least one of them is nonzero; when null or empty,
     * saveToBuffer writes twelve zeros instead.
     */
    protected byte[] FHeaderBytes;
    protected byte FImageFormat;
    protected byte[] FImageData;

    static {
        fpc_init_typed_consts_helper();
    }

    @Override
    protected void loadFromBuffer(byte[] Buffer, int Size) {
        int HeaderSize = 0;
        int Index = 0;
        boolean Flag = false;
        // Anything shorter than the fixed 16-byte header is rejected before any header byte is
        // read.
        if (Size < 16) {
            throw new EElPGPInvalidPacketException("Invalid PGP packet");
        }
        // The header length is little-endian, so bytes 0x10, 0x00 give 16; it only has to fit
        // within Size and does not change where the image data starts.
        HeaderSize = (((Buffer[1]) & 0xff) << 8) + ((Buffer[0]) & 0xff);
        if (HeaderSize > Size) {
            throw new EElPGPInvalidPacketException("Invalid PGP packet");
        }
        FHeaderVersion = (byte)((Buffer[2]) & 0xff);
        if (((FHeaderVersion) & 0xff) != 1) {
            throw new EElPGPInvalidPacketException("Invalid PGP packet");
        }
        if (((FHeaderVersion) & 0xff) != 1) {
            return;
        }
        FImageFormat = (byte)((Buffer[3]) & 0xff);
        if (((FImageFormat) & 0xff) != 1) {
            throw new EElPGPInvalidPacketException("Invalid PGP packet");
        }
        Flag = false;
        // Scans the twelve header bytes after the format byte; if all are zero, FHeaderBytes is
        // not assigned and keeps whatever it held before.
        for (Index = 4; Index <= 15; Index++) {
            if (Buffer[Index]  != 0) {
                Flag = true;
                break;
            }
        }
        if (Flag) {
            FHeaderBytes = (byte[])system.fpc_setlength_dynarr_generic(FHeaderBytes, new byte[12], false, true);
            SBUtils.sbMove(Buffer, 4, FHeaderBytes, 0, FHeaderBytes.length);
        }
        // Everything after the header is image data: a Size of 116 copies 100 bytes from offset
        // 16, and a Size of exactly 16 gives an empty array.
        FImageData = (byte[])system.fpc_setlength_dynarr_generic(FImageData, new byte[Size - 16], false, true);
        SBUtils.sbMove(Buffer, 16, FImageData, 0, FImageData.length);
    }

    /**
     * Buffer and Size are one-element holders, so the method can hand back the written or required
     * length.
     */
    @Override
    protected void saveToBuffer(byte[][] Buffer, int[] Size) {
        int Index = 0;
        // For any header version other than 1, nothing is written and Size stays as passed in.
        if (((FHeaderVersion) & 0xff) != 1) {
            return;
        }
        // Sizing pass: with an empty buffer or one smaller than 16 plus the image length, only the
        // required size is stored. For a 100-byte image Size becomes 116, and the caller can
        // allocate that much and call again.
        if ((Buffer[0] == null ? 0 : Buffer[0].length) == 0 || 16 + (FImageData == null ? 0 : FImageData.length) > Size[0]) {
            Size[0] = 16 + (FImageData == null ? 0 : FImageData.length);
            return;
        }
        // Writes the header length 16 little-endian, then version 1 and the format byte.
        Buffer[0][0] = 16;
        Buffer[0][1] = 0;
        Buffer[0][2] = 1;
        Buffer[0][3] = (byte)((FImageFormat) & 0xff);
        if ((FHeaderBytes == null ? 0 : FHeaderBytes.length) <= 0) {
            for (Index = 4; Index <= 15; Index++) {
                Buffer[0][Index] = 0;
            }
        }
        else {
            // Copies exactly twelve bytes, so a non-empty FHeaderBytes must hold at least twelve.
            SBUtils.sbMove(FHeaderBytes, 0, Buffer[0], 4, 12);
        }
        SBUtils.sbMove(FImageData, 0, Buffer[0], 16, FImageData == null ? 0 : FImageData.length);
        // On success Size reports the bytes written, which is the same value a sizing pass
        // returns.
        Size[0] = 16 + (FImageData == null ? 0 : FImageData.length);
    }

    public final void setImageData(byte[] Data) {
        FImageData = SBUtils.cloneArray(Data);
    }

    public TElPGPUserAttrImageSubpacket() {
        super();
        FSubpacketType = 1;
        FHeaderVersion = 1;
        FImageData = new byte[0];
    }
    @Override
    public void Destroy() {
        byte[][] oxFHeaderBytes = {FHeaderBytes};
        SBUtils.releaseArray(oxFHeaderBytes);
        FHeaderBytes = oxFHeaderBytes[0];
        byte[][] oxFImageData = {FImageData};
        SBUtils.releaseArray(oxFImageData);
        FImageData = oxFImageData[0];
        super.Destroy();
    }

    /**
     * The base assign runs first and rejects anything that is not a user attribute subpacket; this
     * class then also requires an image subpacket before copying the four image fields.
     */
    @Override
    public void assign(TObject Source) {
        super.assign(Source);
        if (!(Source instanceof TElPGPUserAttrImageSubpacket)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }

        FHeaderVersion = (byte)((((TElPGPUserAttrImageSubpacket)Source).FHeaderVersion) & 0xff);
        FImageFormat = (byte)((((TElPGPUserAttrImageSubpacket)Source).FImageFormat) & 0xff);
        FImageData = SBUtils.cloneArray(((TElPGPUserAttrImageSubpacket)Source).FImageData);
        FHeaderBytes = SBUtils.cloneArray(((TElPGPUserAttrImageSubpacket)Source).FHeaderBytes);

    }

    /**
     * Delegates to Dest.assign, so the copy logic lives in one place; a destination that is not an
     * image subpacket is rejected first.
     */
    @Override
    public void assignTo(TObject Dest) {
        if (!(Dest instanceof TElPGPUserAttrImageSubpacket)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }

        ((TElPGPUserAttrImageSubpacket)Dest).assign(this);

    }

    /**
     * Two subpackets match when their format, image bytes and header bytes all agree; the header
     * version and the base fields are not compared. A null array and an empty array count as equal
     * because a null is measured as length 0.
     */
    @Override
    public boolean compare(TElPGPUserAttrSubpacket Source) {
        boolean result = false;
        int Len = 0;
        result = false;
        if ((!(
                (Source instanceof TElPGPUserAttrImageSubpacket)) ||
                ((((TElPGPUserAttrImageSubpacket)Source).getImageFormat()) & 0xff) !=
                        ((getImageFormat()) & 0xff)) ||
                (FImageData == null ? 0 : FImageData.length)
                        != (((TElPGPUserAttrImageSubpacket)Source).FImageData == null ? 0 : ((TElPGPUserAttrImageSubpacket)Source).FImageData.length)) {
            return result;
        }
        Len = FImageData == null ? 0 : FImageData.length;
        // Zero-length image data skips compareMem and counts as matching.
        if (Len > 0) {
            result = SBUtils.compareMem(FImageData, 0, ((TElPGPUserAttrImageSubpacket)Source).FImageData, 0, Len);
            if (!result) {
                return result;
            }
        }
        if ((FHeaderBytes == null ? 0 : FHeaderBytes.length) !=
                (((TElPGPUserAttrImageSubpacket)Source).FHeaderBytes == null ? 0 : ((TElPGPUserAttrImageSubpacket)Source).FHeaderBytes.length)) {
            result = false;
            return result;
        }
        // Reaching this point means the images match; if both header arrays have length 0, the
        // result is true without a memory compare.
        result = true;
        Len = FHeaderBytes == null ? 0 : FHeaderBytes.length;
        if (Len > 0) {
            result = SBUtils.compareMem(FHeaderBytes, 0, ((TElPGPUserAttrImageSubpacket)Source).FHeaderBytes, 0, Len);
        }
        return result;
    }

    public byte getHeaderVersion() {
        byte result = 0;
        result = (byte)((FHeaderVersion) & 0xff);
        return result;
    }

    public void setHeaderVersion(byte version) {
        FHeaderVersion = (byte)((version) & 0xff);
    }

    public byte getImageFormat() {
        byte result = 0;
        result = (byte)((FImageFormat) & 0xff);
        return result;
    }

    public void setImageFormat(byte format) {
        FImageFormat = (byte)((format) & 0xff);
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it show up in this object.
     */
    public byte[] getImageData() {
        byte[] result = new byte[0];
        result = FImageData;
        return result;
    }

    public static TElPGPUserAttrImageSubpacket create__fpcvirtualclassmethod__(Class AClass) {
        TElPGPUserAttrImageSubpacket result = null;
        Object AObject = null;
        result = new TElPGPUserAttrImageSubpacket ();
        return result;
    }

    /**
     * Looks up the static method create__fpcvirtualclassmethod__ on AClass by name, copies that
     * binding into AProc and calls it, so the new instance comes from the factory of the class
     * passed in.
     */
    public static TElPGPUserAttrImageSubpacket create(Class AClass) {
        TElPGPUserAttrImageSubpacket result = null;
        CreateProcVar AProc = new CreateProcVar();
        Object AObject = null;
        (new CreateProcVar(AClass, "create__fpcvirtualclassmethod__", new Class[] { Class.class })).fpcDeepCopy(AProc);
        result = AProc.invoke();
        return result;
    }

    public static void fpc_init_typed_consts_helper() {
    }

    /**
     * Procedure-variable wrapper whose invoke calls the bound factory with no arguments and casts
     * the result to this class.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType {
        public CreateProcVar(Object obj, String method, Class[] args) {
            super(obj, method, args);
        }
        public CreateProcVar(TMethod tmethod) {
            super(tmethod);
        }
        public CreateProcVar() {
            super();
        }

        public final TElPGPUserAttrImageSubpacket invoke() {
            TElPGPUserAttrImageSubpacket invoke_result = null;
            Object[] arguments = new Object[0];
            invoke_result = (TElPGPUserAttrImageSubpacket)((FpcBaseProcVarType)this).invokeObjectFunc(arguments);
            return invoke_result;
        }
    }
}
