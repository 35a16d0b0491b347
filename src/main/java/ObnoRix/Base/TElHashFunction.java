package ObnoRix.Base;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.util.Memoable;
import org.freepascal.rtl.TObject;

/**
 * A running message digest, chosen by the base's numeric hash id, backed by a Bouncy Castle digest.
 */
public class TElHashFunction extends TObject
{
  private int FAlgorithm;
  private Digest FDigest;

  /** Creates the digest for Algorithm; an unknown id throws. Provider is not used. */
  public TElHashFunction(int Algorithm, Object Provider)
  {
    FAlgorithm = Algorithm;
    FDigest = createDigest(Algorithm);
  }

  private TElHashFunction(int Algorithm, Digest Digest)
  {
    FAlgorithm = Algorithm;
    FDigest = Digest;
  }

  /** Maps a base hash id to a fresh Bouncy Castle digest. */
  private static Digest createDigest(int Algorithm)
  {
    switch (Algorithm)
    {
      case 28930: return new MD5Digest();
      case 28929: return new SHA1Digest();
      case 28937: return new RIPEMD160Digest();
      case 28932: return new SHA256Digest();
      case 28933: return new SHA384Digest();
      case 28934: return new SHA512Digest();
      case 28935: return new SHA224Digest();
      case 28946: return new SHA3Digest(256);
      case 28944: return new SHA3Digest(384);
      case 28945: return new SHA3Digest(512);
      default:
        throw new IllegalArgumentException("Unsupported hash algorithm: " + Algorithm);
    }
  }

  /** Class method: the digest size of Algorithm in bits. */
  public static int getDigestSizeBits(Class<?> Self, int Algorithm, Object Provider)
  {
    return createDigest(Algorithm).getDigestSize() << 3;
  }

  /** Adds Count bytes of Buffer, from Offset, to the digest. */
  public void update(byte[] Buffer, int Offset, int Count)
  {
    if (Count > 0)
      FDigest.update(Buffer, Offset, Count);
  }

  /** Returns the digest of everything added since the last reset; the state starts over. */
  public byte[] finish()
  {
    byte[] result = new byte[FDigest.getDigestSize()];
    FDigest.doFinal(result, 0);
    return result;
  }

  /** Drops everything added so far. */
  public void reset()
  {
    FDigest.reset();
  }

  /** The base hash id. */
  public int getAlgorithm()
  {
    return FAlgorithm;
  }

  /** A new hash function holding a copy of the running state. */
  @Override
  public TElHashFunction clone()
  {
    return new TElHashFunction(FAlgorithm, (Digest)((Memoable)FDigest).copy());
  }
}
