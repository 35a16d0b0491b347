/*
 * Keeps a list of PGP signatures together with one trust object and a read-only flag, and owns
 * every signature it stores. Signatures enter through addSignature, which either merges one into
 * an existing entry that compares equal or stores a copy, so callers keep ownership of what they
 * pass in. update and assign pull another instance's signatures and trust into this one, and
 * getRevoked scans the list. The remove and clear methods free each signature they drop, and
 * Destroy frees the signatures first, then the list and the trust object.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPCustomUser extends TObject
{
    static 
    {
        fpc_init_typed_consts_helper();
    };

    /**
     * Created in the constructor and freed in Destroy; assign and update copy into it rather than
     * replace it.
     */
    protected TElPGPTrust FTrust;
    /**
     * Every removal path frees the signature before dropping its slot.
     */
    protected ArrayList FSignatures = new ArrayList(); /* of object */
    protected boolean FReadOnly;


    /**
     * Accepts any signature here. A subclass override that returns false makes addSignature return
     * -1.
     */
    protected boolean isValidSignature(TElPGPSignature Signature)
    {
        boolean result = false;
        result= true;
        return result;
    };

    protected final void clearLists()
    {
        clearSignatures();
    };

    protected boolean compare(TElPGPCustomUser Source)
    {
        boolean result = false;
        result= false;
        return result;
    };

    /**
     * Each of Source's signatures goes through addSignature, so ones that compare equal update
     * existing entries and others are copied in. Trust is copied only when the low byte of
     * Source's inner trust flags is non-zero; otherwise the current trust is kept.
     */
    protected void update(TElPGPCustomUser Source)
    {
        int Index = 0;
        {
            // The loop starts one step below 0 and tests the end after each pass; with an empty
            // list stop is -1 and the body never runs.
            int stop14 =  Source.FSignatures.getCount() - 1;
            int step15 = 1;
            Index = 0;
            if (stop14 >= Index)
            {
                Index -= step15;
                do
                {
                    Index += step15;
                    addSignature(Source.getSignature(Index));
                }
                while (!(stop14 <= Index));
            }
        };
        if (((Source.FTrust.FTrust.getFlags()&0xff) != 0))
        {
            FTrust.assign(Source.FTrust);
        };
    };

    /**
     * Stops at the first signature reporting isUserRevocation; an empty list gives false.
     */
    public final boolean getRevoked()
    {
        boolean result = false;
        int I = 0;
        
        result= false;
        {
            int stop16 = getSignatureCount() - 1;
            int step17 = 1;
            I = 0;
            if (stop16 >= I)
            {
                I -= step17;
                do
                {
                    I += step17;
                    if (getSignature(I).isUserRevocation())
                    {
                        result= true;
                        break;
                    };
                }
                while (!(stop16 <= I));
            }
        };
        return result;
    };

    public final int getSignatureCount()
    {
        int result = 0;
        result= FSignatures.getCount();
        return result;
    };

    public final TElPGPSignature getSignature(int Index)
    {
        TElPGPSignature result = null;
        // Out-of-range indexes, negative ones included, give null rather than an exception.
        if ((Index < 0) || (FSignatures.getCount() <= Index))
        {
            result= null;
        } else
        {
            result= (TElPGPSignature)FSignatures.getItem(Index);
        };
        return result;
    };

    
    /**
     * Appends copies of Source's signatures to the current list without clearing it first, then
     * copies trust and the read-only flag. Source is statically typed, so the instanceof test
     * fails only for null, which raises EElPGPInvalidTypeCastException.
     */
    public void assign(TElPGPCustomUser Source)
    {
        int I = 0;
        TElPGPSignature Signature = null;
        if (!(Source instanceof TElPGPCustomUser))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        {
            int stop13 = Source.FSignatures.getCount() - 1;
            int step14 = 1;
            I = 0;
            if (stop13 >= I)
            {
                I -= step14;
                do
                {
                    I += step14;
                    Signature = new TElPGPSignature();
                    Signature.assign((TElPGPSignature)Source.FSignatures.getItem(I));
                    FSignatures.add(Signature);
                }
                while (!(stop13 <= I));
            }
        };
        Signature = null;
        FTrust.assign(Source.FTrust);
        FReadOnly = Source.FReadOnly;
    };

    public void assignTo(TElPGPCustomUser Dest)
    {
        if (!(Dest instanceof TElPGPCustomUser))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        Dest.assign(this);
    };

    /**
     * Returns -1 when isValidSignature rejects the signature. If an existing entry compares equal,
     * that entry is updated from Signature and its index returned. Otherwise a copy is appended
     * and the list's add result is returned, so Signature itself is never stored.
     */
    public final int addSignature(TElPGPSignature Signature)
    {
        int result = 0;
        TElPGPSignature Sig = null;
        int Index = 0;
        result= -1;
        if (isValidSignature(Signature))
        {
            {
                int stop11 = FSignatures.getCount() - 1;
                int step12 = 1;
                Index = 0;
                if (stop11 >= Index)
                {
                    Index -= step12;
                    do
                    {
                        Index += step12;
                        if (Signature.compare(getSignature(Index)))
                        {
                            (getSignature(Index)).update(Signature);
                            result= Index;
                            return result;
                        };
                    }
                    while (!(stop11 <= Index));
                }
            };
            Sig = new TElPGPSignature();
            Sig.assign(Signature);
            result= FSignatures.add(Sig);
            Sig = null;
        };
        return result;
    };

    public final void clearSignatures()
    {
        int I = 0;
        {
            int stop = FSignatures.getCount() - 1;
            int step = 1;
            I = 0;
            if (stop >= I)
            {
                I -= step;
                do
                {
                    I += step;
                    ((TElPGPSignature)FSignatures.getItem(I)).Free();
                }
                while (!(stop <= I));
            }
        };
        ((java.util.ArrayList)FSignatures).clear();
    };

    /**
     * Frees the signature at Index, if it is non-null, before removing the slot; an out-of-range
     * index returns false and changes nothing.
     */
    public final boolean removeSignature(int Index)
    {
        boolean result = false;
        if ((Index < 0) || (FSignatures.getCount() <= Index))
        {
            result= false;
        } else
        {
            result= true;
        };
        if (result)
        {
            if (FSignatures.getItem(Index) != null)
            {
                ((TElPGPSignature)FSignatures.getItem(Index)).Free();
            };
            FSignatures.removeAt(Index);
        };
        return result;
    };

    public final boolean removeSignature(TElPGPSignature Signature)
    {
        int i = 0;
        boolean result = false;
        // indexOf gives -1 when Signature is absent, which the index overload turns into false.
        i = ((java.util.ArrayList)FSignatures).indexOf(Signature);
        result= removeSignature(i);
        return result;
    };

    static public void fpc_init_typed_consts_helper()
    {
    };

    public TElPGPCustomUser()
    {
        FTrust = new TElPGPTrust();
        FReadOnly = false;
    };

    @Override
	public void Destroy() 
	{
        // clearLists must run while the list still exists. Each freeAndNil works on a one-element
        // holder, and the field is reloaded from it so the field takes whatever value freeAndNil
        // leaves.
        clearLists();
		Object[] signaturesRef = new Object[1];
		signaturesRef[0] = FSignatures;
        SBUtils.freeAndNil(signaturesRef);
        FSignatures = (ArrayList)signaturesRef[0];
		Object[] trustRef = new Object[1];
		trustRef[0] = FTrust;
        SBUtils.freeAndNil(trustRef);
        FTrust = (TElPGPTrust)trustRef[0];
        super.Destroy();
    }


	public static TElPGPCustomUser create__fpcvirtualclassmethod__(Class __fpcvirtualclassparam)
	{
		TElPGPCustomUser __fpclocalinstance=null;
		__fpclocalinstance = new TElPGPCustomUser();
		return __fpclocalinstance;
	}
	static private final class VirtualCreateProcVar extends FpcBaseProcVarType
	{
		public VirtualCreateProcVar(Object instance, String methodName, Class[] paramTypes)
		{
			super(instance, methodName,paramTypes);
		}
		public VirtualCreateProcVar(TMethod m) {super(m);}
		public VirtualCreateProcVar(){}

		public final TElPGPCustomUser invoke()
		{
			TElPGPCustomUser retval = null;
			Object[] args = new Object[0];
			retval = (TElPGPCustomUser)invokeObjectFunc(args);
			return retval;
		}
	}

	/**
	 * Binds a procedure variable to the method named create__fpcvirtualclassmethod__ on clazz,
	 * copies it into procvar and invokes it, so the instance built follows the factory that clazz
	 * supplies.
	 */
	public static TElPGPCustomUser create(Class clazz)
	{
		VirtualCreateProcVar procvar = new VirtualCreateProcVar();
		VirtualCreateProcVar otherProcVar = new VirtualCreateProcVar(
			clazz, "create__fpcvirtualclassmethod__", new Class[] {Class.class});
		otherProcVar.fpcDeepCopy(procvar);
		TElPGPCustomUser res = procvar.invoke();
		return res;
	}
}
