package ObnoRix.Base;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.BigIntegers;
import org.freepascal.rtl.TObject;

/**
 * Base of the RSA, DSA, ElGamal and EC key materials. Values go in and out as unsigned
 * big-endian byte strings without the MPI header. Preparation and asynchronous operations run
 * synchronously, so there is never anything pending to wait for.
 */
public abstract class TElPublicKeyMaterial extends TObject
{
  static final SecureRandom RANDOM = new SecureRandom();

  /** Deep copy of the key. */
  public abstract TElPublicKeyMaterial clone();

  /** True when the private part is present. */
  public abstract boolean getSecretKey();

  /** True when the public part is present. */
  public abstract boolean getPublicKey();

  /** Loads the private-key blob (RSA and DSA materials only). */
  public void loadSecret(byte[] Buffer, int Offset, int Size)
  {
    throw new UnsupportedOperationException("This key material has no private-key blob");
  }

  /** Precomputation before encrypting; nothing to precompute here. */
  public void prepareForEncryption(boolean MultiUse)
  {
  }

  /** Precomputation before signing; nothing to precompute here. */
  public void prepareForSigning(boolean MultiUse)
  {
  }

  /** Operations run synchronously, so none is ever in progress. */
  public boolean getAsyncOperationFinished()
  {
    return true;
  }

  /** Drops a generation requested with beginGenerate and not yet run. */
  public void cancelAsyncOperation()
  {
    FPendingBits = -1;
  }

  /** Key size requested by beginGenerate and not yet generated; -1 when none is pending. */
  int FPendingBits = -1;

  /** Takes the key size requested by beginGenerate; throws when no generation was begun. */
  final int takePendingBits()
  {
    if (FPendingBits < 0)
      throw new IllegalStateException("No key generation in progress");
    int result = FPendingBits;
    FPendingBits = -1;
    return result;
  }

  /** Unsigned big-endian bytes at Offset, Size long; empty or null gives 0. */
  static BigInteger toBig(byte[] Buffer, int Offset, int Size)
  {
    if (Buffer == null || Size <= 0)
      return BigInteger.ZERO;
    return BigIntegers.fromUnsignedByteArray(Buffer, Offset, Size);
  }

  /** Minimal unsigned big-endian bytes of V, or null when V is null. */
  static byte[] toBytes(BigInteger V)
  {
    return V == null ? null : BigIntegers.asUnsignedByteArray(V);
  }

  /** Copies Data into Out at Offset when Capacity suffices; returns the needed or written size. */
  static int putOut(byte[] Data, byte[] Out, int Offset, int Capacity)
  {
    if (Capacity >= Data.length)
      System.arraycopy(Data, 0, Out, Offset, Data.length);
    return Data.length;
  }

  /**
   * Holder form: writes Data to Out[0] at Offset when Size[0] suffices (Out[0] grows as needed;
   * empty Data leaves it alone); Size[0] gets its length.
   */
  static boolean putOut(byte[] Data, byte[][] Out, int Offset, int[] Size)
  {
    boolean fits = Size[0] >= Data.length;
    if (fits && Data.length > 0)
    {
      if (Out[0] == null || Out[0].length < Offset + Data.length)
      {
        byte[] grown = new byte[Offset + Data.length];
        if (Out[0] != null)
          System.arraycopy(Out[0], 0, grown, 0, Math.min(Out[0].length, Offset));
        Out[0] = grown;
      }
      System.arraycopy(Data, 0, Out[0], Offset, Data.length);
    }
    Size[0] = Data.length;
    return fits;
  }

  /** DER SEQUENCE of INTEGERs. */
  static byte[] derSequence(BigInteger... Values)
  {
    ASN1Encodable[] items = new ASN1Encodable[Values.length];
    for (int i = 0; i < Values.length; i++)
      items[i] = new ASN1Integer(Values[i]);
    try
    {
      return new DERSequence(items).getEncoded(ASN1Encoding.DER);
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** Reads a DER SEQUENCE of Count INTEGERs, or null when the blob is not one. */
  static BigInteger[] readSequence(byte[] Buffer, int Offset, int Size, int Count)
  {
    try
    {
      byte[] der = new byte[Size];
      System.arraycopy(Buffer, Offset, der, 0, Size);
      ASN1Sequence seq = ASN1Sequence.getInstance(der);
      if (seq.size() != Count)
        return null;
      BigInteger[] result = new BigInteger[Count];
      for (int i = 0; i < Count; i++)
        result[i] = ASN1Integer.getInstance(seq.getObjectAt(i)).getValue();
      return result;
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

  /** 2-pass output of several values into holders; all are written or none. */
  static boolean putAll(BigInteger[] Values, byte[][][] Out, int[] Offsets, int[][] Sizes)
  {
    boolean fits = true;
    for (int i = 0; i < Values.length; i++)
      fits &= Sizes[i][0] >= toBytes(Values[i]).length;
    for (int i = 0; i < Values.length; i++)
    {
      byte[] data = toBytes(Values[i]);
      if (fits)
        putOut(data, Out[i], Offsets[i], Sizes[i]);
      else
        Sizes[i][0] = data.length;
    }
    return fits;
  }
}
