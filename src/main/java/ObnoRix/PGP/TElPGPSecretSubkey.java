/*
 * Secret subkey whose key entity and public half are swapped for subkey variants during
 * construction. The constructor frees the FKey created by the base constructor, puts in a
 * TElPGPSecretKeyEntity built for subkeys, creates a TElPGPPublicSubkey and points it back at this
 * object. FSupkey starts as null, and assign resets it to null.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElPGPSecretSubkey extends TElPGPCustomSecretKey
{
	TElPGPSecretKey FSupkey;
	
	public final TElPGPPublicSubkey getPublicKey()
	{
		TElPGPPublicSubkey result = null;
		// The cast holds for objects built by this constructor, which installs a
		// TElPGPPublicSubkey.
		result = (TElPGPPublicSubkey)(super.FPublicKey);
		return result;
	}
	
	/**
	 * Returns null unless FSupkey has been set after construction, because the constructor and
	 * assign both clear it.
	 */
	public TElPGPSecretKey getSupkey()
	{
		TElPGPSecretKey result = null;
		result = FSupkey;
		return result;
	}
	
	public TElPGPSecretSubkey()
	{
		super();
		// The key created by the base constructor is freed through a holder before it is replaced.
		// Otherwise it would be left behind unreleased.
		Object[] keyHolder = new Object[1];
		keyHolder[0] = super.FKey;
		SBUtils.freeAndNil(keyHolder);
		super.FKey = (TElPGPSecretKeyEntity)keyHolder[0];
		super.FKey = new TElPGPSecretKeyEntity(true);
		FSupkey = null;
		super.FPublicKey = new TElPGPPublicSubkey();
		// Links the public half back to this secret subkey.
		super.FPublicKey.FSecretKey = this;
	}
	
	public void Destroy()
	{
		super.Destroy();
	}

	/**
	 * Base fields are copied before the type check. FSupkey is cleared, so a copy never inherits
	 * the source's parent key.
	 */
	public void assign(TElPGPCustomSecretKey Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElPGPSecretSubkey))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		FSupkey = null;
	}

	public void assignTo(TElPGPCustomSecretKey Dest)
	{
		if (!(Dest instanceof TElPGPSecretSubkey))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		((TElPGPSecretSubkey)(Dest)).assign(this);
	}
	
	private static final class ProcVarNoArg extends FpcBaseProcVarType
	{
		public ProcVarNoArg(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public ProcVarNoArg(TMethod meth)
		{
			super(meth);
		}
		
		public ProcVarNoArg()
		{
		}
		
		public final TElPGPSecretSubkey invoke()
		{
			TElPGPSecretSubkey result = null;
			Object[] args = new Object[0];
			Object[] argsAlias = args;
			result = (TElPGPSecretSubkey)(invokeObjectFunc(argsAlias));
			return result;
		}
	}
	
	public static TElPGPSecretSubkey create__fpcvirtualclassmethod__(Class c)
	{
		Object o = null;
		TElPGPSecretSubkey result = new TElPGPSecretSubkey();
		return result;
	}
	
	/**
	 * Invokes create__fpcvirtualclassmethod__ looked up on c with a Class parameter, and that
	 * method ignores c and constructs a plain TElPGPSecretSubkey.
	 */
	public static TElPGPSecretSubkey create(Class c)
	{
		ProcVarNoArg pv = new ProcVarNoArg();
		{
			Object o = null;
			Class[] argTypes = new Class[1];
			Class[] argTypesAlias = argTypes;
			argTypesAlias[0] = Class.class;
			new ProcVarNoArg(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		}
		TElPGPSecretSubkey result = pv.invoke();
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	static
	{
		fpc_init_typed_consts_helper();
	}
}
