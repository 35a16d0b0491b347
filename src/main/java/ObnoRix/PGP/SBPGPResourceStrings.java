/*
 * Holds the fixed English message texts for PGP errors as public string constants. Code that
 * raises an EElPGPException passes one of them as the message, as the armoring stream does with
 * the internal-exception text. The class has only static final fields, no methods and no state. A
 * few texts carry String.format placeholders: %d for an integer such as an algorithm or block type
 * number, and %s for a file name. The rest are plain messages.
 */
package ObnoRix.PGP;

public final class SBPGPResourceStrings
{
	/**
	 * The texts from here through the signature group report packets, keys and signatures that
	 * fail to parse or that use an unknown version or algorithm.
	 */
	public static final String SPGPInvalidPacket = "Invalid PGP packet";
	public static final String SPGPInvalidPacketType = "Invalid PGP packet type";
	public static final String SPGPUnknownPacketVersion = "Unknown PGP packet version";
	public static final String SPGPUnknownKeyVersion = "Unknown PGP key version";
	public static final String SPGPInvalidKeyData = "Invalid PGP key data";
	/**
	 * Unlike its neighbours, this text also gives the reason for the S2K failure: there is too
	 * little data to calculate the key material.
	 */
	public static final String SPGPInvalidKeyS2K = "Invalid S2K: Not enough data to calculate key material.";
	public static final String SPGPInvalidKeyUsage = "Invalid key usage";
	public static final String SPGPInvalidKeyVersion = "Invalid key version";
	public static final String SPGPKeyIsReadOnly = "Cannot modify key";
	public static final String SPGPKeyDataNotSet = "Key data not set";
	public static final String SPGPInvalidSymmetricKey = "Invalid symmetric key";
	public static final String SPGPInvalidInitialVector = "Invalid initial vector";
	public static final String SPGPUnknownSignatureVersion = "Unknown PGP signature version";
	public static final String SPGPUnknownKeyAlgorithm = "Unknown Public Key algorithm";
	public static final String SPGPInvalidSigningAlgorithm = "Invalid signing algorithm";
	public static final String SPGPInvalidEncryptionAlgorithm = "Invalid encryption algorithm";
	public static final String SPGPInvalidTypeCast = "Invalid type cast";
	public static final String SPGPUnknownSignatureAlgorithm = "Unknown PGP signature algorithm";
	public static final String SPGPInvalidSignData = "Invalid sign data";
	public static final String SPGPInvalidSignatureSubpacket = "Invalid signature subpacket";
	public static final String SPGPUnknownSignatureSubpacket = "Unknown signature subpacket";
	public static final String SPGPInvalidSignatureSubpackets = "Invalid signature subpackets";
	public static final String SPGPSignatureReadOnly = "Signature is in read-only state";
	public static final String SPGPSignatureDataNotSet = "Signature isn't filled properly";
	public static final String SPGPInvalidSignatureType = "Invalid signature type";
	/**
	 * Takes one integer through %d when passed to String.format. If the text is passed as it is,
	 * the literal %d stays in the message.
	 */
	public static final String SPGPUnsupportedStreamAlgorithm = "Unsupported stream cipher algorithm : %d";
	public static final String SPGPUnsupportedHashAlgorithm = "Unsupported hash algorithm";
	public static final String SPGPUnsupportedSymmetricAlgorithm = "Unsupported symmetric algorithm";
	public static final String SPGPUnexpectedEndOfPacket = "Unexpected end of packet";
	public static final String SPGPUnexpectedPacket = "Unexpected packet";
	public static final String SPGPUnsupportedS2KType = "Unsupported S2K type";
	public static final String SPGPInvalidS2KType = "Invalid S2K type";
	public static final String SPGPInvalidPacketData = "Invalid packet data";
	public static final String SPGPInvalidMPInt = "Invalid multi-precision integer";
	public static final String SPGPInvalidX509Certificate = "Invalid X.509 certificate";
	public static final String SPGPInvalidPacketSequence = "Invalid packet sequence";
	public static final String SPGPInvalidPublicKeyPacketSequence = "Invalid public key packet sequence";
	public static final String SPGPInvalidSecretKeyPacketSequence = "Invalid secret key packet sequence";
	public static final String SPGPInvalidKeyringPacketSequence = "Invalid keyring packet sequence";
	public static final String SPGPInvalidPassword = "Invalid password";
	public static final String SPGPInvalidKeySize = "Invalid key size";
	public static final String SPGPInvalidParameter = "Invalid parameter";
	/**
	 * The text tells the user the order to follow: the bound secret key must be removed before
	 * this public key can be changed.
	 */
	public static final String SPGPBoundToSecretKey = "This public key is bound to secret key. Please remove the secret key first.";
	public static final String SPGPNotImplemented = "Not implemented";
	public static final String SPGPIndexOutOfBounds = "Index out of bounds";
	/**
	 * These two say that no suitable key was found among the keys present. The texts near the end
	 * of the class say that no key of the kind was found at all.
	 */
	public static final String SPGPNoKeyForDecryption = "No appropriate OpenPGP secret key for decryption found";
	public static final String SPGPNoKeyForEncryption = "No suitable OpenPGP public key for encryption found";
	public static final String SPGPInvalidResyncSize = "Invalid resync data size";
	public static final String SPGPMessageWasTampered = "Message was tampered";
	public static final String SPGPUnsupportedVersion = "Unsupported version";
	public static final String SPGPInvalidHeaderLine = "Invalid header line";
	public static final String SPGPInvalidArmor = "Invalid armor";
	public static final String SPGPInvalidCRC = "Invalid CRC";
	public static final String SPGPUnexpectedCharacter = "Unexpected character";
	public static final String SPGPUnexpectedEndOfData = "Unexpected end of data";
	public static final String SPGPInvalidData = "Invalid data";
	public static final String SPGPUnknownDataType = "Unknown data type";
	public static final String SPGPDecompressionFailed = "Decompression failed";
	public static final String SPGPInvalidSignature = "Invalid signature";
	/**
	 * %s takes a name, e.g. String.format(SPGPFailedToOpenFile, "key.asc") gives "Failed to open
	 * key.asc".
	 */
	public static final String SPGPFailedToOpenFile = "Failed to open %s";
	/**
	 * Both stream texts require names: the single output stream must have one, and every input
	 * stream must have one too.
	 */
	public static final String SPGPNoAnonymousOutputStream = "The output stream must have some name";
	public static final String SPGPNoAnonymousInputStreams = "All input streams must have corresponding names";
	public static final String SPGPKeyringNotAssigned = "Keyring property is not assigned";
	public static final String SPGPNoSecretKeys = "No secret keys";
	public static final String SPGPNoDataToSign = "No data to sign";
	public static final String SPGPDataSizeTooLarge = "Data size is to large";
	/**
	 * The four texts from here to the compression one each take one integer in %d, shown in square
	 * brackets. For example, formatting the unknown-block text with 7 gives "Unknown block type:
	 * [7]".
	 */
	public static final String SPGPInternalException = "Internal exception [%d]";
	public static final String SPGPUnknownBlockType = "Unknown block type: [%d]";
	public static final String SPGPUnexpectedBlockType = "Unexpected block type: [%d]";
	public static final String SPGPUnknownCompressionAlgorithm = "Unknown compression algorithm: [%d]";
	public static final String SPGPInvalidPadding = "Invalid PKCS1 padding";
	public static final String SPGPBadDecryptedKey = "Bad decrypted key";
	public static final String SPGPKeyDoesNotMatchSignature = "Key does not match signature";
	/**
	 * The decryption and signing texts end with a likely cause in parentheses. It is a key
	 * mismatch, or for signing also a missing passphrase, and it reaches the user as part of the
	 * message.
	 */
	public static final String SPGPDecryptionFailed = "Decryption failed (secret key mismatch?)";
	public static final String SPGPSigningFailed = "Signing failed (secret key mismatch/passphrase not provided?)";
	public static final String SPGPKeyAlreadyPrepared = "Key is already prepared for the cryptographic operation";
	/**
	 * By their wording, the two generation texts set an order: generation starts through
	 * BeginGenerate() and cannot be started a second time while it is running.
	 */
	public static final String SPGPKeyIsNotBeingGenerated = "Key is not being generated, use BeginGenerate() method";
	public static final String SPGPKeyIsAlreadyBeingGenerated = "Key is already being generated";
	public static final String SPGPUnsupportedKeyMaterial = "Unsupported key material";
	public static final String SPGPArmoringNotSupported = "Self-extractable files do not support armoring";
	public static final String SPGPNoPublicKeyFound = "No public key found";
	public static final String SPGPNoSecretKeyFound = "No secret key found";
	public static final String SPGPInconsistentPublicAndSecretKeys = "Inconsistent public and secret keys";
	public static final String SPGPUnsupportedEllipticCurve = "Unsupported elliptic curve";
	public static final String SPGPKeyPrivateKeyNotAvailable = "Private key is not available";
	public static final String SPGPKeyNotExportable = "Private key material is not exportable";

}
