/*
 * Static helpers that write and read the "color", "font" and "align" child elements. The writers
 * emit nothing for a null color or font and for fully centered alignment; the readers rebuild
 * values from the attributes.
 */
package app.layout.xml;

import app.collect.immutable.ParseUtil;
import app.draw.Color2;
import app.draw.Font;
import app.text.TextAlignment;
import app.xml.XmlUtil;
import app.xml.XmlWriter;

import java.util.EnumSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Read and write the style elements (color, font, align) that are nested in other elements.
 */
public class StyleXml {

  public static void writeColor(XmlWriter out, Color2 c) {
    if (c != null) {
      // Translucent colors keep their alpha and are written as eight hex digits; opaque ones use
      // toHexString, which does not pad, so fewer than six digits can appear.
      final int n = c.isTranslucent() ? c.getArgb() : c.getRgb();
      out.startTag("color");
      out.attribute("value", "#" + (c.isTranslucent() ? String.format("%08x", n) : Integer.toHexString(n)));
      out.closeEmptyTag();
    }
  }

  public static void writeFont(XmlWriter out, Font f) {
    if (f != null) {
      out.startTag("font");
      out.attribute("name", f.getName());
      out.attributeInt("size", f.getSize());
      if (f.isBold()) {
        out.attributeBoolean("bold", true);
      }
      if (f.isItalic()) {
        out.attributeBoolean("italic", true);
      }
      out.closeEmptyTag();
    }
  }

  public static void writeAlign(XmlWriter out, TextAlignment horizontal, TextAlignment vertical) {
    // An element is written only if some axis is off center, and only the off-center axes get an
    // attribute.
    if (!horizontal.isCenter() || !vertical.isCenter()) {
      out.startTag("align");
      if (!horizontal.isCenter()) {
        out.attribute("horizontal", XmlUtil.enumToLowerName(horizontal));
      }
      if (!vertical.isCenter()) {
        out.attribute("vertical", XmlUtil.enumToLowerName(vertical));
      }
      out.closeEmptyTag();
    }
  }

  public static Color2 readColor(String parent, Attributes attr) throws SAXException {
    var value = XmlUtil.requiredStringAttribute(parent, attr, "value");
    int c;
    if (value.startsWith("#")) {
      String hexColor = value.substring(1);
      // Unparseable hex yields -1.
      c = ParseUtil.parseHexInt(hexColor, -1);
      // Only more than six hex digits keep alpha, so "#40ff0000" goes through fromRaw while
      // "#ff0000" or a shorter unpadded value is opaque.
      if (hexColor.length() > 6)
        return Color2.fromRaw(c);
    } else {
      // Without "#" the value is read as decimal, with -1 on failure.
      c = ParseUtil.parseInt(value, -1);
    }
    return Color2.opaqueRgb(c);
  }

  public static app.draw.Font readFont(String parent, Attributes attr) throws SAXException {
    var name = XmlUtil.requiredStringAttribute(parent, attr, "name");
    // Size defaults to 12, and bold and italic default to false, matching writeFont, which writes
    // them only when true.
    var size = XmlUtil.intAttribute(parent, attr, "size", 12);
    var styles = EnumSet.<Font.FontStyle>noneOf(Font.FontStyle.class);
    if (XmlUtil.optionalBoolean(parent, attr, "bold", false))
      styles.add(Font.FontStyle.BOLD);
    if (XmlUtil.optionalBoolean(parent, attr, "italic", false))
      styles.add(Font.FontStyle.ITALIC);
    return Font.createWithStyles(name, size, styles);
  }
}
