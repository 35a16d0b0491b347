package ObnoRix.Base;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.DHParameter;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.DomainParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.util.BigIntegers;
import org.freepascal.rtl.TObject;

/**
 * An X.509 certificate (DER), parsed with Bouncy Castle's ASN.1 classes, optionally with the
 * private key that matches it.
 */
public class TElX509Certificate extends TObject
{
  /** Public key algorithm codes: 0..3 RSA, 4..5 DSA, 6 DH, and this for anything else. */
  public static final int SB_CERT_ALGORITHM_ID_RSA_ENCRYPTION = 0;
  public static final int SB_CERT_ALGORITHM_ID_RSAOAEP = 1;
  public static final int SB_CERT_ALGORITHM_ID_RSAPSS = 2;
  public static final int SB_CERT_ALGORITHM_ID_DSA = 4;
  public static final int SB_CERT_ALGORITHM_DH_PUBLIC = 6;
  public static final int SB_CERT_ALGORITHM_UNKNOWN = 0xFFFF;

  private byte[] FData = new byte[0];
  private Certificate FCert;
  private int FAlgorithm = SB_CERT_ALGORITHM_UNKNOWN;
  /** Public values: RSA {n,e}, DSA {p,q,g,y}, DH {p,g,y}; unsigned big-endian. */
  private byte[][] FParams = new byte[0][];
  /** Private key blob: PKCS#1 RSAPrivateKey, or DSA SEQUENCE{0,p,q,g,y,x}; null when absent. */
  private byte[] FKeyBlob;
  private TName FIssuerName = new TName();
  private TElCertificateExtensions FExtensions = new TElCertificateExtensions();
  private TElPublicKeyMaterial FKeyMaterial;

  /** Owner is not used. */
  public TElX509Certificate(Object Owner)
  {
    super();
  }

  /** Frees the key material and extensions. */
  @Override
  public void Destroy()
  {
    clear();
    FExtensions.Free();
    super.Destroy();
  }

  /** Loads a DER certificate of Size bytes from Buffer at Offset; the private key is dropped. */
  public void loadFromBuffer(byte[] Buffer, int Offset, int Size)
  {
    byte[] der = Arrays.copyOfRange(Buffer, Offset, Offset + Size);
    Certificate cert;
    try
    {
      cert = Certificate.getInstance(ASN1Primitive.fromByteArray(der));
    }
    catch (IOException | RuntimeException e)
    {
      throw new EElCertificateError("Invalid X.509 certificate");
    }
    clear();
    FData = der;
    FCert = cert;
    try
    {
      readPublicKey(cert.getSubjectPublicKeyInfo());
    }
    catch (IOException | RuntimeException e)
    {
      FAlgorithm = SB_CERT_ALGORITHM_UNKNOWN;
      FParams = new byte[0][];
    }
    X500Name issuer = cert.getIssuer();
    FIssuerName.CommonName = rdnValue(issuer, BCStyle.CN);
    FIssuerName.Organization = rdnValue(issuer, BCStyle.O);
    FIssuerName.OrganizationUnit = rdnValue(issuer, BCStyle.OU);
    FIssuerName.EMailAddress = rdnValue(issuer, BCStyle.EmailAddress);
    KeyUsage ku = cert.getTBSCertificate().getExtensions() != null
      ? KeyUsage.fromExtensions(cert.getTBSCertificate().getExtensions()) : null;
    if (ku != null)
    {
      FExtensions.FIncluded |= TElCertificateExtensions.crtKeyUsage;
      FExtensions.FKeyUsage.FKeyCertSign = ku.hasUsages(KeyUsage.keyCertSign);
      FExtensions.FKeyUsage.FDataEncipherment = ku.hasUsages(KeyUsage.dataEncipherment);
    }
  }

