package ObnoRix.PGP;

/**
 * Raised by the signing stream. It extends EElPGPStreamException; the constructor passes the
 * message unchanged to it.
 */
public class EElPGPSigningStreamException extends  EElPGPStreamException 
{

    public EElPGPSigningStreamException (String AMessage)
    {
        super(AMessage);
    }
}
