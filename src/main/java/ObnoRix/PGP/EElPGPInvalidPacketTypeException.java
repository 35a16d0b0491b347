package ObnoRix.PGP;

/**
 * Raised when a packet carries a tag the entity does not accept. It extends EElPGPException; the
 * constructor passes the message unchanged to it.
 */
public class EElPGPInvalidPacketTypeException extends  EElPGPException 
{

    public EElPGPInvalidPacketTypeException (String AMessage)
    {
        super(AMessage);
    }
}
