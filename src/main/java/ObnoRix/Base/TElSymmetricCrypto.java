package ObnoRix.Base;

import java.util.Arrays;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.freepascal.rtl.TObject;

/**
 * A symmetric cipher over a Bouncy Castle engine. cmCFB8 is OpenPGP's full-block CFB, streamed at
 * any length; cmECB works on whole blocks. Id 28682 ("none") copies the data unchanged.
 * The key material is the caller's: it is not freed here.
 */
public class TElSymmetricCrypto extends TObject
{
  /** Base id of the "none" cipher. */
  static final int SB_ALGORITHM_NONE = 28682;

  protected TElSymmetricKeyMaterial FKeyMaterial;
  private BlockCipher FEngine;
  private StreamCipher FCFB;

  /** Creates the cipher for a base id; an unsupported id throws. */
  protected TElSymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode)
  {
    FEngine = createEngine(Algorithm);
    if ((FEngine == null) && (Algorithm != SB_ALGORITHM_NONE))
      throw new IllegalArgumentException("Unsupported symmetric algorithm: " + Algorithm);
    if ((FEngine != null) && (Mode == TSBSymmetricCryptoMode.cmCFB8))
      FCFB = CFBBlockCipher.newInstance(FEngine, FEngine.getBlockSize() << 3);
  }

  /** A fresh engine for a base id; null for "none" and for unsupported ids. */
  static BlockCipher createEngine(int Algorithm)
  {
    switch (Algorithm)
    {
      case 28692: return new IDEAEngine();
      case 28675: return new DESedeEngine();
      case 28691: return new CAST5Engine();
      case 28688: return new BlowfishEngine();
      case 28677:
      case 28678:
      case 28679: return AESEngine.newInstance();
      case 28696: return new TwofishEngine();
      default: return null;
    }
  }

  /** Nothing to keep: cpNone is the only padding. */
  public void setPadding(TSBSymmetricCipherPadding Value)
  {
  }

  /** Sets the key material used by the next initialize call. */
  public void setKeyMaterial(TElSymmetricKeyMaterial Value)
  {
    FKeyMaterial = Value;
  }

  /** The key material. */
  public TElSymmetricKeyMaterial getKeyMaterial()
  {
    return FKeyMaterial;
  }

  /** (Re)starts encryption from the key material's current key and IV. */
  public void initializeEncryption()
  {
    initialize(true);
  }

  /** (Re)starts decryption from the key material's current key and IV. */
  public void initializeDecryption()
  {
    initialize(false);
  }

  private void initialize(boolean Encrypt)
  {
    if (FEngine == null)
      return;
    KeyParameter Key = new KeyParameter(FKeyMaterial.getKey());
    if (FCFB != null)
      FCFB.init(Encrypt, new ParametersWithIV(Key, FKeyMaterial.getIV()));
    else
      FEngine.init(Encrypt, Key);
  }

  /** Encrypts Count bytes into Output[0] at OutOffset; returns the bytes written. */
  public int encryptUpdate(byte[] Buffer, int Offset, int Count, byte[][] Output, int OutOffset, int OutSize)
  {
    return process(Buffer, Offset, Count, Output, OutOffset, OutSize);
  }

  /** Decrypts Count bytes into Output[0] at OutOffset; returns the bytes written. */
  public int decryptUpdate(byte[] Buffer, int Offset, int Count, byte[][] Output, int OutOffset, int OutSize)
  {
    return process(Buffer, Offset, Count, Output, OutOffset, OutSize);
  }

  /** One-shot encryption from the current key and IV; returns the bytes written. */
  public int encrypt(byte[] Buffer, int Offset, int Count, byte[][] Output, int OutOffset, int OutSize)
  {
    if (OutSize < Count)
      return Count;
    initialize(true);
    return process(Buffer, Offset, Count, Output, OutOffset, OutSize);
  }

  /** One-shot decryption from the current key and IV; returns the bytes written. */
  public int decrypt(byte[] Buffer, int Offset, int Count, byte[][] Output, int OutOffset, int OutSize)
  {
    if (OutSize < Count)
      return Count;
    initialize(false);
    return process(Buffer, Offset, Count, Output, OutOffset, OutSize);
  }

  /** Nothing is buffered, so nothing is left to write. */
  public int finalizeEncryption(byte[][] Output, int OutOffset, int OutSize)
  {
    return 0;
  }

  /** Nothing is buffered, so nothing is left to write. */
  public int finalizeDecryption(byte[][] Output, int OutOffset, int OutSize)
  {
    return 0;
  }

  /**
   * Runs Count bytes through the cipher in its current state. A capacity under Count changes
   * nothing and returns the size needed.
   */
  private int process(byte[] Buffer, int Offset, int Count, byte[][] Output, int OutOffset, int OutSize)
  {
    if (Count <= 0)
      return 0;
    if (OutSize < Count)
      return Count;
    byte[] Out = Output[0];
    if ((Out == null) || (Out.length < OutOffset + Count))
    {
      Out = (Out == null) ? new byte[OutOffset + Count] : Arrays.copyOf(Out, OutOffset + Count);
      Output[0] = Out;
    }
    if (FEngine == null)
      System.arraycopy(Buffer, Offset, Out, OutOffset, Count);
    else if (FCFB != null)
      FCFB.processBytes(Buffer, Offset, Count, Out, OutOffset);
    else
    {
      int BlockSize = FEngine.getBlockSize();
      if (Count % BlockSize != 0)
        throw new IllegalArgumentException("ECB input is not a whole number of blocks");
      for (int I = 0; I < Count; I += BlockSize)
        FEngine.processBlock(Buffer, Offset + I, Out, OutOffset + I);
    }
    return Count;
  }
}
