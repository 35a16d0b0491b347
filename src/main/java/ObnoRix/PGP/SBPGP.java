/*
 * Package-private constants for PGP writer options and reader steps.
 */
package ObnoRix.PGP;

public final  class SBPGP 
{
	
  static final byte SB_PGP_WRITER_ENVELOPE  = 0x01;
  static final byte SB_PGP_WRITER_COMPRESS  = 0x02;
  static final byte SB_PGP_WRITER_ENCRYPT  = 0x04;
  static final byte SB_PGP_WRITER_SIGN  = 0x08;
  static final byte SB_PGP_WRITER_ARMOR  = 0x10;
  static final byte SB_PGP_WRITER_SIGN_CLEARTEXT  = 0x20;
  
  /**
   * Bits 10 and 11 exceed the byte range, hence short; ENCRYPT | USEONEPASSSIG gives 0x0804.
   */
  static final short  SB_PGP_WRITER_USESYMENCPRO  = 0x0400;
  static final short  SB_PGP_WRITER_USEONEPASSSIG = 0x0800;
  
  /**
   * Reader values run 1 to 7 rather than single bits, so 0x01 | 0x02 equals the 0x03 decrypt
   * value.
   */
  static final byte SB_PGP_READER_UNENVELOPE  = 0x01;
  static final byte SB_PGP_READER_DECOMPRESS  = 0x02;
  static final byte SB_PGP_READER_DECRYPT  = 0x03;
  static final byte SB_PGP_READER_DEARMOR  = 0x04;
  static final byte SB_PGP_READER_VERIFY_CLEARTEXT  = 0x05;
  static final byte SB_PGP_READER_VERIFY_ONEPASS  = 0x06;
  static final byte SB_PGP_READER_VERIFY_CANONICAL  = 0x07;
	
}
