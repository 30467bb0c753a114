/*
 * Parses a data: URI string into its media type, charset, encoding flag and decoded payload bytes,
 * and holds them as a value object. The constructor requires a media type and charset but stores
 * the byte array as given, and bytes() hands back that same array, so callers share it.
 */
package com.obvavik.ai.util;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

public class DataUri {

  private final String mediaType;
  private final Charset encoding;
  private final boolean isBase64;
  private final byte[] bytes;

  public DataUri(String mediaType, Charset encoding, boolean isBase64, byte[] bytes) {
    this.mediaType = Objects.requireNonNull(mediaType, "Mediatype cannot be null");
    this.encoding = Objects.requireNonNull(encoding, "Encoding cannot be null");
    this.isBase64 = isBase64;
    this.bytes = bytes;
  }

  public String mediaType() {
    return mediaType;
  }

  public Charset encoding() {
    return encoding;
  }

  public boolean isBase64() {
    return isBase64;
  }

  public byte[] bytes() {
    return bytes;
  }

  /**
   * Splits at the first comma: the part between data: and the comma is read as ';'-separated
   * parameters, the rest is the payload. For data:text/plain;charset=US-ASCII;base64,... the
   * parameters are text/plain, charset=US-ASCII and base64, giving media type text/plain, charset
   * US-ASCII and base64 decoding.
   */
  public static DataUri parse(String dataUri) {
    // Check prefix
    if (!dataUri.startsWith("data:")) {
      throw new IllegalArgumentException("Invalid data URI: must start with 'data:'");
    }

    // Find comma separator
    int commaIndex = dataUri.indexOf(',');
    if (commaIndex == -1) {
      throw new IllegalArgumentException("Invalid data URI: no ',' separator found");
    }

    // Split metadata part and data part
    String[] metadata = dataUri.substring("data:".length(), commaIndex).split(";");
    String dataPart = dataUri.substring(commaIndex + 1);

    // Determine flags
    boolean isBase64 = metadata[metadata.length - 1].equals("base64");
    String mediaType = metadata[0];
    Charset charset = StandardCharsets.UTF_8;
    // If several charset parameters appear the last one wins; an unknown charset name makes
    // Charset.forName throw.
    for (String meta : metadata) {
      if (meta.startsWith("charset=")) {
        charset = Charset.forName(meta.substring("charset=".length()));
      }
    }

    // Decode data
    byte[] bytes;
    if (isBase64) {
      // Invalid base64 text makes decode throw IllegalArgumentException.
      bytes = Base64.getDecoder().decode(dataPart);
    } else {
      // Percent-escapes are decoded with the charset and re-encoded with it; a literal '+' is kept
      // as '+' rather than turned into a space.
      bytes = URLDecoder.decode(dataPart.replace("+", "%2B"), charset).getBytes(charset);
    }

    return new DataUri(mediaType, charset, isBase64, bytes);
  }
}
