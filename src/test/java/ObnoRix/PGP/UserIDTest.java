/*
 * Adds two user IDs and a JPEG photo attribute to a generated key and checks each self-signature.
 * It has alice certify one user ID, removes another, and checks that a keyring save and load keeps
 * the names, signatures and photo bytes. tinyJpeg encodes a small image with the platform's
 * ImageIO writer. A second test binds a photo whose JPEG exceeds 64 KiB to alice's key and checks
 * that the photo and its self-signature survive a binary save and load.
 */
package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElMemoryStream;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

/**
 * User IDs and photo IDs added to a key, certified, removed and carried through a
 * keyring save and load.
 */
class UserIDTest
{
  private static byte[] tinyJpeg() throws IOException
  {
    // A 4 by 4 RGB image with one red pixel, so the encoded JPEG stays small.
    BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    image.setRGB(1, 2, 0xFF0000);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // ImageIO.write returns false when no writer handles the format, so a missing JPEG writer
    // fails here and not at a later comparison.
    assertTrue(ImageIO.write(image, "jpg", out));
    return out.toByteArray();
  }

  @Test
  void userIDsAndPhotoAreCertifiedRemovedAndSurviveSaveAndLoad() throws IOException
  {
    TElPGPSecretKey key = new TElPGPSecretKey();
    key.internalGenerate("pass", 1024, 1, "Primary <primary@example.org>", false, 0);
    TElPGPPublicKey pub = key.getPublicKey();
    key.setPassphrase("pass");

    TElPGPUserID second = new TElPGPUserID();
    second.setName("Second <second@example.org>");
    // Each bound user ID is given a self-signature as signature 0, which the verify loop below
    // relies on.
    key.bindUser(second);
    TElPGPUserID third = new TElPGPUserID();
    third.setName("Third <third@example.org>");
    key.bindUser(third);

    byte[] jpeg = tinyJpeg();
    TElPGPJpegImage image = new TElPGPJpegImage();
    image.loadFromStream(PGPTestSupport.stream(jpeg));
    // Loading the image must keep the JPEG bytes unchanged.
    assertArrayEquals(jpeg, image.getJpegData());
    TElPGPUserAttr attr = new TElPGPUserAttr();
    attr.addImage(image);
    key.bindUser(attr);

    assertEquals(3, pub.getUserIDCount());
    assertEquals(1, pub.getUserAttrCount());
    for (int i = 0; i < pub.getUserIDCount(); i++)
      assertTrue(pub.verify(pub, pub.getUserID(i), pub.getUserID(i).getSignature(0)), "user " + i);
    assertTrue(pub.verify(pub, pub.getUserAttr(0), pub.getUserAttr(0).getSignature(0)));
    // A signature made over one user ID must not verify for another.
    assertFalse(pub.verify(pub, pub.getUserID(0), pub.getUserID(1).getSignature(0)));

    // A third-party certification (class 0x13) by Alice over the second user ID.
    TElPGPSecretKey alice = PGPTestSupport.keyring(null, "vectors/alice-sec.asc").getSecretKeys(0);
    TElPGPPublicKey alicePub = alice.getPublicKey();
    // GnuPG's own self-certification (with its issuer-fingerprint subpacket) verifies too.
    assertTrue(alicePub.verify(alicePub, alicePub.getUserID(0), alicePub.getUserID(0).getSignature(0)));
    alice.setPassphrase("alice-pass");
    TElPGPSignature cert = new TElPGPSignature();
    alice.sign(pub, pub.getUserID(1), cert, 3);
    assertEquals(0x13, cert.getSignatureClass());
    // Added after the self-signature, so in the loaded key it is signature 1 of the second user
    // ID.
    pub.getUserID(1).addSignature(cert);

    // Removes Third, the last user ID, so Second stays at index 1.
    assertTrue(pub.removeUserID(pub.getUserID(2)));
    assertEquals(2, pub.getUserIDCount());

    TElMemoryStream pubOut = new TElMemoryStream();
    TElMemoryStream secOut = new TElMemoryStream();
    TElPGPKeyring ring = new TElPGPKeyring();
    ring.addSecretKey(key);
    ring.internalSave(pubOut, secOut, false);

    TElPGPKeyring loaded = new TElPGPKeyring();
    // Only the public output is loaded back; the secret output is written but never read.
    loaded.internalLoad(PGPTestSupport.stream(PGPTestSupport.bytes(pubOut)), null, false);
    TElPGPPublicKey back = loaded.getPublicKeys(0);
    assertArrayEquals(pub.keyFP(), back.keyFP());
    assertEquals(2, back.getUserIDCount());
    assertEquals("Second <second@example.org>", back.getUserID(1).getName());
    for (int i = 0; i < back.getUserIDCount(); i++)
      assertTrue(back.verify(back, back.getUserID(i), back.getUserID(i).getSignature(0)), "loaded user " + i);
    // Two signatures: the self-signature and alice's certification, in the order they were added.
    assertEquals(2, back.getUserID(1).getSignatureCount());
    assertTrue(alice.getPublicKey().verify(back, back.getUserID(1), back.getUserID(1).getSignature(1)));
    assertEquals(1, back.getUserAttrCount());
    TElPGPUserAttr backAttr = back.getUserAttr(0);
    assertTrue(back.verify(back, backAttr, backAttr.getSignature(0)));
    TElMemoryStream photo = new TElMemoryStream();
    // Writing the loaded image out must give back exactly the original JPEG bytes.
    backAttr.getImage(0).saveToStream(photo);
    assertArrayEquals(jpeg, PGPTestSupport.bytes(photo));

    // Removing the only attribute leaves none on the loaded key.
    assertTrue(back.removeUserAttr(0));
    assertEquals(0, back.getUserAttrCount());
  }

