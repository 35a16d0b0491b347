package ObnoRix.PGP;

/**
 * How the writer reads the input twice when signing: through a temporary copy, or by rewinding
 * the input stream. Exactly two values.
 */
public enum TSBPGPSignBufferingMethod
{
    sbmTemporaryStream,
    sbmRewind;

    /**
     * The Pascal ordinal of the value, the same as ordinal().
     */
    public int fpcOrdinal()
    {
        return ordinal();
    }
}
