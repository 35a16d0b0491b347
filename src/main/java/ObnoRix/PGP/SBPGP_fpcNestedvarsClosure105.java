package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record that carries the writer instance into nested routines, which reach it through this field.
 */
final class SBPGP_fpcNestedvarsClosure105 extends FpcBaseRecordType {
    public TElPGPWriter owner;

    public SBPGP_fpcNestedvarsClosure105() {}
}
