package ObnoRix.Base;

import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * State of one zlib (deflate) compression or decompression run.
 */
public class TZlibContext
{
  Deflater FDeflater;
  Inflater FInflater;

  public TZlibContext()
  {
  }
}
