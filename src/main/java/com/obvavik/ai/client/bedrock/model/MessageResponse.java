/*
 * Models a successful Bedrock message reply read by Jackson, skipping unknown keys. The id, model,
 * content and usage come in through the creator constructor. Type, role, stop_reason and
 * stop_sequence are then written into their annotated fields, and container goes through
 * setContainer. A key missing from the JSON leaves its field at the initial value.
 */
package com.obvavik.ai.client.bedrock.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A Bedrock Response, constructed using Jackson from the Json.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageResponse implements SuccessfulResponse {
  private final String id;
  /**
   * The field starts as "message", so it keeps that value when the JSON has no "type" key; role
   * and stop_reason work the same way with "assistant" and "end_turn".
   */
  @JsonProperty("type")
  private String type = "message";
  @JsonProperty("role")
  private String role = "assistant";
  private final String model;
  private List<MessageContent> content;
  @JsonProperty("stop_reason")
  private String stopReason = "end_turn";
  @JsonProperty("stop_sequence")
  private @Nullable String stopSequence;
  private MessageUsage usage;
  private @Nullable MessageContainer container;

  /**
   * The constructor is package-private, so code outside this package gets instances through
   * Jackson deserialization rather than by calling it.
   */
  @JsonCreator
  MessageResponse(
          @JsonProperty(value = "id") String id,
          @JsonProperty(value = "model") String model,
          @JsonProperty(value = "content") List<MessageContent> content,
          @JsonProperty(value = "usage") MessageUsage usage) {
    this.id = id;
    this.content = content;
    this.model = model;
    this.usage = usage;
  }

  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public String getRole() {
    return role;
  }
  public String getModel() {
    return model;
  }
  public List<MessageContent> getContent() {
    return content;
  }
  public MessageUsage getUsage() {
    return usage;
  }

  public String getStopReason() {
    return stopReason;
  }

  public String getStopSequence() {
    return stopSequence;
  }

  public void setStopReason(String stopReason) {
    this.stopReason = stopReason;
  }

  public void setStopSequence(@Nullable String stopSequence) {
    this.stopSequence = stopSequence;
  }

  public void setContainer(@Nullable MessageContainer container) {
    this.container = container;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * The container has no getter; this string is where its value shows up.
   */
  @Override
  public String toString() {
    return "MessageResponse{" +
            "id='" + id + '\'' +
            ", type='" + type + '\'' +
            ", role='" + role + '\'' +
            ", model='" + model + '\'' +
            ", content=" + content +
            ", stopReason='" + stopReason + '\'' +
            ", stopSequence='" + stopSequence + '\'' +
            ", usage=" + usage +
            ", container=" + container +
            '}';
  }
}
