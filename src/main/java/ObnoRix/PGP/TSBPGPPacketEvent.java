/*
 * Wraps a bindable handler for a packet notification. It carries a sender, a packet type byte, an
 * array of TElPGPEntity and a Stop flag, and invoke forwards them unchanged to the bound method.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPPacketEvent extends FpcBaseProcVarType
{

  public TSBPGPPacketEvent(Object instance, String methodName, Class[] argTypes)
  {
    super(instance, methodName, argTypes);
  }

  public TSBPGPPacketEvent(TMethod method)
  {
    super(method);
  }

  public TSBPGPPacketEvent()
  {
  }

  public final void invoke(TObject Sender, byte PacketType, TElPGPEntity Entity[], TSBBoolean Stop)
  {
    // PacketType is autoboxed to a Byte here, matching the primitive byte.class entry in the
    // constructor's type list. Entity is passed as the same array, so slot changes made by the
    // handler reach the caller.
    Object func_args[] = {Sender, PacketType, Entity, Stop};
    invokeObjectFunc(func_args);
  }

  public TSBPGPPacketEvent(ObnoRix.PGP.TSBPGPPacketEvent.Callback instance)
  {
    // bind the callback through a temporary proc var and copy its method reference
    new FpcBaseProcVarType(instance, "tsbpgpPacketEventCallback",
        new Class[] {
          TObject.class, byte.class, ObnoRix.PGP.TElPGPEntity[].class, ObnoRix.Base.TSBBoolean.class
        }).method.fpcDeepCopy(method);
  }

  public interface Callback
  {

    void tsbpgpPacketEventCallback(TObject Sender, byte PacketType, TElPGPEntity Entity[], TSBBoolean Stop);
  }
}
