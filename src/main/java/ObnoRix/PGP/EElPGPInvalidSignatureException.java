package ObnoRix.PGP;

/**
 * Raised for a malformed signature or one that cannot be used here. It extends EElPGPException;
 * the constructor passes the message unchanged to it.
 */
public class EElPGPInvalidSignatureException extends  EElPGPException 
{

    public EElPGPInvalidSignatureException (String AMessage)
    {
        super(AMessage);
    }
}
