package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.TimeZone;
import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;

/**
 * General helpers: byte arrays, byte strings, hex text, numbers, dates, hash sizes, the error
 * hook and the licence members.
 */
public final class SBUtils
{
  /** Milliseconds from the OLE epoch (1899-12-30 UTC) to the Java epoch. */
  private static final long OLE_EPOCH_MS = -2209161600000L;
  private static final double MS_PER_DAY = 86400000.0;
  private static final byte[] EMPTY = new byte[0];

  private SBUtils()
  {
  }

  /** Copies Count bytes from Src[SrcOff] to Dst[DstOff]; overlap-safe; nothing when Count <= 0. */
  public static void sbMove(byte[] Src, int SrcOff, byte[] Dst, int DstOff, int Count)
  {
    if (Count <= 0)
      return;
    System.arraycopy(Src, SrcOff, Dst, DstOff, Count);
  }

  /** Frees the object in Ref[0] (when it is a TObject) and clears the slot. */
  public static void freeAndNil(Object[] Ref)
  {
    if (Ref == null)
      return;
    Object o = Ref[0];
    Ref[0] = null;
    if (o instanceof TObject)
      ((TObject) o).Free();
  }

  /** Replaces the array in Ref[0] with an empty one. */
  public static void releaseArray(byte[][] Ref)
  {
    if (Ref != null)
      Ref[0] = EMPTY;
  }

  /** Replaces the array in Ref[0] with an empty one, zeroing it first when Wipe is set. */
  public static void releaseArray(byte[][] Ref, boolean Wipe)
  {
    if (Ref == null)
      return;
    if (Wipe && Ref[0] != null)
      Arrays.fill(Ref[0], (byte) 0);
    Ref[0] = EMPTY;
  }

  /** Releases every holder in Refs. */
  public static void releaseArrays(byte[][]... Refs)
  {
    for (byte[][] r : Refs)
      releaseArray(r);
  }

  /** Replaces the string in Ref[0] with an empty one. */
  public static void releaseString(String[] Ref)
  {
    if (Ref != null)
      Ref[0] = "";
  }

  /** Replaces the string in Ref[0] with an empty one; Wipe changes nothing, Java strings are immutable. */
  public static void releaseString(String[] Ref, boolean Wipe)
  {
    releaseString(Ref);
  }

  /** Replaces the 8-bit string in Ref[0] with an empty one, zeroing its bytes first. */
  public static void releaseString(AnsistringClass[] Ref)
  {
    if (Ref == null)
      return;
    if (Ref[0] != null && Ref[0].fpcBytes != null)
      Arrays.fill(Ref[0].fpcBytes, (byte) 0);
    Ref[0] = new AnsistringClass(EMPTY);
  }

  /** Empties the string box. */
  public static void releaseString(TSBString Ref)
  {
    if (Ref != null)
      Ref.value = "";
  }

  /** A copy of A; null gives an empty array. */
  public static byte[] cloneArray(byte[] A)
  {
    return A == null ? new byte[0] : A.clone();
  }

  /** A new empty array. */
  public static byte[] emptyArray()
  {
    return new byte[0];
  }

  /** A followed by B. */
  public static byte[] sbConcatArrays(byte[] A, byte[] B)
  {
    int la = A == null ? 0 : A.length, lb = B == null ? 0 : B.length;
    byte[] result = new byte[la + lb];
    sbMove(A, 0, result, 0, la);
    sbMove(B, 0, result, la, lb);
    return result;
  }

  /** Count bytes of A from Offset (0-based), clamped to what is there. */
  public static byte[] subArray(byte[] A, int Offset, int Count)
  {
    int len = A == null ? 0 : A.length;
    if (Offset < 0)
      Offset = 0;
    int n = Math.max(0, Math.min(Count, len - Offset));
    byte[] result = new byte[n];
    sbMove(A, Offset, result, 0, n);
    return result;
  }

