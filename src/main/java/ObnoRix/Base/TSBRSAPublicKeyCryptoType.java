package ObnoRix.Base;

/**
 * RSA padding scheme of TElRSAPublicKeyCrypto.
 */
public enum TSBRSAPublicKeyCryptoType
{
  /** PKCS#1 v1.5: type 1 for signatures, type 2 for encryption. */
  rsapktPKCS1
}
