package ObnoRix.PGP;

/**
 * Raised when the packets of a public key do not come in a valid order. It extends
 * EElPGPException; the constructor passes the message unchanged to it.
 */
public class EElPGPInvalidPGPPublicKeyPacketSequence extends  EElPGPException 
{

    public EElPGPInvalidPGPPublicKeyPacketSequence (String AMessage)
    {
        super(AMessage);
    }
}
