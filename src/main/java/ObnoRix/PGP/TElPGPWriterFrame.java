/*
 * Record whose sole field, owner, refers to a TElPGPWriter.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

final class TElPGPWriterFrame extends FpcBaseRecordType {
    public TElPGPWriter owner;

    public TElPGPWriterFrame() {}
}
