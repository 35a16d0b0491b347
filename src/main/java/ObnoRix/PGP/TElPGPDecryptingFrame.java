/*
 * Record whose only field, self, refers to a TElPGPDecryptingStream.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

final class TElPGPDecryptingFrame extends FpcBaseRecordType {
    public TElPGPDecryptingStream self;

    public TElPGPDecryptingFrame() {}
}
