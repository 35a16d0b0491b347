package ObnoRix.PGP;

/**
 * Exception type for the PGP reader. It extends EElPGPException; the constructor passes the
 * message unchanged to it.
 */
public class EElPGPReaderException extends  EElPGPException 
{

    public EElPGPReaderException (String AMessage)
    {
        super(AMessage);
    }
}