  /**
   * Loads the unencrypted PKCS#8 private key (DER) that belongs to this certificate's RSA or DSA
   * key. Throws EElCertificateError if it is of another kind or does not match.
   */
  public void loadKeyFromBuffer(byte[] Buffer, int Offset, int Size)
  {
    byte[] blob;
    try
    {
      PrivateKeyInfo info = PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(Arrays.copyOfRange(Buffer, Offset, Offset + Size)));
      ASN1ObjectIdentifier oid = info.getPrivateKeyAlgorithm().getAlgorithm();
      if (FAlgorithm <= 3 && (oid.equals(PKCSObjectIdentifiers.rsaEncryption) || oid.equals(PKCSObjectIdentifiers.id_RSASSA_PSS)))
      {
        RSAPrivateKey key = RSAPrivateKey.getInstance(info.parsePrivateKey());
        if (!key.getModulus().equals(value(0)) || !key.getPublicExponent().equals(value(1)))
          throw new EElCertificateError("The private key does not match the certificate");
        blob = key.getEncoded(ASN1Encoding.DER);
      }
      else if (FAlgorithm == SB_CERT_ALGORITHM_ID_DSA && oid.equals(X9ObjectIdentifiers.id_dsa) && FParams[0].length > 0)
      {
        BigInteger x = ASN1Integer.getInstance(info.parsePrivateKey()).getValue();
        if (!value(2).modPow(x, value(0)).equals(value(3)))
          throw new EElCertificateError("The private key does not match the certificate");
        blob = new DERSequence(new ASN1Encodable[] {new ASN1Integer(0), new ASN1Integer(value(0)), new ASN1Integer(value(1)),
          new ASN1Integer(value(2)), new ASN1Integer(value(3)), new ASN1Integer(x)}).getEncoded(ASN1Encoding.DER);
      }
      else
        throw new EElCertificateError("The private key does not match the certificate");
    }
    catch (IOException | IllegalArgumentException | IllegalStateException e)
    {
      throw new EElCertificateError("Invalid private key");
    }
    FKeyBlob = blob;
    freeKeyMaterial();
  }

  /** 2-pass: the DER certificate into Buffer[0]; Size[0] is capacity in, size out. */
  public void saveToBuffer(byte[][] Buffer, int[] Size)
  {
    copyOut(new byte[][] {FData}, new byte[][][] {Buffer}, new int[][] {Size});
  }

  /** Copies this certificate (and, if asked, its private key) into Dest. */
  public void clone(TElX509Certificate Dest, boolean WithPrivateKey)
  {
    if (Dest == this)
      return;
    if (FCert == null)
      Dest.clear();
    else
      Dest.loadFromBuffer(FData, 0, FData.length);
    if (WithPrivateKey && FKeyBlob != null)
      Dest.FKeyBlob = FKeyBlob.clone();
  }

  /** Start of the validity period. */
  public Date getValidFrom()
  {
    return FCert != null ? FCert.getStartDate().getDate() : new Date(0L);
  }

  /** End of the validity period. */
  public Date getValidTo()
  {
    return FCert != null ? FCert.getEndDate().getDate() : new Date(0L);
  }

  /** The serial number's big-endian two's-complement bytes. */
  public byte[] getSerialNumber()
  {
    return FCert != null ? FCert.getSerialNumber().getValue().toByteArray() : new byte[0];
  }

  /** The issuer's name parts (the caller deep-copies it). */
  public TName getIssuerName()
  {
    return FIssuerName;
  }

  /** The extensions the library reads (key usage). */
  public TElCertificateExtensions getExtensions()
  {
    return FExtensions;
  }

  /** 0..3 RSA, 4..5 DSA, 6 DH, SB_CERT_ALGORITHM_UNKNOWN otherwise. */
  public int getPublicKeyAlgorithm()
  {
    return FAlgorithm;
  }

  /** 2-pass: RSA modulus and exponent; all sizes 0 if the key is not RSA. */
  public void getRSAParams(byte[][] N, int[] NSize, byte[][] E, int[] ESize)
  {
    copyOut(FAlgorithm <= 3 ? FParams : null, new byte[][][] {N, E}, new int[][] {NSize, ESize});
  }

  /** 2-pass: DSA p, q, g and y; all sizes 0 if the key is not DSA. */
  public void getDSSParams(byte[][] P, int[] PSize, byte[][] Q, int[] QSize, byte[][] G, int[] GSize, byte[][] Y, int[] YSize)
  {
    copyOut(FAlgorithm == 4 || FAlgorithm == 5 ? FParams : null, new byte[][][] {P, Q, G, Y}, new int[][] {PSize, QSize, GSize, YSize});
  }

  /** 2-pass: DH p, g and y; all sizes 0 if the key is not DH. */
  public void getDHParams(byte[][] P, int[] PSize, byte[][] G, int[] GSize, byte[][] Y, int[] YSize)
  {
    copyOut(FAlgorithm == SB_CERT_ALGORITHM_DH_PUBLIC ? FParams : null, new byte[][][] {P, G, Y}, new int[][] {PSize, GSize, YSize});
  }

  /**
   * The certificate's key as a key material (RSA, DSA, or ElGamal for DH), with the private part
   * when one was loaded. The certificate owns it.
   */
  public TElPublicKeyMaterial getKeyMaterial()
  {
    if (FKeyMaterial != null)
      return FKeyMaterial;
    byte[][] v = FParams;
    if (FAlgorithm <= 3)
    {
      TElRSAKeyMaterial m = new TElRSAKeyMaterial();
      m.loadPublic(v[0], 0, v[0].length, v[1], 0, v[1].length);
      FKeyMaterial = m;
    }
    else if (FAlgorithm == 4 || FAlgorithm == 5)
    {
      TElDSAKeyMaterial m = new TElDSAKeyMaterial();
      m.importPublicKey(v[0], 0, v[0].length, v[1], 0, v[1].length, v[2], 0, v[2].length, v[3], 0, v[3].length);
      FKeyMaterial = m;
    }
    else if (FAlgorithm == SB_CERT_ALGORITHM_DH_PUBLIC)
    {
      TElElGamalKeyMaterial m = new TElElGamalKeyMaterial();
      m.loadPublic(v[0], 0, v[0].length, v[1], 0, v[1].length, v[2], 0, v[2].length);
      FKeyMaterial = m;
    }
    else
      throw new EElCertificateError("Unsupported public key algorithm");
    if (FKeyBlob != null)
      FKeyMaterial.loadSecret(FKeyBlob, 0, FKeyBlob.length);
    return FKeyMaterial;
  }

  /** A private key was loaded with loadKeyFromBuffer (or cloned in). */
  public boolean getPrivateKeyExists()
  {
    return FKeyBlob != null;
  }

  /** A loaded private key is held in memory, so it can always be exported. */
  public boolean getPrivateKeyExtractable()
  {
    return FKeyBlob != null;
  }

  /** 2-pass: the private key blob (RSA: PKCS#1 RSAPrivateKey; DSA: SEQUENCE{0,p,q,g,y,x}). */
  public void saveKeyToBuffer(byte[][] Buffer, int[] Size)
  {
    copyOut(new byte[][] {FKeyBlob != null ? FKeyBlob : new byte[0]}, new byte[][][] {Buffer}, new int[][] {Size});
  }

  /** Reads the algorithm code and public values from the subject public key info. */
  private void readPublicKey(SubjectPublicKeyInfo Info) throws IOException
  {
    ASN1ObjectIdentifier oid = Info.getAlgorithm().getAlgorithm();
    ASN1Encodable params = Info.getAlgorithm().getParameters();
    boolean hasParams = params != null && !DERNull.INSTANCE.equals(params);
    if (oid.equals(PKCSObjectIdentifiers.rsaEncryption) || oid.equals(PKCSObjectIdentifiers.id_RSAES_OAEP)
      || oid.equals(PKCSObjectIdentifiers.id_RSASSA_PSS))
    {
      RSAPublicKey k = RSAPublicKey.getInstance(Info.parsePublicKey());
      FParams = new byte[][] {mag(k.getModulus()), mag(k.getPublicExponent())};
      FAlgorithm = oid.equals(PKCSObjectIdentifiers.rsaEncryption) ? SB_CERT_ALGORITHM_ID_RSA_ENCRYPTION
        : oid.equals(PKCSObjectIdentifiers.id_RSAES_OAEP) ? SB_CERT_ALGORITHM_ID_RSAOAEP : SB_CERT_ALGORITHM_ID_RSAPSS;
    }
    else if (oid.equals(X9ObjectIdentifiers.id_dsa))
    {
      BigInteger y = ASN1Integer.getInstance(Info.parsePublicKey()).getValue();
      DSAParameter p = hasParams ? DSAParameter.getInstance(params) : null;
      byte[] none = new byte[0];
      FParams = new byte[][] {p != null ? mag(p.getP()) : none, p != null ? mag(p.getQ()) : none, p != null ? mag(p.getG()) : none, mag(y)};
      FAlgorithm = SB_CERT_ALGORITHM_ID_DSA;
    }
    else if (oid.equals(X9ObjectIdentifiers.dhpublicnumber) || oid.equals(PKCSObjectIdentifiers.dhKeyAgreement))
    {
      BigInteger y = ASN1Integer.getInstance(Info.parsePublicKey()).getValue();
      BigInteger p, g;
      if (oid.equals(X9ObjectIdentifiers.dhpublicnumber))
      {
        DomainParameters d = DomainParameters.getInstance(params);
        p = d.getP();
        g = d.getG();
      }
      else
      {
        DHParameter d = DHParameter.getInstance(params);
        p = d.getP();
        g = d.getG();
      }
      FParams = new byte[][] {mag(p), mag(g), mag(y)};
      FAlgorithm = SB_CERT_ALGORITHM_DH_PUBLIC;
    }
  }

  /** Empties the certificate and drops the private key. */
  private void clear()
  {
    freeKeyMaterial();
    FData = new byte[0];
    FCert = null;
    FAlgorithm = SB_CERT_ALGORITHM_UNKNOWN;
    FParams = new byte[0][];
    FKeyBlob = null;
    new TName().fpcDeepCopy(FIssuerName);
    FExtensions.FIncluded = 0;
    FExtensions.FKeyUsage.FKeyCertSign = false;
    FExtensions.FKeyUsage.FDataEncipherment = false;
  }

  /** Frees the cached key material. */
  private void freeKeyMaterial()
  {
    if (FKeyMaterial != null)
      FKeyMaterial.Free();
    FKeyMaterial = null;
  }

  /** Public value Index as a number. */
  private BigInteger value(int Index)
  {
    return new BigInteger(1, FParams[Index]);
  }

  /** Unsigned big-endian bytes of V. */
  private static byte[] mag(BigInteger V)
  {
    return BigIntegers.asUnsignedByteArray(V);
  }

  /** First value of attribute Type in Name, or "". */
  private static String rdnValue(X500Name Name, ASN1ObjectIdentifier Type)
  {
    RDN[] rdns = Name.getRDNs(Type);
    if (rdns.length == 0)
      return "";
    ASN1Encodable v = rdns[0].getFirst().getValue();
    return v instanceof ASN1String ? ((ASN1String) v).getString() : v.toString();
  }

  /**
   * 2-pass copy of Values into the holder pairs Out/Sizes. If any capacity is too small, only
   * the needed sizes are reported. A null Values reports all sizes as 0.
   */
  private static void copyOut(byte[][] Values, byte[][][] Out, int[][] Sizes)
  {
    boolean fits = true;
    for (int i = 0; i < Out.length; i++)
    {
      int need = Values != null ? Values[i].length : 0;
      if (Sizes[i][0] < need || Out[i][0] == null || Out[i][0].length < need)
        fits = false;
    }
    for (int i = 0; i < Out.length; i++)
    {
      int need = Values != null ? Values[i].length : 0;
      if (fits && need > 0)
        System.arraycopy(Values[i], 0, Out[i][0], 0, need);
      Sizes[i][0] = need;
    }
  }
}
