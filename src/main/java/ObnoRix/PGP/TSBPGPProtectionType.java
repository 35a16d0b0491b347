package ObnoRix.PGP;

/**
 * How a secret key or a passphrase session key is protected: none, simple S2K, or iterated and
 * salted S2K. The code compares ordinals, so the order is fixed.
 */
public enum TSBPGPProtectionType
{
    ptNone,
    ptLow,
    ptNormal,
    ptHigh;

    /**
     * The Pascal ordinal of the value, the same as ordinal().
     */
    public int fpcOrdinal()
    {
        return ordinal();
    }
}
