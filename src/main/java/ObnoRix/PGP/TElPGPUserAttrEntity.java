package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * User attribute packet (packet type 17): a list of subpackets, each a 1-, 2- or 5-octet length,
 * a type octet and a body. Image subpackets (type 1) that read back unchanged become
 * TElPGPUserAttrImageSubpacket; every other subpacket keeps its raw body. The length form of each
 * subpacket is kept too, so a loaded packet saves to the same bytes and its certifications still
 * verify.
 */
public class TElPGPUserAttrEntity extends TElPGPEntity {
    protected ArrayList FSubpackets;

    static {
        fpc_init_typed_consts_helper();
    }

    /**
     * Parses FBuffer into subpackets, replacing any held before. A length that runs past the end
     * of the body throws EElPGPInvalidPacketException.
     */
    @Override
    protected void bodyLoaded() {
        byte[] B = super.FBuffer;
        int sz = B == null ? 0 : B.length;
        int index = 0;
        int L = 0;
        byte lengthType = 0;
        byte[] Body = null;
        TElPGPUserAttrSubpacket Subpacket = null;
        clearSubpackets();
        while (sz > 0) {
            if ((B[index] & 0xff) < 192) {
                L = B[index] & 0xff;
                index++;
                sz--;
                lengthType = 1;
            }
            else if ((B[index] & 0xff) < 255 && sz >= 2) {
                // Two-octet length: (first - 192) * 256 + second + 192.
                L = (((B[index] & 0xff) - 192) << 8) + (B[index + 1] & 0xff) + 192;
                index += 2;
                sz -= 2;
                lengthType = 2;
            }
            else if ((B[index] & 0xff) == 255 && sz >= 5) {
                L = (B[index + 1] & 0xff) << 24 | (B[index + 2] & 0xff) << 16 | (B[index + 3] & 0xff) << 8
                        | (B[index + 4] & 0xff);
                index += 5;
                sz -= 5;
                lengthType = 5;
            }
            else {
                throw new EElPGPInvalidPacketException("Invalid PGP packet");
            }
            // L counts the type octet as well as the body.
            if (L < 1 || L > sz) {
                throw new EElPGPInvalidPacketException("Invalid PGP packet");
            }
            Body = new byte[L - 1];
            SBUtils.sbMove(B, index + 1, Body, 0, L - 1);
            Subpacket = loadSubpacket(B[index], Body);
            Subpacket.FLengthType = lengthType;
            FSubpackets.add(Subpacket);
            index += L;
            sz -= L;
        }
    }

    /**
     * Type 1 gives an image subpacket when the image class reads and writes the body unchanged;
     * anything else is kept as raw bytes.
     */
    protected final TElPGPUserAttrSubpacket loadSubpacket(byte SubpacketType, byte[] Body) {
        TElPGPUserAttrSubpacket result = null;
        TElPGPUserAttrImageSubpacket Image = null;
        if ((SubpacketType & 0xff) == 1) {
            Image = new TElPGPUserAttrImageSubpacket();
            try {
                Image.loadFromBuffer(Body, Body.length);
                if (Arrays.equals(saveSubpacketBody(Image), Body)) {
                    return Image;
                }
            }
            catch (EElPGPInvalidPacketException e) {
                // Other image versions and formats are kept raw.
            }
            Image.Free();
        }
        result = new TElPGPUserAttrRawSubpacket();
        result.loadFromBuffer(Body, Body.length);
        result.FSubpacketType = SubpacketType;
        return result;
    }

    /**
     * Runs the subpacket's two-pass saveToBuffer and returns the body bytes.
     */
    protected static byte[] saveSubpacketBody(TElPGPUserAttrSubpacket Subpacket) {
        byte[][] Buf = new byte[][] { new byte[0] };
        int[] Size = new int[] { 0 };
        Subpacket.saveToBuffer(Buf, Size);
        if (Size[0] <= 0) {
            return new byte[0];
        }
        Buf[0] = new byte[Size[0]];
        Subpacket.saveToBuffer(Buf, Size);
        return Size[0] == Buf[0].length ? Buf[0] : Arrays.copyOf(Buf[0], Size[0]);
    }

    /**
     * Only packet type 17 is accepted as a user attribute packet.
     */
    @Override
    protected boolean isValidType(byte b) {
        return (b & 0xff) == 17;
    }

    /**
     * Writes the subpackets into FInternalBuffer. A subpacket keeps the 5-octet or 2-octet length
     * form it was read with; new ones get the shortest form.
     */
    @Override
    protected void beforeSave() {
        ByteArrayOutputStream Out = new ByteArrayOutputStream();
        TElPGPUserAttrSubpacket Subpacket = null;
        byte[] Body = null;
        int L = 0;
        for (int i = 0; i <= FSubpackets.getCount() - 1; i++) {
            Subpacket = (TElPGPUserAttrSubpacket)FSubpackets.getItem(i);
            if (Subpacket == null) {
                continue;
            }
            Body = saveSubpacketBody(Subpacket);
            L = Body.length + 1;
            if (Subpacket.FLengthType == 5 || L >= 8384) {
                Out.write(255);
                Out.write((L >>> 24) & 0xff);
                Out.write((L >>> 16) & 0xff);
                Out.write((L >>> 8) & 0xff);
                Out.write(L & 0xff);
            }
            else if (L >= 192) {
                Out.write((((L - 192) >>> 8) & 0xff) + 192);
                Out.write((L - 192) & 0xff);
            }
            else {
                Out.write(L);
            }
            Out.write(Subpacket.getSubpacketType() & 0xff);
            Out.write(Body, 0, Body.length);
        }
        super.FInternalBuffer = Out.toByteArray();
    }

