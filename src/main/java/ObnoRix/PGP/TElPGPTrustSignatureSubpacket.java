/*
 * Represents a signature subpacket of type 5 that carries two bytes, a level and an amount.
 * loadFromBuffer accepts exactly two bytes. saveToBuffer writes them back in the same order, level
 * first, so a value that is saved and reloaded comes back unchanged. saveToBuffer also answers a
 * size query: given no buffer, or too small a size, it only reports the two bytes needed. assign
 * and assignTo copy both fields between instances of this type.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPTrustSignatureSubpacket extends TElPGPSignatureSubpacket
{
   /**
    * First body byte; stored as given, 0 to 255.
    */
   byte FLevel;
   /**
    * Second body byte; stored as given, 0 to 255.
    */
   byte FAmount;

   static
   {
      fpc_init_typed_consts_helper();
   }

   @Override
   byte getPacketType() /* override */
   {
      byte result = 0;
      // Subpacket type code that identifies this kind of subpacket.
      result = 5;
      return result;
   }
   
   @Override
   protected void loadFromBuffer(byte[] Buffer, int Size) /* override */
   {
      // Any length other than 2 throws before anything is read; for example, a 3-byte body fails.
      if (Size != 2)
        throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
      FLevel = (byte) (Buffer[0] & 0xff);
      FAmount = (byte) (Buffer[1] & 0xff);
   }
   
   @Override
   protected void saveToBuffer(byte[][] Buffer, int[] Size) /* override */
   {
      // Size-query case: a null or empty buffer, or a stated size below 2, sets Size[0] to 2 and
      // writes nothing. For example, Size[0] = 0 returns with Size[0] = 2, and the caller can then
      // supply a buffer of that size.
      if (((Buffer[0] != null ? (Buffer[0]).length : 0) == 0) || (Size[0] < 2))
      {
        Size[0] = 2;
        return;
      }
      // Level goes at index 0 and amount at index 1, the order in which loadFromBuffer reads them.
      Buffer[0][0] = (byte) (FLevel & 0xff);
      Buffer[0][1] = (byte) (FAmount & 0xff);
      Size[0] = 2;
   }
   
   @Override
   public void assign(TObject Source) /* override */
   {
      // The base assign runs before the type check; a null Source, or one of another type, then
      // throws before the level and amount are copied.
      super.assign(Source);
      if (!(Source instanceof TElPGPTrustSignatureSubpacket)) {
        throw new EElPGPInvalidTypeCastException("Invalid type cast");
      }
      FLevel = (byte) (((TElPGPTrustSignatureSubpacket) Source).FLevel & 0xff);
      FAmount = (byte) (((TElPGPTrustSignatureSubpacket) Source).FAmount & 0xff);
   }
   
   @Override
   public void assignTo(TObject Dest) /* override */
   {
      // A null Dest, or one of another type, throws; otherwise Dest copies both bytes through its
      // own assign.
      if (!(Dest instanceof TElPGPTrustSignatureSubpacket)) {
        throw new EElPGPInvalidTypeCastException("Invalid type cast");
      }
      ((TElPGPTrustSignatureSubpacket) Dest).assign(this);
   }
   
   public byte getLevel() /* property getter */
   {
      short result = 0;
      result = (short) (FLevel & 0xff);
      return (byte) result;
   }
   
   public void setLevel(byte newValue)/* property setter*/
   {
      short Value;
      Value = (short) (newValue & 0xff);
      FLevel = (byte) Value;
   }
   
   public byte getAmount() /* property getter */
   {
      short result = 0;
      result = (short) (FAmount & 0xff);
      return (byte) result;
   }
   
   public void setAmount(byte newValue)/* property setter*/
   {
      short Value;
      Value = (short) (newValue & 0xff);
      FAmount = (byte) Value;
   }
   
   public static TElPGPTrustSignatureSubpacket create__fpcvirtualclassmethod__(Class self)/* class factory */
   {
      TElPGPTrustSignatureSubpacket result = new TElPGPTrustSignatureSubpacket();
      return result;
   }
   
   public static TElPGPTrustSignatureSubpacket create(Class self)/* class factory */
   {
      TElPGPTrustSignatureSubpacket result = null;
      VirtualClassMethodProcVar procVar = new VirtualClassMethodProcVar();
      // Resolves create__fpcvirtualclassmethod__ on self through a proc var and invokes it to get
      // the new subpacket.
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
       * Runs the bound factory with an empty argument array and casts the result to this subpacket
       * type.
       */
      public final TElPGPTrustSignatureSubpacket invoke()
      {
         TElPGPTrustSignatureSubpacket result = null;
         Object[] args = new Object[0];
         Object[] unusedArgs = args;
         result = (TElPGPTrustSignatureSubpacket) invokeObjectFunc(args);
         return result;
      }
      
   }
   
}
