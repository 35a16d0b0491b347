package ObnoRix.PGP;

/**
 * Raised by the encrypting stream. It extends EElPGPStreamException; the constructor passes the
 * message unchanged to it.
 */
public class EElPGPEncryptionStreamException extends  EElPGPStreamException 
{

    public EElPGPEncryptionStreamException (String AMessage)
    {
        super(AMessage);
    }
}
