/*
 * Holds a public-key packet (type 6 or, for subkeys, 14) and converts between its body bytes and
 * typed fields. bodyLoaded walks FBuffer through loadPublicKeyFields with a shared index and
 * remaining-size counter, and rejects leftover bytes. beforeSave calls savePublicKeyFields, which
 * rebuilds FInternalBuffer from the same fields. Key numbers live in the six-slot FKeyMaterial
 * array, whose slots mean different things per algorithm; the typed getters and setters are views
 * onto those slots. The version byte selects the layout: versions 2 and 3 carry a two-byte expiry
 * and accept only algorithm 1, and version 4 has no expiry and accepts more algorithms.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * The fields are filled by loadPublicKeyFields or by the setters, and read back by
 * savePublicKeyFields. Packet type 6 is used for a primary key and 14 for a subkey.
 */
public class TElPGPPublicKeyEntity extends TElPGPEntity
{
    /**
     * Selects the layout in both parsing and saving. Only 2, 3 and 4 are handled; parsing throws
     * on any other value, and saving leaves FInternalBuffer as it was.
     */
    protected int FVersion;
    protected Date FTimestamp;
    /**
     * Raw 32-bit value read from the packet. While it is nonzero, saving writes it back as is and
     * ignores FTimestamp, so a loaded key keeps its original bytes.
     */
    protected int FOrigTimestamp;
    /**
     * Two-byte value that is read and written only in the version 2 and 3 layouts; version 4
     * packets neither set nor emit it.
     */
    protected int FExpires;
    protected byte FPublicKeyAlgorithm;
    /**
     * Curve OID bytes, without their length prefix, for algorithms 18 and 19. Starts as
     * SBUtils.emptyArray() so saving a new key still has a defined length.
     */
    protected byte[] FCurveOID;
    /**
     * Written only as part of the four-byte KDF block for algorithm 18. The constructors default
     * it, and the KEK field below, to fixed values.
     */
    protected byte FKDFHashAlgorithm;
    protected byte FKEKSymmetricAlgorithm;
    //fields below are public key mpis
    protected byte[][] FKeyMaterial;
    /**
     * Slots for algorithm 17 are 0 prime, 1 group order, 2 generator and 3 public value, the order
     * in which they are parsed and saved. The getter returns the stored array itself, so changes
     * made through it reach the entity.
     */
    public final byte[] getDSAPublicGroupGenerator()
    {
        byte[] result = new byte[0];
        result = this.FKeyMaterial[2];
        return result;
    }

    public final byte[] getDSAPublicGroupOrder()
    {
        byte[] result = new byte[0];
        result = this.FKeyMaterial[1];
        return result;
    }

    public final byte[] getDSAPublicKeyValue()
    {
        byte[] result = new byte[0];
        result = this.FKeyMaterial[3];
        return result;
    }

    public final byte[] getDSAPublicPrime()
    {
        byte[] result = new byte[0];
        result = this.FKeyMaterial[0];
        return result;
    }

    /**
     * ElGamal (algorithms 16 and 20) uses slots 0 prime, 1 generator and 2 public value. These
     * overlap the DSA and RSA slots, so the getter returns whatever was last put in that slot.
     */
    public final byte[] getElGamalGroupGenerator()
    {
        byte[] result = new byte[0];
        result = this.FKeyMaterial[1];
        return result;
    }

    public final byte[] getElGamalPrime()
    {
        byte[] result = new byte[0];
        result = this.FKeyMaterial[0];
        return result;
    }

    public final byte[] getElGamalPublicKeyValue()
    {
        byte[] result = new byte[0];
        result = this.FKeyMaterial[2];
        return result;
    }

    /**
     * RSA (algorithms 1 to 3) uses slot 0 for the modulus and slot 1 for the exponent.
     */
    public final byte[] getRSAPublicExponent()
    {
        byte[] result = new byte[0];
        result = this.FKeyMaterial[1];
        return result;
    }

    public final byte[] getRSAPublicModulus()
    {
        byte[] result = new byte[0];
        result = this.FKeyMaterial[0];
        return result;
    }

    /**
     * The curve algorithms keep their single public value in slot 0, the same slot as the RSA
     * modulus and the DSA and ElGamal prime.
     */
    public final byte[] getECPublicKey()
    {
        byte[] result = new byte[0];
        result = this.FKeyMaterial[0];
        return result;
    }

    /**
     * Each setter stores the SBUtils.cloneArray result in the slot its matching getter reads.
     * Because the slots are shared, setRSAPublicModulus and setDSAPublicPrime both write slot 0,
     * so the last call wins.
     */
    public final void setDSAPublicGroupGenerator(byte[] Value)
    {
        byte[] copy;
        copy = SBUtils.cloneArray(Value);
        this.FKeyMaterial[2] = copy;
    }

    public final void setDSAPublicGroupOrder(byte[] Value)
    {
        byte[] copy;
        copy = SBUtils.cloneArray(Value);
        this.FKeyMaterial[1] = copy;
    }

    public final void setDSAPublicKeyValue(byte[] Value)
    {
        byte[] copy;
        copy = SBUtils.cloneArray(Value);
        this.FKeyMaterial[3] = copy;
    }

