/*
 * Record carrying a single public reference to a TElPGPDearmoringStream, named self.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

final class TElPGPDearmoringFrame extends FpcBaseRecordType {
    public TElPGPDearmoringStream self;

    public TElPGPDearmoringFrame() {}
}
