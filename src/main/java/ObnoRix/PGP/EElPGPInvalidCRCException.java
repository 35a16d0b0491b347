package ObnoRix.PGP;

/**
 * Raised when the CRC-24 checksum of an ASCII armor does not match its data. It extends
 * EElPGPDearmoringStreamException; the constructor passes the message unchanged to it.
 */
public class EElPGPInvalidCRCException extends  EElPGPDearmoringStreamException 
{

    public EElPGPInvalidCRCException (String AMessage)
    {
        super(AMessage);
    }
}
