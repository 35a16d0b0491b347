/*
 * Gives failures in the dearmoring stage of the PGP stream code their own exception type, so a
 * handler can catch them apart from other stream errors. The superclass is written fully qualified
 * but names the same EElPGPStreamException in this package. Each constructor hands its arguments,
 * unchanged and in order, to the superclass constructor with a matching parameter list. The class
 * keeps no state of its own.
 */
package ObnoRix.PGP;

public class EElPGPDearmoringStreamException extends ObnoRix.PGP.EElPGPStreamException
{
	/**
	 * Class initialisation calls the helper below, whose body is empty, so nothing is set up.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}

	public EElPGPDearmoringStreamException( String AMessage )
	{
		super( AMessage );
	}
	public EElPGPDearmoringStreamException(  int AErrorCode, String AMessage )
	{
		super( AErrorCode, AMessage );
	}

	public EElPGPDearmoringStreamException(  int AErrorCode, int ASupplErrorCode, String AMessage )
	{
		super( AErrorCode,  ASupplErrorCode, AMessage );
	}

	/**
	 * The cause must be an Exception here. For an Error or other Throwable, use the (String,
	 * Throwable) constructor, which takes no error code.
	 */
	public EElPGPDearmoringStreamException(  int AErrorCode, String AMessage, Exception InnerException )
	{
		super( AErrorCode, AMessage, InnerException );
	}

	public EElPGPDearmoringStreamException(  int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage )
	{
		super( AErrorCode, AMessage, AInsertErrorCodeToMessage );
	}

	/**
	 * Chosen when the third argument is a String: (12, "fmt", "a") comes here, while (12, "fmt",
	 * 3) goes to the int overload below.
	 */
	public EElPGPDearmoringStreamException(  int AErrorCode, String AMessageFormat, String Param1 )
	{
		super( AErrorCode, AMessageFormat, Param1 );
	}
	public EElPGPDearmoringStreamException(  int AErrorCode, String AMessageFormat, int Param1 )
	{
		super( AErrorCode, AMessageFormat, Param1 );
	}
	public EElPGPDearmoringStreamException(  int AErrorCode, String AMessageFormat, String Param1, int Param2 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDearmoringStreamException(  int AErrorCode, String AMessageFormat, int Param1, String Param2 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDearmoringStreamException(  int AErrorCode, String AMessageFormat, int Param1, int Param2 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDearmoringStreamException(  int AErrorCode, String AMessageFormat, String Param1, String Param2 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDearmoringStreamException(  int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2, Param3 );
	}
	public EElPGPDearmoringStreamException(  int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4 );
	}

	public EElPGPDearmoringStreamException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1 )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1 );
	}
	public EElPGPDearmoringStreamException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1 )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1 );
	}
	public EElPGPDearmoringStreamException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2  )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDearmoringStreamException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2 )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDearmoringStreamException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2 )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2 );
	}

	/**
	 * Argument order picks the target: ("msg", 12) comes here, while (12, "msg") reaches the (int,
	 * String) constructor at the top.
	 */
	public EElPGPDearmoringStreamException( String Message, int Code )
	{
		super( Message, Code );
	}
	public EElPGPDearmoringStreamException( String Message, int Code, boolean InsertCodeToErrorMessage )
	{
		super( Message, Code, InsertCodeToErrorMessage );
	}
	/**
	 * The array reference goes to the superclass as is; any use of its elements happens there.
	 */
	public EElPGPDearmoringStreamException( String Message, java.lang.Object [] Params )
	{
		super( Message, Params );
	}

	/**
	 * Without a super call, the superclass's no-argument constructor runs implicitly.
	 */
	public EElPGPDearmoringStreamException()
	{
	}

	public EElPGPDearmoringStreamException(String para1, Throwable para2) {
		super(para1, para2);
		
	}

	public EElPGPDearmoringStreamException(Throwable para1) {
		super(para1);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
