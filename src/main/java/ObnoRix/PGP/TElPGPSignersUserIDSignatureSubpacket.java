/*
 * Carries one user ID string as a signature subpacket, converting it to and from UTF-8 bytes when
 * the base subpacket code loads or saves the body. saveToBuffer reports the needed length when the
 * caller's buffer is too small. assign copies only between instances of this class. create builds
 * instances through a reflective factory bound to a class reference.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPSignersUserIDSignatureSubpacket extends TElPGPSignatureSubpacket
{

 String FUserID = "";

 byte getPacketType()
 {
  byte result = 0;
  // This is the type code that the subpacket reports to the base class.
  result = 28;
  return result;
 }

 protected void loadFromBuffer(byte[] buffer, int size)
 {
  // The whole buffer is decoded and size is not consulted, so any bytes past the body would be
  // decoded too.
  FUserID = SBStrUtils.utf8ToStr(buffer);
 }

 protected void saveToBuffer(byte [][]buffer, int []size)
 {
  byte [] IDBuf = new byte[0];
  int IDSize = 0;
  try {
   IDBuf = SBStrUtils.strToUTF8(FUserID);
   IDSize = (IDBuf == null) ? 0 : IDBuf.length;

   // Copies only when the caller's buffer is non-empty and large enough; otherwise it only reports
   // the needed length. For example, user ID "abc" with size 2 sets size to 3 and copies nothing,
   // so the caller can allocate and call again.
   if(((((buffer[0] == null) ? 0 : buffer[0].length) != 0) && (size[0] >= IDSize))) {
    SBUtils.sbMove(IDBuf, 0, buffer[0], 0, IDSize);
    size[0] = IDSize;
   } else {
    size[0] = IDSize;
   }
  }
  finally {
   byte[] buf[] = new byte[1][];
   system.fpc_initialize_array_dynarr(buf, 0);
   // The temporary UTF-8 array goes to releaseArray whether or not the copy ran.
   buf[0] = IDBuf;
   SBUtils.releaseArray(buf);
   IDBuf = buf[0];
  }
 }

 public void Destroy()
 {
  String data[] = new String[1];
  system.fpc_initialize_array_unicodestring(data, 0);
  data[0] = FUserID;
  SBUtils.releaseString(data);
  FUserID = data[0];
  super.Destroy();
 }

 public void assign(TObject source)
 {
  // The base assign runs before the type check, so for a wrong source type the base state is
  // already copied when the exception is thrown.
  super.assign(source);
  if(source instanceof TElPGPSignersUserIDSignatureSubpacket)
  {
   FUserID = SBStrUtils.copy(((TElPGPSignersUserIDSignatureSubpacket)source).FUserID);
  }
  else
  {
   throw new EElPGPInvalidTypeCastException("Invalid type cast");

  }
 }

 public void assignTo(TObject dest)
 {
  if(dest instanceof TElPGPSignersUserIDSignatureSubpacket)
  {
   (((TElPGPSignersUserIDSignatureSubpacket)dest)).assign(this);
  }
  else
  {
   throw new EElPGPInvalidTypeCastException("Invalid type cast");

  }
 }

 public String getUserID()
 {
  String result = "";
  result = FUserID;
  return result;
 }

 public void setUserID(String value)
 {
  FUserID = value;
 }

 private static final class ClassMethodProc extends FpcBaseProcVarType {
  public ClassMethodProc(Object obj, String methodName, Class paramTypes[]) {
   super(obj, methodName, paramTypes);
  }

  public ClassMethodProc(TMethod m) {
   super(m);
  }
  public ClassMethodProc() {
   super();
  }
public final TElPGPSignersUserIDSignatureSubpacket invoke() {
   TElPGPSignersUserIDSignatureSubpacket result = null;
   Object args[] = new Object[] {};
   result = (TElPGPSignersUserIDSignatureSubpacket)invokeObjectFunc(args);
   return result;
  }
 }

 public static TElPGPSignersUserIDSignatureSubpacket create__fpcvirtualclassmethod__(Class classRef)
 {
  TElPGPSignersUserIDSignatureSubpacket result = null;
  result = new TElPGPSignersUserIDSignatureSubpacket();
  return result;
 }

 // Resolves the factory by name on the given class reference and invokes it reflectively
 public static TElPGPSignersUserIDSignatureSubpacket create(Class classRef)
 {
  TElPGPSignersUserIDSignatureSubpacket result = null;
  ClassMethodProc pr = (ObnoRix.PGP.TElPGPSignersUserIDSignatureSubpacket.ClassMethodProc) new ClassMethodProc(classRef, "create__fpcvirtualclassmethod__", new Class[]{
   java.lang.Class.class
  });
  ClassMethodProc tmp = (ObnoRix.PGP.TElPGPSignersUserIDSignatureSubpacket.ClassMethodProc) new ClassMethodProc();
  // The proc bound to the static factory is deep-copied into tmp, which is then invoked; the
  // factory ignores classRef and always constructs this class.
  pr.fpcDeepCopy(tmp);
  result = tmp.invoke();
  return result;
 }

 public static void fpc_init_typed_consts_helper()
 {
 }

 static
 {
  fpc_init_typed_consts_helper();
 }
}
