package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record that gives nested routines access to the dearmoring stream.
 */
final class SBPGPStreams_fpcNestedvarsClosure147 extends FpcBaseRecordType {
    public TElPGPDearmoringStream self;

    public SBPGPStreams_fpcNestedvarsClosure147() {}
}
