package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record that gives nested routines access to the signing stream.
 */
final class SBPGPStreams_fpcNestedvarsClosure390 extends FpcBaseRecordType {
    public TElPGPSigningStream self;

    public SBPGPStreams_fpcNestedvarsClosure390() {}
}
