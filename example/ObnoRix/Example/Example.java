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
 * then asks the writer to encrypt a line of text to it.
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
      key.importKeyMaterial(material);
      TElPGPUserID user = new TElPGPUserID();
      user.setName(userName);
      key.bindUser(user);
      System.out.println("Key ID:      " + SBUtils.binaryToString(key.keyID()));
      System.out.println("Fingerprint: " + SBUtils.binaryToString(key.keyFP()));
      System.out.println("User ID:     " + key.getPublicKey().getUserID(0).getName());
      TElMemoryStream armored = new TElMemoryStream();
      key.getPublicKey().saveToStream(armored, true);
      System.out.println(new String(armored.getBuffer(), 0, (int) armored.getSize(),
          java.nio.charset.StandardCharsets.US_ASCII));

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
