/*
 * Wraps one trust-packet entity and exposes its single flags byte as named fields: 3-bit and 2-bit
 * values in the low bits, and single-bit switches at 0x20, 0x40 and 0x80. Every getter reads
 * FTrust's flags. Every setter builds a whole new byte from the current one and writes it back
 * through setFlags. All properties therefore share that one byte, and some of them read or write
 * the same bits. Copying goes through assign, which hands the work to the entity's own assign, and
 * Destroy releases the entity.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPTrust extends TObject
{
   /**
    * Owned entity that holds the flags byte; it is created with this object and released in
    * Destroy.
    */
   protected TElPGPTrustEntity FTrust = new TElPGPTrustEntity();

   static
   {
      fpc_init_typed_consts_helper();
   }

   public final byte getOwnerTrust() /* property getter */
   {
      short result = 0;
      // Low three bits of the flags byte, a value from 0 to 7; for example, flags 0xA5 gives 5.
      result = (short) ((short) (FTrust.getFlags() & 0xff) & 7 & 0xff);
      return (byte) result;
   }
   
   public final void setOwnerTrust(byte ownerTrust)/* property setter*/
   {
      short Value;
      Value = (short) (ownerTrust & 0xff);
      // Keeps the upper five bits and replaces the low three with ownerTrust & 7, so larger inputs
      // are cut down: flags 0xA5 with ownerTrust 0x0A gives 0xA0 | 2 = 0xA2.
      setFlags((byte)((((int) ((short) (Value & 7 & 0xff))) & 0xff) | (((int) ((short) (FTrust.getFlags() & 0xff) & (short) ~7 & 0xff)) & 0xff)));
   }
   
   public final boolean getDisabled() /* property getter */
   {
      boolean result = false;
      // Tests bit 0x20, the same bit that getContiguous tests.
      if ((((FTrust.getFlags() & 0xff) & 0x20)==0))
        result = false;
      else
        result = true;
      return result;
   }
   
   public final void setDisabled(boolean Value)/* property setter*/
   {
      if (!Value) {
        // Clearing ANDs the flags with 0xDF and setting ORs in 0x20, so no other bit changes.
        setFlags((byte) (((int) ((short) (FTrust.getFlags() & 0xff) & (short) (0x20 ^ 
                            0xFF) & 0xff)) & 0xff));
      } else
        setFlags((byte) (((int) ((short) (FTrust.getFlags() & 0xff) | (short) 0x20 & 0xff)) & 0xff));
   }
   
   public final boolean getBuckStop() /* property getter */
   {
      boolean result = false;
      // Tests bit 0x80, which getWarnOnly also tests, so BuckStop and WarnOnly report the same
      // value.
      if ((((FTrust.getFlags() & 0xff) & 0x80)==0))
        result = false;
      else
        result = true;
      return result;
   }
   
   public final void setBuckStop(boolean Value)/* property setter*/
   {
      if (!Value) {
        setFlags((byte) (((int) ((short) (FTrust.getFlags() & 0xff) & (short) (0x80 ^ 
                            0xFF) & 0xff)) & 0xff));
      } else
        setFlags((byte) (((int) ((short) (FTrust.getFlags() & 0xff) | (short) 0x80 & 0xff)) & 0xff));
   }
   
   public final byte getKeyLegit() /* property getter */
   {
      short result = 0;
      // Only the low two bits, so KeyLegit overlaps the lower part of OwnerTrust and SigTrust.
      result = (short) ((short) (FTrust.getFlags() & 0xff) & 3 & 0xff);
      return (byte) result;
   }
   
   public final void setKeyLegit(byte keyLegit)/* property setter*/
   {
      short Value;
      Value = (short) (keyLegit & 0xff);
      // Replaces only bits 0 and 1: flags 0xA5 with keyLegit 6 gives 0xA4 | (6 & 3) = 0xA6.
      setFlags((byte)((((int) ((short) (Value & 3 & 0xff))) & 0xff) | (((int) ((short) (FTrust.getFlags() & 0xff) & (short) ~3 & 0xff)) & 0xff)));
   }
   
   public final boolean getWarnOnly() /* property getter */
   {
      boolean result = false;
      if ((((FTrust.getFlags() & 0xff) & 0x80)==0))
        result = false;
      else
        result = true;
      return result;
   }
   
   public final void setWarnOnly(boolean Value)/* property setter*/
   {
      if (!Value) {
        setFlags((byte) (((int) ((short) (FTrust.getFlags() & 0xff) & (short) (0x80 ^ 
                            0xFF) & 0xff)) & 0xff));
      } else
        setFlags((byte) (((int) ((short) (FTrust.getFlags() & 0xff) | (short) 0x80 & 0xff)) & 0xff));
   }
   
   public final byte getSigTrust() /* property getter */
   {
      short result = 0;
      // Reads the same three low bits as getOwnerTrust.
      result = (short) ((short) (FTrust.getFlags() & 0xff) & 7 & 0xff);
      return (byte) result;
   }
   
   public final void setSigTrust(byte sigTrust)/* property setter*/
   {
      short Value;
      Value = (short) (sigTrust & 0xff);
      setFlags((byte)((((int) ((short) (Value & 7 & 0xff))) & 0xff) | (((int) ((short) (FTrust.getFlags() & 0xff) & (short) ~7 & 0xff)) & 0xff)));
   }
   
   public final boolean getChecked() /* property getter */
   {
      boolean result = false;
      // Bit 0x40 is used only by Checked.
      if ((((FTrust.getFlags() & 0xff) & 0x40)==0))
        result = false;
      else
        result = true;
      return result;
   }
   
   public final void setChecked(boolean Value)/* property setter*/
   {
      if (!Value) {
        setFlags((byte) (((int) ((short) (FTrust.getFlags() & 0xff) & (short) (0x40 ^ 
                            0xFF) & 0xff)) & 0xff));
      } else
        setFlags((byte) (((int) ((short) (FTrust.getFlags() & 0xff) | (short) 0x40 & 0xff)) & 0xff));
   }
   
   public final boolean getContiguous() /* property getter */
   {
      boolean result = false;
      if ((((FTrust.getFlags() & 0xff) & 0x20)==0))
        result = false;
      else
        result = true;
      return result;
   }
   
   public final void setContiguous(boolean Value)/* property setter*/
   {
      if (!Value) {
        setFlags((byte) (((int) ((short) (FTrust.getFlags() & 0xff) & (short) (0x20 ^ 
                            0xFF) & 0xff)) & 0xff));
      } else
        setFlags((byte) (((int) ((short) (FTrust.getFlags() & 0xff) | (short) 0x20 & 0xff)) & 0xff));
   }
   
   public final byte getFlags() /* property getter */
   {
      short result = 0;
      int unused = 0;
      // Raw byte taken from the entity; every named property above is a view of it.
      result = (short) (FTrust.getFlags() & 0xff);
      return (byte) result;
   }
   
   public final void setFlags(byte flags)/* property setter*/
   {
      short Value;
      Value = (short) (flags & 0xff);
      // Single write path for every property setter in this class.
      FTrust.setFlags((byte) Value);
   }
   
   @Override
   public void Destroy() /* override */
   {
      // freeAndNil receives the field through a one-element array, so it can replace the
      // reference; whatever it leaves in the slot is written back to FTrust before the base
      // Destroy runs.
      Object[] holder = new Object[1];
      holder[0] = FTrust;
      SBUtils.freeAndNil(holder);
      FTrust = (TElPGPTrustEntity) holder[0];
      super.Destroy();
   }
   
   public final void assign(TElPGPTrust Source)
   {
      // A null Source fails the instanceof test and throws EElPGPInvalidTypeCastException;
      // otherwise the copying is left to the entity's assign.
      if (!(Source instanceof TElPGPTrust)) {
        throw new EElPGPInvalidTypeCastException("Invalid type cast");
      }
      FTrust.assign(((TElPGPTrust) Source).FTrust);
   }
   
   public final void assignTo(TElPGPTrust Dest)
   {
      // Copies this object into Dest by running Dest.assign(this); a null Dest throws the cast
      // exception.
      if (!(Dest instanceof TElPGPTrust)) {
        throw new EElPGPInvalidTypeCastException("Invalid type cast");
      }
      ((TElPGPTrust) Dest).assign(this);
   }
   
   public static TElPGPTrust create__fpcvirtualclassmethod__(Class self)/* class factory */
   {
      TElPGPTrust result = new TElPGPTrust();
      return result;
   }
   
   public static TElPGPTrust create(Class self)/* class factory */
   {
      TElPGPTrust result = null;
      VirtualClassMethodProcVar procVar = new VirtualClassMethodProcVar();
      // Binds a proc var to self and the name create__fpcvirtualclassmethod__, copies it into
      // procVar and invokes it, so the instance comes from that factory as found on self.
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
      
      /**
       * Runs the bound factory with an empty argument array and casts the returned object to this
       * class.
       */
      public final TElPGPTrust invoke()
      {
         TElPGPTrust result = null;
         Object[] args = new Object[0];
         Object[] unusedArgs = args;
         result = (TElPGPTrust) invokeObjectFunc(args);
         return result;
      }
      
   }
   
}
