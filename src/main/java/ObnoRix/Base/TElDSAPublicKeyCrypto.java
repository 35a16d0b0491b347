package ObnoRix.Base;

import org.bouncycastle.crypto.signers.DSASigner;

/**
 * DSA over a given hash (hashes longer than q are cut to the bit length of q). Signatures are
 * the DER SEQUENCE{r, s}.
 */
public class TElDSAPublicKeyCrypto extends TElPublicKeyCrypto
{
  public TElDSAPublicKeyCrypto(int Algorithm, Object Provider)
  {
    super(Algorithm, Provider);
  }

  private TElDSAKeyMaterial key()
  {
    return (TElDSAKeyMaterial) FKeyMaterial;
  }

  /** 2-pass: DER SEQUENCE{r, s}; the first pass gives an upper bound. */
  @Override
  public int signDetached(byte[] Hash, int HashOffset, int HashSize, byte[] Out, int OutOffset, int OutSize)
  {
    return signRS(new DSASigner(), key().q(), () -> key().privateParams(),
        Hash, HashOffset, HashSize, Out, OutOffset, OutSize);
  }

  /** Checks a DER SEQUENCE{r, s} against the hash. */
  @Override
  public TSBPublicKeyVerificationResult verifyDetached(byte[] Hash, int HashOffset, int HashSize,
      byte[] Sig, int SigOffset, int SigSize)
  {
    return verifyRS(new DSASigner(), () -> key().publicParams(), Hash, HashOffset, HashSize,
        Sig, SigOffset, SigSize);
  }

  /** 2-pass: r and s (unsigned bytes) into a DER SEQUENCE{r, s}. */
  public void encodeSignature(byte[] R, int ROffset, int RSize, byte[] S, int SOffset, int SSize,
      byte[][] Sig, int SigOffset, int[] SigSize)
  {
    encodePair(R, ROffset, RSize, S, SOffset, SSize, Sig, SigOffset, SigSize);
  }

  /** 2-pass: a DER SEQUENCE{r, s} into r and s (unsigned bytes); an invalid blob gives sizes 0. */
  public void decodeSignature(byte[] Sig, int SigOffset, int SigSize, byte[][] R, int ROffset, int[] RSize,
      byte[][] S, int SOffset, int[] SSize)
  {
    decodePair(Sig, SigOffset, SigSize, R, ROffset, RSize, S, SOffset, SSize);
  }
}
