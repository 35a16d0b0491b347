package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record that gives nested routines access to the decrypting stream.
 */
final class SBPGPStreams_fpcNestedvarsClosure289 extends FpcBaseRecordType {
    public TElPGPDecryptingStream self;

    public SBPGPStreams_fpcNestedvarsClosure289() {}
}
