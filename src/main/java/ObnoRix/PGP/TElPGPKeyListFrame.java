package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Shared frame for a keyring search; nested helpers read the filter flags and add results to
 * ListOfKeys.
 */
final class TElPGPKeyListFrame extends FpcBaseRecordType {
    public ArrayList ListOfKeys;

    public boolean KeyOnly;

    public boolean PublicOnly;

    public TElPGPKeyring keyring;

    public String Value;

    public boolean IncludeSubkeysMatchingUserIDTemplateInResult;

    /**
     * spareKeyOnly and spareValue are kept apart from KeyOnly and Value and are not synced
     * with them.
     */
    public boolean spareKeyOnly;

    public String spareValue;

    public TElPGPKeyListFrame() {}
}
