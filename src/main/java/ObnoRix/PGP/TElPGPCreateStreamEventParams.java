/*
 * Holds a stream and a free-on-finish flag, passed to temporary-stream event handlers.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;

public class TElPGPCreateStreamEventParams extends TObject
{
	public TElStream Stream;
	public boolean FreeOnFinish;

	public static void fpc_init_typed_consts_helper()
	{
	}
	static
	{
		fpc_init_typed_consts_helper();
	}

}
