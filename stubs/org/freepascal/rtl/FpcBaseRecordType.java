// Stand-in for the Pascal-to-JVM runtime (org.freepascal.rtl), which no registry serves:
// only the members the library calls, written from how it calls them.
package org.freepascal.rtl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of Pascal records: value types copied field by field.
 */
public abstract class FpcBaseRecordType
{
  public FpcBaseRecordType()
  {
  }

  /** Copies this record's fields into Dest (a record of the same class). */
  public void fpcDeepCopy(FpcBaseRecordType Dest)
  {
    for (Class<?> c = getClass(); c != null && c != FpcBaseRecordType.class; c = c.getSuperclass())
      for (Field f : c.getDeclaredFields())
      {
        if (Modifier.isStatic(f.getModifiers()) || !f.getDeclaringClass().isInstance(Dest))
          continue;
        try
        {
          f.setAccessible(true);
          Object v = f.get(this);
          if (v instanceof byte[])
            v = ((byte[]) v).clone();
          f.set(Dest, v);
        }
        catch (IllegalAccessException e)
        {
          throw new IllegalStateException(e);
        }
      }
  }

  /** Initialises the record's managed fields; nothing to do by default. */
  public void fpcInitializeRec()
  {
  }
}
