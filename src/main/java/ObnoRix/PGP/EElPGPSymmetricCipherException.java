/*
 * Defines an exception type whose every constructor passes its arguments unchanged to the matching
 * constructor of EElPGPException, so message building, error codes and cause chaining all happen
 * in that superclass. Callers pick an overload by argument types. The choices are a bare message,
 * an error code with an optional supplementary code, a format string with up to four string or int
 * parameters, an Object[] parameter list, or a Throwable cause. Being a subclass, it is also
 * caught by any handler written for EElPGPException.
 */
package ObnoRix.PGP;

public class EElPGPSymmetricCipherException extends  EElPGPException 
{

	  
    public EElPGPSymmetricCipherException (String AMessage)
    {
        super(AMessage);
    }



    /**
     * The int-first order here and the String-first order of the (String, int) constructor reach
     * different superclass constructors: new EElPGPSymmetricCipherException(5, "m") calls
     * super(int, String), while new EElPGPSymmetricCipherException("m", 5) calls super(String,
     * int).
     */
    public EElPGPSymmetricCipherException (int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }



    public EElPGPSymmetricCipherException (int AErrorCode, int ASupplErrorCode,
        String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }



    /**
     * A literal null as the third argument fits both this Exception parameter and the String
     * parameter of the format overload, so such a call fails to compile unless the null is cast.
     */
    public EElPGPSymmetricCipherException (int AErrorCode, String AMessage,
        Exception InnerException)
    {
        super(AErrorCode, AMessage, InnerException);
    }



    /**
     * A boolean third argument selects this overload rather than a format one, and the flag is
     * handed to the superclass as is.
     */
    public EElPGPSymmetricCipherException (int AErrorCode, String AMessage,
        boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }



    public EElPGPSymmetricCipherException (int AErrorCode,
        String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }



    public EElPGPSymmetricCipherException (int AErrorCode,
        String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }



    public EElPGPSymmetricCipherException (int AErrorCode,
        String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPSymmetricCipherException (int AErrorCode,
        String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPSymmetricCipherException (int AErrorCode,
        String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPSymmetricCipherException (int AErrorCode,
        String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPSymmetricCipherException (int AErrorCode,
        String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }



    public EElPGPSymmetricCipherException (int AErrorCode,
        String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }



    public EElPGPSymmetricCipherException (int AErrorCode,
        int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }



    public EElPGPSymmetricCipherException (int AErrorCode,
        int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }



    public EElPGPSymmetricCipherException (int AErrorCode,
        int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPSymmetricCipherException (int AErrorCode,
        int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPSymmetricCipherException (int AErrorCode,
        int ASupplErrorCode, String AMessageFormat, String Param1,
        String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPSymmetricCipherException (String Message, int Code)
    {
        super(Message, Code);
    }



    public EElPGPSymmetricCipherException (String Message, int Code,
        boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }



    public EElPGPSymmetricCipherException (String Message, Object[] Params)
    {
        super(Message, Params);
    }


	public EElPGPSymmetricCipherException() { super();}
	public EElPGPSymmetricCipherException(String message, Throwable cause) {super(message, cause);}
	
	
	public EElPGPSymmetricCipherException(Throwable cause) {	super(cause);}

	static {
	// Runs once when the class is initialized; the helper it calls has an empty body, so loading
	// the class sets no state.
	fpc_init_typed_consts_helper();
}

	public static void fpc_init_typed_consts_helper()
	{
}
}
