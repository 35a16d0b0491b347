package ObnoRix.Base;

import java.io.File;
import java.nio.charset.StandardCharsets;
import org.freepascal.rtl.AnsistringClass;

/**
 * String helpers. String positions are 1-based; byte-array offsets are 0-based.
 */
public final class SBStrUtils
{
  private SBStrUtils()
  {
  }

  /** The string itself (Java strings are immutable); null gives "". */
  public static String copy(String S)
  {
    return S == null ? "" : S;
  }

  /** A copy of A; null gives an empty array. */
  public static byte[] copy(byte[] A)
  {
    return SBUtils.cloneArray(A);
  }

  /** Count bytes of A from Offset (0-based), clamped to what is there. */
  public static byte[] copy(byte[] A, int Offset, int Count)
  {
    return SBUtils.subArray(A, Offset, Count);
  }

  /** Count bytes of A from Start (0-based), the count clamped to what is left. */
  public static byte[] sbCopy(byte[] A, int Start, int Count)
  {
    return SBUtils.subArray(A, Start, Count);
  }

  /** Formats with String.format (%d, %s, ...). */
  public static String format(String Format, Object... Args)
  {
    return String.format(Format, Args);
  }

  /** S encoded as UTF-8. */
  public static byte[] strToUTF8(String S)
  {
    return S == null ? new byte[0] : S.getBytes(StandardCharsets.UTF_8);
  }

  /** UTF-8 bytes decoded to a string. */
  public static String utf8ToStr(byte[] B)
  {
    return B == null ? "" : new String(B, StandardCharsets.UTF_8);
  }

  /** Length of the boxed string (0 for null). */
  public static int sbLength(TSBString S)
  {
    return S == null || S.value == null ? 0 : S.value.length();
  }

  /** True for null or "". */
  public static boolean stringIsEmpty(String S)
  {
    return S == null || S.isEmpty();
  }

  /** True when S begins with Prefix. */
  public static boolean stringStartsWith(String S, String Prefix)
  {
    return S != null && S.startsWith(Prefix);
  }

  /** The rest of S from the 1-based position Start. */
  public static String stringSubstring(String S, int Start)
  {
    if (S == null || Start > S.length())
      return "";
    return S.substring(Math.max(Start, 1) - 1);
  }

  /** 1-based position of Sub in S; 0 when not found. */
  public static int stringIndexOf(String S, String Sub)
  {
    return S == null || Sub == null ? 0 : S.indexOf(Sub) + 1;
  }

  /** S in lower case. */
  public static String stringToLower(String S)
  {
    return S == null ? "" : S.toLowerCase();
  }

  /** S in lower case. */
  public static String lowerCase(String S)
  {
    return stringToLower(S);
  }

  /** S without leading and trailing whitespace. */
  public static String stringTrim(String S)
  {
    return S == null ? "" : S.trim();
  }

  /** Splits "name=value" at the first '='; false (and nothing set) when there is none. */
  public static boolean stringSplitPV(String S, String[] Name, String[] Value)
  {
    int i = S == null ? -1 : S.indexOf('=');
    if (i < 0)
      return false;
    Name[0] = S.substring(0, i).trim();
    Value[0] = S.substring(i + 1).trim();
    return true;
  }

  /** Index of the last path separator in Path, or -1. */
  private static int lastSeparator(String Path)
  {
    return Math.max(Path.lastIndexOf('/'), Path.lastIndexOf(File.separatorChar));
  }

  /** Path without its directory part. */
  public static String sbExtractFileName(String Path)
  {
    return Path == null ? "" : Path.substring(lastSeparator(Path) + 1);
  }

  /** Extension of Path with its dot (".tar"); "" when there is none. */
  public static String sbExtractFileExt(String Path)
  {
    if (Path == null)
      return "";
    int dot = Path.lastIndexOf('.');
    return dot > lastSeparator(Path) ? Path.substring(dot) : "";
  }

  /** Name with its extension replaced by Ext (which carries its dot), or Ext appended. */
  public static String replaceExt(String Name, String Ext)
  {
    String n = Name == null ? "" : Name;
    return n.substring(0, n.length() - sbExtractFileExt(n).length()) + Ext;
  }

  /** Case-insensitive (ASCII) comparison of two 8-bit strings: 0 when equal. */
  public static int compareText(AnsistringClass A, AnsistringClass B)
  {
    byte[] a = SBUtils.bytesOfAnsiString(A), b = SBUtils.bytesOfAnsiString(B);
    for (int i = 0; i < Math.min(a.length, b.length); i++)
    {
      int d = Character.toUpperCase(a[i] & 0xff) - Character.toUpperCase(b[i] & 0xff);
      if (d != 0)
        return d;
    }
    return a.length - b.length;
  }

  /**
   * 1-based position of Sub in Where, searching from the 0-based offset Start; 0 when not found.
   * 1-based as in Pascal, so the dearmoring caller's copy(S, 0, I - 1) keeps the whole header.
   */
  public static int sbPos(byte[] Sub, byte[] Where, int Start)
  {
    int n = Sub == null ? 0 : Sub.length, m = Where == null ? 0 : Where.length;
    if (n == 0)
      return 0;
    for (int i = Math.max(Start, 0); i + n <= m; i++)
      if (SBUtils.compareMem(Where, i, Sub, 0, n))
        return i + 1;
    return 0;
  }
}
