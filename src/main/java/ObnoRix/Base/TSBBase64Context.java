package ObnoRix.Base;

/**
 * State of a streaming Base64 encoding or decoding, for the SBEncoding functions.
 */
public class TSBBase64Context
{
  /** Encoding: chars per line (0 = no line breaks), line ending, and whether the text ends a line. */
  int LineLen;
  byte[] EOL = new byte[0];
  boolean EOLAtEnd;
  /** Encoding: held-back input bytes (fewer than 3) and chars on the current line. */
  final byte[] Rest = new byte[3];
  int RestLen;
  int LineCount;
  /** Decoding: the 6-bit values of the quad being read and how many of them are '=' padding. */
  final int[] Quad = new int[4];
  int QuadLen;
  int PadCount;

  public TSBBase64Context()
  {
  }

  /** Copies the whole state from Source. */
  void assign(TSBBase64Context Source)
  {
    LineLen = Source.LineLen;
    EOL = Source.EOL;
    EOLAtEnd = Source.EOLAtEnd;
    System.arraycopy(Source.Rest, 0, Rest, 0, Rest.length);
    RestLen = Source.RestLen;
    LineCount = Source.LineCount;
    System.arraycopy(Source.Quad, 0, Quad, 0, Quad.length);
    QuadLen = Source.QuadLen;
    PadCount = Source.PadCount;
  }
}
