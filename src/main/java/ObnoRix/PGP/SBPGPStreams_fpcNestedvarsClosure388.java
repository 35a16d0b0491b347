package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record with no fields; it exists only as a frame type for nested routines.
 */
final class SBPGPStreams_fpcNestedvarsClosure388 extends FpcBaseRecordType {
    public SBPGPStreams_fpcNestedvarsClosure388() {}
}