    public final void setDSAPublicPrime(byte[] Value)
    {
        byte[] copy;
        copy = SBUtils.cloneArray(Value);
        this.FKeyMaterial[0] = copy;
    }

    public final void setElGamalGroupGenerator(byte[] Value)
    {
        byte[] copy;
        copy = SBUtils.cloneArray(Value);
        this.FKeyMaterial[1] = copy;
    }

    public final void setElGamalPrime(byte[] Value)
    {
        byte[] copy;
        copy = SBUtils.cloneArray(Value);
        this.FKeyMaterial[0] = copy;
    }

    public final void setElGamalPublicKeyValue(byte[] Value)
    {
        byte[] copy;
        copy = SBUtils.cloneArray(Value);
        this.FKeyMaterial[2] = copy;
    }

    public final void setRSAPublicExponent(byte[] Value)
    {
        byte[] copy;
        copy = SBUtils.cloneArray(Value);
        this.FKeyMaterial[1] = copy;
    }

    public final void setRSAPublicModulus(byte[] Value)
    {
        byte[] copy;
        copy = SBUtils.cloneArray(Value);
        this.FKeyMaterial[0] = copy;
    }

    public final void setECPublicKey(byte[] Value)
    {
        byte[] copy;
        copy = SBUtils.cloneArray(Value);
        this.FKeyMaterial[0] = copy;
    }

    /**
     * Parses the packet body after it is read. Any byte left over after the key fields counts as a
     * malformed packet.
     */
    @Override
    protected void bodyLoaded()
    {
        int Index = 0;
        int Size = 0;
        byte[] buffer;
        buffer = this.FBuffer;
        // A null buffer is treated as zero bytes. loadPublicKeyFields then throws on the missing
        // version byte.
        Size = ((buffer != null) ? buffer.length : 0);
        Index = 0;
        // One-element arrays let loadPublicKeyFields advance the position and shrink the remaining
        // count in place; the updated values are read back below.
        int[] indexRef = new int[1];
        indexRef[0] = Index;
        int[] sizeRef = new int[1];
        sizeRef[0] = Size;
        loadPublicKeyFields(indexRef, sizeRef);
        Index = indexRef[0];
        Size = sizeRef[0];
        // For example, a 20-byte body whose fields take 18 bytes leaves Size at 2 and is rejected.
        if (Size > 0)
        {
            throw new EElPGPException("Invalid PGP packet");
        }
    }

    /**
     * Runs before the entity is written, so FInternalBuffer always reflects the current fields.
     */
    @Override
    protected void beforeSave()
    {
        savePublicKeyFields();
    }

