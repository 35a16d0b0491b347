package ObnoRix.PGP;
import ObnoRix.Base.TElHashFunction;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Base for PGP secret keys. FPacketData is a shared capture buffer that the signing methods fill
 * by saving packets through writePacketData under the lock.
 */
public class TElPGPCustomSecretKey extends TObject
{
    byte[] FPacketData;
    boolean FReadOnly;


    /*
    Creates a revocation signature of class 0x30 over the given key,
    optionally targeting RevokedSignature.
    */
    public final void directRevoke(TElPGPCustomPublicKey Key, TElPGPSignature Signature, TElPGPSignature RevokedSignature)
    {
        try
        {
            final TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            TElPGPEntity Packet = null;
            TElPGPSignatureSubpacket Subpacket = null;
            TElHashFunction HashFunc = null;
            // Each public method requires FReadOnly to be true and throws before touching the
            // signature otherwise.
            if (!FReadOnly)
                throw new EElPGPKeyException("Key data not set");
            HashFunc = null;
            // The version is fixed at 4 here, not taken from calculateSignatureVersion, because
            // this method adds subpackets to the signature.
            Signature.setVersion((byte) 4);
            Signature.FSignature.setSignatureClass((byte) 0x30);
            Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
            {
                final TElHashFunction[] hashFunctionTmp1 = new TElHashFunction[1];
                SBPGPMD.mdInitialize(hashFunctionTmp1, Signature.getHashAlgorithm());
                HashFunc = hashFunctionTmp1[0];
            }
            // The lock covers the whole time FPacketData is in use as the capture buffer. It is
            // released in the finally block even when save or hashing throws.
            acquireLock();
            try
            {
                // FPacketData is the buffer writePacketData fills during save. It is emptied
                // before each capture and after hashing, so bytes from one packet never reach
                // another hash.
                FPacketData = new byte[0];
                Packet = Key.FKey;
                ((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                {
                    // These types must match the parameter list of writePacketData (TObject,
                    // TObject, byte[], int, int), because the handler is bound by method name.
                    Class[] paramTypes = new Class[5];
                    Class[] paramTypesAlias = paramTypes;
                    paramTypesAlias[0] = TObject.class;
                    paramTypesAlias[1] = TObject.class;
                    paramTypesAlias[2] = Class.forName("[B");
                    paramTypesAlias[3] = int.class;
                    paramTypesAlias[4] = int.class;
                    Packet.setOnWrite((TSBPGPWriteEvent) new TSBPGPWriteEvent(this, "writePacketData", paramTypes));
                    // The key packet is written with flags 3 so its bytes reach writePacketData
                    // instead of a stream. Flags and handler are reset right after, so later saves
                    // of the key behave normally.
                    Packet.setWriteFlags(3);
                    Packet.save(null, null);
                    Packet.setWriteFlags(0);
                    Packet.setOnWrite(OldWriteHandler);
                }
                byte[] packetBytes = FPacketData;
                byte[] packetBytesAlias = packetBytes;
                byte[] packetBytesAlias2 = packetBytesAlias;
                // A null buffer hashes zero bytes instead of throwing.
                HashFunc.update(packetBytes, 0, packetBytesAlias != null ? packetBytesAlias2.length : 0);
                FPacketData = new byte[0];
                // An existing reason-for-revocation subpacket is kept as is. Only when it is
                // missing is one added, with reason 0 and an empty comment.
                Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                if (Subpacket == null)
                {
                    Signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false);
                    Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                    ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setComment("");
                    ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setReason(0);
                    Signature.FSignature.getSubpackets().add(Subpacket);

                }
                if (RevokedSignature != null)
                {
                    // An existing target subpacket at index 0 is reused and overwritten. A second
                    // one is never added.
                    if (Signature.getExtensionCount(TSBPGPSignatureExtension.seTarget) == 0)
                        Signature.addExtension(TSBPGPSignatureExtension.seTarget, true, false);
                    Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seTarget, 0);
                    ((TElPGPTargetSignatureSubpacket) Subpacket).setPublicKeyAlgorithm((byte) (RevokedSignature.FSignature.getPublicKeyAlgorithm() & 255));
                    ((TElPGPTargetSignatureSubpacket) Subpacket).setHashAlgorithm((byte) 2);
                    {
                        Class[] paramTypes = new Class[5];
                        Class[] paramTypesAlias = paramTypes;
                        paramTypesAlias[0] = TObject.class;
                        paramTypesAlias[1] = TObject.class;
                        paramTypesAlias[2] = Class.forName("[B");
                        paramTypesAlias[3] = int.class;
                        paramTypesAlias[4] = int.class;
                        ((TElPGPEntity) RevokedSignature.FSignature).setOnWrite((TSBPGPWriteEvent) new TSBPGPWriteEvent(this, "writePacketData", paramTypes));
                        ((TElPGPEntity) RevokedSignature.FSignature).setWriteFlags(3);
                        ((TElPGPEntity) RevokedSignature.FSignature).save(null, null);
                        ((TElPGPEntity) RevokedSignature.FSignature).setWriteFlags(0);
                        ((TElPGPEntity) RevokedSignature.FSignature).setOnWrite(OldWriteHandler);
                    }
                    byte[] revokedPacketBytes = FPacketData;
                    byte[] revokedPacketBytesAlias = revokedPacketBytes;
                    byte[] revokedPacketBytesAlias2 = revokedPacketBytesAlias;
                    ((TElPGPTargetSignatureSubpacket) Subpacket).setHash(SBPGPMD.mdHash(2, revokedPacketBytes, revokedPacketBytesAlias != null ? revokedPacketBytesAlias2.length : 0));
                    FPacketData = new byte[0];
                }
            }
            finally
            {
                releaseLock();
            }
            Packet = null;
            Subpacket = null;
            sign(HashFunc, Signature, 0xFF);
        }
        catch (Throwable ex)
        {
            throw rethrow$(ex);
        }
    }


