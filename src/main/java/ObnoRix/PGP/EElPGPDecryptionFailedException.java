/*
 * Reports that a PGP decryption failed, as a subclass of EElPGPKeyException, so any handler for
 * that type also receives it. Each constructor only passes its arguments straight to the
 * superclass constructor with the same parameter list, leaving message building and code handling
 * there. The class adds no fields, and its static block runs an empty helper on class load.
 */
package ObnoRix.PGP;

public class EElPGPDecryptionFailedException extends EElPGPKeyException
{
	/**
	 * Runs once on class load; the called helper has an empty body.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}

	public EElPGPDecryptionFailedException( String AMessage )
	{
		super( AMessage );
	}
	public EElPGPDecryptionFailedException(  int AErrorCode, String AMessage )
	{
		super( AErrorCode, AMessage );
	}

	/**
	 * Two ints then a String: (3, 1, "msg") comes here, whereas (3, "msg") uses the two-argument
	 * overload above.
	 */
	public EElPGPDecryptionFailedException(  int AErrorCode, int ASupplErrorCode, String AMessage )
	{
		super( AErrorCode,  ASupplErrorCode, AMessage );
	}

	/**
	 * Only an Exception is accepted as cause; pass an Error through the (String, Throwable)
	 * constructor instead.
	 */
	public EElPGPDecryptionFailedException(  int AErrorCode, String AMessage, Exception InnerException )
	{
		super( AErrorCode, AMessage, InnerException );
	}

	public EElPGPDecryptionFailedException(  int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage )
	{
		super( AErrorCode, AMessage, AInsertErrorCodeToMessage );
	}

	public EElPGPDecryptionFailedException(  int AErrorCode, String AMessageFormat, String Param1 )
	{
		super( AErrorCode, AMessageFormat, Param1 );
	}
	public EElPGPDecryptionFailedException(  int AErrorCode, String AMessageFormat, int Param1 )
	{
		super( AErrorCode, AMessageFormat, Param1 );
	}
	public EElPGPDecryptionFailedException(  int AErrorCode, String AMessageFormat, String Param1, int Param2 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDecryptionFailedException(  int AErrorCode, String AMessageFormat, int Param1, String Param2 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDecryptionFailedException(  int AErrorCode, String AMessageFormat, int Param1, int Param2 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDecryptionFailedException(  int AErrorCode, String AMessageFormat, String Param1, String Param2 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDecryptionFailedException(  int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2, Param3 );
	}
	/**
	 * Four int parameters select this overload; (3, "fmt", 1, 2, 3) instead resolves to the
	 * three-int form above.
	 */
	public EElPGPDecryptionFailedException(  int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4 );
	}

	public EElPGPDecryptionFailedException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1 )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1 );
	}
	public EElPGPDecryptionFailedException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1 )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1 );
	}
	public EElPGPDecryptionFailedException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2  )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDecryptionFailedException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2 )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDecryptionFailedException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2 )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2 );
	}

	/**
	 * Message first, code second: ("msg", 3) lands here, and the reverse order lands on the (int,
	 * String) constructor.
	 */
	public EElPGPDecryptionFailedException( String Message, int Code )
	{
		super( Message, Code );
	}
	public EElPGPDecryptionFailedException( String Message, int Code, boolean InsertCodeToErrorMessage )
	{
		super( Message, Code, InsertCodeToErrorMessage );
	}
	public EElPGPDecryptionFailedException( String Message, Object [] Params )
	{
		super( Message, Params );
	}

		/**
		 * Leaves all initialisation to the superclass's implicit no-argument constructor.
		 */
		public EElPGPDecryptionFailedException()
	{
	}

	/**
	 * Takes any Throwable as cause, but no error code.
	 */
	public EElPGPDecryptionFailedException(String para1, Throwable para2) {
		super(para1, para2);
		
	}

	/**
	 * Passes the cause alone; no message is given here.
	 */
	public EElPGPDecryptionFailedException(Throwable para1) {
		super(para1);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
