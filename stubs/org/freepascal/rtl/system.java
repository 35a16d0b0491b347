// Stand-in for the Pascal-to-JVM runtime (org.freepascal.rtl), which no registry serves:
// only the members the library calls, written from how it calls them.
package org.freepascal.rtl;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Pascal runtime helpers: dynamic arrays, typed constants and strings.
 */
public final class system
{
  private system()
  {
  }

  /** SetLength: copies the old elements that fit into Fresh and returns it. */
  public static Object fpc_setlength_dynarr_generic(Object Old, Object Fresh, boolean A, boolean B)
  {
    if (Old != null)
      System.arraycopy(Old, 0, Fresh, 0, Math.min(Array.getLength(Old), Array.getLength(Fresh)));
    return Fresh;
  }

  /** SetLength of a 2-dimensional array: the old rows that fit go into Fresh. */
  public static Object fpc_setlength_dynarr_multidim(Object Old, Object Fresh, boolean A, int Dims, char ElemType)
  {
    return fpc_setlength_dynarr_generic(Old, Fresh, A, true);
  }

  /** Fills a byte[][] holder with empty arrays from From on. */
  public static void fpc_initialize_array_dynarr(Object Arr, int From)
  {
    Object[] a = (Object[]) Arr;
    for (int i = From; i < a.length; i++)
      a[i] = Array.newInstance(a.getClass().getComponentType().getComponentType(), 0);
  }

  public static void fpc_initialize_array_unicodestring(String[] A, int From)
  {
    Arrays.fill(A, From, A.length, "");
  }

  public static void fpc_initialize_array_ansistring(AnsistringClass[] A, int From)
  {
    for (int i = From; i < A.length; i++)
      A[i] = new AnsistringClass(new byte[0]);
  }

  public static void fpc_initialize_array_object(Object[] A, int From, Object V)
  {
    Arrays.fill(A, From, A.length, V);
  }

  /** Copies Src into Dst (From and Count of -1 mean all of it). */
  public static void fpc_copy_shallow_array(Object Src, Object Dst, int From, int Count)
  {
    if (Src == null)
      return;
    int start = From < 0 ? 0 : From;
    int n = Count < 0 ? Array.getLength(Src) - start : Count;
    System.arraycopy(Src, start, Dst, 0, Math.min(n, Array.getLength(Dst)));
  }

  /** Fills a typed byte constant from S, one byte per character. */
  public static void fpc_tcon_byte_array_from_string(String S, byte[] A, int Start, int Len)
  {
    for (int i = 0; i < Math.min(S.length(), Len); i++)
      A[Start + i] = (byte) S.charAt(i);
  }

  public static String fpc_uchar_to_unicodestr(char C)
  {
    return String.valueOf(C);
  }

  /** 0 when A and B are equal (null counts as ""). */
  public static int fpc_unicodestr_compare_equal(String A, String B)
  {
    return (A == null ? "" : A).equals(B == null ? "" : B) ? 0 : 1;
  }

  public static void fpc_unicodestr_concat(String[] Dst, String A, String B)
  {
    Dst[0] = (A == null ? "" : A) + (B == null ? "" : B);
  }

  public static void fpc_unicodestr_concat_multi(String[] Dst, String[] Parts)
  {
    StringBuilder sb = new StringBuilder();
    for (String p : Parts)
      if (p != null)
        sb.append(p);
    Dst[0] = sb.toString();
  }

  /** Converts S to an 8-bit string (low byte of each character). */
  public static AnsistringClass fpc_unicodestr_to_ansistr(String S, short CodePage)
  {
    return AnsistringClass.CreateFromLiteralStringBytes(S == null ? "" : S, CodePage);
  }

  public static void fillchar(byte[] A, int Count, byte V)
  {
    Arrays.fill(A, 0, Count, V);
  }
}
