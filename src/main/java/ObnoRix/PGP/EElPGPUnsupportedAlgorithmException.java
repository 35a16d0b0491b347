/*
 * Provides an exception subtype of EElPGPException whose constructors do no work beyond one super
 * call each, with the same arguments in the same order. Any text formatting, code handling or
 * cause handling therefore comes from the parent class. The overloads cover bare messages, an
 * error code with an optional supplementary code, format strings with one to four string or int
 * parameters, an Object[] parameter array, and Throwable causes. The static initializer and its
 * helper add no behaviour.
 */
package ObnoRix.PGP;

public class EElPGPUnsupportedAlgorithmException extends  EElPGPException 
{

	  
    /**
     * Passing a literal null alone matches both this String constructor and the Throwable one,
     * which the compiler rejects as ambiguous; a cast picks one.
     */
    public EElPGPUnsupportedAlgorithmException (String AMessage)
    {
        super(AMessage);
    }



    public EElPGPUnsupportedAlgorithmException (int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }



    public EElPGPUnsupportedAlgorithmException (int AErrorCode,
        int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }



    public EElPGPUnsupportedAlgorithmException (int AErrorCode, String AMessage,
        Exception InnerException)
    {
        super(AErrorCode, AMessage, InnerException);
    }



    /**
     * Chosen when the third argument is a boolean: new EElPGPUnsupportedAlgorithmException(7, "m",
     * true) reaches super(int, String, boolean), whereas the same call with "x" in place of true
     * reaches the format overload with one String parameter.
     */
    public EElPGPUnsupportedAlgorithmException (int AErrorCode, String AMessage,
        boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }



    public EElPGPUnsupportedAlgorithmException (int AErrorCode,
        String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }



    public EElPGPUnsupportedAlgorithmException (int AErrorCode,
        String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }



    public EElPGPUnsupportedAlgorithmException (int AErrorCode,
        String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPUnsupportedAlgorithmException (int AErrorCode,
        String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPUnsupportedAlgorithmException (int AErrorCode,
        String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPUnsupportedAlgorithmException (int AErrorCode,
        String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPUnsupportedAlgorithmException (int AErrorCode,
        String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }



    public EElPGPUnsupportedAlgorithmException (int AErrorCode,
        String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }



    /**
     * The two leading ints are forwarded in the order given, so the caller's order alone decides
     * which value lands in the superclass's AErrorCode parameter and which in its ASupplErrorCode
     * parameter.
     */
    public EElPGPUnsupportedAlgorithmException (int AErrorCode,
        int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }



    public EElPGPUnsupportedAlgorithmException (int AErrorCode,
        int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }



    public EElPGPUnsupportedAlgorithmException (int AErrorCode,
        int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPUnsupportedAlgorithmException (int AErrorCode,
        int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPUnsupportedAlgorithmException (int AErrorCode,
        int ASupplErrorCode, String AMessageFormat, String Param1,
        String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPUnsupportedAlgorithmException (String Message, int Code)
    {
        super(Message, Code);
    }



    public EElPGPUnsupportedAlgorithmException (String Message, int Code,
        boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }



    /**
     * Any array of references fits here, including a String[], because Java arrays are covariant;
     * a literal null second argument is ambiguous with the (String, Throwable) constructor.
     */
    public EElPGPUnsupportedAlgorithmException (String Message, Object[] Params)
    {
        super(Message, Params);
    }


	public EElPGPUnsupportedAlgorithmException() { super();}
	public EElPGPUnsupportedAlgorithmException(String message, Throwable cause) {super(message, cause);}
	
	
	public EElPGPUnsupportedAlgorithmException(Throwable cause) {	super(cause);}

	static {
	// Executed once during class initialization; the helper's body is empty.
	fpc_init_typed_consts_helper();
}

	public static void fpc_init_typed_consts_helper()
	{
}
}
