package ObnoRix.PGP;

/**
 * Result of a signature check. The reader tests the ordinals of svValid (0) and svCorrupted (1).
 */
public enum TSBPGPSignatureValidity
{
    svValid,
    svCorrupted,
    svUnknownAlgorithm,
    svNoKey;

    /**
     * The Pascal ordinal of the value, the same as ordinal().
     */
    public int fpcOrdinal()
    {
        return ordinal();
    }
}
