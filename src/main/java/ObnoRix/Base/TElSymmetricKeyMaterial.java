package ObnoRix.Base;

import java.util.Arrays;
import org.freepascal.rtl.TObject;

/**
 * Key and IV of a symmetric cipher. Both are copied in, so callers may wipe their arrays.
 */
public class TElSymmetricKeyMaterial extends TObject
{
  private byte[] FKey = new byte[0];
  private byte[] FIV = new byte[0];

  /** Provider is not used. */
  public TElSymmetricKeyMaterial(Object Provider)
  {
  }

  /** Sets the key (copied). */
  public void setKey(byte[] Value)
  {
    FKey = (Value != null) ? Value.clone() : new byte[0];
  }

  /** The key. */
  public byte[] getKey()
  {
    return FKey;
  }

  /** Sets the IV (copied); the cipher uses it from its next initialize call. */
  public void setIV(byte[] Value)
  {
    FIV = (Value != null) ? Value.clone() : new byte[0];
  }

  /** The IV. */
  public byte[] getIV()
  {
    return FIV;
  }

  /** Wipes the key. */
  @Override
  public void Destroy()
  {
    Arrays.fill(FKey, (byte)0);
    super.Destroy();
  }
}
