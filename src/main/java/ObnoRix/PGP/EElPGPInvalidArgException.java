package ObnoRix.PGP;

/**
 * Raised for an argument the method cannot accept. It extends EElPGPException; the constructor
 * passes the message unchanged to it.
 */
public class EElPGPInvalidArgException extends  EElPGPException 
{

    public EElPGPInvalidArgException (String AMessage)
    {
        super(AMessage);
    }
}
