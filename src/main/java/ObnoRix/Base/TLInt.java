package ObnoRix.Base;

import java.math.BigInteger;

/**
 * Big integer of the old MPI helpers, kept as a BigInteger. Length is the number of 32-bit limbs
 * the value occupies (at least 1) and follows every change of the value.
 */
public class TLInt
{
  /** Number of 32-bit limbs; callers size buffers as Length shl 2. */
  public int Length = 1;

  private BigInteger FValue = BigInteger.ZERO;

  public TLInt()
  {
  }

  /** The value, never negative. */
  public BigInteger getValue()
  {
    return FValue;
  }

  /** Sets the value and updates Length. */
  public void setValue(BigInteger Value)
  {
    FValue = Value;
    Length = Math.max(1, (Value.bitLength() + 31) >>> 5);
  }

  /** Length*4 big-endian bytes, leading zeros kept. */
  byte[] toLimbBytes()
  {
    byte[] result = new byte[Length << 2];
    byte[] mag = FValue.toByteArray();
    int n = Math.min(mag.length, result.length);
    System.arraycopy(mag, mag.length - n, result, result.length - n, n);
    return result;
  }
}
