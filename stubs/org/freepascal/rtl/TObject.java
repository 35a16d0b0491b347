// Stand-in for the Pascal-to-JVM runtime (org.freepascal.rtl), which no registry serves:
// only the members the library calls, written from how it calls them.
package org.freepascal.rtl;

/**
 * Root of the object tree: Free() runs the Destroy() destructor hook.
 */
public class TObject
{
  public TObject()
  {
  }

  /** Destructor hook; subclasses release their resources here. */
  public void Destroy()
  {
  }

  /** Destroys the object. */
  public void Free()
  {
    Destroy();
  }
}
