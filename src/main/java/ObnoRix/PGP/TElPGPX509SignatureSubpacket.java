/*
 * Maps a signature subpacket laid out as three header bytes followed by an encoded X.509
 * certificate to and from fields. loadFromBuffer splits the input into header bytes and
 * certificate. saveToBuffer first learns the certificate length, reports the total size when the
 * caller's space is short, and otherwise writes the header and then the certificate. assign and
 * assignTo copy between instances, and Destroy frees the owned certificate.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPX509SignatureSubpacket extends TElPGPSignatureSubpacket
{
    byte FByte1;
    byte FByte2;
    byte FByte3;
    /**
     * Owned by this subpacket: created here, filled by loadFromBuffer or assign, and freed in
     * Destroy.
     */
    TElX509Certificate FCertificate = new TElX509Certificate(null);

    byte getPacketType()
    {
        return((byte) (100));
    }

    /**
     * Needs at least 4 bytes, which is 3 header bytes plus at least one certificate byte. For Size
     * 10, bytes 0..2 become the header and bytes 3..9 (7 bytes) go to the certificate.
     */
    protected void loadFromBuffer(byte[] Buffer, int Size)
    {
        if (Size >= 4)
        {
            FByte1 = (byte) (Buffer[0] & 0xff);
            FByte2 = (byte) (Buffer[1] & 0xff);
            FByte3 = (byte) (Buffer[2] & 0xff);
            try
            {
                FCertificate.loadFromBuffer(Buffer, 3, Size - 3);
            }
            catch (Exception e)
            {
                // A certificate parse failure becomes an invalid-subpacket exception when
                // defaultExceptionHandler returns false; otherwise the original exception
                // propagates.
                if (!SBUtils.defaultExceptionHandler(e))
                {
                    throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
                }
                else
                {
                    throw e;
                }
            }
        }
        else
        {
            throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
        }
    }

    /**
     * Buffer and Size are one-slot holders. On entry Size[0] is the space offered; on return it is
     * the certificate length plus 3.
     */
    protected void saveToBuffer(byte[][] Buffer, int[] Size)
    {
        int status;
        byte[] tmpBuf = new byte[0];
        int saveSize = 0;
        try
        {
            saveSize = 0;
            {
                // The first certificate call passes size 0, and its returned saveSize is taken as
                // the certificate length. Buffer[0] is read back because the callee can swap the
                // array.
                byte[][] argcopy1 = new byte[1][];
                argcopy1[0] = Buffer[0];
                int[] argcopy2 = new int[1];
                argcopy2[0] = saveSize;
                FCertificate.saveToBuffer(argcopy1, argcopy2);
                Buffer[0] = argcopy1[0];
                saveSize = argcopy2[0];
            }
            // If the buffer is missing or too small, Size[0] still gets the required length but
            // nothing is written. For example, a 500-byte certificate with Size[0] of 100 returns
            // 503.
            if ((((Buffer[0] != null) ? Buffer[0].length : 0) == 0) || (saveSize + 3 > Size[0]))
            {
                Size[0] = saveSize + 3;
                status = 2;
                return;
            }
            Size[0] = saveSize + 3;
            Buffer[0][0] = (byte) (FByte1 & 0xff);
            Buffer[0][1] = (byte) (FByte2 & 0xff);
            Buffer[0][2] = (byte) (FByte3 & 0xff);
            // The certificate is serialized into a scratch array of exactly saveSize bytes, which
            // is then copied to offset 3, after the header.
            tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf,  new byte[saveSize], false, true);
            {
                byte[][] argcopy3 = new byte[1][];
                argcopy3[0] = tmpBuf;
                int[] argcopy4 = new int[1];
                argcopy4[0] = saveSize;
                FCertificate.saveToBuffer(argcopy3, argcopy4);
                tmpBuf = argcopy3[0];
                saveSize = argcopy4[0];
            }
            SBUtils.sbMove(tmpBuf, 0, Buffer[0], 3, saveSize);
            status = 0;
        }
        finally
        {
            // Runs on every exit, including the early size-only return, so the scratch array
            // always reaches releaseArray.
            byte[][] argcopy5 = new byte[1][];
            argcopy5[0] = tmpBuf;
            SBUtils.releaseArray(argcopy5);
            tmpBuf = argcopy5[0];
        }
    }

    public TElPGPX509SignatureSubpacket()
    {
        FByte1 = 1;
        FByte2 = 1;
        FByte3 = 4;
    }

    /**
     * Frees the certificate before the base-class teardown runs.
     */
    public void Destroy()
    {
        Object[] argcopy1 = new Object[1];
        argcopy1[0] = FCertificate;
        SBUtils.freeAndNil(argcopy1);
        FCertificate = (TElX509Certificate) argcopy1[0];
        super.Destroy();
    }

    /**
     * Accepts only another instance of this class, and checks this after the base-class assign.
     * The source certificate is cloned into this object's existing certificate rather than shared.
     */
    public void assign(TObject Source)
    {
        super.assign(Source);
        if (!(Source instanceof TElPGPX509SignatureSubpacket))
        {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }
        FByte1 = (byte) (((TElPGPX509SignatureSubpacket) Source).FByte1 & 0xff);
        FByte2 = (byte) (((TElPGPX509SignatureSubpacket) Source).FByte2 & 0xff);
        FByte3 = (byte) (((TElPGPX509SignatureSubpacket) Source).FByte3 & 0xff);
        ((TElPGPX509SignatureSubpacket) Source).FCertificate.clone(FCertificate, false);
    }

    /**
     * Delegates to Dest.assign(this), so the copy logic lives only in assign.
     */
    public void assignTo(TObject Dest)
    {
        if (!(Dest instanceof TElPGPX509SignatureSubpacket))
        {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }
        ((TElPGPX509SignatureSubpacket) Dest).assign(this);
    }

    /**
     * Returns the owned instance itself, so edits through it change this subpacket, and it is the
     * object Destroy frees.
     */
    public TElX509Certificate getCertificate()
    {
        TElX509Certificate result = null;
        result = FCertificate;
        return result;
    }

    /**
     * Target of the reflective call in create; it ignores c and always builds a plain instance.
     */
    public static TElPGPX509SignatureSubpacket create__fpcvirtualclassmethod__(Class c)
    {
        TElPGPX509SignatureSubpacket result = null;
        result = new TElPGPX509SignatureSubpacket();
        return result;
    }

    /**
     * Binds a proc var to the method named create__fpcvirtualclassmethod__ on c, copies it into
     * pv, and invokes it with no arguments.
     */
    public static TElPGPX509SignatureSubpacket create(Class c)
    {
        TElPGPX509SignatureSubpacket result = null;
        VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
        new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class }).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

    static
    {
        fpc_init_typed_consts_helper();
    }

    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
    {
        public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public VirtualClassMethodProcVar(TMethod meth)
        {
            super(meth);
        }

        public VirtualClassMethodProcVar()
        {
        }

        public final TElPGPX509SignatureSubpacket invoke()
        {
            Object[] args = new Object[0];
            return (TElPGPX509SignatureSubpacket) invokeObjectFunc(args);
        }
    }
}
