/*
 * Wraps the input stream of a project, plus the zip archive it came from when there is one.
 * toInputSource hands the stream to an XML parser. countImages reads the archive's
 * images/index.txt and pre-decodes each listed image through the shared ImageCodec. close releases
 * the stream first, then the archive.
 */
package app.archive;

import app.cache.ImageCodec;
import app.collect.immutable.ListDeque;
import app.text.TextEncoding;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xml.sax.InputSource;

/**
 * Reads a project file.
 * Take care of zip archive and zip entries.
 */
public final class ProjectReader implements Closeable {

  private static final Logger LOG = Logger.getLogger(ProjectReader.class.getName());
  private final InputStream stream;
  private final ZipFile zipFile;

  public ProjectReader(InputStream stream, ZipFile file) {
    this.stream = stream;
    this.zipFile = file;
  }

  /**
   * Returns null when there is no archive or the entry is absent, so plain files behave as
   * archives with no images.
   */
  private InputStream openEntry(String entryName) throws IOException {
    if (zipFile != null) {
      ZipEntry entry = zipFile.getEntry(entryName);
      if (entry != null) {
        return zipFile.getInputStream(entry);
      }
    }
    return null;
  }

  private void preloadImages(List<String> index) {
    ImageCodec<?> codec = ImageCodec.getInstance();
    int i = 0;
    for (String name : index) {
      int offset = name.indexOf('\t');
      String fileName;
      // Index lines are name<TAB>file; a line without a tab is taken whole as the name, and its
      // file comes from its position, e.g. position 3 counting from 0 reads images/3.jpg.
      if (offset < 0) {
        fileName = i + ".jpg";
      } else {
        fileName = name.substring(offset + 1);
        name = name.substring(0, offset);
      }
      try (InputStream imageStream = openEntry("images/" + fileName)) {
        codec.decodeStream(imageStream, name);
      } catch (IOException e) {
        // A failing image is logged and skipped; the counter still advances so later positions
        // stay aligned.
        LOG.warning("Could not pre-read image " + fileName + ", " + e.getMessage());
      }
      i++;
    }
  }

  private List<String> readImageIndex() throws IOException {
    // read index
    InputStream indexStream = openEntry("images/index.txt");
    // Null tells countImages there is no index, which it reports as -1.
    if (indexStream == null) {
      return null;
    }
    ListDeque<String> index = ListDeque.empty();
    Charset encoding = TextEncoding.UTF8.getCharset();
    BufferedReader reader = new BufferedReader(new InputStreamReader(indexStream, encoding), 1024);
    String name;
    while ((name = reader.readLine()) != null) {
      index.add(name);
    }
    indexStream.close();
    return index;
  }

  @Override
  public void close() throws IOException {
    stream.close();
    if (zipFile != null) {
      zipFile.close();
    }
  }

  public InputSource toInputSource() {
    return new InputSource(stream);
  }

  /**
   * Preloads images from a project file.
   *
   * @return number of images pre-loaded, or -1 if there is no image index.
   */
  public int countImages() throws IOException {
    List<String> index = readImageIndex();
    if (index == null) {
      return -1; // no images
    }
    preloadImages(index);
    return index.size();
  }

}
