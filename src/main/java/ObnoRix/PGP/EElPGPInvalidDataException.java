package ObnoRix.PGP;

/**
 * Raised for input data that cannot be processed. It extends EElPGPException; the constructor
 * passes the message unchanged to it.
 */
public class EElPGPInvalidDataException extends  EElPGPException 
{

    public EElPGPInvalidDataException (String AMessage)
    {
        super(AMessage);
    }
}
