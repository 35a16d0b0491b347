/*
 * Defines an exception whose parent is EElPGPStreamException rather than EElPGPException directly,
 * so handlers written for that stream exception type also catch it. Each constructor consists
 * solely of a super call with identical arguments, leaving message text, codes and the wrapped
 * cause to the parent chain. The overload set covers plain messages, error codes with an optional
 * supplementary code, format strings with up to four parameters, parameter arrays and Throwable
 * causes.
 */
package ObnoRix.PGP;

public class EElPGPVerifyingStreamException extends  EElPGPStreamException 
{

	  
    public EElPGPVerifyingStreamException (String AMessage)
    {
        super(AMessage);
    }



    public EElPGPVerifyingStreamException (int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }



    public EElPGPVerifyingStreamException (int AErrorCode,
        int ASupplErrorCode, String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }



    /**
     * The inner exception is typed as Exception, not Throwable, so an Error can only be wrapped
     * through the (String, Throwable) or (Throwable) constructors below.
     */
    public EElPGPVerifyingStreamException (int AErrorCode, String AMessage,
        Exception InnerException)
    {
        super(AErrorCode, AMessage, InnerException);
    }



    public EElPGPVerifyingStreamException (int AErrorCode, String AMessage,
        boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }



    public EElPGPVerifyingStreamException (int AErrorCode,
        String AMessageFormat, String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }



    public EElPGPVerifyingStreamException (int AErrorCode,
        String AMessageFormat, int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }



    /**
     * The (String, int) and (int, String) parameter pairs after the format are distinct overloads:
     * new EElPGPVerifyingStreamException(1, "f", "a", 2) resolves here, and (1, "f", 2, "a")
     * resolves to the next one.
     */
    public EElPGPVerifyingStreamException (int AErrorCode,
        String AMessageFormat, String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPVerifyingStreamException (int AErrorCode,
        String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPVerifyingStreamException (int AErrorCode,
        String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPVerifyingStreamException (int AErrorCode,
        String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPVerifyingStreamException (int AErrorCode,
        String AMessageFormat, int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }



    public EElPGPVerifyingStreamException (int AErrorCode,
        String AMessageFormat, int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }



    /**
     * A second leading int selects this family: (1, 2, "f", "a") reaches here, while (1, "f", "a")
     * reaches the form without a supplementary code.
     */
    public EElPGPVerifyingStreamException (int AErrorCode,
        int ASupplErrorCode, String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }



    public EElPGPVerifyingStreamException (int AErrorCode,
        int ASupplErrorCode, String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }



    public EElPGPVerifyingStreamException (int AErrorCode,
        int ASupplErrorCode, String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPVerifyingStreamException (int AErrorCode,
        int ASupplErrorCode, String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPVerifyingStreamException (int AErrorCode,
        int ASupplErrorCode, String AMessageFormat, String Param1,
        String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPVerifyingStreamException (String Message, int Code)
    {
        super(Message, Code);
    }



    public EElPGPVerifyingStreamException (String Message, int Code,
        boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }



    public EElPGPVerifyingStreamException (String Message, Object[] Params)
    {
        super(Message, Params);
    }


	public EElPGPVerifyingStreamException() { super();}
	/**
	 * Forwards message and cause to the parent's pair constructor; a null message with a Throwable
	 * cause still resolves here, since only this two-argument form takes a String then a
	 * Throwable.
	 */
	public EElPGPVerifyingStreamException(String message, Throwable cause) {super(message, cause);}
	
	
	public EElPGPVerifyingStreamException(Throwable cause) {	super(cause);}

	static {
	// Invoked a single time when the class initializes; the helper does nothing.
	fpc_init_typed_consts_helper();
}

	public static void fpc_init_typed_consts_helper()
	{
}
}
