package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Event with the sender as its only argument.
 */
public class TNotifyEvent extends FpcBaseProcVarType
{
  public TNotifyEvent()
  {
  }

  public TNotifyEvent(Object Instance, String MethodName, Class[] ArgTypes)
  {
    super(Instance, MethodName, ArgTypes);
  }

  /** Calls the handler with Sender. */
  public void invoke(TObject Sender)
  {
    invokeObjectFunc(new Object[] {Sender});
  }
}
