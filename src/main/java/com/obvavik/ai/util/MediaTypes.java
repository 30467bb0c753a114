/*
 * Maps file names and extensions to media type strings and defines constants for common types.
 */
package com.obvavik.ai.util;

public final class MediaTypes {

  public static final String TEXT_PLAIN = "text/plain";
  public static final String TEXT_HTML = "text/html";
  public static final String APPLICATION_JSON = "application/json";
  public static final String APPLICATION_XML = "application/xml";
  public static final String APPLICATION_PSML = "application/vnd.obvavik.psml+xml";
  public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

  private MediaTypes() {}

  public static String forFilename(String filename) {
    // Takes the text after the last dot; with no dot lastIndexOf returns -1, so the whole name is
    // used, e.g. README is looked up as README.
    String extension = filename.substring(filename.lastIndexOf('.') + 1);
    return forExtension(extension);
  }

  /**
   * Matching is exact and case-sensitive, so jpg maps to image/jpeg but JPG falls through to
   * application/octet-stream, as does any extension not listed.
   */
  public static String forExtension(String extension) {
    return switch (extension) {
      case "txt" -> TEXT_PLAIN;
      case "json" -> APPLICATION_JSON;
      case "jpg", "jpeg" -> "image/jpeg";
      case "png" -> "image/png";
      case "gif" -> "image/gif";
      case "webp" -> "image/webp";
      case "pdf" -> "application/pdf";
      default -> APPLICATION_OCTET_STREAM;
    };
  }

}
