package ObnoRix.Base;

/**
 * Symmetric cipher modes: cmCFB8 is OpenPGP's full-block CFB (segment = block size).
 */
public enum TSBSymmetricCryptoMode
{
  cmECB,
  cmCFB8
}
