package ObnoRix.PGP;

/**
 * State of the packet loader in TElPGPEntity: the tag byte, an old or new length, a partial chunk,
 * an indefinite-length body, the last chunk, and done. The loader compares ordinals, so the order
 * is fixed.
 */
public enum TSBPGPLoadState
{
    lsHeader,
    lsOldPacketLen,
    lsNewPacketLen,
    lsChunk,
    lsUndefSizeChunk,
    lsLastChunk,
    lsFinished;

    /**
     * The Pascal ordinal of the value, the same as ordinal().
     */
    public int fpcOrdinal()
    {
        return ordinal();
    }
}
