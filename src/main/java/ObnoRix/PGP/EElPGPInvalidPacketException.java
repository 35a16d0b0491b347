package ObnoRix.PGP;

/**
 * Raised for a malformed or truncated packet. It extends EElPGPException; the constructor passes
 * the message unchanged to it.
 */
public class EElPGPInvalidPacketException extends  EElPGPException 
{

    public EElPGPInvalidPacketException (String AMessage)
    {
        super(AMessage);
    }
}
