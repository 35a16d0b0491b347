/*
 * Wraps a bindable handler that is called after a packet has been processed. It receives the
 * sender, the TElPGPEntity packet and a Continue flag. invoke forwards exactly these three to the
 * bound method.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPPacketProcessedEvent extends FpcBaseProcVarType
{

  public TSBPGPPacketProcessedEvent(Object instance, String methodName, Class[] argTypes)
  {
    super(instance, methodName, argTypes);
  }

  public TSBPGPPacketProcessedEvent(TMethod method)
  {
    super(method);
  }

  public TSBPGPPacketProcessedEvent()
  {
  }

  public final void invoke(TObject Sender, TElPGPEntity Packet, TSBBoolean Continue)
  {
    Object func_args[] = {Sender, Packet, Continue};
    invokeObjectFunc(func_args);
  }

  /**
   * This constructor runs the no-argument super constructor, so the binding comes only from the
   * copy into the inherited method field below.
   */
  public TSBPGPPacketProcessedEvent(ObnoRix.PGP.TSBPGPPacketProcessedEvent.Callback instance)
  {
    // bind the callback through a temporary proc var and copy its method reference
    new FpcBaseProcVarType(instance, "tsbpgpPacketProcessedEventCallback",
        new Class[] {
          TObject.class, ObnoRix.PGP.TElPGPEntity.class, ObnoRix.Base.TSBBoolean.class
        }).method.fpcDeepCopy(method);
  }

  public interface Callback
  {

    void tsbpgpPacketProcessedEventCallback(TObject Sender, TElPGPEntity Packet, TSBBoolean Continue);
  }
}
