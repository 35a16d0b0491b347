/*
 * Models a PGP packet of type 1 that carries a session key encrypted to one public key: version,
 * 8-byte key ID, algorithm number and one or two encrypted values. bodyLoaded parses the raw body
 * in FBuffer into these fields, choosing the layout of the encrypted part from the algorithm
 * number, and rejects short bodies, unknown versions and unknown algorithms. beforeSave does the
 * reverse and rebuilds FInternalBuffer from the fields. The fields are the shared state between
 * the two directions, so values set through the setters only reach the output once beforeSave
 * runs. assign copies both the parsed fields and the raw body from another entity.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

// ---------------------------------------------------------------------------

public class TElPGPPublicKeyEncryptedSessionKeyEntity 
   extends TElPGPEntity
{

 /**
  * Packet version; the constructor sets 3 and bodyLoaded accepts only 2 or 3.
  */
 protected byte FVersion; 
   /**
    * Always an 8-byte array; the setter, getter and assign copy bytes into or out of it rather
    * than replacing it.
    */
   protected byte[] FKeyID;
   /**
    * Selects the encrypted key layout: 1 or 2 means one MPI, 16 or 20 two MPIs, 18 one MPI plus a
    * length-prefixed octet string.
    */
   protected int FPublicKeyAlgorithm; 
   /**
    * Value0 holds the first encrypted value and Value1 the second one, when the algorithm has a
    * second value.
    */
   protected TSBPGPEncryptedSymmetricKey FEncryptedKey;
   // encrypted session key data

    @Override
    protected boolean isValidType(byte b) {
	boolean result;
 result = false;
int PacketType = ((int)(b) & 0xff);
 // Only packet type 1 is accepted; every other type byte returns false.
 switch ((PacketType)){ case (byte)1: result = true ; break; } 
	return result;
   } 

   // ------------------------------------------------------------------------------


  @Override
  protected void bodyLoaded() 
  {
    int Index = 0;
    int Size = 0;
    int MPISize = 0;

    Index = 0;
    // Index moves forward through FBuffer and Size counts the bytes left, so each field read is
    // checked against Size before Index advances.
    Size = (super.FBuffer!= null ? super.FBuffer.length : 0);

    // Version (1 octet)
    if ( Size >= 1 )
    {
      FVersion = (byte)( ((int)FBuffer[Index] & 0xff)  );
      Index++;
      Size--;
    }
    else 
    {
 throw new EElPGPInvalidPacketException("Invalid PGP packet");
    }
    switch (FVersion)
    {
      case (byte)2:
      case (byte)3 : 
        // Needs 9 more bytes: 8 for the key ID and 1 for the algorithm; a version 3 body of 9
        // bytes or fewer throws here.
        if ( Size >= 9 )
        {
          // Key ID (8 octets)
          SBUtils.sbMove(super.FBuffer, Index, FKeyID, 0, 8);

          // Public key algorithm ID (1 octet)
          FPublicKeyAlgorithm = ((int)FBuffer[Index + 8] & 0xff) ;

          // After this, Index is 10 on a well-formed body, the same offset beforeSave uses for the
          // encrypted part.
          Index += 9;
          Size -= 9;

          switch (FPublicKeyAlgorithm)
          {
            case 1 :
            case 2 :

                // single MPI
                MPISize = SBPGPUtils.mpIntSize(super.FBuffer, Index, Size);
                FEncryptedKey.Value0 = (byte[])system.fpc_setlength_dynarr_generic(FEncryptedKey.Value0, new byte[MPISize], false, true);

                SBUtils.sbMove(super.FBuffer, Index, FEncryptedKey.Value0, 0, MPISize);
                break;
            case 18 :
                // MPI
                MPISize = SBPGPUtils.mpIntSize(super.FBuffer, Index, Size);
                FEncryptedKey.Value0 = (byte[])system.fpc_setlength_dynarr_generic(FEncryptedKey.Value0, new byte[MPISize], false, true);

                SBUtils.sbMove(super.FBuffer, Index, FEncryptedKey.Value0, 0, MPISize);
                // Skips the MPI so Index now points at the one-octet length of the second value.
                Index += MPISize;
                Size -= MPISize;

                // one-octet length followed by that many octets
                if ( (Size >= 1) && (Size >= ((int)FBuffer[Index] & 0xff) + 1) )
                {
                  MPISize = ((int)FBuffer[Index] & 0xff);
                  FEncryptedKey.Value1 = (byte[])system.fpc_setlength_dynarr_generic(FEncryptedKey.Value1, new byte[MPISize], false, true);

                  // The data starts one byte past the length octet, so the length byte itself is
                  // not stored in Value1.
                  SBUtils.sbMove(super.FBuffer, Index + 1, FEncryptedKey.Value1, 0, MPISize);
                }
                else
                {
 throw new EElPGPInvalidPacketException("Invalid PGP packet");
                }
                break;
            case 16 :         
            case 20 :
                // first MPI
                MPISize = SBPGPUtils.mpIntSize(super.FBuffer, Index, Size);
                FEncryptedKey.Value0 = (byte[])system.fpc_setlength_dynarr_generic(FEncryptedKey.Value0, new byte[MPISize], false, true);

                SBUtils.sbMove(super.FBuffer, Index, FEncryptedKey.Value0, 0, MPISize);
                // Advances past the first MPI so the second size is measured from the next value.
                Index += MPISize;
                Size -= MPISize;

                // second MPI
                MPISize = SBPGPUtils.mpIntSize(super.FBuffer, Index, Size);
                FEncryptedKey.Value1 = (byte[])system.fpc_setlength_dynarr_generic(FEncryptedKey.Value1, new byte[MPISize], false, true);

                SBUtils.sbMove(super.FBuffer, Index, FEncryptedKey.Value1, 0, MPISize);                            
                break;
            default : 
 // Any algorithm number outside 1, 2, 16, 18 and 20 stops parsing with an exception.
 throw new EElPGPInvalidPacketException("Unknown Public Key algorithm");
          }
        }
        else 
        {
 throw new EElPGPInvalidPacketException("Invalid PGP packet");
        }
        break;
      default:
 throw new EElPGPInvalidPacketException("Unknown PGP packet version");
    }
  }

  // ------------------------------------------------------------------------------

  @Override
  protected void beforeSave() 
  {
    int Size = 0;
    int Index = 0;


    // Starts with a fixed 10-byte header: version at 0, key ID at 1 through 8, algorithm at 9.
    FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInternalBuffer, new byte[10], false, true);
    FInternalBuffer[0] = ((byte)( ((int)FVersion & 0xff)  ));
    SBUtils.sbMove(FKeyID, 0, FInternalBuffer, 1, 8);
    FInternalBuffer[9] = ((byte)FPublicKeyAlgorithm);

    // Layout mirrors bodyLoaded; for any other algorithm number only the 10-byte header is
    // produced.
    switch (FPublicKeyAlgorithm)
    {
      case 1 :
      case 2 :

        // Example: a 130-byte Value0 gives a 140-byte buffer with the value copied from offset 10.
        Size = (FEncryptedKey.Value0!= null ? FEncryptedKey.Value0.length : 0) + 10;
        FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInternalBuffer, new byte[Size], false, true);
        // single MPI
        SBUtils.sbMove(FEncryptedKey.Value0, 0, FInternalBuffer, 10, Size - 10);
        break;
      case 18 :
        // Example: Value0 of 35 bytes and Value1 of 40 bytes give Size 86, the length octet at 45
        // and Value1 at 46 through 85.
        Index = (FEncryptedKey.Value0!= null ? FEncryptedKey.Value0.length : 0);
        Size = Index + 11 + (FEncryptedKey.Value1!= null ? FEncryptedKey.Value1.length : 0);
        FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInternalBuffer, new byte[Size], false, true);
        // MPI
        SBUtils.sbMove(FEncryptedKey.Value0, 0, FInternalBuffer, 10, Index);
        // one-octet length followed by that many octets
        FInternalBuffer[Index + 10] = (byte)((FEncryptedKey.Value1!= null ? FEncryptedKey.Value1.length : 0) & 0xff);
        SBUtils.sbMove(FEncryptedKey.Value1, 0, FInternalBuffer, Index + 11, (FEncryptedKey.Value1!= null ? FEncryptedKey.Value1.length : 0));
        break;
      case 16 :         
      case 20 :
        // The buffer grows twice; example: two 128-byte values give 138 bytes after the first copy
        // and 266 after the second.
        Index = 10;
        Size = (FEncryptedKey.Value0!= null ? FEncryptedKey.Value0.length : 0);
        FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInternalBuffer, new byte[Size + Index], false, true);
        // first MPI
        SBUtils.sbMove(FEncryptedKey.Value0, 0, FInternalBuffer, Index, Size);
        Index += Size;
        // second MPI
        Size = (FEncryptedKey.Value1!= null ? FEncryptedKey.Value1.length : 0);
        FInternalBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInternalBuffer, new byte[Size + Index], false, true);
        SBUtils.sbMove(FEncryptedKey.Value1, 0, FInternalBuffer, Index, Size);    
        break;
    }
  }

   // ------------------------------------------------------------------------------


    public  TElPGPPublicKeyEncryptedSessionKeyEntity() {
	// The key ID array is allocated here at its fixed length of 8, and a new encrypted key record
	// is created for this instance.
	FKeyID = new byte[8];
	FEncryptedKey= new TSBPGPEncryptedSymmetricKey ();
	// Type 1 matches the only type isValidType accepts.
	super.FPacketType = 1;

      FVersion = (byte)( ((int)3 & 0xff)  );

   } 

    public void Destroy() {
    

      super.Destroy();
   } 

    public void assign(TObject Source) {
	

      super.assign(Source);
      // As in the other assign methods, the base part is copied before this type check.
      if ( !( Source instanceof  TElPGPPublicKeyEncryptedSessionKeyEntity ))
      {
        throw new EElPGPInvalidTypeCastException("Invalid type cast");
      }

      SBUtils.sbMove(((TElPGPPublicKeyEncryptedSessionKeyEntity)Source).FKeyID, 0, FKeyID, 0, 8);
      FPublicKeyAlgorithm = ((TElPGPPublicKeyEncryptedSessionKeyEntity)(Source)).FPublicKeyAlgorithm;
      FVersion = (byte)( ((int)((TElPGPPublicKeyEncryptedSessionKeyEntity)Source).FVersion & 0xff)  );
      // Both encrypted values are cloned, so the two entities do not share these arrays
      // afterwards.
      FEncryptedKey.Value0 = SBUtils.cloneArray(((TElPGPPublicKeyEncryptedSessionKeyEntity)Source).FEncryptedKey.Value0);
      FEncryptedKey.Value1 = SBUtils.cloneArray(((TElPGPPublicKeyEncryptedSessionKeyEntity)Source).FEncryptedKey.Value1);


      // The raw body is cloned too, so a later bodyLoaded on this copy parses the same bytes.
      super.FBuffer = SBUtils.cloneArray(((TElPGPPublicKeyEncryptedSessionKeyEntity)Source).FBuffer);
    }

    public void assignTo(TObject Dest) {
	

      if ( !( Dest instanceof  TElPGPPublicKeyEncryptedSessionKeyEntity ))
      {
        throw new EElPGPInvalidTypeCastException("Invalid type cast");
      }

      ((TElPGPPublicKeyEncryptedSessionKeyEntity)(Dest)).assign(this);
   } 

    /**
     * Returns a fresh 8-byte array filled from FKeyID, so changing the result does not change this
     * entity.
     */
    public byte[] getKeyID() {
	byte[] result = new byte[8];
system.fpc_copy_shallow_array(FKeyID,result,-1,-1);
	return result;
   } 

   public void setKeyID(byte[] value) {
	// Copies the given bytes into the existing FKeyID array instead of keeping the caller's array.
	system.fpc_copy_shallow_array(value,FKeyID,-1,-1);
	
   } 

    public int getPublicKeyAlgorithm() {
	int result;
 result = FPublicKeyAlgorithm;
	return result;
   } 

   public void setPublicKeyAlgorithm(int value) {
	 FPublicKeyAlgorithm = value;
	
   } 

    public TSBPGPEncryptedSymmetricKey getEncryptedKey() {
	TSBPGPEncryptedSymmetricKey result;
// The caller gets a separate record filled by fpcDeepCopy, not the stored FEncryptedKey itself.
result= new TSBPGPEncryptedSymmetricKey ();
FEncryptedKey.fpcDeepCopy(result);
	return result;
   } 

   public void setEncryptedKey(TSBPGPEncryptedSymmetricKey value) {
	// Copies into the stored record, so the caller's record object is not kept.
	value.fpcDeepCopy( FEncryptedKey);
	
   } 

   // ------------------------------------------------------------------------------


   public static TElPGPPublicKeyEncryptedSessionKeyEntity create__fpcvirtualclassmethod__(Class c) {
	Object __o = null;
  TElPGPPublicKeyEncryptedSessionKeyEntity r = new  TElPGPPublicKeyEncryptedSessionKeyEntity();
	return r;
   }

   private static final class CreateProcVar extends FpcBaseProcVarType  {

      public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
          super(inst, methodName, argTypes);
      }

      public CreateProcVar(TMethod meth) { super(meth); }
      public CreateProcVar() {}
      
      public final TElPGPPublicKeyEncryptedSessionKeyEntity invoke() {
        TElPGPPublicKeyEncryptedSessionKeyEntity r = null;
        Object __o = null;
        Object[] args = new Object[] {  };
        r = (TElPGPPublicKeyEncryptedSessionKeyEntity) super.invokeObjectFunc(args);
        return r;
      }
   }

   /**
    * Same factory path as the other packet classes: a method reference to the static factory that
    * is invoked to obtain the new entity.
    */
   public static TElPGPPublicKeyEncryptedSessionKeyEntity create(Class c) {
        CreateProcVar __p = new CreateProcVar();
	Object __o = null;
       new  CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(__p);
        return ((CreateProcVar)__p).invoke();
   }



    static   {  fpc_init_typed_consts_helper(); }

    public static void fpc_init_typed_consts_helper() {
    }


};

// ---------------------------------------------------------------------------
