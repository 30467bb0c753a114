package com.obvavik.base.serial;

/**
 * The types of output a service can produce.
 */
public enum OutputType {

  /** JSON, written by the universal printer. */
  JSON("application/json"),

  /** XML, written by the universal printer or an XML writer. */
  XML("application/xml"),

  /** An image of any type. */
  IMAGE("image/*"),

  /** A PNG image. */
  PNG("image/png"),

  /** Plain text. */
  TEXT("text/plain");

  private final String mediaType;

  OutputType(String mediaType) {
    this.mediaType = mediaType;
  }

  /**
   * @return The media type of this output.
   */
  public String mediaType() {
    return this.mediaType;
  }
}
