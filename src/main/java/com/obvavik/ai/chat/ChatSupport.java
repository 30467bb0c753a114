package com.obvavik.ai.chat;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.core.AIResponse;
import com.obvavik.ai.core.IntelligenceConfigException;
import com.obvavik.ai.core.IntelligenceException;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers that turn client resolution and chat failures into generator error responses, so callers
 * only need to check for null.
 */
public final class ChatSupport {

  private static final Logger LOGGER = LoggerFactory.getLogger(ChatSupport.class);

  private ChatSupport() {}

  /**
   * Resolves the {@link ChatApiClient} for the specified model, or writes an error
   * to the response and returns {@code null} if AI is disabled, the model is unknown,
   * or no client is configured.
   *
   * @param model the model name or alias (may be empty for default)
   * @param res   response used to write any error
   *
   * @return the resolved client, or {@code null} if an error was written
   */
  public static @Nullable ChatApiClient resolveClient(String model, GeneratorResponse res) {
    AIConfig config = AIConfig.getInstance();
    if (!config.isEnabled()) {
      res.setError(GeneratorStatus.NOT_IMPLEMENTED, "AI not enabled");
      return null;
    }
    // Model support is checked before the client lookup, so an unknown model gives BAD_REQUEST
    // while a known model with no usable provider gives UNAVAILABLE.
    if (!config.getModelsConfig().hasModel(model)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The model is not supported.");
      return null;
    }
    ChatApiClient client = ChatApiClients.getByModel(model);
    if (client == null) {
      res.setError(GeneratorStatus.UNAVAILABLE, "No AI client available for this model, check configuration.");
      return null;
    }
    return client;
  }

  /**
   * Sends a chat request, writing any {@link IntelligenceConfigException} or
   * {@link IntelligenceException} to the response as an error.
   *
   * @param client  the client to use
   * @param request the chat request
   * @param res     response used to write errors
   *
   * @return the AI response, or {@code null} if an error was written
   */
  public static @Nullable AIResponse chat(ChatApiClient client, AIChatRequest request, GeneratorResponse res) {
    try {
      return client.chat(request);
    } catch (IntelligenceConfigException ex) {
      res.setError(GeneratorStatus.UNAVAILABLE, ex.getMessage());
      return null;
    } catch (IntelligenceException ex) {
      LOGGER.error("Unable to communicate with AI provider", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, ex.getMessage());
      return null;
    }
  }

}
