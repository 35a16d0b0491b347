package ObnoRix.Base;

/**
 * Outcome of TElPublicKeyCrypto.verifyDetached.
 */
public enum TSBPublicKeyVerificationResult
{
  pkvrSuccess,
  /** The signature does not match the hash and key. */
  pkvrInvalidSignature,
  /** The signature or key could not be read. */
  pkvrFailure
}
