package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * State of one bzip2 compression or decompression run.
 */
public class TBzip2Context
{
  /** Compressed bytes produced but not yet handed to the output function. */
  ByteArrayOutputStream FPending;
  BZip2CompressorOutputStream FCompressor;
  /** Compressed input gathered until finalizeDecompression. */
  ByteArrayOutputStream FInput;

  public TBzip2Context()
  {
  }
}
