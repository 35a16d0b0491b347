package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Shared frame for a keyring search; nested helpers read the filter flags and add results to
 * ListOfKeys.
 */
final class SBPGPKeys_fpcNestedvarsClosure86 extends FpcBaseRecordType {
    public ArrayList ListOfKeys;

    public boolean KeyOnly;

    public boolean PublicOnly;

    public TElPGPKeyring owner;

    public String Value;

    public boolean IncludeSubkeysMatchingUserIDTemplateInResult;

    /**
     * capturedKeyOnly and capturedValue are kept apart from KeyOnly and Value and are not synced
     * with them.
     */
    public boolean capturedKeyOnly;

    public String capturedValue;

    public SBPGPKeys_fpcNestedvarsClosure86() {}
}
