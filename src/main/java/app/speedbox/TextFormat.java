/*
 * Builds the text sent to the speed box: a language name chosen once at class load, and
 * measurement strings in ASCII. formatMeasurement zero-pads values below 10, appends an arrow,
 * then the unit with common accented Latin letters and the Greek mu spelled in ASCII.
 */
package app.speedbox;

import app.collect.immutable.Messages;

public class TextFormat
  {
  public static final String language;

  static
    {
    // German when the translated website string contains /de, otherwise English.
    language = (Messages.translate("application.website").contains("/de")) ? "German" : "English";
    }

  //---------------------------------------------------------------------------

  public TextFormat()
    {
    }

  //---------------------------------------------------------------------------

  public static String formatMeasurement(int value, String unit)
    {
    final int max = unit.length();

    StringBuilder buffer = new StringBuilder();

    // Only one zero is added: 5 becomes 05, while 42 stays 42.
    if (value < 10)
      {
      buffer.append("0");
      }

    buffer.append(value);
    buffer.append("->");

    // Normalize non-ASCII characters of the unit
    for (int cx = 0; cx < max; cx++)
      {
      char value2 = unit.charAt(cx);

      if (value2 < 128) // ASCII
        {
        buffer.append(value2);
        continue;
        }

      // Umlauts become two letters and the sharp s becomes ss; the other listed letters lose their
      // accent, and unlisted non-ASCII characters are kept, so formatMeasurement(42, "Stück")
      // gives 42->Stueck.
      switch (value2)
        {
        case '\u00c4':
          buffer.append("Ae");
          break;
        case '\u00e4':
          buffer.append("ae");
          break;
        case '\u00c6':
          buffer.append("AE");
          break;
        case '\u00e6':
          buffer.append("ae");
          break;

        case '\u00d6':
          buffer.append("Oe");
          break;
        case '\u00f6':
          buffer.append("oe");
          break;
        case '\u00dc':
          buffer.append("Ue");
          break;
        case '\u00fc':
          buffer.append("ue");
          break;

        case '\u00c7':
          buffer.append("C");
          break;
        case '\u00e7':
          buffer.append("c");
          break;
        case '\u00d1':
          buffer.append("N");
          break;
        case '\u00f1':
          buffer.append("n");
          break;
        case '\u00df':
          buffer.append("ss");
          break;
        case '\u00eb':
          buffer.append("e");
          break;
        case '\u00ef':
          buffer.append("i");
          break;
        case '\u03bc':
          buffer.append("u"); // Greek small letter mu
          break;

        default:
          buffer.append(value2);
          break;
        }
      }

    return buffer.toString();
    }
  }
