/*
 * Holds plain text as prompt content of media type text/plain, returning it as UTF-8 bytes, with
 * equality and hashing resting on the text alone.
 */
package com.obvavik.ai.prompt;

import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;

public class TextContent implements Content {

  private final String text;

  TextContent(String text) {
    this.text = text;
  }

  @Override
  public final String mediaType() {
    return "text/plain";
  }

  @Override
  public String getText() {
    return this.text;
  }

  @Override
  public final byte[] getBytes() {
    return this.text.getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public boolean equals(@Nullable Object o) {
    // Comparing getClass() rather than using instanceof keeps a subclass instance from equaling a
    // TextContent with the same text.
    if (o == null || getClass() != o.getClass()) return false;
    TextContent that = (TextContent) o;
    return text.equals(that.text);
  }

  @Override
  public int hashCode() {
    return text.hashCode();
  }

  @Override
  public String toString() {
    return "TextContent{"+this.text+"}";
  }

}
