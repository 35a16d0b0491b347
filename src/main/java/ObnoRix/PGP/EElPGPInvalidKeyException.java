package ObnoRix.PGP;

/**
 * Raised when key material or a key packet is malformed or unusable. It extends
 * EElPGPKeyException; the constructor passes the message unchanged to it.
 */
public class EElPGPInvalidKeyException extends  EElPGPKeyException 
{

    public EElPGPInvalidKeyException (String AMessage)
    {
        super(AMessage);
    }
}
