package ObnoRix.Base;

import java.math.BigInteger;

/**
 * Big-integer helpers over TLInt.
 */
public final class SBMath
{
  private SBMath()
  {
  }

  /** Number of significant bits of A. */
  public static int lBitCount(TLInt A)
  {
    return A.getValue().bitLength();
  }

  /** Creates a zero value in Ref[0]. */
  public static void lCreate(TLInt[] Ref)
  {
    Ref[0] = new TLInt();
  }

  /** Releases Ref[0]. */
  public static void lDestroy(TLInt[] Ref)
  {
    Ref[0] = null;
  }

  /** GcdOut[0] = gcd(A, B); InvOut[0] = A^-1 mod B (throws ArithmeticException when none exists). */
  public static void lgcd(TLInt A, TLInt B, TLInt[] GcdOut, TLInt[] InvOut)
  {
    BigInteger a = A.getValue();
    BigInteger b = B.getValue();
    if (GcdOut[0] == null)
      GcdOut[0] = new TLInt();
    GcdOut[0].setValue(a.gcd(b));
    if (InvOut[0] == null)
      InvOut[0] = new TLInt();
    InvOut[0].setValue(a.modInverse(b));
  }
}
