package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Shared frame for a keyring routine and its nested helpers, which read and update these locals.
 */
final class TElPGPKeyringLoadFrame extends FpcBaseRecordType {
    public TElPGPKeyring keyring;

    /**
     * Held as a TSBBoolean object, so every nested helper sees and changes one shared flag.
     */
    public TSBBoolean Last = new TSBBoolean();

    public byte []B;

    public int Written;

    /**
     * The spare fields are separate copies; changing Written or B does not update them.
     */
    public int spareWritten;

    public byte [] spareB;

    public TElPGPKeyringLoadFrame() {}
}
