package com.obvavik.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses content with GZIP, for responses with <code>Content-Encoding: gzip</code>.
 */
public final class ResourceCompressor {

  private ResourceCompressor() {
  }

  /**
   * @param content The content
   * @return The content compressed with GZIP
   * @throws IOException Should compression fail
   */
  public static byte[] compress(byte[] content) throws IOException {
    // The capacity only sizes the first buffer, which grows as needed: 1000 bytes start it at 532.
    ByteArrayOutputStream out = new ByteArrayOutputStream(content.length / 2 + 32);
    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
      gzip.write(content);
    }
    // Read only after the try block closes the GZIP stream, which writes the trailer; bytes taken
    // earlier would be incomplete.
    return out.toByteArray();
  }

  /**
   * Replaces the content in memory of a resource with its compressed copy.
   *
   * @param resource The resource
   * @return <code>true</code> if compressed; <code>false</code> if the resource has no content in
   *         memory or compression failed
   */
  public static boolean compress(Resource resource) {
    byte[] content = resource.getContent();
    if (content == null) return false;
    try {
      // The content is replaced only once compress returns, so a failure leaves it uncompressed.
      resource.setContent(compress(content));
      return true;
    } catch (IOException ex) {
      return false;
    }
  }

}