  @Test
  void photoLargerThan64KiBSurvivesBinarySaveAndLoad() throws IOException
  {
    // a noise image: its JPEG is well over 64 KiB, so the user attribute packet is one long chunk
    BufferedImage noise = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
    // A fixed seed gives the same noise image on every run.
    java.util.Random random = new java.util.Random(1);
    for (int y = 0; y < 400; y++)
      for (int x = 0; x < 400; x++)
        noise.setRGB(x, y, random.nextInt(0x1000000));
    ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
    assertTrue(ImageIO.write(noise, "jpg", jpegOut));
    byte[] jpeg = jpegOut.toByteArray();
    // Anything over 65536 bytes needs the long-length packet header checked at the end.
    assertTrue(jpeg.length > 65536);

    TElPGPSecretKey key = PGPTestSupport.secretKey("alice");
    key.setPassphrase("alice-pass");
    TElPGPJpegImage image = new TElPGPJpegImage();
    image.loadFromStream(PGPTestSupport.stream(jpeg));
    TElPGPUserAttr attr = new TElPGPUserAttr();
    attr.addImage(image);
    key.bindUser(attr);
    TElPGPKeyring ring = new TElPGPKeyring();
    // Only the public key is added, and the secret stream is null, so only public packets are
    // written.
    ring.addPublicKey(key.getPublicKey());
    TElMemoryStream pubOut = new TElMemoryStream();
    ring.internalSave(pubOut, null, false);

    TElPGPKeyring loaded = new TElPGPKeyring();
    loaded.internalLoad(PGPTestSupport.stream(PGPTestSupport.bytes(pubOut)), null, false);
    TElPGPPublicKey back = loaded.getPublicKeys(0);
    assertEquals(1, back.getUserAttrCount());
    TElMemoryStream photo = new TElMemoryStream();
    back.getUserAttr(0).getImage(0).saveToStream(photo);
    assertArrayEquals(jpeg, PGPTestSupport.bytes(photo));
    assertTrue(back.verify(back, back.getUserAttr(0), back.getUserAttr(0).getSignature(0)));
    // the header of such a packet: new-format tag, 0xFF and a four-octet length
    assertEquals(6, SBPGPUtils.getPGPPacketHeaderSize(new byte[] {(byte) 0xD1, (byte) 0xFF, 0, 1, 0, 0}, 0, 6));
  }
}
