package ObnoRix.PGP;

/**
 * Raised when the packets of a keyring do not come in a valid order. It extends EElPGPException;
 * the constructor passes the message unchanged to it.
 */
public class EElPGPInvalidPGPKeyringPacketSequence extends  EElPGPException 
{

    public EElPGPInvalidPGPKeyringPacketSequence (String AMessage)
    {
        super(AMessage);
    }
}
