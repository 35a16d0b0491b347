/*
 * Holds a trust packet of packet type 12 whose body is a single flags byte. bodyLoaded fills
 * FFlags from the first byte of the base class's FBuffer. beforeSave makes FInternalBuffer exactly
 * one byte long and puts FFlags in it. getFlags and setFlags read and write FFlags directly, and
 * assign copies the base fields and then the flags.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPTrustEntity extends TElPGPEntity
{
   /**
    * The whole packet body; any byte value from 0 to 255 is kept as given.
    */
   protected byte FFlags;

   static
   {
      fpc_init_typed_consts_helper();
   }

   @Override
   protected boolean isValidType(byte type) /* override */
   {
      boolean result = false;
      short PacketType;
      PacketType = (short) (type & 0xff);
      if (((((int) ((short) (super.FPacketType & 0xff))) & 0xff)!=12))
        result = false;
      else
        result = true;
      return result;
   }
   
   @Override
   protected void bodyLoaded() /* override */
   {
      int Size = 0;
      Size = (super.FBuffer != null ? (super.FBuffer).length : 0);
      // A null or empty buffer throws EElPGPInvalidPacketException; bytes after the first are
      // ignored, so a 3-byte body loads only its first byte.
      if (Size < 1)
        throw new EElPGPInvalidPacketException("Invalid PGP packet");
      FFlags = (byte) (super.FBuffer[0] & 0xff);
   }
   
   @Override
   protected void beforeSave() /* override */
   {
      // Resizes the internal buffer to length one, so the saved body is always exactly the flags
      // byte.
      super.FInternalBuffer = (byte[]) system.fpc_setlength_dynarr_generic(super.FInternalBuffer, new byte[1], false, true);
      super.FInternalBuffer[0] = (byte) (FFlags & 0xff);
   }
   
   public TElPGPTrustEntity()
   {
      super();
      // Sets the packet type that isValidType compares against 12.
      super.FPacketType = 12;
      FFlags = 0;
   }
   
   @Override
   public void Destroy() /* override */
   {
      super.Destroy();
   }
   
   @Override
   public void assign(TObject Source) /* override */
   {
      // The base assign runs first, before the type check; a null Source, or one of another type,
      // then throws EElPGPInvalidTypeCastException.
      super.assign(Source);
      if (!(Source instanceof TElPGPTrustEntity)) {
        throw new EElPGPInvalidTypeCastException("Invalid type cast");
      }
      FFlags = (byte) (((TElPGPTrustEntity) Source).FFlags & 0xff);
   }
   
   @Override
   public void assignTo(TObject Dest) /* override */
   {
      // A null Dest, or one of another type, throws; otherwise Dest copies this entity through its
      // own assign.
      if (!(Dest instanceof TElPGPTrustEntity)) {
        throw new EElPGPInvalidTypeCastException("Invalid type cast");
      }
      ((TElPGPTrustEntity) Dest).assign(this);
   }
   
   public byte getFlags() /* property getter */
   {
      short result = 0;
      result = (short) (FFlags & 0xff);
      return (byte) result;
   }
   
   public void setFlags(byte newValue)/* property setter*/
   {
      short Value;
      Value = (short) (newValue & 0xff);
      FFlags = (byte) Value;
   }
   
   public static TElPGPTrustEntity create__fpcvirtualclassmethod__(Class self)/* class factory */
   {
      TElPGPTrustEntity result = new TElPGPTrustEntity();
      return result;
   }
   
   public static TElPGPTrustEntity create(Class self)/* class factory */
   {
      TElPGPTrustEntity result = null;
      VirtualClassMethodProcVar procVar = new VirtualClassMethodProcVar();
      // Resolves create__fpcvirtualclassmethod__ on self through a proc var and invokes it to get
      // the new entity.
      new VirtualClassMethodProcVar(self, "create__fpcvirtualclassmethod__", new Class<?>[] { Class.class }).fpcDeepCopy(procVar);
      result = procVar.invoke();
      return result;
   }
   
   public static void fpc_init_typed_consts_helper()
   {
   }
   
   private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType /* wrapper for the virtual class method */
   {
      public VirtualClassMethodProcVar(Object inst, String methodName, Class<?>[] argTypes)
      {
         super(inst, methodName, argTypes);
      }
      
      public VirtualClassMethodProcVar(TMethod meth)
      {
         super(meth);
      }
      
      public VirtualClassMethodProcVar()
      {
      }
      
      public final TElPGPTrustEntity invoke()
      {
         TElPGPTrustEntity result = null;
         Object[] args = new Object[0];
         Object[] unusedArgs = args;
         result = (TElPGPTrustEntity) invokeObjectFunc(args);
         return result;
      }
      
   }
   
}
