package ObnoRix.PGP;

/**
 * Raised for a malformed signature subpacket. It extends EElPGPException; the constructor passes
 * the message unchanged to it.
 */
public class EElPGPInvalidSignatureSubpacketException extends  EElPGPException 
{

    public EElPGPInvalidSignatureSubpacketException (String AMessage)
    {
        super(AMessage);
    }
}
