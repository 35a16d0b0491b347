/*
 * Groups the errors of the PGP processing streams under one type below the PGP root, so callers
 * can catch any stream failure at once or a specific kind through its subclass. Its constructors
 * match the root's overloads one for one and hand every argument on untouched; the decryption,
 * encryption, signing and integrity exceptions shown use only the single-message form.
 */
package ObnoRix.PGP;

/**
 * Root of the PGP stream exceptions (armoring, compression, encryption, signing and so on). Every
 * constructor passes its arguments straight to EElPGPException with no checks or changes.
 */
public class EElPGPStreamException extends  EElPGPException 
{

	  
    public EElPGPStreamException (String AMessage)
    {
        super(AMessage);
    }



    /**
     * Argument order picks the overload: (int, String) arrives here, while (String, int) goes to
     * the constructor near the end.
     */
    public EElPGPStreamException (int AErrorCode, String AMessage)
    {
        super(AErrorCode, AMessage);
    }



    public EElPGPStreamException (int AErrorCode, int ASupplErrorCode,
        String AMessage)
    {
        super(AErrorCode, ASupplErrorCode, AMessage);
    }



    /**
     * Among the (int, String, ...) three-argument forms Java chooses by the third argument's type:
     * Exception here, boolean next, then String or int for format arguments; an untyped null is
     * ambiguous and needs a cast.
     */
    public EElPGPStreamException (int AErrorCode, String AMessage,
        Exception InnerException)
    {
        super(AErrorCode, AMessage, InnerException);
    }



    public EElPGPStreamException (int AErrorCode, String AMessage,
        boolean AInsertErrorCodeToMessage)
    {
        super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
    }



    public EElPGPStreamException (int AErrorCode, String AMessageFormat,
        String Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }



    public EElPGPStreamException (int AErrorCode, String AMessageFormat,
        int Param1)
    {
        super(AErrorCode, AMessageFormat, Param1);
    }



    /**
     * Mixed String and int arguments have an overload for each order, so (3, fmt, "x", 2) comes
     * here and (3, fmt, 2, "x") goes to the next one.
     */
    public EElPGPStreamException (int AErrorCode, String AMessageFormat,
        String Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPStreamException (int AErrorCode, String AMessageFormat,
        int Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPStreamException (int AErrorCode, String AMessageFormat,
        int Param1, int Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPStreamException (int AErrorCode, String AMessageFormat,
        String Param1, String Param2)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPStreamException (int AErrorCode, String AMessageFormat,
        int Param1, int Param2, int Param3)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
    }



    /**
     * Four int arguments is the most any overload accepts; longer argument lists need the Object[]
     * form.
     */
    public EElPGPStreamException (int AErrorCode, String AMessageFormat,
        int Param1, int Param2, int Param3, int Param4)
    {
        super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
    }



    /**
     * From here on a second int, the supplementary code, comes before the format string.
     */
    public EElPGPStreamException (int AErrorCode, int ASupplErrorCode,
        String AMessageFormat, String Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }



    public EElPGPStreamException (int AErrorCode, int ASupplErrorCode,
        String AMessageFormat, int Param1)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
    }



    public EElPGPStreamException (int AErrorCode, int ASupplErrorCode,
        String AMessageFormat, int Param1, int Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPStreamException (int AErrorCode, int ASupplErrorCode,
        String AMessageFormat, int Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPStreamException (int AErrorCode, int ASupplErrorCode,
        String AMessageFormat, String Param1, String Param2)
    {
        super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
    }



    public EElPGPStreamException (String Message, int Code)
    {
        super(Message, Code);
    }



    public EElPGPStreamException (String Message, int Code,
        boolean InsertCodeToErrorMessage)
    {
        super(Message, Code, InsertCodeToErrorMessage);
    }



    /**
     * Takes any number of format values packed in an array; a null array must be cast, as it also
     * fits the Throwable overload.
     */
    public EElPGPStreamException (String Message, Object[] Params)
    {
        super(Message, Params);
    }


	public EElPGPStreamException() { super();}
	public EElPGPStreamException(String message, Throwable cause) {super(message, cause);}
	
	
	public EElPGPStreamException(Throwable cause) {	super(cause);}

	static {
	// The helper called at class initialization is empty, so the static block has no other effect.
	fpc_init_typed_consts_helper();
}

	public static void fpc_init_typed_consts_helper()
	{
}
}
