package ObnoRix.Base;

import java.util.Collection;
import org.freepascal.rtl.TObject;

/**
 * A list of objects: java.util.ArrayList with the Pascal list members the code calls.
 */
public class ArrayList extends java.util.ArrayList<Object>
{
  public ArrayList()
  {
    super();
  }

  public ArrayList(int InitialCapacity)
  {
    super(InitialCapacity);
  }

  public ArrayList(Collection<?> Items)
  {
    super(Items);
  }

  /** Appends Item and returns its index. */
  public int add(TObject Item)
  {
    super.add(Item);
    return size() - 1;
  }

  /** Number of items. */
  public int getCount()
  {
    return size();
  }

  /** The item at Index. */
  public Object getItem(int Index)
  {
    return get(Index);
  }

  /** Replaces the item at Index. */
  public void setItem(int Index, Object Item)
  {
    set(Index, Item);
  }

  /** Removes the item at Index. */
  public void removeAt(int Index)
  {
    remove(Index);
  }
}
