package ObnoRix.PGP;

/**
 * Raised when a method is called in a state that does not allow it. It extends EElPGPException;
 * the constructor passes the message unchanged to it.
 */
public class EElPGPInvalidOperationException extends  EElPGPException 
{

    public EElPGPInvalidOperationException (String AMessage)
    {
        super(AMessage);
    }
}
