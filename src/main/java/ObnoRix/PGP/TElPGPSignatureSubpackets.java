/*
 * Keeps an owning list of signature subpackets and finds, counts or removes them by type code,
 * using an occurrence index to pick among repeated types. Type bytes are compared as unsigned
 * values, and null slots are skipped by every lookup. Removal and clear free each subpacket before
 * dropping it from the base list.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;

import java.util.Collection;

public class TElPGPSignatureSubpackets extends ArrayList {
 /**
  * Clearing here frees any subpackets still held when the collection is finalized.
  */
 public void finalize() {
  clear();
 }

 public final TElPGPSignatureSubpacket getSubpacket(byte subpacketType, int startFrom)
 {
  TElPGPSignatureSubpacket result = null;
  int i = 0;
  int j = 0;
  // Masking stops type codes above 127 from comparing as negative, e.g. 0x80 becomes 128.
  short st = (short)(subpacketType & 0xFF);
  result = null;
  j = startFrom;
  // The counter starts one below zero and is bumped before use, so indices run from 0 to count
  // minus 1.
  for(int stop = super.getCount() - 1, i$1 = 0, i$2 = i$1 - 1; stop > i$2;) {
   i$2++;
   i = i$2;
   if(((getItem(i) != null) && ((short)(((TElPGPSignatureSubpacket)getItem(i)).getSubpacketType() & 0xFF) == st)))
   {
    // j counts down matching entries: startFrom 1 skips the first match and returns the second; a
    // negative startFrom never reaches zero, so null is returned.
    if(j == 0)
    {
     result = (TElPGPSignatureSubpacket)getItem(i);
     return result;
    }
    else
    {
     j--;
    }
   }
  }
  result = null;
  return result;
 }

 public final int getSubpacketCount(byte subpacketType)
 {
  int result = 0;
  int i = 0;
  short st = (short)(subpacketType & 0xFF);
  result = 0;
  for(int stop = super.getCount() - 1, i$1 = 0, i$2 = i$1 - 1; stop > i$2;) {
   i$2++;
   i = i$2;
   if(((getItem(i) != null) && ((short)(((TElPGPSignatureSubpacket)getItem(i)).getSubpacketType() & 0xFF) == st)))
   {
    result++;
   }
  }
  return result;
 }

 public int add(TElPGPSignatureSubpacket item)
 {
  int result = 0;
  result = super.add(item);
  return result;
 }

 public final boolean removeSubpacket(byte subpacketType, int startIndex)
 {
  boolean result = false;
  int i = 0;
  int j = 0;
  short st = (short)(subpacketType & 0xFF);
  result = false;
  j = startIndex;
  for(int stop = super.getCount() - 1, i$1 = 0, i$2 = i$1 - 1; stop > i$2;) {
   i$2++;
   i = i$2;
   if(((getItem(i) != null) && ((short)(((TElPGPSignatureSubpacket)getItem(i)).getSubpacketType() & 0xFF) == st)))
   {
    // Unlike getSubpacket, a zero or negative startIndex removes the first match.
    if(j <= 0)
    {
     result = removeSubpacketByIndex(i);
     return result;
    }
    else
    {
     j--;
    }
   }
  }
  return result;
 }

 public final boolean removeSubpacketByIndex(int index)
 {
  boolean result = false;
  result = false;
  if(((index >= 0) && (super.getCount() > index)))
  {
   // A null slot at a valid index is left in place and reported as false.
   if(getItem(index) != null)
   {
    ((TElPGPSignatureSubpacket)getItem(index)).Free();
    super.removeAt(index);
    result = true;
   }
  }
  return result;
 }

 /**
  * Every non-null slot is freed before the base clear; null slots are skipped.
  */
 public void clear()
 {
  for(int stop = super.getCount() - 1, i$1 = 0, i$2 = i$1 - 1; stop > i$2;)
   if(getItem(++i$2) != null)
    ((TElPGPSignatureSubpacket)getItem(i$2)).Free();
  super.clear();
 }

 public TElPGPSignatureSubpackets() {
  super();
 }

 public TElPGPSignatureSubpackets(int elementType) {
  super(elementType);
 }

 public TElPGPSignatureSubpackets(Collection collection) {
  super(collection);
 }

 public static void fpc_init_typed_consts_helper()
 {
 }

 static
 {
  fpc_init_typed_consts_helper();
 }
}
