/*
 * Holds a PGP signature subpacket of type 31, made of a public key algorithm byte, a hash
 * algorithm byte and a hash value. loadFromBuffer splits a raw body into these three parts, and
 * saveToBuffer writes them back in the same order. saveToBuffer also works as a size query: when
 * the caller's buffer is empty or too small it only reports the size it needs, so callers can ask
 * first and then pass a large enough buffer.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElPGPTargetSignatureSubpacket extends TElPGPSignatureSubpacket
{
    byte FPublicKeyAlgorithm;
    byte FHashAlgorithm;
    /**
     * Holds every body byte after the first two; it may be zero length.
     */
    byte[] FHash;

    static
    {
        fpc_init_typed_consts_helper();
    }

    /**
     * Every instance reports subpacket type 31.
     */
    byte getPacketType()
    {
        short result = 0;
        result = 31;
        return (byte)result;
    }

    /**
     * Uses Size and not Buffer.length as the body length: a Size of 34 gives a 32-byte hash, and a
     * Size below 2 throws EElPGPInvalidSignatureSubpacketException.
     */
    protected void loadFromBuffer(byte[] Buffer, int Size)
    {
        if (Size >= 2) {
            FPublicKeyAlgorithm = (byte)((Buffer[0]) & 0xFF);
            FHashAlgorithm = (byte)((Buffer[1]) & 0xFF);
            FHash = new byte[Size - 2];
            SBUtils.sbMove(Buffer, 2, FHash, 0, Size - 2);
        } else {
            throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
        }
    }

    /**
     * Size[0] carries the space the caller has going in and the bytes needed or written coming
     * out; with a 32-byte hash the result is 34.
     */
    protected void saveToBuffer(byte[][] Buffer, int[] Size)
    {
        int ResSize = 0;
        ResSize = ((FHash != null) ? FHash.length : 0) + 2;
        // An empty buffer or one too small leaves the buffer untouched and only reports the size
        // needed.
        if (((Buffer[0] != null) ? Buffer[0].length : 0) == 0 || (Size[0] < ResSize)) {
            Size[0] = ResSize;
        } else {
            Buffer[0][0] = (byte)(FPublicKeyAlgorithm & 0xFF);
            Buffer[0][1] = (byte)(FHashAlgorithm & 0xFF);
            SBUtils.sbMove(FHash, 0, Buffer[0], 2, ResSize - 2);
            // The size reported is the bytes written, even when the caller's buffer is larger.
            Size[0] = ResSize;
        }
    }

    public final void setHash(byte[] HashValue)
    {
        FHash = SBUtils.cloneArray(HashValue );
    }

    /**
     * The hash array is released before the base class is destroyed, and the helper's result is
     * written back to the field.
     */
    public void Destroy()
    {
        byte[][] HashRef = new byte[][] { FHash };
        SBUtils.releaseArray(HashRef);
        FHash = HashRef[0];
        super.Destroy();
    }

    /**
     * The base class copies its part first; the type check comes after that call.
     */
    public void assign(org.freepascal.rtl.TObject Source)
    {
        super.assign(Source);
        if (!(Source instanceof TElPGPTargetSignatureSubpacket)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }
        FPublicKeyAlgorithm = (byte)((((TElPGPTargetSignatureSubpacket)Source).FPublicKeyAlgorithm) & 0xFF);
        FHashAlgorithm = (byte)((((TElPGPTargetSignatureSubpacket)Source).FHashAlgorithm) & 0xFF);
        FHash = SBStrUtils.copy(((TElPGPTargetSignatureSubpacket)Source).FHash);
    }

    public void assignTo(org.freepascal.rtl.TObject Dest)
    {
        if (!(Dest instanceof TElPGPTargetSignatureSubpacket)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }
        ((TElPGPTargetSignatureSubpacket)Dest).assign(this);
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getHash()
    {
        byte[] result = new byte[0];
        result = FHash;
        return result;
    }

    /**
     * The mask and casts give back the stored byte unchanged; the same holds for the other
     * algorithm accessors.
     */
    public byte getPublicKeyAlgorithm()
    {
        short result = 0;
        result = (short)(FPublicKeyAlgorithm & 0xFF);
        return (byte)result;
    }

    public void setPublicKeyAlgorithm(byte b)
    {
        short newValue = (short)(b & 0xFF);
        FPublicKeyAlgorithm = (byte)newValue;
    }

    public byte getHashAlgorithm()
    {
        short result = 0;
        result = (short)(FHashAlgorithm & 0xFF);
        return (byte)result;
    }

    public void setHashAlgorithm(byte b)
    {
        short newValue = (short)(b & 0xFF);
        FHashAlgorithm = (byte)newValue;
    }

    /**
     * Ignores its class argument and returns a new instance of this class.
     */
    static public TElPGPTargetSignatureSubpacket create__fpcvirtualclassmethod__(java.lang.Class c) 
    {
        Object o = null;
        TElPGPTargetSignatureSubpacket result = new TElPGPTargetSignatureSubpacket();
        return result;
    }

    static public TElPGPTargetSignatureSubpacket create(java.lang.Class c) 
    {
        VirtualClassMethodPv pv = new VirtualClassMethodPv();
        Object o = null;
        // Resolves create__fpcvirtualclassmethod__ on the given class by reflection
        (new VirtualClassMethodPv(c,"create__fpcvirtualclassmethod__",new Class[]{java.lang.Class.class})).fpcDeepCopy(pv);
        TElPGPTargetSignatureSubpacket result = pv.invoke();
        return result;
    }

    static public void fpc_init_typed_consts_helper()
    {
    }

    private static final class VirtualClassMethodPv extends FpcBaseProcVarType
    {
        public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public VirtualClassMethodPv(TMethod meth)
        {
            super(meth);
        }

        public VirtualClassMethodPv()
        {
            super();
        }

        public final TElPGPTargetSignatureSubpacket invoke()
        {
            TElPGPTargetSignatureSubpacket result = null;
            Object[] args = new Object[0];
            result = (TElPGPTargetSignatureSubpacket)invokeObjectFunc(args);
            return result;
        }
    }

}
