/*
 * Marks failures while decompressing PGP stream data with a dedicated subclass of
 * EElPGPStreamException, letting callers catch this stage alone. It has no fields and no logic.
 * Every constructor forwards exactly its own arguments to the superclass constructor of the same
 * shape, so the superclass decides any formatting of the message, placement of error codes or
 * chaining of causes.
 */
package ObnoRix.PGP;

public class EElPGPDecompressionStreamException extends EElPGPStreamException
{
	/**
	 * Invokes an empty static helper when the class loads, so loading has no side effects.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}

	public EElPGPDecompressionStreamException( String AMessage )
	{
		super( AMessage );
	}
	public EElPGPDecompressionStreamException(  int AErrorCode, String AMessage )
	{
		super( AErrorCode, AMessage );
	}

	public EElPGPDecompressionStreamException(  int AErrorCode, int ASupplErrorCode, String AMessage )
	{
		super( AErrorCode,  ASupplErrorCode, AMessage );
	}

	/**
	 * Pairs an error code with a cause typed Exception. The (String, Throwable) constructor near
	 * the end takes a wider cause but no code.
	 */
	public EElPGPDecompressionStreamException(  int AErrorCode, String AMessage, Exception InnerException )
	{
		super( AErrorCode, AMessage, InnerException );
	}

	/**
	 * A boolean third argument selects this overload: (7, "msg", true) comes here rather than to
	 * any format-and-parameter form.
	 */
	public EElPGPDecompressionStreamException(  int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage )
	{
		super( AErrorCode, AMessage, AInsertErrorCodeToMessage );
	}

	public EElPGPDecompressionStreamException(  int AErrorCode, String AMessageFormat, String Param1 )
	{
		super( AErrorCode, AMessageFormat, Param1 );
	}
	public EElPGPDecompressionStreamException(  int AErrorCode, String AMessageFormat, int Param1 )
	{
		super( AErrorCode, AMessageFormat, Param1 );
	}
	public EElPGPDecompressionStreamException(  int AErrorCode, String AMessageFormat, String Param1, int Param2 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDecompressionStreamException(  int AErrorCode, String AMessageFormat, int Param1, String Param2 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDecompressionStreamException(  int AErrorCode, String AMessageFormat, int Param1, int Param2 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDecompressionStreamException(  int AErrorCode, String AMessageFormat, String Param1, String Param2 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDecompressionStreamException(  int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2, Param3 );
	}
	public EElPGPDecompressionStreamException(  int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4 )
	{
		super( AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4 );
	}

	/**
	 * Two leading ints select the ASupplErrorCode family: (7, 2, "fmt", "a") comes here, while (7,
	 * "fmt", "a", "b") goes to the single-code overload above.
	 */
	public EElPGPDecompressionStreamException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1 )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1 );
	}
	public EElPGPDecompressionStreamException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1 )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1 );
	}
	public EElPGPDecompressionStreamException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2  )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDecompressionStreamException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2 )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2 );
	}
	public EElPGPDecompressionStreamException(  int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2 )
	{
		super( AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2 );
	}

	public EElPGPDecompressionStreamException( String Message, int Code )
	{
		super( Message, Code );
	}
	public EElPGPDecompressionStreamException( String Message, int Code, boolean InsertCodeToErrorMessage )
	{
		super( Message, Code, InsertCodeToErrorMessage );
	}
	/**
	 * Hands the Params array reference to the superclass unchanged; what happens to its elements
	 * is decided there.
	 */
	public EElPGPDecompressionStreamException( String Message, Object [] Params )
	{
		super( Message, Params );
	}

	public EElPGPDecompressionStreamException()
	{
	}

	public EElPGPDecompressionStreamException(String para1, Throwable para2) {
		super(para1, para2);
		
	}

	/**
	 * Wraps any Throwable as cause, with no message or code given here.
	 */
	public EElPGPDecompressionStreamException(Throwable para1) {
		super(para1);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
