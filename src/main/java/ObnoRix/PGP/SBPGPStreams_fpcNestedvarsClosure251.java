package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record that gives nested routines access to the encrypting stream.
 */
final class SBPGPStreams_fpcNestedvarsClosure251 extends FpcBaseRecordType {
    public TElPGPEncryptingStream self;

    public SBPGPStreams_fpcNestedvarsClosure251() {}
}
