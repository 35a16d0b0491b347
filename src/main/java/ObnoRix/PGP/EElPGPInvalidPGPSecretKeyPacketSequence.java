package ObnoRix.PGP;

/**
 * Raised when the packets of a secret key do not come in a valid order. It extends
 * EElPGPException; the constructor passes the message unchanged to it.
 */
public class EElPGPInvalidPGPSecretKeyPacketSequence extends  EElPGPException 
{

    public EElPGPInvalidPGPSecretKeyPacketSequence (String AMessage)
    {
        super(AMessage);
    }
}
