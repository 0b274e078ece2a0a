/*
 * Holds the shared UTF-16 charset for encoding text.
 */
package app.io2;

import java.nio.charset.Charset;

public class TextEncodings {

  public static final Charset CHARSET = Charset.forName("UTF-16");

}
