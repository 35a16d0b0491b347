package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record that gives nested routines access to the clear-text verifying stream.
 */
final class SBPGPStreams_fpcNestedvarsClosure420 extends FpcBaseRecordType {
    public TElPGPClearTextVerifyingStream self;

    public SBPGPStreams_fpcNestedvarsClosure420() {}
}
