/*
 * Android image codec that loads bundled icons in a size chosen from the screen density, and
 * decodes or encodes bitmaps for the shared ImageCodec. init must run first: it builds the
 * instance from a Context and installs it with setInstance. After that, getIcon casts the shared
 * instance back to this class. Icons are looked up as classpath resources under a size folder, and
 * other names as files.
 */
package app.icons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import app.cache.ImageCodec;
import app.cache.SizeLimit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.logging.Logger;

/**
 * Loads icons of different sizes from classpath.
 */
public final class DensityIconLoader extends ImageCodec<Bitmap> {

  static final Logger LOG2 = Logger.getLogger(DensityIconLoader.class.getName());

  private final Resources resources;
  private final String iconPath;

  private DensityIconLoader(Context context) {
    this.resources = context.getResources();
    // For example, a high-density screen gives !/images/functions/48/; the leading "!/" tells load
    // to read a classpath resource.
    this.iconPath = "!/images/functions/" + densityBucket() + "/";
  }

  private static DensityIconLoader current() {
    return (DensityIconLoader) getInstance();
  }

  public static Bitmap getIcon(String name) {
    return current().loadIcon(name);
  }

  private Bitmap loadIcon(String name) {
    return get(iconPath + name + ".png", SizeLimit.NO_LIMIT);
  }

  /**
   * Maps the exact density constant to an icon size: low 16, medium and TV 24, high, extra-high
   * and 400 dpi 48, the two largest 72; any other value, including in-between densities, gets 32.
   */
  private int densityBucket() {
    int dpi = resources.getDisplayMetrics().densityDpi;
    if (dpi == DisplayMetrics.DENSITY_LOW) {
      return 16;
    }
    if (dpi == DisplayMetrics.DENSITY_MEDIUM) {
      return 24;
    }
    if (dpi == DisplayMetrics.DENSITY_TV) {
      return 24;
    }
    if (dpi == DisplayMetrics.DENSITY_HIGH) {
      return 48;
    }
    if (dpi == DisplayMetrics.DENSITY_XHIGH) {
      return 48;
    }
    if (dpi == DisplayMetrics.DENSITY_400) {
      return 48;
    }
    if (dpi == DisplayMetrics.DENSITY_XXHIGH) {
      return 72;
    }
    if (dpi == DisplayMetrics.DENSITY_XXXHIGH) {
      return 72;
    }
    return 32;
  }

  public static void init(Context context) {
    setInstance(new DensityIconLoader(context));
  }

  private String compressBitmap(OutputStream stream, Bitmap bmp) {
    String formatName = "png";
    // Bitmaps with alpha are written as lossless PNG and opaque ones as JPEG at quality 90; the
    // returned name says which.
    if (bmp.hasAlpha()) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
    } else {
      formatName = "jpg";
      bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
    }
    return formatName;
  }

  @Override
  public String encode(OutputStream stream, Object image) {
    if (image instanceof Bitmap) {
      Bitmap bmp = (Bitmap) image;
      return compressBitmap(stream, bmp);
    }
    // Anything that is not a Bitmap is not written and yields null.
    return null;
  }

  /**
   * Loads a bitmap image.
   * If the path starts with "!/" then it is loaded as a resource.
   */
  @Override
  public Bitmap load(String fileName, SizeLimit sizeLimit) {
    String internalName = fileName;
    if (fileName.length() == 0) {
      return null;
    }
    InputStream stream = null;
    try {
      if (internalName.startsWith("!/")) {
        // Drops only the '!' and keeps the leading slash, so the resource path is absolute, e.g.
        // /images/functions/48/stop.png.
        internalName = internalName.substring(1);
        URL res = getResource(internalName);
        if (res != null) {
          stream = res.openStream();
        }

      } else {
        File file = resolveFile(internalName);
        if (file != null) {
          stream = new FileInputStream(file);
        }
      }
      if (stream != null) {
        return BitmapFactory.decodeStream(stream);
      }

    } catch (IOException e) {
      LOG2.warning(e.getLocalizedMessage());

    } finally {
      // Runs on every path, including when decoding fails; errors while closing are ignored.
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e1) {
        }
      }
    }
    return null;
  }

  @Override
  protected Bitmap decode(InputStream stream) {
    return BitmapFactory.decodeStream(stream);
  }

}
