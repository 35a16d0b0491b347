/*
 * Empty record type: no fields and a constructor that does nothing.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

final class TElPGPSigningKeysFrame extends FpcBaseRecordType {
    public TElPGPSigningKeysFrame() {}
}
