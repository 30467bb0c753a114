package com.obvavik.base.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Makes thumbnails of images (the formats ImageIO reads: JPEG, PNG, GIF, BMP, TIFF...).
 */
public final class ImageThumbnail extends Thumbnail {

  @Override
  protected Picture read(InputStream in) throws IOException {
    try (ImageInputStream input = ImageIO.createImageInputStream(in)) {
      // createImageInputStream gives null when no stream can be made from the input.
      Iterator<ImageReader> readers = input == null ? null : ImageIO.getImageReaders(input);
      if (readers == null || !readers.hasNext()) throw new IOException("Not an image that can be read");
      ImageReader reader = readers.next();
      try {
        // Reads forward only and ignores metadata: only the first image is read.
        reader.setInput(input, true, true);
        ImageReadParam param = reader.getDefaultReadParam();
        // Large images are read with one pixel out of n, still twice as large as the box
        int step = (int) Math.max(1, Math.floor(0.5 / scale(reader.getWidth(0), reader.getHeight(0))));
        param.setSourceSubsampling(step, step, 0, 0);
        BufferedImage image = reader.read(0, param);
        return new Picture(image, reader.getFormatName().toLowerCase(Locale.ROOT));
      } finally {
        // Frees the reader's resources even when reading fails.
        reader.dispose();
      }
    }
  }

}
