// Small replacement of an outside library (ai.anthropic, the maker's Anthropic client), written from its callers.
package net.obvavik.ai.anthropic;

import java.util.Base64;
import java.util.Locale;

/**
 * A content block of a message: a text, or an image or document given by its bytes.
 */
public final class ClaudeContent {

  /** The types of content block. */
  public enum Type { TEXT, IMAGE, DOCUMENT }

  private final Type type;

  private final String text;

  private final byte[] bytes;

  private final String mediaType;

  private ClaudeContent(Type type, String text, byte[] bytes, String mediaType) {
    this.type = type;
    this.text = text;
    this.bytes = bytes;
    this.mediaType = mediaType;
  }

  /**
   * @param text The text.
   * @return A text block.
   */
  public static ClaudeContent text(String text) {
    return new ClaudeContent(Type.TEXT, text, new byte[0], "text/plain");
  }

  /**
   * @param bytes     The data.
   * @param mediaType Its media type: images are image blocks, anything else a document block.
   * @return An image or document block.
   */
  public static ClaudeContent data(byte[] bytes, String mediaType) {
    Type type = mediaType.startsWith("image/") ? Type.IMAGE : Type.DOCUMENT;
    return new ClaudeContent(type, "", bytes.clone(), mediaType);
  }

  public Type getType() {
    return this.type;
  }

  /**
   * @return The type as the API writes it, e.g. "text".
   */
  public String getTypeAsString() {
    return this.type.name().toLowerCase(Locale.ROOT);
  }

  public String getText() {
    return this.text;
  }

  public String getMediaType() {
    return this.mediaType;
  }

  /**
   * @return The data in Base64.
   */
  public String getBytesAsBase64() {
    return Base64.getEncoder().encodeToString(this.bytes);
  }

}
