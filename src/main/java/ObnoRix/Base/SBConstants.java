/*
 * Holds fixed byte strings as shared constants: CRLF, a blank line, '=', five dashes and three
 * elliptic-curve OIDs. Each final field is created empty and filled once by the static block,
 * which copies a byte array into it when the class is first initialized.
 */
package ObnoRix.Base;

/**
 * Byte-string constants: armor punctuation and the raw EC curve OIDs (content bytes only, no tag
 * or length, as OpenPGP stores them).
 */
public final class SBConstants
{
  /**
   * Final only fixes the object; its bytes are set by the static block below, not here.
   */
  public static final TByteArrayConst CRLFByteArray = new TByteArrayConst();
  public static final TByteArrayConst CRLFCRLFByteArray = new TByteArrayConst();
  public static final TByteArrayConst EqualCharByteArray = new TByteArrayConst();
  public static final TByteArrayConst FiveDashesByteArray = new TByteArrayConst();
  /** NIST P-256, 1.2.840.10045.3.1.7. */
  public static final TByteArrayConst SB_OID_EC_SECP256R1 = new TByteArrayConst();
  /** NIST P-384, 1.3.132.0.34. */
  public static final TByteArrayConst SB_OID_EC_SECP384R1 = new TByteArrayConst();
  /** NIST P-521, 1.3.132.0.35. */
  public static final TByteArrayConst SB_OID_EC_SECP521R1 = new TByteArrayConst();

  static
  {
    // bytesOfString keeps the low byte of each char, so these ASCII literals give one byte per
    // char, e.g. "\r\n" becomes 0x0D 0x0A.
    TByteArrayConst.assign(SBUtils.bytesOfString("\r\n")).fpcDeepCopy(CRLFByteArray);
    TByteArrayConst.assign(SBUtils.bytesOfString("\r\n\r\n")).fpcDeepCopy(CRLFCRLFByteArray);
    TByteArrayConst.assign(SBUtils.bytesOfString("=")).fpcDeepCopy(EqualCharByteArray);
    TByteArrayConst.assign(SBUtils.bytesOfString("-----")).fpcDeepCopy(FiveDashesByteArray);
    // P-256 is 8 bytes, while P-384 and P-521 are 5 bytes each and differ only in their last byte,
    // 0x22 versus 0x23.
    TByteArrayConst.assign(new byte[] {0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x03, 0x01, 0x07})
        .fpcDeepCopy(SB_OID_EC_SECP256R1);
    TByteArrayConst.assign(new byte[] {0x2B, (byte) 0x81, 0x04, 0x00, 0x22}).fpcDeepCopy(SB_OID_EC_SECP384R1);
    TByteArrayConst.assign(new byte[] {0x2B, (byte) 0x81, 0x04, 0x00, 0x23}).fpcDeepCopy(SB_OID_EC_SECP521R1);
  }

  private SBConstants()
  {
  }
}
