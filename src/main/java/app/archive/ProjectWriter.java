/*
 * Writes a project's content to a plain stream or, when given a ZipOutputStream, into the project
 * entry opened by openWriter, then appends the images. writeChars puts the project text out as
 * UTF-8. writeProject must follow it, since it closes that entry and adds images/index.txt plus
 * one images/N.jpg per image. The index line at position N names the image stored in N.jpg, which
 * ProjectReader relies on when pre-loading.
 */
package app.archive;

import app.cache.ImageCodec;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;
import app.io.PathName;
import app.layout.model2.ImageFile;
import app.layout.model2.LayoutEditor;
import app.layout.model2.RouteLink;
import app.layout.model2.TrackPiece2;
import app.layout.model2.Train;
import app.layout.model2.Workspace;
import app.text.TextEncoding;

import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a project file.
 * Take care of zip archive and zip entries.
 */
public final class ProjectWriter implements Closeable {

  private final OutputStream out;
  private final ZipOutputStream zip;

  public ProjectWriter(OutputStream stream) {
    this.out = stream;
    // A null zip marks a plain project file, for which writeProject writes no images.
    this.zip = (stream instanceof ZipOutputStream) ? (ZipOutputStream) stream : null;
  }

  /**
   * Collects images from workspace.
   *
   * @return immutable list of images
   */
  private static ImmutableList<ImageFile> collectImages(Workspace w) {
    LayoutEditor model = w.getTool();
    // Keyed by path name, so an image used by several objects is written once; trains, settings,
    // status pieces and then name-only images are visited in that order.
    Map<PathName, ImageFile> images = MapFactory.newOrderedMap();
    // trains
    Iterator<Train> trains = model.getRegistry().iterator();
    while (trains.hasNext()) {
      Train t = trains.next();
      ImageFile image = t.getImage();
      if (!image.isBlank()) {
        images.put(image.getFile(), image);
      }
    }
    // settings
    Iterator<RouteLink> links = model.getSettings().iterator();
    while (links.hasNext()) {
      RouteLink line = links.next();
      ImageFile image = line.getImage();
      if (!image.isBlank()) {
        images.put(image.getFile(), image);
      }
    }
    // status
    Iterator<TrackPiece2> tracks = model.getStatus().iterator();
    while (tracks.hasNext()) {
      TrackPiece2 track = tracks.next();
      ImageFile image = track.getImage();
      if (!image.isBlank()) {
        images.put(image.getFile(), image);
      }
    }
    // images known only by name
    for (PathName name : w.getModel().getPathNames()) {
      // Name-only paths are added only when the codec can load them.
      Object image = ImageCodec.load(name.getName());
      if (image != null) {
        images.put(name, ImageFile.ofImage(name, image));
      }
    }
    ImmutableList<ImageFile> copy = ImmutableList.copyOfMapValues(images);
    return copy;
  }

  private void writeImages(ImmutableList<ImageFile> images) throws IOException {
    ImageCodec<?> codec = ImageCodec.getInstance();
    int i = 0;
    for (ImageFile image : images) {
      String name = i + ".jpg";
      ZipEntry entry = new ZipEntry("images/" + name);
      try {
        zip.putNextEntry(entry);
        codec.encode(zip, image.getImage());
      } finally {
        zip.closeEntry();
      }
      i++;
    }
  }

  private void writeImageIndex(ImmutableList<ImageFile> images) throws IOException {

    Charset charset = TextEncoding.UTF8.getCharset();
    // The writer is flushed but not closed, since closing it would close the zip stream itself.
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(zip, charset), 1024);
    ZipEntry entry = new ZipEntry("images/index.txt");
    zip.putNextEntry(entry);
    int i = 0;
    try {
      for (ImageFile image : images) {
        PathName name = image.getFile();
        // Numbering starts at 0 and advances like writeImages, so index line N names images/N.jpg.
        String imgName = i + ".jpg"; // match below
        writer.write(name.getName());
        writer.write('\t');
        writer.write(imgName);
        writer.newLine();
        i++;
      }
      writer.flush();
    } finally {
      zip.closeEntry();
    }
  }

  public int writeProject(Workspace w) throws IOException {
    if (zip == null) {
      return -1;
    }
    // Ends the project entry opened by openWriter; the images then go into entries of their own.
    zip.closeEntry(); // end of the project entry
    // 1. collect images to write
    ImmutableList<ImageFile> images = collectImages(w);
    // 2. write index file
    writeImageIndex(images);
    // 3. write images
    writeImages(images);
    return images.size();
  }

  @Override
  public void close() throws IOException {
    out.close();
  }

  public void writeChars(CharArrayWriter charArray) throws IOException {
    Charset encoding = TextEncoding.UTF8.getCharset();
    // Flushed but not closed, which leaves out open for writeProject to add entries.
    Writer writer = new OutputStreamWriter(out, encoding);
    charArray.writeTo(writer);
    writer.flush();
  }

}
