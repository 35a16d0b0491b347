package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A list of strings (armor headers, passphrases, source file names).
 */
public class TElStringList extends TObject
{
  private final java.util.ArrayList<String> FList = new java.util.ArrayList<String>();

  public TElStringList()
  {
  }

  /** Appends S and returns its index. */
  public int add(String S)
  {
    FList.add(S);
    return FList.size() - 1;
  }

  /** Replaces the contents with those of Source (null empties the list). */
  public void assign(TElStringList Source)
  {
    if (Source == this)
      return;
    FList.clear();
    if (Source != null)
      FList.addAll(Source.FList);
  }

  /** Removes every string. */
  public void clear()
  {
    FList.clear();
  }

  /** Number of strings. */
  public int getCount()
  {
    return FList.size();
  }

  /** The string at Index. */
  public String getString(int Index)
  {
    return FList.get(Index);
  }
}