    /*
    Creates a signature of class 0x40 with the given creation time.
    */
    public final void sign(Date TimeStamp, TElPGPSignature Signature)
    {
        TElHashFunction HashFunc = null;
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");
        HashFunc = null;
        Signature.setVersion((byte) (calculateSignatureVersion(Signature) & 255));
        Signature.FSignature.setSignatureClass((byte) 0x40);
        Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
        // Only versions 3 and 4 set the creation time and create a hash function. For any other
        // version, HashFunc stays null and is passed on as such.
        if ((Signature.getVersion() & 255) != 4)
        {
            if ((Signature.getVersion() & 255) == 3)
            {
                Signature.setCreationTime(TimeStamp);
                final TElHashFunction[] hashFunctionTmp2 = new TElHashFunction[1];
                SBPGPMD.mdInitialize(hashFunctionTmp2, Signature.getHashAlgorithm());
                HashFunc = hashFunctionTmp2[0];
            }
        }
        else
        {
            Signature.setCreationTime(TimeStamp);
            final TElHashFunction[] hashFunctionTmp3 = new TElHashFunction[1];
            SBPGPMD.mdInitialize(hashFunctionTmp3, Signature.getHashAlgorithm());
            HashFunc = hashFunctionTmp3[0];
        }
        // Nothing is hashed here before sign. The signature carries only the class, the time and
        // its own fields.
        sign(HashFunc, Signature, 0xFF);
    }

