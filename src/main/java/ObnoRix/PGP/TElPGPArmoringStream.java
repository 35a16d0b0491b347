/*
 * Turns the bytes it receives into ASCII armor. initialize writes the dashed begin line with
 * FHeader, the header lines and a blank line. processBlock base64-encodes each block and updates a
 * running CRC-24, and nFinalize flushes the encoder and writes the "=" checksum line and the
 * matching end line. dataAvailable drives this: it reads up to 65536 bytes at a time from the
 * parent stream and finalizes once the input reports its last block. FContext and FCRC carry state
 * between these calls, so initialize must run before any block, and nFinalize runs only once,
 * guarded by state 255.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBase64Context;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBEOLMarker;

import org.freepascal.rtl.system;

public class TElPGPArmoringStream extends TElPGPStream
{
  /**
   * Base64 encoder state shared by processBlock and nFinalize. nFinalize reinitializes it without
   * line breaks to encode the checksum.
   */
  protected TSBBase64Context FContext = new TSBBase64Context();
  /**
   * Read only in initialize, where it is rounded up to a multiple of 4, so a change through
   * setLineLength must come before initialize.
   */
  protected int FLineLength = 64;
  /**
   * The armor label. It is written into both the begin and end lines, so the two lines always
   * match.
   */
  protected String FHeader;
  protected byte[] FSpool;
  /**
   * Running CRC-24 over the raw input bytes, not over the base64 text.
   */
  protected int FCRC;
  protected TElStringList FHeaders = new TElStringList();
  /**
   *    Initializes armoring routines.
   */
  @Override
  protected void initialize()
  {
    byte[] TmpBuf = new byte[0];
    int I = 0;
    try 
    {
      FSpool = new byte[0];
      // Rounds the line length up so each line holds whole 4-character base64 groups, e.g. 62
      // becomes 64 and 70 becomes 72. Values that are already multiples of 4 stay unchanged.
      while ( (FLineLength & 3) != 0)
      {
        FLineLength = FLineLength + 1;
      }
      // output header
      writeToOutput(TByteArrayConst.assign(SBConstants.FiveDashesByteArray), 0, SBUtils.constLength(SBConstants.FiveDashesByteArray));
      // Begin line: five dashes, the begin marker, FHeader, five dashes, CRLF.
      writeToOutput(TByteArrayConst.assign(SBPGPConstants.BEGIN_LINE), 0, SBUtils.constLength(SBPGPConstants.BEGIN_LINE));
      TmpBuf = SBStrUtils.strToUTF8(FHeader);
      writeToOutput(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
      writeToOutput(TByteArrayConst.assign(SBConstants.FiveDashesByteArray), 0, SBUtils.constLength(SBConstants.FiveDashesByteArray));
      writeToOutput(TByteArrayConst.assign(SBConstants.CRLFByteArray), 0, SBUtils.constLength(SBConstants.CRLFByteArray));
      // When getTimeLen is not 1, a Generator header with the remaining days is appended, so it is
      // written after any headers the caller added.
      if ( (1 - (SBUtils.getTimeLen() & 0xffffffffL)) != 0)
      {
        FHeaders.add(String.format(evalHeaderTemplate, new Object[]{ SBUtils.getRemainingDays() }));
      }
      // output headers
      for ( int I2 = 0, stop2 = FHeaders.getCount() - 1; I2 <= stop2; I2 ++ )
      {
        TmpBuf = SBStrUtils.strToUTF8(FHeaders.getString(I2));
        writeToOutput(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
        writeToOutput(SBUtils.bytesOfString(TByteArrayConst.assign(SBConstants.CRLFByteArray)), 0, SBUtils.constLength(SBConstants.CRLFByteArray));
      }
      // This extra CRLF leaves the blank line that separates the headers from the base64 body.
      writeToOutput(TByteArrayConst.assign(SBConstants.CRLFByteArray), 0, SBUtils.constLength(SBConstants.CRLFByteArray));
      FState = SBPGPStreams.STATE_STRM_START;
      // CRC-24 initial value
      FCRC = 0xB704CE;
      // Sets up line breaks every FLineLength characters with CRLF endings for the body.
      SBEncoding.b64InitializeEncoding(FContext, FLineLength, TSBEOLMarker.emCRLF, true);
    }
    finally
    {
      // Releases the temporary UTF-8 buffer even if a write throws.
      byte[][] _s0 = new byte[1][];
      system.fpc_initialize_array_dynarr(_s0, 0);
      _s0[0] = TmpBuf;
      SBUtils.releaseArray(_s0);
      TmpBuf = _s0[0];
    }
  }

  /**
   *    Processes a block of data and writes the processed information to the output stream.
   *    @param Buffer Buffer to be processed.
   *    @param Index Index in the buffer to start processing.
   *    @param Size Size of the data to be processed.
   */
  @Override
  protected void processBlock(byte[] Buffer, int Index, int Size)
  {
    byte[] OutBuf = new byte[0];
    int I1 = 0;
    try 
    {
      // The CRC is updated from the same slice that is encoded, so the checksum covers exactly the
      // input data.
      FCRC = SBPGPUtils.crc24(Buffer, Index, Size, FCRC);
      I1 = 0;
      // query the required output size
      byte[][] _o0 = new byte[1][];
      system.fpc_initialize_array_dynarr(_o0, 0);
      _o0[0] = OutBuf;
      int[] _n0 = new int[]{ I1 };
      // On this first call I1 comes back as the required size. When it is zero, nothing is written
      // for this block.
      SBEncoding.b64Encode(FContext, Buffer, Index, Size, _o0, 0, _n0);
      OutBuf = _o0[0];
      I1 = _n0[0];
      if (I1 > 0)
      {
        // The buffer is sized to I1 and the same slice is encoded again. If this call reports
        // failure, the internal-exception text is thrown.
        OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[I1], false, true);
        byte[][] _o1 = new byte[1][];
        system.fpc_initialize_array_dynarr(_o1, 0);
        _o1[0] = OutBuf;
        int[] _n1 = new int[]{ I1 };
        boolean encoded = SBEncoding.b64Encode(FContext, Buffer, Index, Size, _o1, 0, _n1);
        OutBuf = _o1[0];
        I1 = _n1[0];
        if (! encoded)
          throw new EElPGPException(SBPGPResourceStrings.SPGPInternalException);
        writeToOutput(OutBuf, 0, I1);
      }
    }
    finally
    {
      byte[][] _s1 = new byte[1][];
      system.fpc_initialize_array_dynarr(_s1, 0);
      _s1[0] = OutBuf;
      SBUtils.releaseArray(_s1);
      OutBuf = _s1[0];
    }
  }

  /**
   *    Completes all armoring operations.
   */
  @Override
  protected void nFinalize()
  {
    byte[] OutBuf = new byte[0];
    byte[] Buf = new byte[0];
    int I1 = 0;
    try 
    {
      // 255 marks a finished stream
      if (FState != 255)
      {
        I1 = 0;
        // query the required output size
        byte[][] _o0 = new byte[1][];
        system.fpc_initialize_array_dynarr(_o0, 0);
        _o0[0] = OutBuf;
        int[] _n0 = new int[]{ I1 };
        // Flushes whatever input the encoder still holds, using the same query-then-fill steps as
        // processBlock.
        SBEncoding.b64FinalizeEncoding(FContext, _o0, 0, _n0);
        OutBuf = _o0[0];
        I1 = _n0[0];
        if (I1 > 0)
        {
          OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[I1], false, true);
          byte[][] _o1 = new byte[1][];
          system.fpc_initialize_array_dynarr(_o1, 0);
          _o1[0] = OutBuf;
          int[] _n1 = new int[]{ I1 };
          boolean finalized = SBEncoding.b64FinalizeEncoding(FContext, _o1, 0, _n1);
          OutBuf = _o1[0];
          I1 = _n1[0];
          if (! finalized)
            throw new EElPGPException(SBPGPResourceStrings.SPGPInternalException);
          writeToOutput(OutBuf, 0, I1);
        }
        // Splits the 24-bit CRC into three bytes, high byte first. For example, the initial value
        // 0xB704CE gives B7, 04, CE.
        Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[3], false, true);
        Buf[0] = (byte) (FCRC >>> 16 & 0xff);
        Buf[1] = (byte) (FCRC >>> 8 & 0xff);
        Buf[2] = (byte) (FCRC & 0xff);
        OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[4], false, true);
        I1 = 4;
        // Reinitialized with no line length and no line ending, so the three CRC bytes encode to
        // exactly 4 characters and the output can be written with the fixed length 4.
        SBEncoding.b64InitializeEncoding(FContext, 0, TSBEOLMarker.emNone, false);
        byte[][] _o2 = new byte[1][];
        system.fpc_initialize_array_dynarr(_o2, 0);
        _o2[0] = OutBuf;
        int[] _n2 = new int[]{ I1 };
        boolean encoded = SBEncoding.b64Encode(FContext, Buf, 0, 3, _o2, 0, _n2);
        OutBuf = _o2[0];
        I1 = _n2[0];
        if (! encoded)
          throw new EElPGPException(SBPGPResourceStrings.SPGPInternalException);
        // Checksum line: "=" followed by the 4 base64 characters, then CRLF.
        writeToOutput(TByteArrayConst.assign(SBConstants.EqualCharByteArray), 0, SBUtils.constLength(SBConstants.EqualCharByteArray));
        writeToOutput(OutBuf, 0, 4);
        writeToOutput(TByteArrayConst.assign(SBConstants.CRLFByteArray), 0, SBUtils.constLength(SBConstants.CRLFByteArray));
        // End line: five dashes, the end marker, the same FHeader as the begin line, and five
        // dashes, with no CRLF after it.
        writeToOutput(TByteArrayConst.assign(SBConstants.FiveDashesByteArray), 0, SBUtils.constLength(SBConstants.FiveDashesByteArray));
        writeToOutput(TByteArrayConst.assign(SBPGPConstants.END_LINE), 0, SBUtils.constLength(SBPGPConstants.END_LINE));
        OutBuf = SBStrUtils.strToUTF8(FHeader);
        writeToOutput(OutBuf, 0, OutBuf != null ? OutBuf.length : 0);
        writeToOutput(TByteArrayConst.assign(SBConstants.FiveDashesByteArray), 0, SBUtils.constLength(SBConstants.FiveDashesByteArray));
        // Marks the stream as finished, so later nFinalize and dataAvailable calls return without
        // output.
        FState = 255;
      }
    }
    finally
    {
      byte[][] _s2 = new byte[1][];
      system.fpc_initialize_array_dynarr(_s2, 0);
      _s2[0] = OutBuf;
      SBUtils.releaseArray(_s2);
      OutBuf = _s2[0];
      byte[][] _s3 = new byte[1][];
      system.fpc_initialize_array_dynarr(_s3, 0);
      _s3[0] = Buf;
      SBUtils.releaseArray(_s3);
      Buf = _s3[0];
    }
  }

  /**
  
   *    Destroys the armoring stream.
   */
  @Override
  public void Destroy()
  {
    // Frees the header list, the spool and the label before the base class is destroyed.
    Object[] _tttt = new Object[1];
    _tttt[0] = FHeaders;
    SBUtils.freeAndNil(_tttt);
    FHeaders = (TElStringList) _tttt[0];
    byte[][] _s4 = new byte[1][];
    system.fpc_initialize_array_dynarr(_s4, 0);
    _s4[0] = FSpool;
    SBUtils.releaseArray(_s4);
    FSpool = _s4[0];
    String[] _s5 = new String[1];
    system.fpc_initialize_array_unicodestring(_s5, 0);
    _s5[0] = FHeader;
    SBUtils.releaseString(_s5);
    FHeader = _s5[0];
    super.Destroy();
  }

  /**
  
   *    Called when new data becomes available at the parent stream.
   */
  @Override
  public void dataAvailable()
  {
    TSBBoolean Last = new TSBBoolean();
    byte[] Buffer = new byte[0];
    int Read = 0;
    // After finalization, further notifications are ignored.
    if (FState == 255)
      return;
    try 
    {
      TSBBoolean.assign(false).fpcDeepCopy(Last);
      TSBBoolean.assign(false).fpcDeepCopy(Last);
      Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[65536], false, true);
      byte[][] _b0 = new byte[1][];
      system.fpc_initialize_array_dynarr(_b0, 0);
      _b0[0] = Buffer;
      // Reads up to 65536 bytes. Read holds the count actually read, and Last is set when this is
      // the final chunk of input.
      Read = readFromInput(_b0, 65536, Last);
      Buffer = _b0[0];
      // The block is processed before finalization, so the final chunk is both encoded and counted
      // in the CRC.
      processBlock(Buffer, 0, Read);
      if (TSBBoolean.assign(Last))
      {
        nFinalize();
        // FOnFinish is invoked only when a handler is assigned, and only after the end line is
        // written.
        if (((TNotifyEvent) FOnFinish).method.code != null)
        {
          ((TNotifyEvent) FOnFinish).invoke(this);
        }
      }
    }
    finally
    {
      byte[][] _s6 = new byte[1][];
      system.fpc_initialize_array_dynarr(_s6, 0);
      _s6[0] = Buffer;
      SBUtils.releaseArray(_s6);
      Buffer = _s6[0];
    }
  }

  /**
   * The %d is filled with the remaining days by initialize.
   */
  static String evalHeaderTemplate = "Generator: Examplesoft ObnoRix. This is a TIME-LIMITED version that will expire in %d days.";
  public int getLineLength()
  {
    int result = 0;
    result = FLineLength;
    return result;
  }

  /**
   * The new value is used by initialize, which rounds it up to a multiple of 4.
   */
  public void setLineLength(int newValue)
  {
    FLineLength = newValue;
  }

  public String getBoundary()
  {
    String result = "";
    result = FHeader;
    return result;
  }

  /**
   * Sets the label used in both the begin and end armor lines.
   */
  public void setBoundary(String newValue)
  {
    FHeader = newValue;
  }

  /**
   * Returns the live list, so lines added before initialize appear as armor headers.
   */
  public TElStringList getHeaders()
  {
    TElStringList result = null;
    result = FHeaders;
    return result;
  }

  static 
  {
    TElPGPArmoringStream.fpc_init_typed_consts_helper();
  }

  public static void fpc_init_typed_consts_helper()
  {
  }

}
