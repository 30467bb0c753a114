package com.obvavik.base.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes a thumbnail of some content: an image that fits in a box of the width and height set,
 * keeping the proportions, never larger than the content.
 */
public abstract class Thumbnail {

  private static final Logger LOGGER = LoggerFactory.getLogger(Thumbnail.class);

  /** Width of the box in pixels. */
  private int width = 400;

  /** Height of the box in pixels. */
  private int height = 400;

  /**
   * An image read from the content, with the format it should keep ("png", "jpeg"...).
   *
   * @param image  The image
   * @param format The image format, as ImageIO names it
   */
  protected record Picture(BufferedImage image, String format) {
  }

  /**
   * @param width The width of the box in pixels
   */
  public void setWidth(int width) {
    this.width = width;
  }

  /**
   * @param height The height of the box in pixels
   */
  public void setHeight(int height) {
    this.height = height;
  }

  /**
   * @return The width of the box in pixels
   */
  public int getWidth() {
    return this.width;
  }

  /**
   * @return The height of the box in pixels
   */
  public int getHeight() {
    return this.height;
  }

  /**
   * Reads the content as an image, at most about the size of the box.
   *
   * @param in The content
   * @return The image and its format
   * @throws IOException If the content cannot be read or is not of the kind expected
   */
  protected abstract Picture read(InputStream in) throws IOException;

  /**
   * Writes the thumbnail in the format of the content (PNG where it has no image format).
   *
   * @param in  The content
   * @param out Where to write the thumbnail
   * @throws IOException If the content cannot be read or the thumbnail written
   */
  public void createThumbnail(InputStream in, OutputStream out) throws IOException {
    Picture picture = read(in);
    write(picture.image(), picture.format(), out);
  }

  /**
   * Writes the thumbnail to a file, as PNG if its name ends with ".png", JPEG otherwise. If it
   * cannot be made, the error is logged and the file left empty.
   *
   * @param in   The content
   * @param file The thumbnail file
   * @throws IOException If the file cannot be written at all
   */
  public void createThumbnail(InputStream in, File file) throws IOException {
    // A bare file name has no parent, and the folders are then left as they are.
    if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
    // The format comes from the file name, not the content: a PNG written to "x.jpg" becomes JPEG.
    String format = file.getName().toLowerCase(Locale.ROOT).endsWith(".png") ? "png" : "jpeg";
    try (OutputStream out = Files.newOutputStream(file.toPath())) {
      write(read(in).image(), format, out);
    } catch (IOException | RuntimeException ex) {
      LOGGER.error("Unable to make the thumbnail {} of {}", file.getName(), describe(), ex);
      Files.write(file.toPath(), new byte[0]);
    }
  }

  /**
   * @return What is being made a thumbnail of, for the log
   */
  protected String describe() {
    return "an image";
  }

  /**
   * @param imageWidth  The width of the content
   * @param imageHeight The height of the content
   * @return The scale that fits the content in the box, at most 1
   */
  protected double scale(double imageWidth, double imageHeight) {
    // Capping at 1 means the content is never enlarged. A 1600x800 image in a 400x400 box gives
    // min(0.25, 0.5) = 0.25, so 400x200.
    return Math.min(1.0, Math.min(this.width / imageWidth, this.height / imageHeight));
  }

  private void write(BufferedImage image, String format, OutputStream out) throws IOException {
    double scale = scale(image.getWidth(), image.getHeight());
    // At least one pixel on each side: 4000x10 at 0.1 would round to 400x1, and thinner still to
    // 0.
    int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
    int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
    // JPEG holds no alpha, so formats other than PNG and GIF are drawn in RGB on white.
    boolean opaque = !"png".equals(format) && !"gif".equals(format);
    BufferedImage current = image;
    // Halving steps keep the quality of large reductions
    do {
      // Each step at most halves a side and never goes below the target. 1600x800 to 400x200 goes
      // 800x400, then 400x200. The loop always runs once, so a small image is still copied into
      // the chosen type.
      int stepW = Math.max(w, current.getWidth() / 2);
      int stepH = Math.max(h, current.getHeight() / 2);
      BufferedImage next = new BufferedImage(stepW, stepH, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = next.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      if (opaque) {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, stepW, stepH);
      }
      g.drawImage(current, 0, 0, stepW, stepH, null);
      g.dispose();
      current = next;
    } while (current.getWidth() > w || current.getHeight() > h);
    // ImageIO.write returns false without writing when it has no writer, and PNG is then tried,
    // whatever the file name says.
    if (!ImageIO.write(current, format, out) && !ImageIO.write(current, "png", out))
      throw new IOException("No writer for " + format);
  }

}