    /*
    Creates a signature of class 0x50 over SubjectSignature.
    For version 4 signatures the subject signature is also embedded.
    */
    public final void sign(TElPGPSignature SubjectSignature, TElPGPSignature Signature)
    {
        try
        {
            final TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            TElPGPSignatureSubpacket Subpacket = null;
            TElHashFunction HashFunc = null;
            int Index = 0;
            if (!FReadOnly)
                throw new EElPGPKeyException("Key data not set");
            HashFunc = null;
            acquireLock();
            try
            {
                Signature.setVersion((byte) (calculateSignatureVersion(Signature) & 255));
                Signature.FSignature.setSignatureClass((byte) 0x50);
                Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
                // Only versions 3 and 4 hash the subject signature. For any other version,
                // HashFunc stays null when sign is called.
                if ((Signature.getVersion() & 255) != 4)
                {
                    if ((Signature.getVersion() & 255) == 3)
                    {
                        {
                            final TElHashFunction[] hashFunctionTmp4 = new TElHashFunction[1];
                            SBPGPMD.mdInitialize(hashFunctionTmp4, Signature.getHashAlgorithm());
                            HashFunc = hashFunctionTmp4[0];
                        }
                        FPacketData = new byte[0];
                        ((FpcBaseProcVarType)((TElPGPEntity) SubjectSignature.FSignature).getOnWrite()).fpcDeepCopy(OldWriteHandler);
                        {
                            Class[] paramTypes = new Class[5];
                            Class[] paramTypesAlias = paramTypes;
                            paramTypesAlias[0] = TObject.class;
                            paramTypesAlias[1] = TObject.class;
                            paramTypesAlias[2] = Class.forName("[B");
                            paramTypesAlias[3] = int.class;
                            paramTypesAlias[4] = int.class;
                            ((TElPGPEntity) SubjectSignature.FSignature).setOnWrite((TSBPGPWriteEvent) new TSBPGPWriteEvent(this, "writePacketData", paramTypes));
                            ((TElPGPEntity) SubjectSignature.FSignature).setWriteFlags(3);
                            ((TElPGPEntity) SubjectSignature.FSignature).save(null, null);
                            ((TElPGPEntity) SubjectSignature.FSignature).setWriteFlags(0);
                            ((TElPGPEntity) SubjectSignature.FSignature).setOnWrite(OldWriteHandler);
                        }
                        byte[] packetBytes = FPacketData;
                        byte[] packetBytesAlias = packetBytes;
                        byte[] packetBytesAlias2 = packetBytesAlias;
                        HashFunc.update(packetBytes, 0, packetBytesAlias != null ? packetBytesAlias2.length : 0);
                        FPacketData = new byte[0];
                    }
                }
                else
                {
                    {
                        final TElHashFunction[] hashFunctionTmp5 = new TElHashFunction[1];
                        SBPGPMD.mdInitialize(hashFunctionTmp5, Signature.getHashAlgorithm());
                        HashFunc = hashFunctionTmp5[0];
                    }
                    FPacketData = new byte[0];
                    ((FpcBaseProcVarType)((TElPGPEntity) SubjectSignature.FSignature).getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    {
                        Class[] paramTypes = new Class[5];
                        Class[] paramTypesAlias = paramTypes;
                        paramTypesAlias[0] = TObject.class;
                        paramTypesAlias[1] = TObject.class;
                        paramTypesAlias[2] = Class.forName("[B");
                        paramTypesAlias[3] = int.class;
                        paramTypesAlias[4] = int.class;
                        ((TElPGPEntity) SubjectSignature.FSignature).setOnWrite((TSBPGPWriteEvent) new TSBPGPWriteEvent(this, "writePacketData", paramTypes));
                        ((TElPGPEntity) SubjectSignature.FSignature).setWriteFlags(7);
                        ((TElPGPEntity) SubjectSignature.FSignature).save(null, null);
                        ((TElPGPEntity) SubjectSignature.FSignature).setWriteFlags(0);
                        ((TElPGPEntity) SubjectSignature.FSignature).setOnWrite(OldWriteHandler);
                    }
                    byte[] packetBytes = FPacketData;
                    byte[] packetBytesAlias = packetBytes;
                    byte[] packetBytesAlias2 = packetBytesAlias;
                    HashFunc.update(packetBytes, 0, packetBytesAlias != null ? packetBytesAlias2.length : 0);
                    FPacketData = new byte[0];
                    // Version 4 also embeds a copy of the subject signature, made with assign, in
                    // a new embedded-signature subpacket.
                    Index = Signature.addExtension(TSBPGPSignatureExtension.seEmbeddedSig, true, false);
                    Subpacket = Signature.getExtensions(Index);
                    ((TElPGPEmbeddedSignatureSignatureSubpacket) Subpacket).getSignature().assign(SubjectSignature);
                }
                sign(HashFunc, Signature, 0xFF);
            }
            finally
            {
                releaseLock();
                Subpacket = null;
            }
        }
        catch (Throwable ex)
        {
            throw rethrow$(ex);
        }
    }
}
