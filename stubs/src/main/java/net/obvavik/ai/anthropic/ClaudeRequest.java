// Small replacement of an outside library (ai.anthropic, the maker's Anthropic client), written from its callers.
package net.obvavik.ai.anthropic;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A request to create a message: the model, its limits, the system prompt and the messages.
 */
public final class ClaudeRequest {

  private String model = ClaudeModel.CLAUDE_3_7_SONNET_20250219.getId();

  private int maxTokens = 1024;

  private double temperature;

  private @Nullable String system;

  private @Nullable String userId;

  private final List<ClaudeMessage> messages = new ArrayList<>();

  /**
   * @param model A Claude model.
   */
  public void setModel(ClaudeModel model) {
    this.model = model.getId();
  }

  /**
   * @param model The model's id at Anthropic.
   */
  public void setModel(String model) {
    this.model = model;
  }

  public String getModel() {
    return this.model;
  }

  public void setMaxTokens(int maxTokens) {
    this.maxTokens = maxTokens;
  }

  public int getMaxTokens() {
    return this.maxTokens;
  }

  public void setTemperature(double temperature) {
    this.temperature = temperature;
  }

  public double getTemperature() {
    return this.temperature;
  }

  public void setSystem(@Nullable String system) {
    this.system = system;
  }

  public @Nullable String getSystem() {
    return this.system;
  }

  /**
   * @param userId The end user's id, sent in the request's metadata.
   */
  public void setUserId(@Nullable String userId) {
    this.userId = userId;
  }

  public @Nullable String getUserId() {
    return this.userId;
  }

  /**
   * @param text A user message of text.
   */
  public void addUserMessage(String text) {
    this.messages.add(new ClaudeMessage(ClaudeMessage.Role.USER, List.of(ClaudeContent.text(text))));
  }

  /**
   * @param bytes     The data of a user message (an image or a document).
   * @param mediaType Its media type.
   */
  public void addUserMessage(byte[] bytes, String mediaType) {
    this.messages.add(new ClaudeMessage(ClaudeMessage.Role.USER, List.of(ClaudeContent.data(bytes, mediaType))));
  }

  /**
   * @param text An earlier answer of the model.
   */
  public void addAssistantMessage(String text) {
    this.messages.add(new ClaudeMessage(ClaudeMessage.Role.ASSISTANT, List.of(ClaudeContent.text(text))));
  }

  /**
   * @return The messages, user and assistant, in order.
   */
  public List<ClaudeMessage> getUserMessages() {
    return List.copyOf(this.messages);
  }

}