  /** Sets every byte of A to Value. */
  public static void fillByteArray(byte[] A, byte Value)
  {
    if (A != null)
      Arrays.fill(A, Value);
  }

  /** Sets Count bytes of A, from Offset, to Value. */
  public static void fillChar(byte[] A, int Count, byte Value, int Offset)
  {
    if (Count > 0)
      Arrays.fill(A, Offset, Offset + Count, Value);
  }

  /** True when A and B have the same length and content (null equals empty). */
  public static boolean compareMem(byte[] A, byte[] B)
  {
    return Arrays.equals(A == null ? EMPTY : A, B == null ? EMPTY : B);
  }

  /** True when Count bytes of A at AOff equal those of B at BOff; false when either is too short. */
  public static boolean compareMem(byte[] A, int AOff, byte[] B, int BOff, int Count)
  {
    if (Count <= 0)
      return true;
    if (A == null || B == null || AOff < 0 || BOff < 0 || AOff + Count > A.length || BOff + Count > B.length)
      return false;
    return Arrays.equals(A, AOff, AOff + Count, B, BOff, BOff + Count);
  }

  /** As compareMem(byte[],int,byte[],int,int), with a byte-string constant as the second array. */
  public static boolean compareMem(byte[] A, int AOff, TByteArrayConst B, int BOff, int Count)
  {
    return compareMem(A, AOff, TByteArrayConst.assign(B), BOff, Count);
  }

  /** True when A and B hold the same bytes. */
  public static boolean compareContent(byte[] A, byte[] B)
  {
    return compareMem(A, B);
  }

  /** Length of a byte-string constant. */
  public static int constLength(TByteArrayConst C)
  {
    return TByteArrayConst.assign(C).length;
  }

  /** The bytes of an 8-bit string, for a byte-string constant. */
  public static byte[] createByteArrayConst(AnsistringClass S)
  {
    return bytesOfAnsiString(S);
  }

  /** The bytes as a string, one char per byte (Latin-1). */
  public static String stringOfBytes(byte[] B)
  {
    return B == null ? "" : new String(B, StandardCharsets.ISO_8859_1);
  }

  /** The constant's bytes as a string, one char per byte (Latin-1). */
  public static String stringOfBytes(TByteArrayConst C)
  {
    return stringOfBytes(TByteArrayConst.assign(C));
  }

  /** One byte per char of S (the low byte). */
  public static byte[] bytesOfString(String S)
  {
    if (S == null)
      return new byte[0];
    byte[] result = new byte[S.length()];
    for (int i = 0; i < result.length; i++)
      result[i] = (byte) S.charAt(i);
    return result;
  }

  /** A byte string already in bytes: a copy. */
  public static byte[] bytesOfString(byte[] S)
  {
    return cloneArray(S);
  }

  /** The array itself: Pascal and Java byte arrays are the same here. */
  public static byte[] byteArrayToJByteArray(byte[] A)
  {
    return A;
  }

  /** An 8-bit string holding a copy of B. */
  public static AnsistringClass ansiStringOfBytes(byte[] B)
  {
    return new AnsistringClass(cloneArray(B));
  }

  /** A copy of the bytes of an 8-bit string. */
  public static byte[] bytesOfAnsiString(AnsistringClass S)
  {
    return S == null ? new byte[0] : cloneArray(S.fpcBytes);
  }

  /** S in UTF-16LE. */
  public static byte[] getBytesUTF16LEStr(String S)
  {
    return S == null ? new byte[0] : S.getBytes(StandardCharsets.UTF_16LE);
  }

  /** Upper-case hex text of B. */
  public static String binaryToString(byte[] B)
  {
    return B == null ? "" : HexFormat.of().withUpperCase().formatHex(B);
  }