    /**
     * Rebuilds FInternalBuffer from the fields: a fixed header, then each key material slot
     * appended in slot order with no separator. Slot bytes are copied exactly as
     * loadPublicKeyFields captured them, so a loaded key saves back unchanged. A null slot adds
     * zero bytes.
     */
    protected final void savePublicKeyFields()
    {
        int timestamp = 0;
        int size = 0;
        int mpiLen = 0;
        switch (this.FVersion)
        {
            // The version 2 and 3 header is 8 bytes: version, 4-byte timestamp, 2-byte expiry and
            // the algorithm byte. Slots 0 and 1 follow whatever the algorithm byte says, which
            // matches the parser accepting only algorithm 1 here.
            case 3:
            case 2:

                this.FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(this.FInternalBuffer, new byte[8], false, true);
                this.FInternalBuffer[0] = (byte)(this.FVersion & 0xff);
                // Flipping the sign bit makes this an unsigned "<= 0" test, true only for zero.
                // For 0, 0 ^ 0x80000000 equals Integer.MIN_VALUE, so FTimestamp is converted; for
                // 5 the result is MIN_VALUE + 5, so 5 is kept.
                if ((this.FOrigTimestamp ^ 0x80000000) <= Integer.MIN_VALUE)
                {
                    timestamp = SBPGPUtils.dateTimeToTimestamp(this.FTimestamp);
                }
                else
                {
                    timestamp = this.FOrigTimestamp;
                }

                // The timestamp is written big-endian: 0x5F3E2A10 becomes bytes 5F, 3E, 2A, 10 at
                // offsets 1 to 4.
                this.FInternalBuffer[1] = (byte)((timestamp >>> 24 >>> 0) & 0xff);
                this.FInternalBuffer[2] = (byte)((((timestamp >>> 16 >>> 0) & 0xff)) & 0xff);
                this.FInternalBuffer[3] = (byte)((((timestamp >>> 8 >>> 0) & 0xff)) & 0xff);
                this.FInternalBuffer[4] = (byte)((((timestamp >>> 0 >>> 0) & 0xff)) & 0xff);
                // Only the low 16 bits of FExpires are kept, high byte first. 0x0102 becomes 01,
                // 02, and 0x10000 would be written as 00, 00.
                this.FInternalBuffer[5] = (byte)(((this.FExpires >>> 8 >>> 0) & 0xff));
                this.FInternalBuffer[6] = (byte)(((((this.FExpires >>> 0 >>> 0) & 0xff)) & 0xff));
                this.FInternalBuffer[7] = (byte)((this.FPublicKeyAlgorithm & 0xff));
                size = 8;
                //** Algorithm-Specific Fields for RSA Public Keys:
                //**a multiprecision integer of the RSA public modulus *n*
                //**a multiprecision integer of the RSA public encryption exponent *e*
                mpiLen = (this.FKeyMaterial[0] != null) ? this.FKeyMaterial[0].length : 0;
                // The buffer is grown to size + mpiLen and the slot is copied at offset size, so
                // each field lands right after the previous one.
                this.FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(this.FInternalBuffer, new byte[size + mpiLen], false, true);
                SBUtils.sbMove(this.FKeyMaterial[0], 0, this.FInternalBuffer, size, mpiLen);
                size = (size + mpiLen);
                mpiLen = (this.FKeyMaterial[1] != null) ? this.FKeyMaterial[1].length : 0;
                this.FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(this.FInternalBuffer, new byte[size + mpiLen], false, true);
                SBUtils.sbMove(this.FKeyMaterial[1], 0, this.FInternalBuffer, size, mpiLen);

                break;
            // The version 4 header is 6 bytes (version, timestamp, algorithm) with no expiry.
            // Algorithms not listed below produce just this header.
            case 4:

                this.FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(this.FInternalBuffer, new byte[6], false, true);
                this.FInternalBuffer[0] = (byte)((this.FVersion & 0xff));

                if ((this.FOrigTimestamp ^ 0x80000000) <= Integer.MIN_VALUE)
                    timestamp = SBPGPUtils.dateTimeToTimestamp(this.FTimestamp);
                else
                    timestamp = this.FOrigTimestamp;

                this.FInternalBuffer[1] = (byte)(((timestamp >>> 24 >>> 0) & 0xff));
                this.FInternalBuffer[2] = (byte)(((((timestamp >>> 16 >>> 0) & 0xff)) & 0xff));
                this.FInternalBuffer[3] = (byte)(((((timestamp >>> 8 >>> 0) & 0xff)) & 0xff));
                this.FInternalBuffer[4] = (byte)(((((timestamp >>> 0 >>> 0) & 0xff)) & 0xff));
                this.FInternalBuffer[5] = (byte)((this.FPublicKeyAlgorithm & 0xff));
                size = 6;

                // The slot count per algorithm mirrors loadPublicKeyFields: 2 for RSA, 3 for
                // ElGamal, 4 for DSA, and a length-prefixed OID plus slot 0 for 18 and 19.
                switch (this.FPublicKeyAlgorithm & 0xff)
                {
                    case 1:
                    case 2:
                    case 3:  //rsa
                        mpiLen = (FKeyMaterial[0] != null) ? FKeyMaterial[0].length : 0;
                        this.FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(this.FInternalBuffer, new byte[size + mpiLen], false, true);
                        SBUtils.sbMove(this.FKeyMaterial[0], 0, this.FInternalBuffer, size, mpiLen);
                        size = (size + mpiLen);
                        mpiLen = (this.FKeyMaterial[1] != null) ? this.FKeyMaterial[1].length : 0;
                        this.FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(this.FInternalBuffer, new byte[size + mpiLen], false, true);
                        SBUtils.sbMove(this.FKeyMaterial[1], 0, this.FInternalBuffer, size, mpiLen);
                        break;
                    case 16:
                    case 20:  //elgamal
                        //[MPI prime p
                        //MPI group generator g
                        //MPI public key value g^x ]

                        mpiLen = (FKeyMaterial[0] != null) ? FKeyMaterial[0].length : 0;
                        FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInternalBuffer, new byte[size + mpiLen], false, true);
                        SBUtils.sbMove(FKeyMaterial[0], 0, FInternalBuffer, size, mpiLen);
                        size = (size + mpiLen);
                        mpiLen = (FKeyMaterial[1] != null) ? FKeyMaterial[1].length : 0;
                        FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInternalBuffer, new byte[size + mpiLen], false, true);
                        SBUtils.sbMove(FKeyMaterial[1], 0, FInternalBuffer, size, mpiLen);
                        size = (size + mpiLen);
                        mpiLen = (FKeyMaterial[2] != null) ? FKeyMaterial[2].length : 0;
                        FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInternalBuffer, new byte[size + mpiLen], false, true);
                        SBUtils.sbMove(FKeyMaterial[2], 0, FInternalBuffer, size, mpiLen);
                        break;
                    case 17:  //dsa
                        mpiLen = (FKeyMaterial[0] != null) ? FKeyMaterial[0].length : 0;
                        this.FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(this.FInternalBuffer, new byte[size + mpiLen], false, true);
                        SBUtils.sbMove(this.FKeyMaterial[0], 0, this.FInternalBuffer, size, mpiLen);
                        size = (size + mpiLen);
                        mpiLen = (FKeyMaterial[1] != null) ? FKeyMaterial[1].length : 0;
                        FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInternalBuffer, new byte[size + mpiLen], false, true);
                        SBUtils.sbMove(FKeyMaterial[1], 0, FInternalBuffer, size, mpiLen);
                        size = (size + mpiLen);
                        mpiLen = (FKeyMaterial[2] != null) ? FKeyMaterial[2].length : 0;
                        FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInternalBuffer, new byte[size + mpiLen], false, true);
                        SBUtils.sbMove(FKeyMaterial[2], 0, FInternalBuffer, size, mpiLen);
                        size = (size + mpiLen);
                        mpiLen = (FKeyMaterial[3] != null) ? FKeyMaterial[3].length : 0;
                        FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInternalBuffer, new byte[size + mpiLen], false, true);
                        SBUtils.sbMove(FKeyMaterial[3], 0, FInternalBuffer, size, mpiLen);
                        break;
                    // The OID is written with a one-byte length. The length is masked to 8 bits,
                    // so an OID of 300 bytes would get a length byte of 44 while all 300 bytes are
                    // still copied.
                    case 18:
                    case 19:
                        // OID length, OID octets, then the public key MPI
                        mpiLen = FCurveOID != null ? FCurveOID.length : 0;
                        FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInternalBuffer, new byte[size + 1 + mpiLen], false, true);
                        // For a 9-byte OID the buffer receives 09 and the nine bytes, and size
                        // advances by 10 before slot 0 is appended.
                        FInternalBuffer[size] = (byte)(mpiLen & 0xff);
                        SBUtils.sbMove(FCurveOID, 0, FInternalBuffer, size + 1, mpiLen);
                        size = (size + 1 + mpiLen);
                        mpiLen = (FKeyMaterial[0] != null) ? FKeyMaterial[0].length : 0;
                        FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInternalBuffer, new byte[size + mpiLen], false, true);
                        SBUtils.sbMove(FKeyMaterial[0], 0, FInternalBuffer, size, mpiLen);
                        size = (size + mpiLen);
                        // Only algorithm 18 gets the four trailing KDF bytes. The parser also
                        // reads them only for 18 and requires the first two to be 3 and 1, which
                        // are written here.
                        if ((this.FPublicKeyAlgorithm & 0xff) == 18)
                        {
                            // KDF parameters
                            FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInternalBuffer, new byte[size + 4], false, true);
                            FInternalBuffer[size] = (byte)3;
                            FInternalBuffer[size + 1] = (byte)1;
                            FInternalBuffer[size + 2] = (byte)(((FKDFHashAlgorithm & 0xff)) & 0xff);
                            FInternalBuffer[size + 3] = (byte)(((FKEKSymmetricAlgorithm & 0xff)) & 0xff);
                        }
                        break;
                }

                break;
        }

    }

    /**
     * Accepts packet types 6 and 14, the two values the constructors and assignFromSecret assign;
     * every other type is rejected.
     */
    @Override
    protected boolean isValidType(byte b)
    {
        short PacketType = (short)(b & 0xff);
        boolean result = false;
        switch (PacketType)
        {
            case 6:
            case 14:
                result = true;
                break;
            default:
                result = false;
        }

        return result;
    }

    /**
     * Reads the version-specific key fields starting at Index[0] within Size[0] bytes. On return
     * Index[0] points past the last consumed byte and Size[0] holds what is left. Every path
     * either returns after a complete set of fields or throws, so callers never see a partly
     * filled entity without an exception.
     */
    protected void loadPublicKeyFields(int[] Index, int[] Size)
    {
        int mpiLen = 0;
        // An empty body cannot supply a version byte and is rejected at once.
        if (Size[0] >= 1)
        {
            this.FVersion = (this.FBuffer[Index[0]] & 0xff);
            Size[0]--;
            Index[0]++;
        }
        else
        {
            throw new EElPGPInvalidPacketException("Invalid PGP packet");
        }

        switch (this.FVersion)
        {
            case 3:
            case 2:

                if (Size[0] >= 4)
                {
                    // The timestamp is assembled big-endian from the next four bytes, so 5F 3E 2A
                    // 10 gives 0x5F3E2A10. The raw value is kept in FOrigTimestamp so saving can
                    // reproduce it.
                    this.FOrigTimestamp = ((this.FBuffer[Index[0] + 1] & 0xff) << 16) | ((this.FBuffer[Index[0]] & 0xff) << 24) | ((this.FBuffer[Index[0] + 2] & 0xff) << 8) | (this.FBuffer[Index[0] + 3] & 0xff);
                    FTimestamp = SBPGPUtils.timestampToDateTime(this.FOrigTimestamp);
                    Index[0] += 4;
                    Size[0] -= 4;
                    if (Size[0] >= 2)
                    {
                        // A big-endian 16-bit expiry, so bytes 01 02 give 258.
                        this.FExpires = ((this.FBuffer[Index[0] + 1] & 0xff)) | (((this.FBuffer[Index[0]] & 0xff)) << 8);
                        Index[0] += 2;
                        Size[0] -= 2;
                        if (Size[0] >= 1)
                        {
                            this.FPublicKeyAlgorithm = (byte)((this.FBuffer[Index[0]] & 0xff));
                            // Only algorithm 1 is accepted for these versions. The algorithm byte
                            // is consumed only on this path, since any other value throws.
                            if ((this.FPublicKeyAlgorithm & 0xff) == 1)
                            {
                                Index[0]++;
                                Size[0]--;
                                // mpIntSize gives the byte length of the MPI at the current
                                // position, and exactly that many bytes are copied into the slot
                                // and skipped.
                                mpiLen = SBPGPUtils.mpIntSize(this.FBuffer, Index[0], Size[0]);
                                this.FKeyMaterial[0] = (byte[])system.fpc_setlength_dynarr_generic(this.FKeyMaterial[0], new byte[mpiLen], false, true);
                                SBUtils.sbMove(this.FBuffer, Index[0], this.FKeyMaterial[0], 0, mpiLen);
                                Index[0] += mpiLen;
                                Size[0] -= mpiLen;
                                mpiLen = SBPGPUtils.mpIntSize(this.FBuffer, Index[0], Size[0]);
                                this.FKeyMaterial[1] = (byte[])system.fpc_setlength_dynarr_generic(this.FKeyMaterial[1], new byte[mpiLen], false, true);
                                SBUtils.sbMove(this.FBuffer, Index[0], this.FKeyMaterial[1], 0, mpiLen);
                                Index[0] += mpiLen;
                                Size[0] -= mpiLen;
                            }
                            else
                            {
                                throw new EElPGPInvalidKeyException("Unknown Public Key algorithm");
                            }

                            return;
                        }

                    }

                }

                // Reached only when the header is too short for the timestamp, expiry or algorithm
                // byte; falls through to the final throw.
                break;
            case 4:
                if (Size[0] >= 4)
                {
                    this.FOrigTimestamp = ((this.FBuffer[Index[0] + 1] & 0xff) << 16) | ((this.FBuffer[Index[0]] & 0xff) << 24) | ((this.FBuffer[Index[0] + 2] & 0xff) << 8) | (this.FBuffer[Index[0] + 3] & 0xff);
                    FTimestamp = SBPGPUtils.timestampToDateTime(this.FOrigTimestamp);
                    Index[0] += 4;
                    Size[0] -= 4;
                    if (Size[0] >= 1)
                    {
                        this.FPublicKeyAlgorithm = (byte)((this.FBuffer[Index[0]] & 0xff));
                        Index[0]++;
                        Size[0]--;

                        // Each supported algorithm returns as soon as its last MPI is consumed.
                        // Leftover bytes are not an error here but are caught by bodyLoaded.
                        switch (this.FPublicKeyAlgorithm & 0xff)
                        {
                            case 1:
                            case 2:
                            case 3:  //rsa
                                mpiLen = SBPGPUtils.mpIntSize(this.FBuffer, Index[0], Size[0]);
                                this.FKeyMaterial[0] = (byte[])system.fpc_setlength_dynarr_generic(this.FKeyMaterial[0], new byte[mpiLen], false, true);
                                SBUtils.sbMove(this.FBuffer, Index[0], this.FKeyMaterial[0], 0, mpiLen);
                                Index[0] += mpiLen;
                                Size[0] -= mpiLen;
                                mpiLen = SBPGPUtils.mpIntSize(this.FBuffer, Index[0], Size[0]);
                                this.FKeyMaterial[1] = (byte[])system.fpc_setlength_dynarr_generic(this.FKeyMaterial[1], new byte[mpiLen], false, true);
                                SBUtils.sbMove(this.FBuffer, Index[0], this.FKeyMaterial[1], 0, mpiLen);
                                Index[0] += mpiLen;
                                Size[0] -= mpiLen;
                                return;
                            case 16:
                            case 20:  //elgamal
                                mpiLen = SBPGPUtils.mpIntSize(this.FBuffer, Index[0], Size[0]);
                                this.FKeyMaterial[0] = (byte[])system.fpc_setlength_dynarr_generic(this.FKeyMaterial[0], new byte[mpiLen], false, true);
                                SBUtils.sbMove(this.FBuffer, Index[0], this.FKeyMaterial[0], 0, mpiLen);
                                Index[0] += mpiLen;
                                Size[0] -= mpiLen;
                                mpiLen = SBPGPUtils.mpIntSize(this.FBuffer, Index[0], Size[0]);
                                this.FKeyMaterial[1] = (byte[])system.fpc_setlength_dynarr_generic(this.FKeyMaterial[1], new byte[mpiLen], false, true);
                                SBUtils.sbMove(this.FBuffer, Index[0], this.FKeyMaterial[1], 0, mpiLen);
                                Index[0] += mpiLen;
                                Size[0] -= mpiLen;
                                mpiLen = SBPGPUtils.mpIntSize(this.FBuffer, Index[0], Size[0]);
                                this.FKeyMaterial[2] = (byte[])system.fpc_setlength_dynarr_generic(this.FKeyMaterial[2], new byte[mpiLen], false, true);
                                SBUtils.sbMove(this.FBuffer, Index[0], this.FKeyMaterial[2], 0, mpiLen);
                                Index[0] += mpiLen;
                                Size[0] -= mpiLen;
                                return;
                            case 17:  //dsa
                                mpiLen = SBPGPUtils.mpIntSize(this.FBuffer, Index[0], Size[0]);
                                this.FKeyMaterial[0] = (byte[])system.fpc_setlength_dynarr_generic(this.FKeyMaterial[0], new byte[mpiLen], false, true);
                                SBUtils.sbMove(this.FBuffer, Index[0], this.FKeyMaterial[0], 0, mpiLen);
                                Index[0] += mpiLen;
                                Size[0] -= mpiLen;
                                mpiLen = SBPGPUtils.mpIntSize(this.FBuffer, Index[0], Size[0]);
                                this.FKeyMaterial[1] = (byte[])system.fpc_setlength_dynarr_generic(this.FKeyMaterial[1], new byte[mpiLen], false, true);
                                SBUtils.sbMove(this.FBuffer, Index[0], this.FKeyMaterial[1], 0, mpiLen);
                                Index[0] += mpiLen;
                                Size[0] -= mpiLen;
                                mpiLen = SBPGPUtils.mpIntSize(this.FBuffer, Index[0], Size[0]);
                                this.FKeyMaterial[2] = (byte[])system.fpc_setlength_dynarr_generic(this.FKeyMaterial[2], new byte[mpiLen], false, true);
                                SBUtils.sbMove(this.FBuffer, Index[0], this.FKeyMaterial[2], 0, mpiLen);
                                Index[0] += mpiLen;
                                Size[0] -= mpiLen;
                                mpiLen = SBPGPUtils.mpIntSize(this.FBuffer, Index[0], Size[0]);
                                this.FKeyMaterial[3] = (byte[])system.fpc_setlength_dynarr_generic(this.FKeyMaterial[3], new byte[mpiLen], false, true);
                                SBUtils.sbMove(this.FBuffer, Index[0], this.FKeyMaterial[3], 0, mpiLen);
                                Index[0] += mpiLen;
                                Size[0] -= mpiLen;
                                return;
                            case 18:
                            case 19:
                                // The OID length byte must be neither 0 nor 255 and must fit in
                                // what follows. With Size 10 and a length byte of 8, the check 8
                                // <= 9 passes and 9 bytes are consumed; a length byte of 10 fails
                                // and the packet is rejected.
                                if (Size[0] >= 1)
                                {
                                    mpiLen = (FBuffer[Index[0]] & 0xff);
                                    if (mpiLen != 0 && mpiLen != 255 && (mpiLen <= Size[0] - 1))
                                    {
                                        mpiLen = (FBuffer[Index[0]] & 0xff);
                                        FCurveOID = (byte[])system.fpc_setlength_dynarr_generic(FCurveOID, new byte[mpiLen], false, true);
                                        SBUtils.sbMove(FBuffer, Index[0] + 1, FCurveOID, 0, mpiLen);
                                        Index[0] += (mpiLen + 1);
                                        Size[0] -= (mpiLen + 1);
                                        mpiLen = SBPGPUtils.mpIntSize(FBuffer, Index[0], Size[0]);
                                        FKeyMaterial[0] = (byte[])system.fpc_setlength_dynarr_generic(FKeyMaterial[0], new byte[mpiLen], false, true);
                                        SBUtils.sbMove(FBuffer, Index[0], FKeyMaterial[0], 0, mpiLen);
                                        Index[0] += (mpiLen);
                                        Size[0] -= (mpiLen);
                                        // Algorithm 19 ends after the public value. Algorithm 18
                                        // must also carry the KDF block.
                                        if ((this.FPublicKeyAlgorithm & 0xff) != 18)
                                        {
                                            return;
                                        }

                                        if (Size[0] >= 4)
                                        {
                                            // The KDF block must be four bytes starting 3, 1; the
                                            // next two bytes become the hash and KEK algorithm
                                            // fields. A shorter or different block falls to the
                                            // throw below.
                                            if ((this.FBuffer[Index[0]] & 0xff) == 3 && (this.FBuffer[Index[0] + 1] & 0xff) == 1)
                                            {
                                                this.FKDFHashAlgorithm = (byte)(this.FBuffer[Index[0] + 2] & 0xff);
                                                this.FKEKSymmetricAlgorithm = (byte)(this.FBuffer[Index[0] + 3] & 0xff);
                                                Index[0] += 4;
                                                Size[0] -= 4;
                                                return;
                                            }
                                        }
                                    }
                                }

                                throw new EElPGPInvalidPacketException("Invalid PGP packet");
                            default:
                                throw new EElPGPInvalidKeyException("Unknown Public Key algorithm");
                        }
                    }

                }

                break;
            default:
                throw new EElPGPInvalidKeyException("Unknown PGP key version");
        }

        // Reached when the version 2, 3 or 4 header runs out of bytes before the algorithm byte.
        throw new EElPGPInvalidPacketException("Invalid PGP packet");
    }

    /**
     * Gives direct access by slot number with the same slot meanings as the typed accessors. An
     * index outside 0 to 5 raises ArrayIndexOutOfBoundsException.
     */
    public final void setKeyMaterial(int Index, byte[] value)
    {
        byte[] copy;
        copy = SBUtils.cloneArray(value);
        this.FKeyMaterial[Index] = copy;
    }
    public final byte[] getKeyMaterial(int index)
    {
        byte[] result = new byte[0];
        result = this.FKeyMaterial[index];
        return result;
    }

    /**
     * Creates a primary-key entity (packet type 6) with six empty key material slots and default
     * KDF and KEK algorithm bytes.
     */
    public TElPGPPublicKeyEntity() {
        super();
        this.FKeyMaterial = new byte[6][];
        system.fpc_initialize_array_dynarr(this.FKeyMaterial, 0);
        this.FPacketType = 6;
        this.FKDFHashAlgorithm = 8;
        this.FKEKSymmetricAlgorithm = 7;
        this.FCurveOID = SBUtils.emptyArray();
    }

    /**
     * Same as the no-argument constructor, except that passing true selects packet type 14 instead
     * of 6.
     */
    public TElPGPPublicKeyEntity(boolean Subkey) {
        super();
        this.FKeyMaterial = new byte[6][];
        system.fpc_initialize_array_dynarr(this.FKeyMaterial, 0);
        if (!Subkey)
            this.FPacketType = 6;
        else
            this.FPacketType = 14;
        this.FKDFHashAlgorithm = 8;
        this.FKEKSymmetricAlgorithm = 7;
        this.FCurveOID = SBUtils.emptyArray();
    }



    /**
     * Hands each of the six slots to SBUtils.releaseArray through a one-element holder and stores
     * back whatever the holder then contains. The base class is destroyed last.
     */
    @Override
    public void Destroy()
    {
        for (int i = 0, _ref = 6 - 1; i <= _ref; i++)
        {
            byte[][] holder;
            holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = this.FKeyMaterial[i];
            SBUtils.releaseArray(holder);
            this.FKeyMaterial[i] = holder[0];
        }

        super.Destroy();
    }

    /**
     * Copies every field of another public key entity. super.assign runs before the type check, so
     * a Source of another type throws after the base part has already been copied.
     */
    @Override
    public void assign(TObject Source)
    {
        int index = 0;
        super.assign(Source);
        if (!(Source instanceof TElPGPPublicKeyEntity))
        {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }

        index = 0;
        // All six slots are copied, including any that the current algorithm does not use.
        for (int _ref = 6 - 1; index <= _ref; index++)
        {
            this.FKeyMaterial[index] = SBUtils.cloneArray(((TElPGPPublicKeyEntity)Source).FKeyMaterial[index]);
        }

        this.FVersion = ((TElPGPPublicKeyEntity)Source).FVersion;
        this.FExpires = ((TElPGPPublicKeyEntity)Source).FExpires;
        this.FPublicKeyAlgorithm = (byte)(((TElPGPPublicKeyEntity)Source).FPublicKeyAlgorithm & 0xff);
        // The Date reference is shared with Source rather than duplicated.
        this.FTimestamp = ((TElPGPPublicKeyEntity)Source).FTimestamp;
        this.FOrigTimestamp = ((TElPGPPublicKeyEntity)Source).FOrigTimestamp;
        this.FCurveOID = SBUtils.cloneArray(((TElPGPPublicKeyEntity)Source).FCurveOID);
        this.FKDFHashAlgorithm = (byte)(((TElPGPPublicKeyEntity)Source).getKDFHashAlgorithm() & 0xff);
        this.FKEKSymmetricAlgorithm = (byte)(((TElPGPPublicKeyEntity)Source).getKEKSymmetricAlgorithm() & 0xff);
        // The raw body is copied as well, so the copy can be parsed again without the original.
        this.FBuffer = SBUtils.cloneArray(((TElPGPPublicKeyEntity)Source).FBuffer);
    }

    /**
     * Works in reverse by asking Dest to assign from this entity, and rejects targets that are not
     * public key entities.
     */
    @Override
    public void assignTo(TObject Dest)
    {
        if (!(Dest instanceof TElPGPPublicKeyEntity))
        {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }

        ((TElPGPPublicKeyEntity)Dest).assign(this);
    }



    /**
     * Copies a secret key entity's fields, then maps its packet type to the public one: 5 becomes
     * 6 and 7 becomes 14. Any other type throws only after the copy has been made.
     */
    public final void assignFromSecret(TElPGPSecretKeyEntity Source)
    {
        assign(((TObject)(Source)));
        if ((Source.FPacketType & 0xff) == 5)
        {
            this.FPacketType = 6;
        }
        else if ((Source.FPacketType & 0xff) == 7)
        {
            this.FPacketType = 14;
        }
        else
        {
            throw new EElPGPInvalidPacketTypeException("Invalid PGP packet type");

        }

    }


    /**
     * Returns the stored Date itself, not a copy.
     */
    public Date getTimestamp()
    {
        Date result = null;
        result = this.FTimestamp;
        return result;
    }
    /**
     * Changes only FTimestamp. A loaded key with a nonzero FOrigTimestamp still saves its original
     * timestamp.
     */
    public void setTimestamp(Date newValue)
    {
        this.FTimestamp = newValue;
    }
    /**
     * Only the low 16 bits of this value reach the saved packet, and only for versions 2 and 3.
     */
    public int getExpires()
    {
        int result = 0;
        result = this.FExpires;
        return result;
    }
    public void setExpires(int newValue)
    {
        this.FExpires = newValue;
    }
    /**
     * Masking with 0xff and casting back leaves the byte unchanged; callers needing 0 to 255 must
     * mask again.
     */
    public byte getPublicKeyAlgorithm()
    {
        short result = 0;
        result = (short)(this.FPublicKeyAlgorithm & 0xff);
        return (byte)result;
    }
    public void setPublicKeyAlgorithm(byte newValue)
    {
        short _temp = (short)(newValue & 0xff);
        this.FPublicKeyAlgorithm = (byte)_temp;
    }
    public int getVersion()
    {
        int result = 0;
        result = this.FVersion;
        return result;
    }
    /**
     * Changing the version changes which layout savePublicKeyFields writes and which slots it
     * emits.
     */
    public void setVersion(int newValue)
    {
        this.FVersion = newValue;
    }
    /**
     * Returns the internal array directly. setCurveOID below stores the given array as is, unlike
     * the key material setters, which go through cloneArray.
     */
    public byte[] getCurveOID()
    {
        byte[] result = new byte[0];
        result = this.FCurveOID;
        return result;
    }
    public void setCurveOID(byte[] newValue)
    {
        this.FCurveOID = newValue;
    }
    /**
     * Stored here and written only for algorithm 18, after the curve OID and public value.
     */
    public byte getKDFHashAlgorithm()
    {
        short result = 0;
        result = (short)(this.FKDFHashAlgorithm & 0xff);
        return (byte)result;
    }
    public void setKDFHashAlgorithm(byte newValue)
    {
        short _temp = (short)(newValue & 0xff);
        this.FKDFHashAlgorithm = (byte)_temp;
    }
    public byte getKEKSymmetricAlgorithm()
    {
        short result = 0;
        result = (short)(this.FKEKSymmetricAlgorithm & 0xff);
        return (byte)result;
    }
    public void setKEKSymmetricAlgorithm(byte newValue)
    {
        short _temp = (short)(newValue & 0xff);
        this.FKEKSymmetricAlgorithm = (byte)_temp;
    }
    /**
     * Instantiates via the no-argument constructor. vmtPtr is accepted but not consulted.
     */
    public static TElPGPPublicKeyEntity create__fpcvirtualclassmethod__(Class vmtPtr)
    {
        Object o = null;
        TElPGPPublicKeyEntity result = new TElPGPPublicKeyEntity();
        return result;
    }
    /**
     * Builds a CreateProc from vmtPtr, the method name and the parameter types, copies it into
     * proc with fpcDeepCopy, and returns what the call produces.
     */
    public static TElPGPPublicKeyEntity create(Class vmtPtr)
    {
        CreateProc proc = new CreateProc();
        Object o = null;
        ((CreateProc) new CreateProc(vmtPtr, "create__fpcvirtualclassmethod__", new Class[] {Class.class})).fpcDeepCopy(proc);
        TElPGPPublicKeyEntity result = proc.invoke();
        return result;
    }
    /**
     * Instantiates via the Subkey constructor, ignoring vmtPtr.
     */
    public static TElPGPPublicKeyEntity create__fpcvirtualclassmethod__(Class vmtPtr, boolean Subkey)
    {
        Object o = null;
        TElPGPPublicKeyEntity result = new TElPGPPublicKeyEntity(Subkey);
        return result;
    }
    /**
     * Like create(Class), but binds the two-parameter overload and forwards Subkey to it.
     */
    public static TElPGPPublicKeyEntity create(Class vmtPtr, boolean Subkey)
    {
        CreateSubkeyProc proc = new CreateSubkeyProc();
        Object o = null;
        ((CreateSubkeyProc) new CreateSubkeyProc(vmtPtr, "create__fpcvirtualclassmethod__", new Class[] {Class.class, boolean.class})).fpcDeepCopy(proc);
        TElPGPPublicKeyEntity result = proc.invoke(Subkey);
        return result;
    }


    /**
     * Wraps a method bound by name for create(Class); invoke passes an empty argument array to
     * invokeObjectFunc and casts the result.
     */
    private static final class CreateProc extends FpcBaseProcVarType {
        public CreateProc(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }
        public CreateProc(TMethod meth) {
            super(meth);
        }
        public CreateProc() {}
        public final TElPGPPublicKeyEntity invoke() {
            TElPGPPublicKeyEntity result = null;
            Object[] args = new Object[] {  };
            result = (TElPGPPublicKeyEntity) invokeObjectFunc(args);
            return result;
        }
    }

    /**
     * Variant of CreateProc for create(Class, boolean); invoke forwards the Subkey flag as the
     * only argument.
     */
    private static final class CreateSubkeyProc extends FpcBaseProcVarType {
        public CreateSubkeyProc(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }
        public CreateSubkeyProc(TMethod meth) {
            super(meth);
        }
        public CreateSubkeyProc() {}
        public final TElPGPPublicKeyEntity invoke(boolean Subkey) {
            TElPGPPublicKeyEntity result = null;
            Object[] args = new Object[] { (Subkey) };
            result = (TElPGPPublicKeyEntity) invokeObjectFunc(args);
            return result;
        }
    }

    /**
     * Has an empty body and is invoked from the static initializer when the class loads.
     */
    public static void fpc_init_typed_consts_helper()
    {
    }

    static
    {
        fpc_init_typed_consts_helper();
    }

}
