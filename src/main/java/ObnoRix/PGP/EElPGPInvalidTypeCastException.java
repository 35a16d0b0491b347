package ObnoRix.PGP;

/**
 * Raised when an object passed in is not of the class the method needs. It extends
 * EElPGPException; the constructor passes the message unchanged to it.
 */
public class EElPGPInvalidTypeCastException extends  EElPGPException 
{

    public EElPGPInvalidTypeCastException (String AMessage)
    {
        super(AMessage);
    }
}
