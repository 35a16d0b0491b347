/*
 * Record whose single self field refers to a TElPGPSigningStream.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

final class TElPGPSignaturesFrame extends FpcBaseRecordType {
    public TElPGPSigningStream self;

    public TElPGPSignaturesFrame() {}
}
