package app.io2;

import java.nio.charset.Charset;

public class TextEncodings {

  public static final Charset UTF16 = Charset.forName("UTF-16");

}
