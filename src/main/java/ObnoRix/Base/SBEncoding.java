package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Streaming Base64 (for armor) and hex decoding. The Base64 calls are two-pass: when the
 * capacity in Size[0] is smaller than the output, Size[0] gets the needed size, false is
 * returned and neither the context nor the input is touched. Otherwise the output goes into
 * Out[0] at OutOffset, Size[0] gets its length and the input is consumed.
 */
public final class SBEncoding
{
  private static final byte[] ALPHABET =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
  private static final int[] VALUES = new int[256];

  static
  {
    Arrays.fill(VALUES, -1);
    for (int i = 0; i < ALPHABET.length; i++)
      VALUES[ALPHABET[i]] = i;
  }

  private SBEncoding()
  {
  }

  /** Starts encoding: an EOL after every LineLen chars (0 = none), and at the end when EOLAtEnd. */
  public static void b64InitializeEncoding(TSBBase64Context Ctx, int LineLen, TSBEOLMarker EOL,
      boolean EOLAtEnd)
  {
    Ctx.assign(new TSBBase64Context());
    Ctx.LineLen = LineLen;
    Ctx.EOL = EOL == TSBEOLMarker.emCRLF ? new byte[] {13, 10} : new byte[0];
    Ctx.EOLAtEnd = EOLAtEnd;
  }

  /** Writes one char, preceded by an EOL when the line is full. */
  private static void putChar(TSBBase64Context C, ByteArrayOutputStream Out, int Ch)
  {
    if (C.LineLen > 0 && C.LineCount >= C.LineLen)
    {
      Out.write(C.EOL, 0, C.EOL.length);
      C.LineCount = 0;
    }
    Out.write(Ch);
    C.LineCount++;
  }

  /** Writes the chars of the N (1..3) held-back bytes, padded with '=' to 4. */
  private static void putGroup(TSBBase64Context C, ByteArrayOutputStream Out, int N)
  {
    int v = (C.Rest[0] & 0xff) << 16 | (N > 1 ? (C.Rest[1] & 0xff) << 8 : 0) | (N > 2 ? C.Rest[2] & 0xff : 0);
    for (int i = 0; i < 4; i++)
      putChar(C, Out, i <= N ? ALPHABET[(v >>> (18 - 6 * i)) & 63] : '=');
    C.RestLen = 0;
  }

  /** Encodes Count bytes of Input from Offset; a remainder of under 3 bytes is held back. */
  public static boolean b64Encode(TSBBase64Context Ctx, byte[] Input, int Offset, int Count,
      byte[][] Out, int OutOffset, int[] Size)
  {
    TSBBase64Context c = new TSBBase64Context();
    c.assign(Ctx);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    for (int i = 0; i < Count; i++)
    {
      c.Rest[c.RestLen++] = Input[Offset + i];
      if (c.RestLen == 3)
        putGroup(c, o, 3);
    }
    if (!TElPublicKeyMaterial.putOut(o.toByteArray(), Out, OutOffset, Size))
      return false;
    Ctx.assign(c);
    return true;
  }

  /** Flushes the held-back bytes with '=' padding, then ends the line when EOLAtEnd is set. */
  public static boolean b64FinalizeEncoding(TSBBase64Context Ctx, byte[][] Out, int OutOffset,
      int[] Size)
  {
    TSBBase64Context c = new TSBBase64Context();
    c.assign(Ctx);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    if (c.RestLen > 0)
      putGroup(c, o, c.RestLen);
    if (c.EOLAtEnd && c.LineCount > 0)
    {
      o.write(c.EOL, 0, c.EOL.length);
      c.LineCount = 0;
    }
    if (!TElPublicKeyMaterial.putOut(o.toByteArray(), Out, OutOffset, Size))
      return false;
    Ctx.assign(c);
    return true;
  }

  /** Starts decoding. */
  public static void b64InitializeDecoding(TSBBase64Context Ctx)
  {
    Ctx.QuadLen = 0;
    Ctx.PadCount = 0;
  }

  /** Writes the first N bytes of the quad and empties it. */
  private static void putBytes(TSBBase64Context C, ByteArrayOutputStream Out, int N)
  {
    int v = C.Quad[0] << 18 | C.Quad[1] << 12 | C.Quad[2] << 6 | C.Quad[3];
    for (int i = 0; i < N; i++)
      Out.write(v >>> (16 - 8 * i) & 0xff);
    Arrays.fill(C.Quad, 0);
    C.QuadLen = 0;
    C.PadCount = 0;
  }

  /**
   * Decodes Count chars of Input from Offset, skipping CR, LF, space and tab; each complete quad
   * gives its bytes at once. False on a char outside Base64 or misplaced '=' padding.
   */
  public static boolean b64Decode(TSBBase64Context Ctx, byte[] Input, int Offset, int Count,
      byte[][] Out, int OutOffset, int[] Size)
  {
    TSBBase64Context c = new TSBBase64Context();
    c.assign(Ctx);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    for (int i = 0; i < Count; i++)
    {
      int ch = Input[Offset + i] & 0xff;
      if (ch == 13 || ch == 10 || ch == ' ' || ch == '\t')
        continue;
      if (ch == '=')
      {
        if (c.QuadLen < 2)
        {
          Size[0] = 0;
          return false;
        }
        c.Quad[c.QuadLen++] = 0;
        c.PadCount++;
      }
      else
      {
        if (VALUES[ch] < 0 || c.PadCount > 0)
        {
          Size[0] = 0;
          return false;
        }
        c.Quad[c.QuadLen++] = VALUES[ch];
      }
      if (c.QuadLen == 4)
        putBytes(c, o, 3 - c.PadCount);
    }
    if (!TElPublicKeyMaterial.putOut(o.toByteArray(), Out, OutOffset, Size))
      return false;
    Ctx.assign(c);
    return true;
  }

  /** Ends decoding: a quad cut short after 2 or 3 chars gives its 1 or 2 bytes; 1 char is invalid. */
  public static boolean b64FinalizeDecoding(TSBBase64Context Ctx, byte[][] Out, int OutOffset,
      int[] Size)
  {
    TSBBase64Context c = new TSBBase64Context();
    c.assign(Ctx);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    int data = c.QuadLen - c.PadCount;
    if (c.QuadLen > 0)
    {
      if (data < 2)
      {
        Size[0] = 0;
        return false;
      }
      putBytes(c, o, data - 1);
    }
    if (!TElPublicKeyMaterial.putOut(o.toByteArray(), Out, OutOffset, Size))
      return false;
    Ctx.assign(c);
    return true;
  }

  /** The bytes of hex text (either case); empty when the text is not valid hex. */
  public static byte[] base16DecodeString(String Hex)
  {
    try
    {
      return HexFormat.of().parseHex(Hex == null ? "" : Hex.trim());
    }
    catch (IllegalArgumentException e)
    {
      return new byte[0];
    }
  }
}
