package ObnoRix.PGP;

/**
 * Raised for a malformed signature subpacket area. It extends EElPGPException; the constructor
 * passes the message unchanged to it.
 */
public class EElPGPInvalidSignatureSubpacketsException extends  EElPGPException 
{

    public EElPGPInvalidSignatureSubpacketsException (String AMessage)
    {
        super(AMessage);
    }
}
