package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TSBInteger;
import org.junit.jupiter.api.Test;

/**
 * ExportKeyMaterial / exportSecretKeyMaterial / importKeyMaterial with the Base key
 * materials (RSA, DSA, ElGamal, EC), on the GnuPG vector keys.
 */
class KeyMaterialTest
{
  @Test
  void exportedMaterialRebuildsTheKeyWhichSignsAndDecrypts()
  {
    // Alice RSA, Bob DSA, Carol ECDSA: the rebuilt key has the vector key's fingerprint and its
    // signatures verify against the vector's public key.
    for (String name : new String[] {"alice", "bob", "carol"})
    {
      TElPGPSecretKey original = secretKey(name);
      TElPGPSecretKey rebuilt = roundTrip(original, name);
      assertArrayEquals(original.keyFP(), rebuilt.keyFP(), name);
      assertTrue(PGPTestSupport.verify(original.getPublicKey(), PGPTestSupport.sign(rebuilt)), name);
    }
    // Bob's ElGamal subkey: imported as algorithm 20, it decrypts what the vector subkey encrypts.
    TElPGPSecretKey bob = secretKey("bob");
    TElPGPSecretKey rebuilt = roundTrip(bob.getSubkey(0), "bob/elgamal");
    assertEquals(20, rebuilt.getPublicKeyAlgorithm());
    TSBPGPEncryptedSymmetricKey encrypted = bob.getPublicKey().getSubkey(0).encrypt(PGPTestSupport.DATA);
    assertArrayEquals(PGPTestSupport.DATA, rebuilt.decrypt(encrypted));
  }

  @Test
  void wrongPassphraseAndMismatchedMaterialsAreRefused()
  {
    TElPGPSecretKey alice = secretKey("alice");
    alice.setPassphrase("wrong");
    assertThrows(EElPGPUserException.class, () -> alice.exportSecretKeyMaterial(new TElRSAKeyMaterial()));

    TElPGPSecretKey target = new TElPGPSecretKey();
    assertThrows(EElPGPKeyException.class,
        () -> target.importKeyMaterial(new TElRSAKeyMaterial(), new TElDSAKeyMaterial()));
  }

  /**
   * Exports Key's material both ways, checks the two agree, imports it into a new key with the
   * same creation time and checks the new key exports the same public values.
   */
  private static TElPGPSecretKey roundTrip(TElPGPCustomSecretKey Key, String Name)
  {
    TElPublicKeyMaterial exported = Key.exportKeyMaterial(false);
    TElPublicKeyMaterial material = emptyLike(exported);
    Key.exportSecretKeyMaterial(material);
    assertTrue(material.getSecretKey(), Name);
    assertArrayEquals(secretValue(exported), secretValue(material), Name);
    assertArrayEquals(publicValues(exported), publicValues(material), Name);

    TElPGPSecretKey result = new TElPGPSecretKey();
    result.importKeyMaterial(material, Key.getTimeStamp(), 4, 0);
    assertArrayEquals(publicValues(material), publicValues(result.getPublicKey().exportKeyMaterial()), Name);
    return result;
  }

  private static TElPGPSecretKey secretKey(String Name)
  {
    TElPGPSecretKey result = PGPTestSupport.secretKey(Name);
    result.setPassphrase(Name + "-pass");
    if (result.getSubkeyCount() > 0)
      result.getSubkey(0).setPassphrase(Name + "-pass");
    return result;
  }

  private static TElPublicKeyMaterial emptyLike(TElPublicKeyMaterial Material)
  {
    if (Material instanceof TElRSAKeyMaterial)
      return new TElRSAKeyMaterial();
    if (Material instanceof TElDSAKeyMaterial)
      return new TElDSAKeyMaterial();
    if (Material instanceof TElElGamalKeyMaterial)
      return new TElElGamalKeyMaterial();
    return new TElECKeyMaterial();
  }

  private static Object[] publicValues(TElPublicKeyMaterial Material)
  {
    if (Material instanceof TElRSAKeyMaterial)
    {
      TElRSAKeyMaterial m = (TElRSAKeyMaterial) Material;
      return new Object[] {"RSA", m.getPublicModulus(), m.getPublicExponent()};
    }
    if (Material instanceof TElDSAKeyMaterial)
    {
      TElDSAKeyMaterial m = (TElDSAKeyMaterial) Material;
      return new Object[] {"DSA", m.getP(), m.getQ(), m.getG(), m.getY()};
    }
    if (Material instanceof TElElGamalKeyMaterial)
    {
      TElElGamalKeyMaterial m = (TElElGamalKeyMaterial) Material;
      return new Object[] {"ElGamal", m.getP(), m.getG(), m.getY()};
    }
    TElECKeyMaterial m = (TElECKeyMaterial) Material;
    return new Object[] {"EC", m.getCurveOID(), m.getQ()};
  }

  /** The private part: the PKCS#1 / DSA private-key blob, ElGamal's x or the EC scalar d. */
  private static byte[] secretValue(TElPublicKeyMaterial Material)
  {
    if (Material instanceof TElElGamalKeyMaterial)
      return ((TElElGamalKeyMaterial) Material).getX();
    if (Material instanceof TElECKeyMaterial)
      return ((TElECKeyMaterial) Material).getD();
    TSBInteger size = new TSBInteger();
    saveSecret(Material, new byte[0], size);
    byte[] result = new byte[TSBInteger.assign(size)];
    saveSecret(Material, result, size);
    return result;
  }

  private static void saveSecret(TElPublicKeyMaterial Material, byte[] Buffer, TSBInteger Size)
  {
    if (Material instanceof TElRSAKeyMaterial)
      ((TElRSAKeyMaterial) Material).saveSecret(Buffer, 0, Size);
    else
      ((TElDSAKeyMaterial) Material).saveSecret(Buffer, 0, Size);
  }
}
