package ObnoRix.Example;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.PGP.TElPGPKeyring;
import ObnoRix.PGP.TElPGPSecretKey;
import ObnoRix.PGP.TElPGPUserID;
import ObnoRix.PGP.TElPGPWriter;

/**
 * The library's one short example: makes an RSA key pair with a certified user ID, prints it,
 * then asks for the armored public key and for an encryption to it. Both go through the licence
 * check (TElPGPKeyring.save, TElPGPWriter.encrypt), so without a licence they are refused.
 * Usage: Example ["User <user@example.org>"] ["text"]
 */
public final class Example
{
  public static void main(String[] Args)
  {
    String userName = Args.length > 0 ? Args[0] : "Example User <user@example.org>";
    String text = Args.length > 1 ? Args[1] : "Hello, OpenPGP";
    try
    {
      TElRSAKeyMaterial material = new TElRSAKeyMaterial();
      material.generate(2048);
      TElPGPSecretKey key = new TElPGPSecretKey();
      // The timestamp and version (-1: version 4) make the material a complete key; the
      // one-argument form only swaps the material of a key that already has them.
      key.importKeyMaterial(material, new java.util.Date(), -1, 0);
      TElPGPUserID user = new TElPGPUserID();
      user.setName(userName);
      key.bindUser(user);
      System.out.println("Key ID:      " + SBUtils.binaryToString(key.keyID()));
      System.out.println("Fingerprint: " + SBUtils.binaryToString(key.keyFP()));
      System.out.println("User ID:     " + key.getPublicKey().getUserID(0).getName());
      TElMemoryStream armored = new TElMemoryStream();
      try
      {
        key.getPublicKey().saveToStream(armored, true);
        System.out.println(new String(armored.getBuffer(), 0, (int) armored.getSize(),
            java.nio.charset.StandardCharsets.US_ASCII));
      }
      catch (EElLicenseError e)
      {
        System.out.println("Armored export refused: " + e.getMessage());
      }

      TElPGPKeyring keyring = new TElPGPKeyring();
      keyring.addSecretKey(key);
      TElPGPWriter writer = new TElPGPWriter();
      writer.setEncryptingKeys(keyring);
      writer.setArmor(true);
      TElMemoryStream source = new TElMemoryStream();
      byte[] data = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
      source.write(data, 0, data.length);
      source.setPosition(0);
      TElMemoryStream encrypted = new TElMemoryStream();
      try
      {
        writer.encrypt(source, encrypted, 0);
        System.out.println("Encrypted " + data.length + " bytes into " + encrypted.getSize());
      }
      catch (EElLicenseError e)
      {
        System.out.println("Encryption refused: " + e.getMessage());
      }
    }
    catch (RuntimeException e)
    {
      System.out.println("Error: " + e.getMessage());
    }
  }
}
