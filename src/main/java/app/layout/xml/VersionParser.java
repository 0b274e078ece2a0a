package app.layout.xml;

import app.archive.ProjectFile;
import app.archive.Version;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Read just the version attribute of the root {@code train-control} element of a file.
 */
public final class VersionParser extends DefaultHandler {
  private static final Logger log = Logger.getLogger(VersionParser.class.getName());
  private Version version;

  /**
   * Get the version of the specified file.
   *
   * @param file the file to read
   * @return the version, or {@code null} if none was read
   */
  public static Version readVersion(ProjectFile file) {
    var parser = new VersionParser();
    try(var reader = file.openReader(1024)) {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      // External entities are not needed to read the version.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser saxParser = factory.newSAXParser();
      XMLReader xmlReader = saxParser.getXMLReader();

      xmlReader.setContentHandler(parser);
      xmlReader.parse(reader.toInputSource());
    } catch (SkipRestException e) {
      if (log.isLoggable(Level.CONFIG)) {
        log.config("File version of " + file.getFullPath() + " is " + parser.getVersion());
      }
    } catch (Exception e) {
      log.warning("Exception in retrieving version of file: " + file.getFullPath());
      e.printStackTrace();
    }
    return parser.getVersion();
  }

  private VersionParser() {
  }

  public Version getVersion() {
    return version;
  }

  public void startDocument() {
    version = null;
  }

  @Override
  public void startElement(String namespace, String localName, String qName,
      Attributes attributes) throws SkipRestException {
    if ("train-control".equals(qName)) {
      String version = attributes.getValue("version");
      if (version != null)
        this.version = Version.parse(version);
    }
    // Only the first element is needed; stop parsing here.
    throw new SkipRestException();
  }

  static class SkipRestException extends SAXException {
    public SkipRestException() {
      super("Skip rest of file");
    }
  }
}
