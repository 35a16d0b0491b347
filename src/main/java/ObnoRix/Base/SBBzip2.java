package ObnoRix.Base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.freepascal.rtl.TObject;

/**
 * bzip2 compression and decompression, with the work done by Commons Compress. The output goes
 * to an output function chunk by chunk.
 */
public final class SBBzip2
{
  private SBBzip2()
  {
  }

  /** Starts compression; Level (1..9) is the block size in 100k units. */
  public static void initializeCompression(TBzip2Context Context, int Level, int Verbosity, int WorkFactor)
  {
    Context.FPending = new ByteArrayOutputStream();
    try
    {
      Context.FCompressor = new BZip2CompressorOutputStream(Context.FPending, Level >= 1 && Level <= 9 ? Level : 9);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /** Compresses Size bytes of Buffer from Index; the output produced so far goes to OutputFunc. */
  public static void compress(TBzip2Context Context, byte[] Buffer, int Index, int Size, TSBBzip2OutputFunc OutputFunc, Object Param)
  {
    try
    {
      Context.FCompressor.write(Buffer, Index, Size);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.getMessage(), e);
    }
    pushPending(Context.FPending, OutputFunc, Param);
  }

  /** Ends the compressed stream and hands the rest of the output to OutputFunc. */
  public static void finalizeCompression(TBzip2Context Context, TSBBzip2OutputFunc OutputFunc, Object Param)
  {
    try
    {
      Context.FCompressor.close();
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.getMessage(), e);
    }
    Context.FCompressor = null;
    pushPending(Context.FPending, OutputFunc, Param);
    Context.FPending = null;
  }

  /** Starts decompression. */
  public static void initializeDecompression(TBzip2Context Context, int Verbosity, boolean Small)
  {
    Context.FInput = new ByteArrayOutputStream();
  }

  /**
   * Takes Size bytes of compressed input. Once the input gathered so far ends with the bzip2
   * end-of-stream marker it is decoded and handed to OutputFunc, since a compressed packet of
   * indeterminate length never reaches finalizeDecompression; otherwise that call decodes it.
   */
  public static void decompress(TBzip2Context Context, byte[] Buffer, int Index, int Size, TSBBzip2OutputFunc OutputFunc, Object Param)
  {
    if (Context.FInput == null)
      return;
    Context.FInput.write(Buffer, Index, Size);
    if (Context.FInput.size() < 14)
      return;
    byte[] last = Size >= 11 ? Arrays.copyOfRange(Buffer, Index + Size - 11, Index + Size) : null;
    if (last == null)
    {
      byte[] all = Context.FInput.toByteArray();
      last = Arrays.copyOfRange(all, all.length - 11, all.length);
    }
    // The marker (48 bits) is followed by the combined CRC (32 bits) and 0..7 pad bits.
    BigInteger tail = new BigInteger(1, last);
    for (int pad = 0; pad <= 7; pad++)
      if ((tail.shiftRight(32 + pad).longValue() & 0xFFFFFFFFFFFFL) == 0x177245385090L)
      {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = new BZip2CompressorInputStream(new ByteArrayInputStream(Context.FInput.toByteArray())))
        {
          in.transferTo(output);
        }
        catch (IOException e)
        {
          // The marker bits occurred inside the data: wait for more input.
          return;
        }
        Context.FInput = null;
        byte[] data = output.toByteArray();
        if (data.length > 0)
          OutputFunc.invoke(data, 0, data.length, (TObject) Param);
        return;
      }
  }

  /** Decodes the input gathered so far and hands the output to OutputFunc chunk by chunk. */
  public static void finalizeDecompression(TBzip2Context Context, TSBBzip2OutputFunc OutputFunc, Object Param)
  {
    if (Context.FInput == null)
      return;
    byte[] chunk = new byte[65536];
    try (InputStream in = new BZip2CompressorInputStream(new ByteArrayInputStream(Context.FInput.toByteArray())))
    {
      Context.FInput = null;
      int n;
      while ((n = in.read(chunk, 0, chunk.length)) >= 0)
      {
        if (n > 0 && !OutputFunc.invoke(chunk, 0, n, (TObject) Param))
          break;
      }
    }
    catch (IOException e)
    {
      throw new RuntimeException("bzip2 error: " + e.getMessage(), e);
    }
  }

  /** Hands the compressed bytes gathered so far to OutputFunc in one chunk. */
  private static void pushPending(ByteArrayOutputStream Pending, TSBBzip2OutputFunc OutputFunc, Object Param)
  {
    if (Pending.size() == 0)
      return;
    byte[] data = Pending.toByteArray();
    Pending.reset();
    OutputFunc.invoke(data, 0, data.length, (TObject) Param);
  }
}
