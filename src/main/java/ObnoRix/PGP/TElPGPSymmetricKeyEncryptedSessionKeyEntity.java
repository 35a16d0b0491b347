/*
 * Reads and writes the body of a PGP packet of type 3: a version byte, a symmetric algorithm byte,
 * an S2K specifier and the encrypted key bytes that follow it. bodyLoaded parses FBuffer into the
 * fields, and beforeSave rebuilds FInternalBuffer from them in the same order. The S2K object is
 * owned by the entity: it is created with it, filled while parsing, serialized when saving, copied
 * by assign and freed by Destroy.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElPGPSymmetricKeyEncryptedSessionKeyEntity extends TElPGPEntity
{
    /**
     * Only version 4 is accepted by bodyLoaded; the constructor starts every new entity at 4.
     */
    protected byte FVersion;
    /**
     * Held as an int but saved as one byte, so only its low 8 bits survive a save and reload.
     */
    protected int FSymmetricAlgorithm;
    protected byte[] FEncryptedKey;
    protected TElPGPS2K FS2K = new TElPGPS2K();

    static
    {
        fpc_init_typed_consts_helper();
    }

    /**
     * Accepts packet type 3 only; every other value returns false.
     */
    protected boolean isValidType(byte PacketType)
    {

        boolean result = false;
        switch ((short)(PacketType & 0xFF))
        {
            case 3:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Walks FBuffer with Index as the read position and Size as the bytes left, and throws
     * EElPGPInvalidPacketException on an empty body, a version other than 4, a missing algorithm
     * byte or a bad S2K length.
     */
    protected void bodyLoaded()
    {
        int Index = 0;
        int Size = 0;
        int i = 0; Index = 0;
        Size = (FBuffer != null) ? FBuffer.length : 0;
        if (Size >= 1) {
            FVersion = (byte)((FBuffer[Index]) & 0xFF);
            Index++;
            Size--;
            if ((FVersion & 0xFF) ==4 ) {
                if (Size >= 1) {
                    FSymmetricAlgorithm = (FBuffer[Index] & 0xFF) ;
                    Index++; 
                    Size--;
                    // The result is used as the number of bytes the S2K specifier took, starting
                    // at Index.
                    int S2KSize = FS2K.load(FBuffer, Index);
                    // A negative count or one that runs past the remaining bytes rejects the
                    // packet before Index is moved.
                    if ((S2KSize < 0) || (S2KSize > Size)) {
                        throw new EElPGPInvalidPacketException("Invalid PGP packet");
                    }
                    Index+=S2KSize; 
                    Size-=S2KSize;
                    // All bytes after the S2K are the encrypted key, which may be zero length: a
                    // 20-byte body with a 10-byte S2K leaves Index at 12 and an 8-byte key.
                    FEncryptedKey = new  byte[Size];
                    SBUtils.sbMove(FBuffer, Index, FEncryptedKey, 0, Size);
                } else {
                    throw new EElPGPInvalidPacketException("Invalid PGP packet");
                }
            } else {
                throw new EElPGPInvalidPacketException("Unknown PGP packet version");
            }
        } else {
            throw new EElPGPInvalidPacketException("Invalid PGP packet");

        }
    }

    /**
     * The layout matches what bodyLoaded reads; with a 10-byte S2K and an 8-byte key the buffer is
     * 20 bytes, with the S2K at offset 2 and the key at offset 12.
     */
    protected void beforeSave()
    {
        byte[] S2KBuf = new byte[0];   int SizeS2K = 0;  int SizeEK = 0; 
        try {
            S2KBuf = FS2K.write();
            SizeS2K = (S2KBuf != null) ? S2KBuf.length : 0;
            // A null key counts as zero bytes, giving a body with no key part.
            SizeEK = (FEncryptedKey != null) ? FEncryptedKey.length : 0;
            FInternalBuffer = new byte[SizeS2K + 2 + SizeEK];
            FInternalBuffer[0] = (byte)(FVersion & 0xFF);
            FInternalBuffer[1] = (byte)(FSymmetricAlgorithm & 0xFF);
            SBUtils.sbMove(S2KBuf, 0, FInternalBuffer, 2, SizeS2K);
            SBUtils.sbMove(FEncryptedKey, 0, FInternalBuffer, 2 + SizeS2K, SizeEK);
        } finally {
            // Runs even when writing fails, so the temporary S2K bytes are always handed to
            // releaseArray; the one-element array lets the helper replace the reference.
            byte[][] S2KBufRef = new byte[][] { S2KBuf };
            SBUtils.releaseArray(S2KBufRef);
            S2KBuf = S2KBufRef[0];
        }
    }

    public final void setEncryptedKey(byte[] EncKey)
    {
        FEncryptedKey = SBUtils.cloneArray(EncKey );
    }

    public TElPGPSymmetricKeyEncryptedSessionKeyEntity()
    {
        super();
        this.FPacketType = 3;
        // Starting at version 4 lets a new entity, once saved, pass the version check in
        // bodyLoaded.
        this.FVersion = 4;
    }

    /**
     * The S2K and the key are released before the base class is destroyed; each helper gets a
     * one-element array and its result is written back to the field.
     */
    public void Destroy()
    {
        Object[] S2KRef = new Object[] { FS2K };
        SBUtils.freeAndNil(S2KRef);
        FS2K = (TElPGPS2K)S2KRef[0];
        byte[][] EncryptedKeyRef = new byte[][] { FEncryptedKey };
        SBUtils.releaseArray(EncryptedKeyRef);
        FEncryptedKey = EncryptedKeyRef[0];
        super.Destroy();
    }

    /**
     * The base class copies its part first; the type check comes after that call.
     */
    public void assign(org.freepascal.rtl.TObject Source)
    {
        super.assign(Source);
        if (!(Source instanceof TElPGPSymmetricKeyEncryptedSessionKeyEntity)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }

        FVersion = (byte)((((TElPGPSymmetricKeyEncryptedSessionKeyEntity)Source).FVersion) & 0xFF);
        FSymmetricAlgorithm = ((TElPGPSymmetricKeyEncryptedSessionKeyEntity)Source).FSymmetricAlgorithm; 
        // A null key on the source becomes a zero-length array here, not null.
        FEncryptedKey = new byte[(((TElPGPSymmetricKeyEncryptedSessionKeyEntity)Source).FEncryptedKey != null) ? ((TElPGPSymmetricKeyEncryptedSessionKeyEntity)Source).FEncryptedKey.length : 0];
        SBUtils.sbMove(((TElPGPSymmetricKeyEncryptedSessionKeyEntity)Source).FEncryptedKey, 0, FEncryptedKey, 0, (FEncryptedKey != null) ? FEncryptedKey.length : 0);
        FBuffer = new byte[(((TElPGPSymmetricKeyEncryptedSessionKeyEntity)Source).FBuffer != null) ? ((TElPGPSymmetricKeyEncryptedSessionKeyEntity)Source).FBuffer.length : 0];
        SBUtils.sbMove(((TElPGPSymmetricKeyEncryptedSessionKeyEntity)Source).FBuffer, 0, FBuffer, 0, (FBuffer != null) ? FBuffer.length : 0);
        // The S2K is copied into this entity's own S2K object instead of sharing the source's.
        FS2K.assign(((TElPGPSymmetricKeyEncryptedSessionKeyEntity)Source).FS2K);
    }

    /**
     * Copies by calling assign on the destination with this entity as source.
     */
    public void assignTo(org.freepascal.rtl.TObject Dest)
    {
        if (!(Dest instanceof TElPGPSymmetricKeyEncryptedSessionKeyEntity)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }

        ((TElPGPSymmetricKeyEncryptedSessionKeyEntity)Dest).assign(this);
    }

    public int getSymmetricAlgorithm()
    {
        int result = 0;
        result = FSymmetricAlgorithm;
        return result;
    }

    public void setSymmetricAlgorithm(int newValue)
    {
        FSymmetricAlgorithm = newValue;
    }

    /**
     * Returns the stored array itself, so changes made by the caller reach this entity.
     */
    public byte[] getEncryptedKey()
    {
        byte[] result = new byte[0];
        result = FEncryptedKey;
        return result;
    }

    public TElPGPS2K getS2K()
    {
        TElPGPS2K result = null;
        result = FS2K;
        return result;
    }

    /**
     * Ignores its class argument and returns a new instance of this class.
     */
    static public TElPGPSymmetricKeyEncryptedSessionKeyEntity create__fpcvirtualclassmethod__(java.lang.Class c) 
    {
        Object o = null;
        TElPGPSymmetricKeyEncryptedSessionKeyEntity result = new TElPGPSymmetricKeyEncryptedSessionKeyEntity();
        return result;
    }

    static public TElPGPSymmetricKeyEncryptedSessionKeyEntity create(java.lang.Class c) 
    {
        VirtualClassMethodPv pv = new VirtualClassMethodPv();
        Object o = null;
        // Resolves create__fpcvirtualclassmethod__ on the given class by reflection
        (new VirtualClassMethodPv(c,"create__fpcvirtualclassmethod__",new Class[]{java.lang.Class.class})).fpcDeepCopy(pv);
        TElPGPSymmetricKeyEncryptedSessionKeyEntity result = pv.invoke();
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

        public final TElPGPSymmetricKeyEncryptedSessionKeyEntity invoke()
        {
            TElPGPSymmetricKeyEncryptedSessionKeyEntity result = null;
            Object[] args = new Object[0];
            result = (TElPGPSymmetricKeyEncryptedSessionKeyEntity)invokeObjectFunc(args);
            return result;
        }
    }

}
