/*
 * Record that holds two byte arrays, with a copy hook and an initialize hook.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSBPGPEncryptedSymmetricKey extends FpcBaseRecordType
{
    public byte[] Value0;
    public byte[] Value1;

    /**
     * Copies the two array references, not their contents, so source and result share arrays.
     * result must be this record type or the cast throws.
     */
    public final void fpcDeepCopy(FpcBaseRecordType result)
    {
        TSBPGPEncryptedSymmetricKey res = null;
        res = (TSBPGPEncryptedSymmetricKey) result;
        res.Value0 = Value0;
        res.Value1 = Value1;
    }

    /**
     * Starts both fields as empty arrays rather than null.
     */
    public final void fpcInitializeRec()
    {
        Value0 = new byte[0];
        Value1 = new byte[0];
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

    static
    {
        fpc_init_typed_consts_helper();
    }

}
