/*
 * Holds one TElPGPClearTextVerifyingStream reference in the public self field, on a
 * FpcBaseRecordType base.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

final class TElPGPClearTextVerifyingFrame extends FpcBaseRecordType {
    public TElPGPClearTextVerifyingStream self;

    public TElPGPClearTextVerifyingFrame() {}
}
