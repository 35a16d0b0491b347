/*
 * Record pairing a TElPGPKeyListFrame reference with two separate boolean flags, Is4 and spareIs4.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

final class TElPGPKeyIDCheckFrame extends FpcBaseRecordType {
    public TElPGPKeyListFrame listState;
    public boolean Is4;
    public boolean spareIs4;

    public TElPGPKeyIDCheckFrame() {}
}
