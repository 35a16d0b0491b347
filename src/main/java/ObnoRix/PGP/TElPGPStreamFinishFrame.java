/*
 * Record with one public field, owner, typed TElPGPProcessingUnit.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

final class TElPGPStreamFinishFrame extends FpcBaseRecordType {
    public TElPGPProcessingUnit owner;

    public TElPGPStreamFinishFrame() {}
}
