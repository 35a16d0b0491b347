package ObnoRix.PGP;

/**
 * Kind of signature reported by the reader: attached, detached or clear-text.
 */
public enum TSBPGPSignatureType
{
    stNormal,
    stDetached,
    stCleartext;

    /**
     * The Pascal ordinal of the value, the same as ordinal().
     */
    public int fpcOrdinal()
    {
        return ordinal();
    }
}
