package com.obvavik.base.rule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obvavik.common.io.Files;
import com.obvavik.common.properties.Settings;

/**
 * The thumbnails of documents, kept in the thumbnails folder of the web application
 * (<code>WEB-INF/state/thumbnails</code>): one folder a media type, one file a URI and size,
 * named <code>[uri id]-[size].jpg</code> (or <code>.png</code>); an old thumbnail has no size.
 */
public final class Thumbnails {

  private static final Logger LOGGER = LoggerFactory.getLogger(Thumbnails.class);

  /** The thumbnails folder, relative to the web application. */
  private static final String FOLDER = "WEB-INF/state/thumbnails";

  /** The image sent for what has no thumbnail. */
  private static final String NOT_AN_IMAGE = "not-an-image.png";

  private Thumbnails() {
  }

  /**
   * @param mediatype A media type, may be <code>null</code>
   * @return Whether documents of that type have thumbnails: images and PDF files
   */
  public static boolean hasThumbnail(String mediatype) {
    // Only images and PDF files get thumbnails, and an exact "application/pdf" is required, with
    // no parameters.
    return mediatype != null && (mediatype.startsWith("image/") || "application/pdf".equals(mediatype));
  }

  /**
   * The file of a thumbnail, its folder made if missing.
   *
   * @param uriId     The id of the URI
   * @param mediatype The media type of the URI
   * @param size      The size of the thumbnail, 0 for an old thumbnail without size
   * @param png       Whether it is a PNG image rather than a JPEG one
   * @return The file, which may not exist yet; <code>null</code> if its folder cannot be made
   */
  public static File toThumbnailFile(long uriId, String mediatype, int size, boolean png) {
    File folder = typeFolder(mediatype);
    // mkdirs returns false for a folder that already exists, so it is called only when there is
    // none.
    if (!folder.isDirectory() && !folder.mkdirs()) {
      LOGGER.error("Unable to create thumbnail folder {}", folder);
      return null;
    }
    // Uri id 42 at size 200 gives "42-200.jpg"; size 0 gives "42.jpg".
    return new File(folder, uriId + (size > 0 ? "-" + size : "") + (png ? ".png" : ".jpg"));
  }

  /**
   * Deletes the old thumbnails of a URI, those without size.
   *
   * @param uriId     The id of the URI
   * @param mediatype Its media type
   */
  public static void deleteOldThumbnails(long uriId, String mediatype) {
    for (boolean png : new boolean[] {false, true}) {
      // The old names have no size part, such as "42.jpg" and "42.png". Missing files are skipped.
      File old = new File(typeFolder(mediatype), uriId + (png ? ".png" : ".jpg"));
      if (old.exists() && !old.delete()) LOGGER.warn("Unable to delete thumbnail {}", old);
    }
  }

  /**
   * Deletes all the thumbnails of a URI.
   *
   * @param uriId     The id of the URI
   * @param mediatype Its media type
   */
  public static void deleteThumbnails(long uriId, String mediatype) {
    // The '-' or '.' after the id keeps id 42 from also matching "420-200.jpg".
    File[] files = typeFolder(mediatype).listFiles((_, name) -> name.startsWith(uriId + "-") || name.startsWith(uriId + "."));
    // listFiles returns null when the folder is missing or cannot be read.
    if (files == null) return;
    for (File f : files) {
      if (!f.delete()) LOGGER.warn("Unable to delete thumbnail {}", f);
    }
  }

  /**
   * Deletes a thumbnail: a file in a folder of the thumbnails folder. Any other file (such as the
   * document itself, when it was sent as its own thumbnail, or the image of {@link #notAnImage()})
   * is left alone.
   *
   * @param file The file
   */
  public static void delete(File file) {
    try {
      // The parent folder must be under the thumbnails folder before anything is deleted. A null
      // file is ignored.
      if (file != null && Files.isDescendantOf(folder(), file.getAbsoluteFile().getParentFile()) && file.isFile() && !file.delete())
        LOGGER.warn("Unable to delete thumbnail {}", file);
    } catch (IOException ex) {
      LOGGER.warn("Unable to check thumbnail {}", file, ex);
    }
  }

  /**
   * @return The image sent for what has no thumbnail, drawn in the thumbnails folder on first use
   */
  public static synchronized File notAnImage() {
    File image = new File(folder(), NOT_AN_IMAGE);
    // Drawn only once. The method is synchronized so first calls at the same time do not draw and
    // write it twice.
    if (image.exists()) return image;
    BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(0xEEEEEE));
    g.fillRect(0, 0, 100, 100);
    g.setColor(new Color(0x999999));
    // 99 is the last pixel of a 100-pixel image. A width of 100 would draw the right and bottom
    // edges outside it.
    g.drawRect(0, 0, 99, 99);
    g.drawLine(0, 0, 99, 99);
    g.drawLine(0, 99, 99, 0);
    g.dispose();
    try {
      // Write failures are only logged, and the file is returned either way.
      image.getParentFile().mkdirs();
      ImageIO.write(img, "png", image);
    } catch (IOException ex) {
      LOGGER.error("Unable to write {}", image, ex);
    }
    return image;
  }

  private static File folder() {
    return new File(Settings.getContextPath(), FOLDER);
  }

  private static File typeFolder(String mediatype) {
    // Characters other than letters, digits, '.', '+' and '-' become '_'. "image/svg+xml" gives
    // the folder "image_svg+xml"; a null type gives "unknown".
    return new File(folder(), mediatype == null ? "unknown" : mediatype.replaceAll("[^a-zA-Z0-9.+\\-]", "_"));
  }

}
