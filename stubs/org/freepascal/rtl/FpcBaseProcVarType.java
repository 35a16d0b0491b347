// Stand-in for the Pascal-to-JVM runtime (org.freepascal.rtl), which no registry serves:
// only the members the library calls, written from how it calls them.
package org.freepascal.rtl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Method pointer or event: binds a method by name and exact parameter types.
 */
public class FpcBaseProcVarType
{
  public TMethod method = new TMethod();

  /** An empty handler (method.code == null). */
  public FpcBaseProcVarType()
  {
  }

  public FpcBaseProcVarType(TMethod M)
  {
    if (M != null)
      M.fpcDeepCopy(method);
  }

  /**
   * Binds Instance.MethodName(ArgTypes), searching the class chain and interfaces. When
   * Instance is a Class and ArgTypes[0] is Class.class, binds the static class method of that
   * name; invokeObjectFunc then prepends the bound Class.
   */
  public FpcBaseProcVarType(Object Instance, String MethodName, Class[] ArgTypes)
  {
    if (Instance == null)
      return;
    Class<?> start = (Instance instanceof Class && ArgTypes.length > 0 && ArgTypes[0] == Class.class)
        ? (Class<?>) Instance : Instance.getClass();
    Method m = find(start, MethodName, ArgTypes);
    if (m == null)
      throw new IllegalArgumentException("Method " + MethodName + " not found in " + start.getName());
    m.setAccessible(true);
    method.code = m;
    method.data = Instance;
  }

  private static Method find(Class<?> c, String Name, Class[] Types)
  {
    for (; c != null; c = c.getSuperclass())
    {
      try
      {
        return c.getDeclaredMethod(Name, Types);
      }
      catch (NoSuchMethodException e)
      {
        // search further up and in the interfaces
      }
      for (Class<?> i : c.getInterfaces())
      {
        Method m = find(i, Name, Types);
        if (m != null)
          return m;
      }
    }
    return null;
  }

  /** Invokes the bound method with Args and returns its result. */
  public Object invokeObjectFunc(Object[] Args)
  {
    Method m = (Method) method.code;
    Object target = method.data;
    if (target instanceof Class && m.getParameterCount() == Args.length + 1
        && m.getParameterTypes()[0] == Class.class)
    {
      Object[] a = new Object[Args.length + 1];
      a[0] = target;
      System.arraycopy(Args, 0, a, 1, Args.length);
      Args = a;
    }
    try
    {
      return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : target, Args);
    }
    catch (InvocationTargetException e)
    {
      Throwable t = e.getCause();
      if (t instanceof RuntimeException)
        throw (RuntimeException) t;
      if (t instanceof Error)
        throw (Error) t;
      throw new RuntimeException(t);
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** Copies the bound method into Dest. */
  public void fpcDeepCopy(FpcBaseProcVarType Dest)
  {
    method.fpcDeepCopy(Dest.method);
  }
}
