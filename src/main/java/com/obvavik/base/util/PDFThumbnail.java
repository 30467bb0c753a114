package com.obvavik.base.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Makes thumbnails of PDF documents: their first page, rendered with Apache PDFBox.
 */
public final class PDFThumbnail extends Thumbnail {

  /** The name of the PDF file, for the log. */
  private String filename;

  /**
   * @param filename The name of the PDF file
   */
  public void setFilename(String filename) {
    this.filename = filename;
  }

  @Override
  protected Picture read(InputStream in) throws IOException {
    // The document is closed on every path, including when the page cannot be rendered.
    try (PDDocument pdf = Loader.loadPDF(new RandomAccessReadBuffer(in))) {
      if (pdf.getNumberOfPages() == 0) throw new IOException("The PDF has no page");
      PDRectangle box = pdf.getPage(0).getCropBox();
      // A page turned by 90 or 270 degrees shows its height across, so the box is fitted with the
      // sides swapped.
      boolean turned = pdf.getPage(0).getRotation() % 180 != 0;
      float scale = (float) (turned ? scale(box.getHeight(), box.getWidth()) : scale(box.getWidth(), box.getHeight()));
      // At scale 1 one point gives one pixel: a 612-point wide page in a 400-pixel box renders at
      // about 0.65.
      return new Picture(new PDFRenderer(pdf).renderImage(0, scale, ImageType.RGB), "png");
    }
  }

  @Override
  protected String describe() {
    return this.filename != null ? this.filename : "a PDF";
  }

}
