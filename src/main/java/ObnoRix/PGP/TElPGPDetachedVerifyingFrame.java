/*
 * Record type with no fields, only an empty public constructor.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

final class TElPGPDetachedVerifyingFrame extends FpcBaseRecordType {
    public TElPGPDetachedVerifyingFrame() {}
}
