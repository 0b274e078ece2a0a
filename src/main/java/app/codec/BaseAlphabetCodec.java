/*
 * Maps text characters to byte codes by their index in a fixed alphabet, and maps codes back to
 * characters. The constructor builds a 256-entry table so characters below 256 are found with one
 * lookup, while other characters fall back to a scan of the alphabet. Both encode and decode rely
 * on a code being the alphabet index cast to a byte.
 */
package app.codec;

import app.collect.immutable.ByteCodec;

public abstract class BaseAlphabetCodec {

   private final char[] alphabet;
   private final byte[] decodeTable;
   private final String name;
 
   protected BaseAlphabetCodec(String name, char...alphabet) {
      this.name = name;
      this.alphabet = alphabet;
      // only fill in the first alphabet character found for each table entry
      this.decodeTable = new byte[256]; // 0 is empty table entry
      for (int i = 0; i < alphabet.length; i++) {
         if (alphabet[i] < 256) {
            if (this.decodeTable[alphabet[i]] == 0) {
               this.decodeTable[alphabet[i]] = (byte)i;
            }
         }
      }
   }   

   public int encode(String text, byte[] buffer, int start, int n, byte pad) {
      // Writes at most n bytes starting at buffer[start] and returns the count written; for text
      // "ABC" and n 5, three bytes are written and 3 is returned.
      n = Math.min(text.length(), n);
      for (int i = 0; i < n; i++) {
         byte code = codeOf(text.charAt(i));
         // A code of 0 stands both for alphabet[0] and for a character that is not in the
         // alphabet, so both are written as pad.
         buffer[i + start] = (code != 0) ? code : pad;
      }
      return n;
   }

   public byte codeOf(char value) {
      if (value < 256) {
      // simple table lookup for characters below 256
         return this.decodeTable[value];
      }
      // linear scan for all other characters
      for (int i = 0; i < this.alphabet.length; i++) {
         if (this.alphabet[i] == value) {
            return (byte)i;
         }
      }
      return 0;
   }
   
   public String decode(byte[] buffer, int index, int n) {
      char[] chars = new char[n];
      for (int i = 0; i < n; i++) {
         // Masking undoes the signed byte cast, so a stored -1 reads as index 255 and gives '?'
         // unless the alphabet has more than 255 entries.
         int code = (buffer[index + i] & 255);
         chars[i] = (code < this.alphabet.length) ? 
               this.alphabet[code] : '?';
      }
      return new String(chars);
   }

   @Override
   public String toString() {
      int n = this.alphabet.length;
      StringBuilder sb = new StringBuilder(n * 12);
      sb.append(this.name);
      for (int i = 0; i < n; i++) {
         char c = this.alphabet[i];
         sb.append('\n');
         sb.append(i);
         sb.append("=\\u");
         ByteCodec.appendHexLong(sb, c, 2);
         if (c >= 32) {
            sb.append(", ");
            sb.append(c);
         }
      }
      return sb.toString();     
   }

}
