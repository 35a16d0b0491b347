package ObnoRix.PGP;

/**
 * Signature subpacket kinds, in the order SBPGPUtils.getSigSubpktTypeByExtension maps them to RFC
 * 4880 subpacket types (seUndefined stands for all of them). The order is fixed.
 */
public enum TSBPGPSignatureExtension
{
    seUndefined,
    seCreationTime,
    seExpirationTime,
    seExportable,
    seTrust,
    seRegExp,
    seRevocable,
    seKeyExpirationTime,
    sePreferredSymAlg,
    seRevocationKey,
    seIssuerKeyID,
    seNotationData,
    sePreferredHashAlg,
    sePreferredComprAlg,
    seKeyServerPrefs,
    sePreferredKeyServer,
    sePrimaryUserID,
    sePolicyURL,
    seKeyFlags,
    seSignerUserID,
    seReasonForRevocation,
    seFeatures,
    seTarget,
    seEmbeddedSig,
    seX509Certificate;

    /**
     * The Pascal ordinal of the value, the same as ordinal().
     */
    public int fpcOrdinal()
    {
        return ordinal();
    }
}
