package ObnoRix.PGP;
import ObnoRix.Base.TElHashFunction;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

// Key binding, direct-key and revocation signatures made with this secret key. The packets
// to be signed are written through writePacketData into FPacketData and fed to the hash.
public class TElPGPCustomSecretKey extends TObject {
    /**
     * Capture buffer filled by writePacketData while a packet is saved. It is reset to empty
     * before and after each capture.
     */
    byte[] FPacketData;
    boolean FReadOnly;
    /**
     * Public half of this key. The sign method hashes its packet before the other key's packet.
     */
    protected TElPGPCustomPublicKey FPublicKey;
    protected TElPGPSecretKeyEntity FKey;

    public final void sign(TElPGPCustomPublicKey Key, TElPGPSignature Signature, TElPGPSignature EmbeddedSignature) {
        try {
            TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            Class[] types;
            Class[] types1;
            TElPGPEntity Packet = null;
            TElPGPSignatureSubpacket Subpacket = null;
            TElHashFunction HashFunc = null;
            int Index = 0;
            if (!FReadOnly) {
                throw new EElPGPKeyException("Key data not set");
            }
            HashFunc = null;
            // Binding signatures are made only by version 4 keys. Any other version falls through
            // to the "Invalid key version" throw.
            if (((TElPGPPublicKeyEntity) FKey).getVersion() == 4) {
                Signature.setVersion((byte) 4);
                // Only two pairings are accepted. A primary secret key with a public subkey gets
                // class 0x18, subkey binding. A secret subkey with a public primary key gets 0x19,
                // primary key binding. Any other pairing throws.
                if (!(this instanceof TElPGPSecretKey) || !(Key instanceof TElPGPPublicSubkey)) {
                    if (!(this instanceof TElPGPSecretSubkey) || !(Key instanceof TElPGPPublicKey)) {
                        throw new EElPGPUserException("Invalid parameter");
                    }
                    Signature.FSignature.setSignatureClass((byte) 0x19);
                } else {
                    Signature.FSignature.setSignatureClass((byte) 0x18);
                }
                // The lock covers the temporary write handler swaps and the shared FPacketData
                // buffer. It is released in finally even when signing throws.
                acquireLock();
                try {
                    Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
                    TElHashFunction[] hashFunctions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(hashFunctions, Signature.getHashAlgorithm());
                    HashFunc = hashFunctions[0];
                    // The buffer is emptied before each capture, so each hash update sees only the
                    // packets saved since the last reset.
                    FPacketData = new byte[0];
                    Packet = FPublicKey.FKey;
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    // These parameter types pick the writePacketData method by reflection:
                    // (TObject, TObject, byte[], int, int). "[B" is the JVM name of byte[].
                    types = new Class[5];
                    Class[] classes = types;
                    classes[0] = TObject.class;
                    classes[1] = TObject.class;
                    classes[2] = Class.forName("[B");
                    classes[3] = Integer.TYPE;
                    classes[4] = Integer.TYPE;
                    Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types)));
                    // The flags are set only for this one save and reset to 0 straight after, so
                    // later saves of the same packet are unaffected.
                    Packet.setWriteFlags(3);
                    // Hashing order is the signer's own public key packet first, then Key's
                    // packet. The digest depends on this order.
                    TElPGPEntity ownKeyPacket = Packet;
                    ownKeyPacket.save(null, null);
                    ownKeyPacket.setWriteFlags(0);
                    ownKeyPacket.setOnWrite(OldWriteHandler);
                    TElHashFunction hash = HashFunc;
                    byte[] packetData = FPacketData;
                    // A null FPacketData is hashed as zero bytes instead of failing.
                    hash.update(packetData, 0, packetData != null ? packetData.length : 0);
                    FPacketData = new byte[0];
                    Packet = Key.FKey;
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    types1 = new Class[5];
                    Class[] classes2 = types1;
                    classes2[0] = TObject.class;
                    classes2[1] = TObject.class;
                    classes2[2] = Class.forName("[B");
                    classes2[3] = Integer.TYPE;
                    classes2[4] = Integer.TYPE;
                    Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types1)));
                    Packet.setWriteFlags(3);
                    TElPGPEntity boundKeyPacket = Packet;
                    boundKeyPacket.save(null, null);
                    boundKeyPacket.setWriteFlags(0);
                    boundKeyPacket.setOnWrite(OldWriteHandler);
                    hash = HashFunc;
                    packetData = FPacketData;
                    hash.update(packetData, 0, packetData != null ? packetData.length : 0);
                    FPacketData = new byte[0];
                    // 24 is the 0x18 set above, and masking with 0xFF reads the class as unsigned.
                    // The embedded signature is attached only for subkey binding, when Key's
                    // algorithm can sign and an embedded signature was given. Otherwise nothing is
                    // attached and no error is raised.
                    if ((Signature.FSignature.getSignatureClass() & 0xFF) == 24
                            && SBPGPUtils.algorithmCanSign(Key.getPublicKeyAlgorithm()) && EmbeddedSignature != null) {
                        Index = Signature.addExtension(TSBPGPSignatureExtension.seEmbeddedSig, true, false);
                        Subpacket = Signature.getExtensions(Index);
                        ((TElPGPEmbeddedSignatureSignatureSubpacket) Subpacket).getSignature().assign(EmbeddedSignature.FSignature);
                    }
                    sign(HashFunc, Signature, 255);
                } finally {
                    releaseLock();
                    Packet = null;
                    Subpacket = null;
                }
                return;
            }
            throw new EElPGPInvalidKeyException("Invalid key version");
        } catch (Throwable undeclared) {
            // Every Throwable, including checked ones such as ClassNotFoundException from
            // Class.forName, is passed to rethrow$.
            throw rethrow$(undeclared);
        }
    }

    public final void directSign(TElPGPCustomPublicKey Key, TElPGPSignature Signature) {
        try {
            TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            Class[] types;
            TElPGPEntity Packet = null;
            TElHashFunction HashFunc = null;
            // Every entry point requires FReadOnly to be true and throws "Key data not set"
            // otherwise.
            if (!FReadOnly) {
                throw new EElPGPKeyException("Key data not set");
            }
            // Direct-key signatures are always version 4 with class 0x1F, whatever the key's own
            // version.
            Signature.setVersion((byte) 4);
            Signature.FSignature.setSignatureClass((byte) 0x1F);
            Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
            HashFunc = null;
            TElHashFunction[] hashFunctions = new TElHashFunction[1];
            SBPGPMD.mdInitialize(hashFunctions, Signature.getHashAlgorithm());
            HashFunc = hashFunctions[0];
            // Here the hash is set up before taking the lock, and the final sign call runs after
            // releasing it. Only the packet capture is locked.
            acquireLock();
            try {
                FPacketData = new byte[0];
                Packet = Key.FKey;
                ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                types = new Class[5];
                Class[] classes = types;
                classes[0] = TObject.class;
                classes[1] = TObject.class;
                classes[2] = Class.forName("[B");
                classes[3] = Integer.TYPE;
                classes[4] = Integer.TYPE;
                Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types)));
                Packet.setWriteFlags(3);
                TElPGPEntity keyPacket = Packet;
                keyPacket.save(null, null);
                keyPacket.setWriteFlags(0);
                keyPacket.setOnWrite(OldWriteHandler);
                TElHashFunction hash = HashFunc;
                byte[] packetData = FPacketData;
                hash.update(packetData, 0, packetData != null ? packetData.length : 0);
                FPacketData = new byte[0];
            } finally {
                releaseLock();
            }
            Packet = null;
            sign(HashFunc, Signature, 255);
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    public final void revoke(TElPGPCustomPublicKey Key, TElPGPSignature Signature) {
        try {
            TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            Class[] types;
            TElPGPEntity Packet = null;
            TElPGPSignatureSubpacket Subpacket = null;
            TElHashFunction HashFunc = null;
            int Index = 0;
            if (!FReadOnly) {
                throw new EElPGPKeyException("Key data not set");
            }
            acquireLock();
            try {
                HashFunc = null;
                // The version comes from calculateSignatureVersion and keeps only its low byte.
                Signature.setVersion((byte) (calculateSignatureVersion(Signature) & 0xFF));
                // A public primary key gets class 0x20, key revocation. A public subkey gets 0x28,
                // subkey revocation. Any other key type throws.
                if (!(Key instanceof TElPGPPublicKey)) {
                    if (!(Key instanceof TElPGPPublicSubkey)) {
                        throw new EElPGPUserException("Invalid parameter");
                    }
                    Signature.FSignature.setSignatureClass((byte) 0x28);
                } else {
                    Signature.FSignature.setSignatureClass((byte) 0x20);
                }
                Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
                if ((Signature.getVersion() & 0xFF) != 4) {
                    // Version 3 signatures carry no subpackets, so this branch adds no reason for
                    // revocation and only hashes the key packet.
                    if ((Signature.getVersion() & 0xFF) == 3) {
                        TElHashFunction[] hashFunctions = new TElHashFunction[1];
                        SBPGPMD.mdInitialize(hashFunctions, Signature.getHashAlgorithm());
                        HashFunc = hashFunctions[0];
                        FPacketData = new byte[0];
                        Packet = Key.FKey;
                        ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                        types = new Class[5];
                        Class[] classes = types;
                        classes[0] = TObject.class;
                        classes[1] = TObject.class;
                        classes[2] = Class.forName("[B");
                        classes[3] = Integer.TYPE;
                        classes[4] = Integer.TYPE;
                        Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types)));
                        Packet.setWriteFlags(3);
                        TElPGPEntity keyPacket = Packet;
                        keyPacket.save(null, null);
                        keyPacket.setWriteFlags(0);
                        keyPacket.setOnWrite(OldWriteHandler);
                        TElHashFunction hash = HashFunc;
                        byte[] packetData = FPacketData;
                        hash.update(packetData, 0, packetData != null ? packetData.length : 0);
                        FPacketData = new byte[0];
                    }
                } else {
                    TElHashFunction[] hashFunctions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(hashFunctions, Signature.getHashAlgorithm());
                    HashFunc = hashFunctions[0];
                    FPacketData = new byte[0];
                    // A subkey revocation also covers the primary key's packet
                    if (Key instanceof TElPGPPublicSubkey) {
                        // FPacketData is not cleared between this save and the subkey save below.
                        // The single hash update after them therefore covers both packets, primary
                        // first. Clearing it here would drop the primary key from the digest.
                        Packet = ((TElPGPCustomPublicKey) ((TElPGPPublicSubkey) Key).getSupkey()).FKey;
                        ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                        types = new Class[5];
                        Class[] classes2 = types;
                        classes2[0] = TObject.class;
                        classes2[1] = TObject.class;
                        classes2[2] = Class.forName("[B");
                        classes2[3] = Integer.TYPE;
                        classes2[4] = Integer.TYPE;
                        Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types)));
                        Packet.setWriteFlags(3);
                        TElPGPEntity primaryKeyPacket = Packet;
                        primaryKeyPacket.save(null, null);
                        primaryKeyPacket.setWriteFlags(0);
                        primaryKeyPacket.setOnWrite(OldWriteHandler);
                    }
                    Packet = Key.FKey;
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    types = new Class[5];
                    Class[] classes3 = types;
                    classes3[0] = TObject.class;
                    classes3[1] = TObject.class;
                    classes3[2] = Class.forName("[B");
                    classes3[3] = Integer.TYPE;
                    classes3[4] = Integer.TYPE;
                    Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types)));
                    Packet.setWriteFlags(3);
                    TElPGPEntity keyPacket = Packet;
                    keyPacket.save(null, null);
                    keyPacket.setWriteFlags(0);
                    keyPacket.setOnWrite(OldWriteHandler);
                    TElHashFunction hash = HashFunc;
                    byte[] packetData = FPacketData;
                    hash.update(packetData, 0, packetData != null ? packetData.length : 0);
                    FPacketData = new byte[0];
                    // A default reason is added only when none is present, keeping any
                    // caller-supplied reason. Here the new subpacket is also appended to
                    // FSignature's subpacket list.
                    Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                    if (Subpacket == null) {
                        Index = Signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false);
                        Subpacket = Signature.getExtensions(Index);
                        ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setComment("");
                        ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setReason(0);
                        Signature.FSignature.getSubpackets().add(Subpacket);
                    }
                }
                sign(HashFunc, Signature, 255);
            } finally {
                releaseLock();
                Packet = null;
                Subpacket = null;
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    public final void revoke(TElPGPPublicKey Key, TElPGPCustomUser User, TElPGPSignature Signature, TElPGPSignature RevokedSignature) {
        try {
            TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            Class[] types;
            Class[] types1;
            Class[] types2;
            TElPGPEntity Packet = null;
            TElPGPSignatureSubpacket Subpacket = null;
            TElHashFunction HashFunc = null;
            int Index = 0;
            if (!FReadOnly) {
                throw new EElPGPKeyException("Key data not set");
            }
            acquireLock();
            try {
                HashFunc = null;
                Signature.setVersion((byte) (calculateSignatureVersion(Signature) & 0xFF));
                // Class 0x30 is certification revocation of a user ID or user attribute on Key.
                Signature.FSignature.setSignatureClass((byte) 0x30);
                Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
                if ((Signature.getVersion() & 0xFF) != 4) {
                    // Version 3 signatures carry no subpackets, so this branch adds neither reason
                    // nor target and only hashes the key and user packets.
                    if ((Signature.getVersion() & 0xFF) == 3) {
                        TElHashFunction[] hashFunctions = new TElHashFunction[1];
                        SBPGPMD.mdInitialize(hashFunctions, Signature.getHashAlgorithm());
                        HashFunc = hashFunctions[0];
                        FPacketData = new byte[0];
                        Packet = ((TElPGPCustomPublicKey) Key).FKey;
                        ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                        types = new Class[5];
                        Class[] classes = types;
                        classes[0] = TObject.class;
                        classes[1] = TObject.class;
                        classes[2] = Class.forName("[B");
                        classes[3] = Integer.TYPE;
                        classes[4] = Integer.TYPE;
                        Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types)));
                        Packet.setWriteFlags(3);
                        TElPGPEntity keyPacket = Packet;
                        keyPacket.save(null, null);
                        keyPacket.setWriteFlags(0);
                        keyPacket.setOnWrite(OldWriteHandler);
                        // The user must be a user ID or a user attribute; any other type throws
                        // here, after the key packet has been saved.
                        if (!(User instanceof TElPGPUserID)) {
                            if (!(User instanceof TElPGPUserAttr)) {
                                throw new EElPGPUserException("Invalid parameter");
                            }
                            Packet = ((TElPGPUserAttr) User).FPacket;
                        } else {
                            Packet = ((TElPGPUserID) User).FPacket;
                        }
                        ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                        types1 = new Class[5];
                        Class[] classes2 = types1;
                        classes2[0] = TObject.class;
                        classes2[1] = TObject.class;
                        classes2[2] = Class.forName("[B");
                        classes2[3] = Integer.TYPE;
                        classes2[4] = Integer.TYPE;
                        Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types1)));
                        // The version 3 path saves the user packet with write flags 1, while the
                        // version 4 path below uses 3.
                        Packet.setWriteFlags(1);
                        TElPGPEntity userPacket = Packet;
                        userPacket.save(null, null);
                        userPacket.setWriteFlags(0);
                        userPacket.setOnWrite(OldWriteHandler);
                        TElHashFunction hash = HashFunc;
                        byte[] packetData = FPacketData;
                        hash.update(packetData, 0, packetData != null ? packetData.length : 0);
                        FPacketData = new byte[0];
                    }
                } else {
                    TElHashFunction[] hashFunctions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(hashFunctions, Signature.getHashAlgorithm());
                    HashFunc = hashFunctions[0];
                    FPacketData = new byte[0];
                    Packet = ((TElPGPCustomPublicKey) Key).FKey;
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    types2 = new Class[5];
                    Class[] classes3 = types2;
                    classes3[0] = TObject.class;
                    classes3[1] = TObject.class;
                    classes3[2] = Class.forName("[B");
                    classes3[3] = Integer.TYPE;
                    classes3[4] = Integer.TYPE;
                    Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types2)));
                    Packet.setWriteFlags(3);
                    TElPGPEntity keyPacket = Packet;
                    keyPacket.save(null, null);
                    keyPacket.setWriteFlags(0);
                    keyPacket.setOnWrite(OldWriteHandler);
                    // The user must be a user ID or a user attribute. Its packet is hashed right
                    // after the key packet in the same buffer.
                    if (!(User instanceof TElPGPUserID)) {
                        if (!(User instanceof TElPGPUserAttr)) {
                            throw new EElPGPUserException("Invalid parameter");
                        }
                        Packet = ((TElPGPUserAttr) User).FPacket;
                    } else {
                        Packet = ((TElPGPUserID) User).FPacket;
                    }
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    types2 = new Class[5];
                    Class[] classes4 = types2;
                    classes4[0] = TObject.class;
                    classes4[1] = TObject.class;
                    classes4[2] = Class.forName("[B");
                    classes4[3] = Integer.TYPE;
                    classes4[4] = Integer.TYPE;
                    Packet.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types2)));
                    Packet.setWriteFlags(3);
                    TElPGPEntity userPacket = Packet;
                    userPacket.save(null, null);
                    userPacket.setWriteFlags(0);
                    userPacket.setOnWrite(OldWriteHandler);
                    TElHashFunction hash = HashFunc;
                    byte[] packetData = FPacketData;
                    hash.update(packetData, 0, packetData != null ? packetData.length : 0);
                    FPacketData = new byte[0];
                    // A reason for revocation is added only when the caller has not set one, so a
                    // caller-supplied reason is kept. The default is reason 0 with an empty
                    // comment.
                    Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                    if (Subpacket == null) {
                        Index = Signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false);
                        Subpacket = Signature.getExtensions(Index);
                        ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setComment("");
                        ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setReason(0);
                    }
                    if (RevokedSignature != null) {
                        // An existing target subpacket is reused rather than a second one added,
                        // and only the first one, index 0, is overwritten.
                        if (Signature.getExtensionCount(TSBPGPSignatureExtension.seTarget) == 0) {
                            Signature.addExtension(TSBPGPSignatureExtension.seTarget, true, false);
                        }
                        Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seTarget, 0);
                        ((TElPGPTargetSignatureSubpacket) Subpacket).setPublicKeyAlgorithm((byte) (RevokedSignature.FSignature.getPublicKeyAlgorithm() & 0xFF));
                        ((TElPGPTargetSignatureSubpacket) Subpacket).setHashAlgorithm((byte) 2);
                        // The revoked signature's packet is captured only to fill the target hash.
                        // FPacketData is emptied afterwards and this data never reaches HashFunc.
                        TElPGPEntity entity = RevokedSignature.FSignature;
                        Class[] types3 = new Class[5];
                        Class[] classes5 = types3;
                        classes5[0] = TObject.class;
                        classes5[1] = TObject.class;
                        classes5[2] = Class.forName("[B");
                        classes5[3] = Integer.TYPE;
                        classes5[4] = Integer.TYPE;
                        entity.setOnWrite((TSBPGPWriteEvent) (new TSBPGPWriteEvent(this, "writePacketData", types3)));
                        ((TElPGPEntity) RevokedSignature.FSignature).setWriteFlags(3);
                        TElPGPEntity signaturePacket = RevokedSignature.FSignature;
                        signaturePacket.save(null, null);
                        signaturePacket.setWriteFlags(0);
                        signaturePacket.setOnWrite(OldWriteHandler);
                        TElPGPTargetSignatureSubpacket targetSignatureSubpacket = (TElPGPTargetSignatureSubpacket) Subpacket;
                        byte[] targetData = FPacketData;
                        // The digest uses algorithm id 2, the same id written into the subpacket
                        // just above, so the stored hash matches the declared algorithm. Changing
                        // one of them means changing the other too.
                        byte[] bytes = SBPGPMD.mdHash(2, targetData, targetData != null ? targetData.length : 0);
                        targetSignatureSubpacket.setHash(bytes);
                        FPacketData = new byte[0];
                    }
                }
                sign(HashFunc, Signature, 255);
            } finally {
                releaseLock();
                Packet = null;
                Subpacket = null;
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }
}
