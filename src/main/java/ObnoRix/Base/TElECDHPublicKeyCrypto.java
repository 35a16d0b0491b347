package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * ECDH agreement (RFC 6637): decrypt takes the peer's point and gives the shared X coordinate,
 * left-padded to the field size. The KDF and key wrap stay with the caller.
 */
public class TElECDHPublicKeyCrypto extends TElPublicKeyCrypto
{
  public TElECDHPublicKeyCrypto(int Algorithm, Object Provider)
  {
    super(Algorithm, Provider);
  }

  /** 2-pass: shared secret of the own private key and the peer's point In (04||X||Y). */
  @Override
  public int decrypt(byte[] In, int InOffset, int InSize, byte[] Out, int OutOffset, int OutSize)
  {
    TElECKeyMaterial key = (TElECKeyMaterial) FKeyMaterial;
    int size = (key.domain().getCurve().getFieldSize() + 7) >>> 3;
    if (OutSize < size)
      return size;
    ECDHBasicAgreement agreement = new ECDHBasicAgreement();
    agreement.init(key.privateParams());
    BigInteger x = agreement.calculateAgreement(
        new ECPublicKeyParameters(key.domain().getCurve().decodePoint(slice(In, InOffset, InSize)), key.domain()));
    return TElPublicKeyMaterial.putOut(BigIntegers.asUnsignedByteArray(size, x), Out, OutOffset, OutSize);
  }
}
