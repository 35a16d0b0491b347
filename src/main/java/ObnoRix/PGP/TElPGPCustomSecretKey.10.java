package ObnoRix.PGP;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TSBInteger;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/*
 * This file holds the method of TElPGPCustomSecretKey that builds a public key
 * material object, and optionally a private one, from the PGP key entity.
 * Members used here and declared elsewhere in the class:
 *   protected final byte[] getSecretData()
 */
public class TElPGPCustomSecretKey extends TObject {

  protected TElPGPSecretKeyEntity FKey;

  /**
   * Builds key material from FKey's public fields and, unless PublicOnly is set, from the secret
   * data as well. It returns null if the secret data is shorter than 2 bytes or the algorithm byte
   * matches no case.
   */
  public final TElPublicKeyMaterial exportKeyMaterial(boolean PublicOnly) {
    TElPublicKeyMaterial result = null;

    byte[] mpint = new byte[0];
    byte[] sec = new byte[0];
    byte[] modulus = new byte[0];
    byte[] pubExp = new byte[0];
    byte[] privExp = new byte[0];
    byte[] p = new byte[0];
    byte[] q = new byte[0];
    byte[] g = new byte[0];
    byte[] x = new byte[0];
    byte[] y = new byte[0];
    byte[] blob = new byte[0];
    int mpintlen = 0;
    TSBInteger blobSize = new TSBInteger();
    try {
      sec = SBUtils.emptyArray();
      result = null;
      if (!PublicOnly) {
        sec = getSecretData();
        // A buffer under 2 bytes cannot even hold one mpint length header, so nothing is parsed.
        // The finally block still releases the buffers on this early return.
        if (((sec != null) ? sec.length : 0) < 2) {
          return result;
        }
      }
      mpint = new byte[0];
      // The mask reads the algorithm byte as unsigned, 0 to 255, so values above 127 do not turn
      // negative.
      switch (((TElPGPPublicKeyEntity)(FKey)).getPublicKeyAlgorithm() & 0xFF) {
        case 1: 
        case 2: 
        case 3:{
          // public part
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getRSAPublicModulus();
          // mpIntSize counts the 2 header bytes, and the value bytes start at offset 2. For
          // example, a 130-byte mpint gives mpintlen 128, copied from mpint[2..129].
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          modulus = (byte[])(system.fpc_setlength_dynarr_generic(modulus, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, modulus, 0, mpintlen);
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getRSAPublicExponent();
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          pubExp = (byte[])(system.fpc_setlength_dynarr_generic(pubExp, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, pubExp, 0, mpintlen);
          if (!PublicOnly) {
            // private parts
            int offset = 0;
            // The RSA secret data is read in this fixed order: the private exponent, then p, then
            // q. Each read starts where the previous mpint ended.
            mpintlen = SBPGPUtils.mpIntSize(sec, 0, (sec != null) ? sec.length : 0) - 2;
            privExp = (byte[])(system.fpc_setlength_dynarr_generic(privExp, new byte[mpintlen], false, true));
            SBUtils.sbMove(sec, 2, privExp, 0, mpintlen);
            // Skip the value plus its 2-byte header. If the exponent has 256 value bytes, offset
            // becomes 258 and p's header begins there.
            offset = offset + (mpintlen + 2);
            // The length passed is what remains after offset, so mpIntSize only sees the unread
            // tail of the secret data.
            mpintlen = SBPGPUtils.mpIntSize(sec, offset, ((sec != null) ? sec.length : 0) - offset) - 2;
            p = (byte[])(system.fpc_setlength_dynarr_generic(p, new byte[mpintlen], false, true));
            SBUtils.sbMove(sec, offset + 2, p, 0, mpintlen);
            offset = offset + (mpintlen + 2);
            mpintlen = SBPGPUtils.mpIntSize(sec, offset, ((sec != null) ? sec.length : 0) - offset) - 2;
            q = (byte[])(system.fpc_setlength_dynarr_generic(q, new byte[mpintlen], false, true));
            SBUtils.sbMove(sec, offset + 2, q, 0, mpintlen);
            result = new TElRSAKeyMaterial();
            // A size of 0 with an empty blob makes the first encodePrivateKey call only report how
            // large the blob must be.
            TSBInteger.assign(0).fpcDeepCopy(blobSize);
            // first call only reports the needed blob size
            (((TElRSAKeyMaterial)(result))).encodePrivateKey(modulus, 0, (modulus != null) ? modulus.length : 0, pubExp, 0, (pubExp != null) ? pubExp.length : 0, privExp, 0, (privExp != null) ? privExp.length : 0, p, 0, (p != null) ? p.length : 0, q, 0, (q != null) ? q.length : 0, blob, 0, blobSize);
            // Allocate exactly the reported size so the second call can write the encoding.
            blob = (byte[])(system.fpc_setlength_dynarr_generic(blob, new byte[TSBInteger.assign(blobSize)], false, true));
            (((TElRSAKeyMaterial)(result))).encodePrivateKey(modulus, 0, (modulus != null) ? modulus.length : 0, pubExp, 0, (pubExp != null) ? pubExp.length : 0, privExp, 0, (privExp != null) ? privExp.length : 0, p, 0, (p != null) ? p.length : 0, q, 0, (q != null) ? q.length : 0, blob, 0, blobSize);
            // Trim the blob to the size the second call actually wrote before loading it.
            blob = (byte[])(system.fpc_setlength_dynarr_generic(blob, new byte[TSBInteger.assign(blobSize)], false, true));
            result.loadSecret(blob, 0, (blob != null) ? blob.length : 0);
          }
          else {
            result = new TElRSAKeyMaterial();
            (((TElRSAKeyMaterial)(result))).loadPublic(modulus, 0, (modulus != null) ? modulus.length : 0, pubExp, 0, (pubExp != null) ? pubExp.length : 0);
          }

          break;

        }
        // Both codes here read the same ElGamal prime, generator and public value. Only x comes
        // from the secret data.
        case 16:
        case 20: {
          // public part
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getElGamalPrime();
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          p = (byte[])(system.fpc_setlength_dynarr_generic(p, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, p, 0, mpintlen);
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getElGamalGroupGenerator();
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          g = (byte[])(system.fpc_setlength_dynarr_generic(g, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, g, 0, mpintlen);
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getElGamalPublicKeyValue();
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          y = (byte[])(system.fpc_setlength_dynarr_generic(y, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, y, 0, mpintlen);
          if (!PublicOnly) {
            // private part
            mpintlen = SBPGPUtils.mpIntSize(sec, 0, (sec != null) ? sec.length : 0) - 2;
            x = (byte[])(system.fpc_setlength_dynarr_generic(x, new byte[mpintlen], false, true));
            SBUtils.sbMove(sec, 2, x, 0, mpintlen);
            result = new TElElGamalKeyMaterial();
            (((TElElGamalKeyMaterial)(result))).loadSecret(p, 0, (p != null) ? p.length : 0, g, 0, (g != null) ? g.length : 0, y, 0, (y != null) ? y.length : 0, x, 0, (x != null) ? x.length : 0);
          }
          else {
            result = new TElElGamalKeyMaterial();
            (((TElElGamalKeyMaterial)(result))).loadPublic(p, 0, (p != null) ? p.length : 0, g, 0, (g != null) ? g.length : 0, y, 0, (y != null) ? y.length : 0);
          }

          break;

        }
        // p, q, g and y come from the public entity. The private value x is the first mpint in the
        // secret data.
        case 17: {
          // public part
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicPrime();
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          p = (byte[])(system.fpc_setlength_dynarr_generic(p, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, p, 0, mpintlen);
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicGroupOrder();
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          q = (byte[])(system.fpc_setlength_dynarr_generic(q, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, q, 0, mpintlen);
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicGroupGenerator();
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          g = (byte[])(system.fpc_setlength_dynarr_generic(g, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, g, 0, mpintlen);
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicKeyValue();
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          y = (byte[])(system.fpc_setlength_dynarr_generic(y, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, y, 0, mpintlen);
          if (!PublicOnly) {
            // private part
            mpintlen = SBPGPUtils.mpIntSize(sec, 0, (sec != null) ? sec.length : 0) - 2;
            x = (byte[])(system.fpc_setlength_dynarr_generic(x, new byte[mpintlen], false, true));
            SBUtils.sbMove(sec, 2, x, 0, mpintlen);
            result = new TElDSAKeyMaterial();
            // mpintlen is reused here as the blob size. It starts at 0 so the first
            // encodePrivateKey call only reports the size it needs.
            mpintlen = 0;
            // blob and its size are passed by reference; first call only reports the needed size
            byte[][] blobRef = new byte[1][]; system.fpc_initialize_array_dynarr(blobRef, 0);
            // The one-element arrays act as by-reference parameters. After each call the locals
            // are read back, because the callee may replace the blob or the size.
            blobRef[0] = blob;
            int[] sizeRef = new int[1];
            sizeRef[0] = mpintlen;
            (((TElDSAKeyMaterial)(result))).encodePrivateKey(p, 0, (p != null) ? p.length : 0, q, 0, (q != null) ? q.length : 0, g, 0, (g != null) ? g.length : 0, y, 0, (y != null) ? y.length : 0, x, 0, (x != null) ? x.length : 0, blobRef, 0, sizeRef);
            blob = blobRef[0];
            mpintlen = sizeRef[0];
            blob = (byte[])(system.fpc_setlength_dynarr_generic(blob, new byte[mpintlen], false, true));
            blobRef[0] = blob;
            sizeRef[0] = mpintlen;
            (((TElDSAKeyMaterial)(result))).encodePrivateKey(p, 0, (p != null) ? p.length : 0, q, 0, (q != null) ? q.length : 0, g, 0, (g != null) ? g.length : 0, y, 0, (y != null) ? y.length : 0, x, 0, (x != null) ? x.length : 0, blobRef, 0, sizeRef);
            blob = blobRef[0];
            mpintlen = sizeRef[0];
            // Trim to the size the second call produced, so that loadSecret sees only encoded
            // bytes.
            blob = (byte[])(system.fpc_setlength_dynarr_generic(blob, new byte[mpintlen], false, true));
            result.loadSecret(blob, 0, (blob != null) ? blob.length : 0);
          }
          else {
            result = new TElDSAKeyMaterial();
            (((TElDSAKeyMaterial)(result))).importPublicKey(p, 0, (p != null) ? p.length : 0, q, 0, (q != null) ? q.length : 0, g, 0, (g != null) ? g.length : 0, y, 0, (y != null) ? y.length : 0);
          }

          break;

        }
        case 18:
        case 19:
          // The material is created before parsing. The curve OID and public point Q are set on it
          // whether or not the private part is exported.
          result = new TElECKeyMaterial();

          (((TElECKeyMaterial)(result))).setCurveOID(((TElPGPPublicKeyEntity)(FKey)).getCurveOID());
          mpint = ((TElPGPPublicKeyEntity)(FKey)).getKeyMaterial(0);
          mpintlen = SBPGPUtils.mpIntSize(mpint, 0, (mpint != null) ? mpint.length : 0) - 2;
          q = (byte[])(system.fpc_setlength_dynarr_generic(q, new byte[mpintlen], false, true));
          SBUtils.sbMove(mpint, 2, q, 0, mpintlen);
          (((TElECKeyMaterial)(result))).setQ(q);
          if (!PublicOnly) {
            // The private scalar is the first mpint of the secret data. It is held in privExp so
            // the finally block releases it like the other buffers.
            mpintlen = SBPGPUtils.mpIntSize(sec, 0, (sec != null) ? sec.length : 0) - 2;
            privExp = (byte[])(system.fpc_setlength_dynarr_generic(privExp, new byte[mpintlen], false, true));
            SBUtils.sbMove(sec, 2, privExp, 0, mpintlen);
            (((TElECKeyMaterial)(result))).setD(privExp);
          }

          break;
        default:{
          // unsupported algorithm: no key material
          break;
        }
      }

    }
    finally{
      // This runs on every exit, including the early return. The holders let releaseArrays replace
      // each reference, and the locals are read back from them afterwards.
      byte[][] secHolder = new byte[1][]; system.fpc_initialize_array_dynarr(secHolder, 0); 
      secHolder[0] = sec;
      byte[][] blobHolder = new byte[1][]; system.fpc_initialize_array_dynarr(blobHolder, 0); 
      blobHolder[0] = blob;
      SBUtils.releaseArrays(secHolder, blobHolder);
      sec = secHolder[0];
      blob = blobHolder[0];
      byte[][] modulusHolder = new byte[1][]; system.fpc_initialize_array_dynarr(modulusHolder, 0); 
      modulusHolder[0] = modulus;
      byte[][] pubExpHolder = new byte[1][]; system.fpc_initialize_array_dynarr(pubExpHolder, 0); 
      pubExpHolder[0] = pubExp;
      byte[][] privExpHolder = new byte[1][]; system.fpc_initialize_array_dynarr(privExpHolder, 0); 
      privExpHolder[0] = privExp;
      byte[][] pHolder = new byte[1][]; system.fpc_initialize_array_dynarr(pHolder, 0); 
      pHolder[0] = p;
      byte[][] qHolder = new byte[1][]; system.fpc_initialize_array_dynarr(qHolder, 0); 
      qHolder[0] = q;
      byte[][] gHolder = new byte[1][]; system.fpc_initialize_array_dynarr(gHolder, 0); 
      gHolder[0] = g;
      byte[][] xHolder = new byte[1][]; system.fpc_initialize_array_dynarr(xHolder, 0); 
      xHolder[0] = x;
      byte[][] yHolder = new byte[1][]; system.fpc_initialize_array_dynarr(yHolder, 0); 
      yHolder[0] = y;
      SBUtils.releaseArrays(modulusHolder, pubExpHolder, privExpHolder, pHolder, qHolder, gHolder, xHolder, yHolder);
      modulus = modulusHolder[0];
      pubExp = pubExpHolder[0];
      privExp = privExpHolder[0];
      p = pHolder[0];
      q = qHolder[0];
      g = gHolder[0];
      x = xHolder[0];
      y = yHolder[0];
    }
    return result;
  }

}
