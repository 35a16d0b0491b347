package ObnoRix.PGP;

/**
 * How the processing unit grows its input spool: to the exact size needed, or by doubling.
 * Exactly two values.
 */
public enum TSBPGPMemoryConsumptionStrategy
{
    mcsLowMemory,
    mcsGreedy;

    /**
     * The Pascal ordinal of the value, the same as ordinal().
     */
    public int fpcOrdinal()
    {
        return ordinal();
    }
}
