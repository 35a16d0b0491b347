package ObnoRix.PGP;

/**
 * Raised by the decrypting stream, for example for an unsupported cipher. It extends
 * EElPGPStreamException; the constructor passes the message unchanged to it.
 */
public class EElPGPDecryptionStreamException extends  EElPGPStreamException 
{

    public EElPGPDecryptionStreamException (String AMessage)
    {
        super(AMessage);
    }
}
