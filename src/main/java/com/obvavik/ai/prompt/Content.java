package com.obvavik.ai.prompt;

public interface Content {

  /**
   * @return the mime type for the content contained in the instance.
   */
  String mediaType();

  /**
   * @return the data associated to the attachment. This can be a text snippet, an image or any
   * associated data. The type of data contained in the string should match whatever
   * was returned with {@link #mediaType()}. For example,
   * if the media-type is <code>image/png</code>, then the method should return a string which is
   * the result of Base64 encoding on the PNG image data.
   */
  String getText();

  /**
   * Raw form of the content. For binary content, getText is derived from these bytes.
   */
  byte[] getBytes();

  default boolean isText() {
    // Only the exact type "text/plain" counts as text; "text/html" returns false.
    return "text/plain".equals(this.mediaType());
  }
}
