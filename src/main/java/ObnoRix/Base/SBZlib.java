package ObnoRix.Base;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.freepascal.rtl.TObject;

/**
 * Deflate compression (raw, without the zlib header) and inflation (raw or zlib), with the
 * work done by java.util.zip.
 */
public final class SBZlib
{
  private SBZlib()
  {
  }

  /** Starts a raw deflate run at Level (1..9; anything else means 9). */
  public static void initializeCompressionEx(TZlibContext Context, int Level)
  {
    if (Context.FDeflater != null)
      Context.FDeflater.end();
    Context.FDeflater = new Deflater(Level >= 1 && Level <= 9 ? Level : 9, true);
  }

  /**
   * Compresses Len bytes of Input into OutBuf[0], whose capacity is OutSize[0]; OutSize[0] gets
   * the count produced. OutBuf[0] is replaced by a larger array if it does not fit. Flush asks
   * for a sync flush.
   */
  public static void compressEx(TZlibContext Context, byte[] Input, int Len, byte[][] OutBuf, int[] OutSize, boolean Flush)
  {
    Deflater d = Context.FDeflater;
    d.setInput(Input, 0, Len);
    int produced = 0;
    while (true)
    {
      if (produced == capacity(OutBuf, OutSize))
        grow(OutBuf, OutSize, produced);
      int n = d.deflate(OutBuf[0], produced, OutSize[0] - produced, Flush ? Deflater.SYNC_FLUSH : Deflater.NO_FLUSH);
      produced += n;
      if (n == 0 && d.needsInput())
        break;
    }
    OutSize[0] = produced;
  }

  /** Finishes the deflate run: the remaining output goes to OutBuf[0] as in compressEx. */
  public static void finalizeCompressionEx(TZlibContext Context, byte[][] OutBuf, int[] OutSize)
  {
    Deflater d = Context.FDeflater;
    d.finish();
    int produced = 0;
    while (!d.finished())
    {
      if (produced == capacity(OutBuf, OutSize))
        grow(OutBuf, OutSize, produced);
      produced += d.deflate(OutBuf[0], produced, OutSize[0] - produced);
    }
    OutSize[0] = produced;
    d.end();
    Context.FDeflater = null;
  }

  /** Starts an inflate run; ZlibHeader tells whether the data has the zlib header and checksum. */
  public static void initializeDecompressionEx(TZlibContext Context, boolean ZlibHeader)
  {
    if (Context.FInflater != null)
      Context.FInflater.end();
    Context.FInflater = new Inflater(!ZlibHeader);
  }

  /**
   * Inflates Len bytes of Input and hands each inflated chunk to OutputFunc. Input after the end
   * of the compressed data is ignored.
   */
  public static void decompressEx(TZlibContext Context, byte[] Input, int Len, TSBZLibOutputFunc OutputFunc, Object Param)
  {
    Inflater inf = Context.FInflater;
    if (inf.finished() || Len <= 0)
      return;
    inf.setInput(Input, 0, Len);
    byte[] chunk = new byte[65536];
    try
    {
      while (!inf.finished())
      {
        int n = inf.inflate(chunk);
        if (n > 0)
        {
          if (!OutputFunc.invoke(chunk, n, (TObject) Param))
            return;
        }
        else if (inf.needsDictionary())
          throw new RuntimeException("Inflate error: a preset dictionary is required");
        else if (inf.needsInput())
          break;
      }
    }
    catch (DataFormatException e)
    {
      throw new RuntimeException("Inflate error: " + e.getMessage(), e);
    }
  }

  /** Ends the inflate run and releases its state. */
  public static void finalizeDecompressionEx(TZlibContext Context)
  {
    if (Context.FInflater != null)
      Context.FInflater.end();
    Context.FInflater = null;
  }

  /** Usable capacity of the holder pair (the smaller of Size and the array length). */
  private static int capacity(byte[][] OutBuf, int[] OutSize)
  {
    int cap = OutBuf[0] != null ? Math.min(OutSize[0], OutBuf[0].length) : 0;
    OutSize[0] = cap;
    return cap;
  }

  /** Replaces OutBuf[0] by an array twice as large, keeping the first Used bytes. */
  private static void grow(byte[][] OutBuf, int[] OutSize, int Used)
  {
    byte[] bigger = new byte[Math.max(2 * Used, 65536)];
    if (Used > 0)
      System.arraycopy(OutBuf[0], 0, bigger, 0, Used);
    OutBuf[0] = bigger;
    OutSize[0] = bigger.length;
  }
}