  /** Hex text with Separator between byte pairs, e.g. "AB:CD:EF". */
  public static String beautifyBinaryString(String Hex, char Separator)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < Hex.length(); i += 2)
    {
      if (i > 0)
        sb.append(Separator);
      sb.append(Hex, i, Math.min(i + 2, Hex.length()));
    }
    return sb.toString();
  }

  /** Upper-case hex of Value, zero-padded to Digits. */
  public static String intToHex(int Value, int Digits)
  {
    String s = Integer.toHexString(Value).toUpperCase();
    StringBuilder sb = new StringBuilder();
    for (int i = s.length(); i < Digits; i++)
      sb.append('0');
    return sb.append(s).toString();
  }

  /** The smaller of A and B. */
  public static long min(long A, long B)
  {
    return Math.min(A, B);
  }

  /** The larger of A and B. */
  public static long max(long A, long B)
  {
    return Math.max(A, B);
  }

  /** The current time (a Date is an instant, so it is UTC). */
  public static Date utcNow()
  {
    return new Date();
  }

  /** The date of an OLE date (days since 1899-12-30, UTC); 0 gives the "no date" sentinel. */
  public static Date dateTimeFromOADate(double D)
  {
    return new Date(OLE_EPOCH_MS + Math.round(D * MS_PER_DAY));
  }

  /** The OLE date (days since 1899-12-30, UTC) of D. */
  public static double dateTimeToOADate(Date D)
  {
    return (D.getTime() - OLE_EPOCH_MS) / MS_PER_DAY;
  }

  /** -1, 0 or 1 as A is before, equal to or after B. */
  public static int dateTimeCompare(Date A, Date B)
  {
    return Integer.signum(A.compareTo(B));
  }

  /** D formatted in UTC with a SimpleDateFormat pattern such as "yyyy/MM/dd". */
  public static String formatDateTime(String Format, Date D)
  {
    SimpleDateFormat f = new SimpleDateFormat(Format);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(D);
  }

  /** Digest size in bits of a base hash id; 0 for an unknown id. */
  public static int getDigestSizeBits(int HashAlgorithm)
  {
    try
    {
      return TElHashFunction.getDigestSizeBits(TElHashFunction.class, HashAlgorithm, null);
    }
    catch (RuntimeException e)
    {
      return 0;
    }
  }

  /**
   * The error hook: true means "rethrow unchanged". Only a licence refusal is rethrown; other
   * errors get the caller's local fallback.
   */
  public static boolean defaultExceptionHandler(Exception E)
  {
    return E instanceof EElLicenseError;
  }

  /** Checks the licence key. There is no key in this build, so nothing is enabled. */
  public static void checkLicenseKey()
  {
  }

  /** Whether the licence enables package Pkg: never, as there is no key. */
  public static boolean swSPackageIncluded(int Pkg)
  {
    return false;
  }

  /** Licence time length: 0, as there is no key. */
  public static int getTimeLen()
  {
    return 0;
  }

  /** Days left on the licence: 0, as there is no key. */
  public static int getRemainingDays()
  {
    return 0;
  }

  /** Writes V as V.Length*4 big-endian bytes (leading zeros kept) to Buffer[0]; 2-pass on Size[0]. */
  public static void lIntToPointer(TLInt V, byte[][] Buffer, int[] Size)
  {
    TElPublicKeyMaterial.putOut(V.toLimbBytes(), Buffer, 0, Size);
  }

  /** Sets V[0] (created when null) from all of Buffer, unsigned big-endian. */
  public static void pointerToLInt(TLInt[] V, byte[] Buffer)
  {
    pointerToLInt(V, Buffer, 0, Buffer == null ? 0 : Buffer.length);
  }

  /** Sets V[0] (created when null) from Size bytes of Buffer at Offset, unsigned big-endian. */
  public static void pointerToLInt(TLInt[] V, byte[] Buffer, int Offset, int Size)
  {
    if (V[0] == null)
      V[0] = new TLInt();
    V[0].setValue(TElPublicKeyMaterial.toBig(Buffer, Offset, Size));
  }
}
