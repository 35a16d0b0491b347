/*
 * Record whose only field, self, holds a TElPGPEncryptingStream reference.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

final class TElPGPEncryptingFrame extends FpcBaseRecordType {
    public TElPGPEncryptingStream self;

    public TElPGPEncryptingFrame() {}
}
