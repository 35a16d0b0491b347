/*
 * Supplies another EElPGPException subtype whose constructors each make one super call with the
 * arguments as received, so the class holds no state and inherits all message and code handling.
 * Callers choose among message-only, code-and-message, code-with-supplementary-code,
 * format-with-parameters, Object[] and Throwable forms purely by the static types of the arguments
 * they pass.
 */
package ObnoRix.PGP;

public class EElPGPWriterException extends  EElPGPException 
{

	  
    /**
     * A single String argument goes here; a single null is ambiguous with the Throwable
     * constructor and needs a cast.
     */
    public EElPGPWriterException (String AMessage)
    {
        super(AMessage);
    }



    public EElPGPWriterException (int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }



    public EElPGPWriterException (int AErrorCode, int ASupplErrorCode,
        String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }



    /**
     * Wrapping an inner Exception this way requires a leading error code; the code-free (String,
     * Throwable) form below covers causes without one.
     */
    public EElPGPWriterException (int AErrorCode, String AMessage,
        Exception InnerException)
    {
        super(AErrorCode, AMessage, InnerException);
    }



    public EElPGPWriterException (int AErrorCode, String AMessage,
        boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }



    public EElPGPWriterException (int AErrorCode, String AMessageFormat,
        String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }



    public EElPGPWriterException (int AErrorCode, String AMessageFormat,
        int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }



    public EElPGPWriterException (int AErrorCode, String AMessageFormat,
        String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPWriterException (int AErrorCode, String AMessageFormat,
        int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPWriterException (int AErrorCode, String AMessageFormat,
        int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPWriterException (int AErrorCode, String AMessageFormat,
        String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPWriterException (int AErrorCode, String AMessageFormat,
        int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }



    public EElPGPWriterException (int AErrorCode, String AMessageFormat,
        int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }



    /**
     * Four-argument forms split on the second parameter: an int there selects this family, so (2,
     * 4, "f", "x") lands here and (2, "f", "x", 4) lands in the single-code form.
     */
    public EElPGPWriterException (int AErrorCode, int ASupplErrorCode,
        String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }



    public EElPGPWriterException (int AErrorCode, int ASupplErrorCode,
        String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }



    public EElPGPWriterException (int AErrorCode, int ASupplErrorCode,
        String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPWriterException (int AErrorCode, int ASupplErrorCode,
        String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPWriterException (int AErrorCode, int ASupplErrorCode,
        String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPWriterException (String Message, int Code)
    {
        super(Message, Code);
    }



    /**
     * Message-first counterpart of the (int, String, boolean) constructor; the compiler never
     * confuses the two because their first parameter types differ.
     */
    public EElPGPWriterException (String Message, int Code,
        boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }



    /**
     * Primitive values are boxed to fit this Object[]; a literal null second argument is ambiguous
     * with the (String, Throwable) constructor.
     */
    public EElPGPWriterException (String Message, Object[] Params)
    {
        super(Message, Params);
    }


	public EElPGPWriterException() { super();}
	public EElPGPWriterException(String message, Throwable cause) {super(message, cause);}
	
	
	public EElPGPWriterException(Throwable cause) {	super(cause);}

	static {
	// Runs during class initialization and calls a helper with an empty body.
	fpc_init_typed_consts_helper();
}

	public static void fpc_init_typed_consts_helper()
	{
}
}
