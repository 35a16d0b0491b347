package ObnoRix.PGP;

/**
 * Raised for a malformed or unsupported string-to-key specifier. It extends EElPGPException; the
 * constructor passes the message unchanged to it.
 */
public class EElPGPInvalidS2KException extends  EElPGPException 
{

    public EElPGPInvalidS2KException (String AMessage)
    {
        super(AMessage);
    }
}
