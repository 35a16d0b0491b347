/*
 * Signals a failure in the compression stage of the PGP stream code as its own type, so callers
 * can catch it apart from other EElPGPStreamException cases. Every constructor forwards its
 * arguments unchanged to the superclass constructor with the same parameter list. Message
 * building, error codes and causes are all handled there, and the class adds no fields or logic.
 * The static block calls an empty helper, so loading the class does no setup.
 */
package ObnoRix.PGP;

public class EElPGPCompressionStreamException extends EElPGPStreamException
{
	/**
	 * Runs once when the class is loaded; the helper it calls has an empty body, so this currently
	 * has no effect.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}

	public EElPGPCompressionStreamException( String AMessage )
	{
		super( AMessage );
	}
	/**
	 * Argument types and their order choose the overload. new EElPGPCompressionStreamException(4,
	 * "x") lands here, while ("x", 4) lands on the (String, int) constructor further down. Both
	 * keep the code and message but reach different superclass constructors.
	 */
	public EElPGPCompressionStreamException(  int AErrorCode, String AMessage )
	{
		super( AErrorCode, AMessage );
	}

	public EElPGPCompressionStreamException(  int AErrorCode, int ASupplErrorCode, String AMessage )
	{
		super( AErrorCode,  ASupplErrorCode, AMessage );
	}

	public EElPGPCompressionStreamException(  int AErrorCode, String AMessage, Exception InnerException )
	{
		super( AErrorCode, AMessage, InnerException );
	}

	public EElPGPCompressionStreamException(  int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage )
	{
		super( AErrorCode, AMessage, AInsertErrorCodeToMessage );
	}

	/**
	 * With an int first and a String third, this overload is picked over the (int, int, String)
	 * one: (4, "fmt", "a") comes here, but (4, 9, "msg") does not.
	 */
	public EElPGPCompressionStreamException(  int AErrorCode, String AMessageFormat, String Param1 )
	{
		super( AErrorCode, AMessageFormat, Param1 );
	}
	public EElPGPCompressionStreamException(  int AErrorCode, String AMessageFormat, int Param1 )
	{
		super( AErrorCode, AMessageFormat, Param1 );
	}
	public EElPGPCompressionStreamException(  int AErrorCode, String AMessageFormat, String Param1, int Param2 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPCompressionStreamException(  int AErrorCode, String AMessageFormat, int Param1, String Param2 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPCompressionStreamException(  int AErrorCode, String AMessageFormat, int Param1, int Param2 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPCompressionStreamException(  int AErrorCode, String AMessageFormat, String Param1, String Param2 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPCompressionStreamException(  int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2, Param3 );
	}
	public EElPGPCompressionStreamException(  int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4 );
	}

	public EElPGPCompressionStreamException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1 )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1 );
	}
	public EElPGPCompressionStreamException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1 )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1 );
	}
	public EElPGPCompressionStreamException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2  )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPCompressionStreamException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2 )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPCompressionStreamException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2 )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2 );
	}

	/**
	 * Message comes before code here, the reverse of the (int, String) form above.
	 */
	public EElPGPCompressionStreamException( String Message, int Code )
	{
		super( Message, Code );
	}
	public EElPGPCompressionStreamException( String Message, int Code, boolean InsertCodeToErrorMessage )
	{
		super( Message, Code, InsertCodeToErrorMessage );
	}
	public EElPGPCompressionStreamException( String Message, Object [] Params )
	{
		super( Message, Params );
	}

	/**
	 * With no explicit super call, Java runs the superclass's no-argument constructor.
	 */
	public EElPGPCompressionStreamException()
	{
	}

	public EElPGPCompressionStreamException(String para1, Throwable para2) {
		super(para1, para2);
		
	}

	public EElPGPCompressionStreamException(Throwable para1) {
		super(para1);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
