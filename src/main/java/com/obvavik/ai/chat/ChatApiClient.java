package com.obvavik.ai.chat;

import com.obvavik.ai.core.AIResponse;
import com.obvavik.ai.core.IntelligenceConfigException;
import com.obvavik.ai.core.IntelligenceException;

/**
 * A client of an LLM provider that answers chat requests (see {@link ChatApiClients}).
 */
public interface ChatApiClient {

  /**
   * Sends the request's prompt, after its history, to the request's model.
   *
   * @param request The chat request.
   * @return The answer, or the error the provider answered with.
   * @throws IntelligenceConfigException If the provider's settings lack something it needs.
   * @throws IntelligenceException       If the provider cannot be reached.
   */
  AIResponse chat(AIChatRequest request) throws IntelligenceConfigException, IntelligenceException;

}
