package com.obvavik.ai.client.bedrock.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * A content block of a message response, e.g. <code>{"type": "text", "text": "..."}</code>.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class MessageContent {

  private final String type;

  /**
   * Null when the JSON block carries no "text" property.
   */
  private final @Nullable String text;

  @JsonCreator
  public MessageContent(@JsonProperty("type") String type, @JsonProperty("text") @Nullable String text) {
    this.type = type;
    this.text = text;
  }

  public String getType() {
    return this.type;
  }

  /**
   * @return The text of a text block, empty for other blocks.
   */
  public String getText() {
    // Never returns null, so callers can append the result without a check.
    return this.text == null ? "" : this.text;
  }

  @Override
  public String toString() {
    // Prints the raw field, so a block without text shows text='null' here even though getText
    // gives "".
    return "MessageContent{type='" + this.type + "', text='" + this.text + "'}";
  }

}
