package ObnoRix.Base;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;

/**
 * Converts 8-bit strings between character sets, by name ("unicode" is UTF-16LE).
 */
public class TPlConverter extends TObject
{
  private Charset FSrc = StandardCharsets.UTF_8;
  private Charset FDst = StandardCharsets.UTF_8;

  public TPlConverter()
  {
  }

  /** The JDK charset for Name; "unicode" means UTF-16LE. */
  private static Charset charsetOf(String Name)
  {
    if ("unicode".equalsIgnoreCase(Name))
      return StandardCharsets.UTF_16LE;
    try
    {
      return Charset.forName(Name);
    }
    catch (IllegalArgumentException e)
    {
      throw new EElException("Unknown character set: " + Name, e);
    }
  }

  /** Sets the charset of the input. */
  public void setSrcCharsetName(String Name)
  {
    FSrc = charsetOf(Name);
  }

  /** Sets the charset of the output. */
  public void setDstCharsetName(String Name)
  {
    FDst = charsetOf(Name);
  }

  /** Decodes Source from the source charset and puts it, encoded in the target charset, into Dest[0]. */
  public void convert(AnsistringClass Source, AnsistringClass[] Dest, short Flags)
  {
    String s = new String(SBUtils.bytesOfAnsiString(Source), FSrc);
    Dest[0] = new AnsistringClass(s.getBytes(FDst));
  }
}
