package ObnoRix.PGP;

/**
 * Where the processing unit is in a message: before, inside or after the signed data.
 */
public enum TSBPGPProcessingUnitState
{
    usPreSignaturePackets,
    usData,
    usPostSignaturePackets;

    /**
     * The Pascal ordinal of the value, the same as ordinal().
     */
    public int fpcOrdinal()
    {
        return ordinal();
    }
}
