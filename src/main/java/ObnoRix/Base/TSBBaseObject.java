package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Base class of the library's top-level components.
 */
public class TSBBaseObject extends TObject
{
  public TSBBaseObject()
  {
  }
}
