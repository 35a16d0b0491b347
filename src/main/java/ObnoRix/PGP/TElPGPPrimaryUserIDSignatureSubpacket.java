/*
 * Holds the primary user ID flag of a PGP signature subpacket, type code 25, and converts it to
 * and from a one-byte body. loadFromBuffer accepts exactly one byte and maps zero to false and any
 * other value to true. saveToBuffer writes the flag back as 0 or 1, or only reports the required
 * size when no usable buffer is given. assign and assignTo copy the flag between instances of this
 * exact type, and create builds a new instance through a method reference to the static factory.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

// ---------------------------------------------------------------------------

public class TElPGPPrimaryUserIDSignatureSubpacket 
   extends TElPGPSignatureSubpacket
{

 /**
  * Flag decoded by loadFromBuffer and encoded by saveToBuffer; it stays false until loaded or set.
  */
 boolean FPrimary; 
   

    @Override
    byte getPacketType() {
	byte result;
 result = (byte)25;
	return result;
   } 

   // ------------------------------------------------------------------------------


  @Override
  protected void loadFromBuffer(byte[] Buffer, int Size) 
  {
    // The body must be exactly one byte, so 0 bytes or 2 bytes both throw.
    if ( Size == 1 )
    {
      // Only 0 means false; 1, 0x80 and 0xFF all read as true, so loading then saving normalizes
      // any nonzero byte to 1.
      if ( ((int)Buffer[0] & 0xff)  == 0 )
      {
        FPrimary = false;
      }
      else 
      {
        FPrimary = true;
      }
    }
    else 
    {
 throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
    }
  }

  // ------------------------------------------------------------------------------

  @Override
  protected void saveToBuffer(byte[][] Buffer, int[] Size) 
  {
    // Sizing call: with a null or empty buffer, or a capacity below 1, nothing is written and only
    // the needed size of 1 is reported back through Size[0].
    if ( ((Buffer[0]!= null ? Buffer[0].length : 0)== 0) || ((int)Size[0] < 1) )
    {
      Size[0] = 1;
    }
    else 
    {
      if ( !FPrimary )
      {
        Buffer[0][0] = 0;
      }
      else 
      {
        Buffer[0][0] = 1;
      }
      // Size[0] is an in/out value: the caller passes the capacity and receives the number of
      // bytes written, always 1.
      Size[0] = 1;
    }
  }

  // ------------------------------------------------------------------------------

  @Override
  public void assign(TObject Source) 
  {
    // The base part is copied before the type check, so a Source of another type still has its
    // base state copied before the exception.
    super.assign(Source);
    if ( !( Source instanceof  TElPGPPrimaryUserIDSignatureSubpacket ))
    {
      throw new EElPGPInvalidTypeCastException("Invalid type cast");
    }
    FPrimary = ((TElPGPPrimaryUserIDSignatureSubpacket)(Source)).FPrimary;
  }

  // ------------------------------------------------------------------------------

  @Override
  public void assignTo(TObject Dest) 
  {
    // Copying goes through Dest.assign(this), so both directions share the same checks and the
    // same copy logic.
    if ( !( Dest instanceof  TElPGPPrimaryUserIDSignatureSubpacket ))
    {
      throw new EElPGPInvalidTypeCastException("Invalid type cast");
    }
    ((TElPGPPrimaryUserIDSignatureSubpacket)(Dest)).assign(this);
  }

  // ------------------------------------------------------------------------------

    public boolean getPrimary() {
	boolean result;
 result = FPrimary;
	return result;
   } 

   public void setPrimary(boolean value) {
	 FPrimary = value;
	
   } 

   // ------------------------------------------------------------------------------


   public static TElPGPPrimaryUserIDSignatureSubpacket create__fpcvirtualclassmethod__(Class c) {
	// The Class argument is ignored and a plain instance of this class is always returned.
	Object __o = null;
  TElPGPPrimaryUserIDSignatureSubpacket r = new  TElPGPPrimaryUserIDSignatureSubpacket();
	return r;
   }

   private static final class CreateProcVar extends FpcBaseProcVarType  {

      public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
          super(inst, methodName, argTypes);
      }

      public CreateProcVar(TMethod meth) { super(meth); }
      public CreateProcVar() {}
      
      public final TElPGPPrimaryUserIDSignatureSubpacket invoke() {
        TElPGPPrimaryUserIDSignatureSubpacket r = null;
        Object __o = null;
        Object[] args = new Object[] {  };
        r = (TElPGPPrimaryUserIDSignatureSubpacket) super.invokeObjectFunc(args);
        return r;
      }
   }

   /**
    * Wraps the static factory in a CreateProcVar by method name and argument types, copies it into
    * __p, and returns what invoke produces.
    */
   public static TElPGPPrimaryUserIDSignatureSubpacket create(Class c) {
        CreateProcVar __p = new CreateProcVar();
	Object __o = null;
       new  CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(__p);
        return ((CreateProcVar)__p).invoke();
   }



    static   {   fpc_init_typed_consts_helper();  }

    public static void fpc_init_typed_consts_helper() {
    }


};

// ---------------------------------------------------------------------------
