/*
 * Represents a public subkey in a PGP keyring: it holds a reference to a parent public key, the
 * signatures attached to the subkey and a trust value, all kept by the TElPGPCustomPublicKey base.
 * getRevoked scans those signatures for a subkey revocation. The constructor swaps the key entity
 * made by the base class for one built with a true argument. assign copies the base state and then
 * rebuilds the signature list from the source. The link to the parent key is cleared on
 * construction, copy and destruction.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

// ---------------------------------------------------------------------------

public class TElPGPPublicSubkey 
   extends TElPGPCustomPublicKey
{

 /**
  * Parent key link; it is set to null in every method here that touches it and is only read by
  * getSupkey.
  */
 TElPGPPublicKey FSupkey; 
  

// ------------------------------------------------------------------------------

    public final TElPGPSecretSubkey getSecretKey() {
	TElPGPSecretSubkey result;
 // The base secret key field is cast to TElPGPSecretSubkey, so it must hold that type or be null.
 result = (TElPGPSecretSubkey)( super.FSecretKey) ;
	return result;
   } 

    public boolean getRevoked() {
	boolean result;
int I;
        int LastIndex;
 result = false;
        // The result is true as soon as any attached signature is a subkey revocation; with no
        // signatures it stays false.
        for (I = 0,LastIndex = ((TElPGPCustomPublicKey)this).getSignatureCount()-1; I <= LastIndex; I++){
         if ( ((TElPGPCustomPublicKey)this).getSignatures(I).isSubkeyRevocation() ){
          result = true;
          break;
         }
        }
	return result;
   } 

   // ------------------------------------------------------------------------------


    public  TElPGPPublicSubkey() {
	super();

// The key entity created by the base constructor is released through freeAndNil, using a
// one-element array so the field can be set to null.
Object[] __o = new Object[1];__o[0] =  super.FKey;SBUtils.freeAndNil(__o);super.FKey =(TElPGPPublicKeyEntity) __o[0];
// The field is then refilled with a new entity built with the argument true.
super.FKey= new TElPGPPublicKeyEntity(true);


    FSupkey = null;
   }

    public void Destroy() {
    

      // Only the reference is dropped; the parent key object is not released here.
      FSupkey = null;
      super.Destroy();
   } 

    public void assign(TElPGPCustomPublicKey Source) {
	

      super.assign(Source);
      if ( !( Source instanceof  TElPGPPublicSubkey ))
      {
        throw new EElPGPInvalidTypeCastException("Invalid type cast");
      }

      // A copy is not linked to the source's parent key.
      FSupkey = null;
      ((TElPGPCustomPublicKey)this).clearLists();
int Index;
        int LastIndex;
// Each source signature is added in its original order through addSignature.
for (Index = 0,LastIndex = (((TElPGPPublicSubkey)Source).getSignatureCount() - 1); Index <= LastIndex; Index++){
       ((TElPGPCustomPublicKey)this).addSignature(((TElPGPPublicSubkey)Source).getSignatures(Index));
      }
   } 

    public void assignTo(TElPGPCustomPublicKey Dest) {
	

      if ( !( Dest instanceof  TElPGPPublicSubkey ))
      {
        throw new EElPGPInvalidTypeCastException("Invalid type cast");
      }

      ((TElPGPPublicSubkey)(Dest)).assign(this);
   } 

    public TElPGPPublicKey getSupkey() {
	TElPGPPublicKey result;
 result = FSupkey;
	return result;
   } 

    public TElPGPTrust getTrust() {
	TElPGPTrust result;
 result = super.FTrust;
	return result;
   } 

   // ------------------------------------------------------------------------------


   public static TElPGPPublicSubkey create__fpcvirtualclassmethod__(Class c) {
	Object __o = null;
  TElPGPPublicSubkey r = new  TElPGPPublicSubkey();
	return r;
   }

   private static final class CreateProcVar extends FpcBaseProcVarType  {

      public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
          super(inst, methodName, argTypes);
      }

      public CreateProcVar(TMethod meth) { super(meth); }
      public CreateProcVar() {}
      
      public final TElPGPPublicSubkey invoke() {
        TElPGPPublicSubkey r = null;
        Object __o = null;
        Object[] args = new Object[] {  };
        r = (TElPGPPublicSubkey) super.invokeObjectFunc(args);
        return r;
      }
   }

   /**
    * Creates the subkey through a method reference to the static factory, as the other PGP classes
    * do.
    */
   public static TElPGPPublicSubkey create(Class c) {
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
