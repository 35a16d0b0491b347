package ObnoRix.PGP;

/**
 * Raised when an internal consistency check fails. It extends EElPGPException; the constructor
 * passes the message unchanged to it.
 */
public class EElPGPInternalException extends  EElPGPException 
{

    public EElPGPInternalException (String AMessage)
    {
        super(AMessage);
    }
}
