package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * A byte-string constant.
 */
public class TByteArrayConst extends FpcBaseRecordType
{
  private byte[] FData = new byte[0];

  public TByteArrayConst()
  {
  }

  /** Wraps Data; fpcDeepCopy then stores it into the constant. */
  public static TByteArrayConst assign(byte[] Data)
  {
    TByteArrayConst result = new TByteArrayConst();
    result.FData = Data != null ? Data.clone() : new byte[0];
    return result;
  }

  /** Returns a copy of the constant's bytes. */
  public static byte[] assign(TByteArrayConst C)
  {
    return C.FData.clone();
  }

  @Override
  public void fpcDeepCopy(FpcBaseRecordType Dest)
  {
    ((TByteArrayConst) Dest).FData = FData.clone();
  }
}
