package com.obvavik.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Thumbnails of images and PDFs fit their box; a failure leaves an empty file.
 */
class ThumbnailTest {

  @TempDir
  Path dir;

  private static byte[] image(int width, int height, String format) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
    return out.toByteArray();
  }

  private static BufferedImage read(File file) throws IOException {
    return ImageIO.read(file);
  }

  @Test
  void imagesShrinkToFitTheirBoxInTheFormatAsked() throws Exception {
    ImageThumbnail thumbnail = new ImageThumbnail();
    thumbnail.setWidth(100);
    thumbnail.setHeight(100);
    File png = this.dir.resolve("t/1.png").toFile();
    thumbnail.createThumbnail(new ByteArrayInputStream(image(1000, 400, "jpeg")), png);
    BufferedImage result = read(png);
    assertEquals(100, result.getWidth());
    assertEquals(40, result.getHeight());

    // Small images keep their size; a stream keeps the format of the image
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    thumbnail.createThumbnail(new ByteArrayInputStream(image(30, 50, "jpeg")), out);
    byte[] jpeg = out.toByteArray();
    assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8, "JPEG");
    assertEquals(30, ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth());

    assertThrows(IOException.class, () -> thumbnail.createThumbnail(new ByteArrayInputStream(new byte[] {1, 2}), new ByteArrayOutputStream()));
    File failed = this.dir.resolve("2.jpg").toFile();
    thumbnail.createThumbnail(new ByteArrayInputStream("not an image".getBytes()), failed);
    assertTrue(failed.exists());
    assertEquals(0L, failed.length());
  }

  @Test
  void pdfThumbnailsShowTheFirstPage() throws Exception {
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    try (PDDocument doc = new PDDocument()) {
      doc.addPage(new PDPage(PDRectangle.A4));
      doc.save(pdf);
    }
    PDFThumbnail thumbnail = new PDFThumbnail();
    thumbnail.setWidth(200);
    thumbnail.setHeight(200);
    thumbnail.setFilename("a.pdf");
    File png = this.dir.resolve("a.png").toFile();
    thumbnail.createThumbnail(new ByteArrayInputStream(pdf.toByteArray()), png);
    BufferedImage result = read(png);
    assertEquals(200, result.getHeight());
    assertEquals(Math.round(200 * PDRectangle.A4.getWidth() / PDRectangle.A4.getHeight()), result.getWidth(), 1);
  }

}
