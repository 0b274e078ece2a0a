package app.codec;

/**
 * The alphabet codecs for the text that devices show on their displays.
 */
public final class Codecs {

   /**
    * ISO 8859-1: the code of each character is its char value, so every character below 256
    * encodes as itself and all others as the pad byte.
    */
   private static final BaseAlphabetCodec LATIN_1 = new BaseAlphabetCodec("ISO-8859-1", latin1()) {
   };

   private Codecs() {
   }

   private static char[] latin1() {
      char[] alphabet = new char[256];
      for (int i = 0; i < alphabet.length; i++) {
         alphabet[i] = (char) i;
      }
      return alphabet;
   }

   /**
    * The codec that device messages use unless a device names another: ISO 8859-1.
    */
   public static BaseAlphabetCodec defaultCodec() {
      return LATIN_1;
   }
}