    public TElPGPUserAttrEntity() {
        super();
        super.FPacketType = 17;
        FSubpackets = new ArrayList();
    }

    @Override
    public void Destroy() {
        clearSubpackets();
        FSubpackets = null;
        super.Destroy();
    }

    /**
     * Frees every subpacket and empties the list.
     */
    protected final void clearSubpackets() {
        for (int i = 0; i <= FSubpackets.getCount() - 1; i++) {
            if (FSubpackets.getItem(i) != null) {
                ((TElPGPUserAttrSubpacket)FSubpackets.getItem(i)).Free();
            }
        }
        FSubpackets.clear();
    }

    /**
     * Copies the base fields, then replaces the subpackets with copies of the source's.
     */
    @Override
    public void assign(TObject Source) {
        TElPGPUserAttrSubpacket Item = null;
        TElPGPUserAttrSubpacket Copy = null;
        super.assign(Source);
        if (!(Source instanceof TElPGPUserAttrEntity)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }
        if (Source == this) {
            return;
        }
        clearSubpackets();
        ArrayList List = ((TElPGPUserAttrEntity)Source).FSubpackets;
        for (int i = 0; i <= List.getCount() - 1; i++) {
            Item = (TElPGPUserAttrSubpacket)List.getItem(i);
            if (Item == null) {
                continue;
            }
            if (Item instanceof TElPGPUserAttrRawSubpacket) {
                Copy = new TElPGPUserAttrRawSubpacket();
            }
            else if (Item instanceof TElPGPUserAttrImageSubpacket) {
                Copy = new TElPGPUserAttrImageSubpacket();
            }
            else {
                Copy = new TElPGPUserAttrSubpacket();
            }
            Copy.assign(Item);
            FSubpackets.add(Copy);
        }
    }

    @Override
    public void assignTo(TObject Dest) {
        if (!(Dest instanceof TElPGPUserAttrEntity)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }

        ((TElPGPUserAttrEntity)Dest).assign(this);
    }

    /**
     * The live list of TElPGPUserAttrSubpacket items; the entity owns and frees them.
     */
    public ArrayList getSubpackets() {
        return FSubpackets;
    }

    public static TElPGPUserAttrEntity create__fpcvirtualclassmethod__(Class AClass) {
        TElPGPUserAttrEntity result = null;
        result = new TElPGPUserAttrEntity ();
        return result;
    }

    public static TElPGPUserAttrEntity create(Class AClass) {
        TElPGPUserAttrEntity result = null;
        CreateProcVar AProc = new CreateProcVar();
        (new CreateProcVar(AClass, "create__fpcvirtualclassmethod__", new Class[] { Class.class })).fpcDeepCopy(AProc);
        result = AProc.invoke();
        return result;
    }

    public static void fpc_init_typed_consts_helper() {
    }

    private static final class CreateProcVar extends FpcBaseProcVarType {
        public CreateProcVar(Object obj, String method, Class[] args) {
            super(obj, method, args);
        }
        public CreateProcVar() {
            super();
        }

        public final TElPGPUserAttrEntity invoke() {
            TElPGPUserAttrEntity invoke_result = null;
            Object[] arguments = new Object[0];
            invoke_result = (TElPGPUserAttrEntity)((FpcBaseProcVarType)this).invokeObjectFunc(arguments);
            return invoke_result;
        }
    }

    /**
     * A subpacket kept as its raw body. It extends the image class only because
     * TElPGPUserAttr.synchronizeImages casts every subpacket to it; its image format stays 0, so it
     * is never shown as an image.
     */
    static final class TElPGPUserAttrRawSubpacket extends TElPGPUserAttrImageSubpacket {
        protected byte[] FData = new byte[0];

        @Override
        protected void loadFromBuffer(byte[] Buffer, int Size) {
            FData = new byte[Size];
            SBUtils.sbMove(Buffer, 0, FData, 0, Size);
        }

        /**
         * Two-pass: a short or empty buffer only gets the needed size.
         */
        @Override
        protected void saveToBuffer(byte[][] Buffer, int[] Size) {
            if ((Buffer[0] == null ? 0 : Buffer[0].length) < FData.length || Size[0] < FData.length) {
                Size[0] = FData.length;
                return;
            }
            SBUtils.sbMove(FData, 0, Buffer[0], 0, FData.length);
            Size[0] = FData.length;
        }

        @Override
        public void assign(TObject Source) {
            super.assign(Source);
            if (!(Source instanceof TElPGPUserAttrRawSubpacket)) {
                throw new EElPGPInvalidTypeCastException("Invalid type cast");
            }
            FData = ((TElPGPUserAttrRawSubpacket)Source).FData.clone();
        }

        /**
         * Equal when the type and the raw body match.
         */
        @Override
        public boolean compare(TElPGPUserAttrSubpacket Source) {
            return (Source instanceof TElPGPUserAttrRawSubpacket)
                    && Source.getSubpacketType() == getSubpacketType()
                    && Arrays.equals(((TElPGPUserAttrRawSubpacket)Source).FData, FData);
        }

        @Override
        public void Destroy() {
            FData = null;
            super.Destroy();
        }
    }
}
