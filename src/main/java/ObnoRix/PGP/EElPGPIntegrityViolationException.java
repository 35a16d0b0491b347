package ObnoRix.PGP;

/**
 * Raised when the modification detection code (MDC) of a decrypted message does not match. It
 * extends EElPGPStreamException; the constructor passes the message unchanged to it.
 */
public class EElPGPIntegrityViolationException extends  EElPGPStreamException 
{

    public EElPGPIntegrityViolationException (String AMessage)
    {
        super(AMessage);
    }
}
