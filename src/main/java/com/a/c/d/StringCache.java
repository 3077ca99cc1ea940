/*
 * Returns a String for a char range, handing back the instance stored in one of 512 slots when its
 * characters match. Otherwise it builds a new String that replaces that slot's entry.
 */
package com.a.c.d;

// Small hash-indexed cache that reuses String instances for equal char ranges.
final class StringCache {
   private final String[] slot = new String[512];

   public String cachedString(char[] chars, int offset, int length) {
      int index = 0;
      int code = 0;

      for(int i = offset; i < offset + length; ++i) {
         code = 31 * code + chars[i];
      }

      code ^= code >>> 20 ^ code >>> 12;
      int hash = code ^ (code >>> 7 ^ code >>> 4);
      // Masking with length - 1 picks a slot in 0..511, because the table size is a power of two.
      code = hash & this.slot.length - 1;
      String res = this.slot[code];
      if (res == null || res.length() != length) {
         res = new String(chars, offset, length);
         this.slot[code] = res;
         return res;
      }

      do {
         if (index >= length) {
            return res;
         }
      } while(res.charAt(index) == chars[offset + index++]);

      res = new String(chars, offset, length);
      this.slot[code] = res;
      return res;
   }
}
