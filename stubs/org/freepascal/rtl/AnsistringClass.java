// Stand-in for the Pascal-to-JVM runtime (org.freepascal.rtl), which no registry serves:
// only the members the library calls, written from how it calls them.
package org.freepascal.rtl;

/**
 * An 8-bit string: one byte per character.
 */
public class AnsistringClass
{
  public byte[] fpcBytes;

  public AnsistringClass(byte[] Bytes)
  {
    fpcBytes = Bytes != null ? Bytes : new byte[0];
  }

  /** Makes an 8-bit string of the low byte of each character of S. */
  public static AnsistringClass CreateFromLiteralStringBytes(String S, short CodePage)
  {
    byte[] b = new byte[S.length()];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) S.charAt(i);
    return new AnsistringClass(b);
  }
}
