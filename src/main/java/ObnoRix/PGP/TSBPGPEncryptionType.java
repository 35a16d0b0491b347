package ObnoRix.PGP;

/**
 * What the writer encrypts the session key to: public keys, passphrases, or both.
 */
public enum TSBPGPEncryptionType
{
    etPublicKey,
    etPassphrase,
    etBoth;

    /**
     * The Pascal ordinal of the value, the same as ordinal().
     */
    public int fpcOrdinal()
    {
        return ordinal();
    }
}
