/*
 * Read-only XML element holding its name, flat attribute name/value pairs, text and child list,
 * with lookups and serialization. writeTo walks the tree recursively through an XmlWriter.
 * appendTo, toIndentedString and toString all route through a StringXmlWriter over a
 * StringBuilder. The text field is dereferenced without a null check, so it must be non-null.
 */
package app.xml;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ParseUtil;

/**
 * XML document node
 */
public final class XmlNode {

   private final String name;
   private final String[] attributePairs;
   private final String text;
   private final ImmutableList<XmlNode> children;

   XmlNode(String name, String[] attributePairs, String text,
         ImmutableList<XmlNode> children) {
      this.name = name;
      this.attributePairs = attributePairs;
      this.text = text;
      this.children = children;
   }

   public void appendTo(StringBuilder builder) {
      StringXmlWriter writer = new StringXmlWriter(builder);
      writeTo(writer);
   }

   public void writeTo(XmlWriter writer) {
      writer.startTag(this.name);
      for (int i = 0; i < this.attributePairs.length; i += 2) {
         writer.attribute(this.attributePairs[i], this.attributePairs[i + 1]);
      }
      int n = this.children.size();
      int z = this.text.length();
      // An element with no children and empty text is written as an empty tag. Otherwise all
      // children are written first and the text after them, so text that sat between children does
      // not keep its place.
      if ((n == 0) && (z == 0)) {
         writer.closeEmptyTag();
      } else {
         writer.closeStartTag();
         if (n > 0) {
            for (XmlNode child : this.children) {
               child.writeTo(writer);
            }
         }
         if (z > 0) {
            writer.text(this.text);
         }
         writer.endTag(this.name);
      }
   }

   /**
    * Compares direct children only and returns the first whose name matches, or null.
    */
   public XmlNode findChild(String name) {
      for (XmlNode child : this.children) {
         if (name.equals(child.getName())) {
            return child;
         }
      }
      return null;
   }

   public int getIntAttribute(String name, int defaultValue) {
      String s = findAttribute(name);
      return (s != null) ? ParseUtil.parseInt(s, defaultValue) : defaultValue;
   }

   /**
    * Scans the name slots at even indexes; the first match wins, and null means the attribute is
    * absent.
    */
   public String findAttribute(String name) {
      for (int i = 0; i < this.attributePairs.length; i += 2) {
         if (name.equals(this.attributePairs[i])) {
            return this.attributePairs[i + 1];
         }
      }
      return null;
   }

   public String getAttributeOrDefault(String name, String defaultValue) {
      String s = findAttribute(name);
      return (s != null) ? s : defaultValue;
   }

   public boolean getBooleanAttribute(String name, boolean defaultValue) {
      String s = findAttribute(name);
      return (s != null) ? ParseUtil.parseBoolean(s, defaultValue)
            : defaultValue;
   }

   public ImmutableList<XmlNode> getChildren() {
      return this.children;
   }

   public String getName() {
      return this.name;
   }

   public int getTextAsInt(int defaultValue) {
      return (this.text.length() > 0) ? ParseUtil.parseInt(this.text,
            defaultValue) : defaultValue;
   }

   public String getText() {
      return this.text;
   }

   public String toIndentedString(String prefix) {
      // The capacity is a size guess: prefix "Xml Node: " with 3 children gives 10 + 32 + 96 = 138
      // chars.
      int capacity = prefix.length() + 32 + this.children.size() * 32;
      StringBuilder builder = new StringBuilder(capacity);
      appendTo(builder);
      return builder.toString();
   }

   @Override
   public String toString() {
      return toIndentedString("Xml Node: ");
   }

}
