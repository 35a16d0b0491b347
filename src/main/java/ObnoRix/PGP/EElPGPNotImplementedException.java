package ObnoRix.PGP;

/**
 * Raised for a feature that is not implemented. It extends EElPGPException; the constructor passes
 * the message unchanged to it.
 */
public class EElPGPNotImplementedException extends  EElPGPException 
{

    public EElPGPNotImplementedException (String AMessage)
    {
        super(AMessage);
    }
}
