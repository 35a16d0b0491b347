package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record with no fields; it exists only as a frame type, so nested routines have nothing to share
 * here.
 */
final class SBPGP_fpcNestedvarsClosure375 extends FpcBaseRecordType {
    public SBPGP_fpcNestedvarsClosure375() {}
}
