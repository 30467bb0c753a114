package com.obvavik.ai.chat;

import com.obvavik.ai.core.RedactionEngine;
import com.obvavik.ai.prompt.Prompt;

import dev.langchain4j.data.message.ChatMessage;

import java.util.List;
import java.util.Objects;

/**
 * Represents a request from a generator for a chat client to process.
 *
 * <p>The {@code model} parameter specifies the name or alias of AI model to use.
 * If the model name is left blank, the default model from the
 * configuration should be used.
 *
 * @param model     the model identifier to use for this request
 * @param prompt    the prompt to process
 * @param redaction engine used to redact input and response
 * @param history   previous conversation turns to include before the current user message;
 *                  empty for single-turn requests
 */
public record AIChatRequest(String model, Prompt prompt, RedactionEngine redaction, List<ChatMessage> history) {

  /**
   * Creates a new AI chat request without conversation history.
   */
  public AIChatRequest(String model, Prompt prompt, RedactionEngine redaction) {
    // An empty history means a single-turn request.
    this(model, prompt, redaction, List.of());
  }

  /**
   * Creates a new AI chat request without redaction or conversation history.
   */
  public AIChatRequest(String model, Prompt prompt) {
    // NOP redaction leaves input and response unchanged.
    this(model, prompt, RedactionEngine.NOP, List.of());
  }

  /**
   * Creates a new AI chat request.
   *
   * @param model     the model identifier or alias
   * @param prompt    the prompt to process
   * @param redaction engine used to redact input and response
   * @param history   previous conversation turns (must not be null)
   */
  public AIChatRequest {
    Objects.requireNonNull(model);
    Objects.requireNonNull(prompt);
    Objects.requireNonNull(redaction);
    // Copied so later changes to the caller's list cannot alter the request; a null history, or a
    // null element inside it, fails here.
    history = List.copyOf(Objects.requireNonNull(history));
  }

}
