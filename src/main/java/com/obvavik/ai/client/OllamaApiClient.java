package com.obvavik.ai.client;

import com.obvavik.ai.chat.AIChatRequest;
import com.obvavik.ai.chat.ChatApiClient;
import com.obvavik.ai.chat.ChatApiClients;
import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.core.AIResponse;
import com.obvavik.ai.core.IntelligenceConfigException;
import com.obvavik.ai.prompt.Prompt;

import dev.langchain4j.model.ollama.OllamaChatModel;

/**
 * Chats with the models of an Ollama server through langchain4j's Ollama chat model. The
 * provider's setting: "url" (default a local Ollama's).
 */
public final class OllamaApiClient implements ChatApiClient {

  /** A local Ollama's base URL. */
  public static final String DEFAULT_URL = "http://localhost:11434";

  private final ProviderConfig provider;

  /**
   * @param provider The provider.
   */
  public OllamaApiClient(ProviderConfig provider) {
    this.provider = provider;
  }

  @Override
  public AIResponse chat(AIChatRequest request) throws IntelligenceConfigException {
    AIConfig config = AIConfig.getInstance();
    Prompt prompt = request.prompt();
    // A new Ollama model is built for each request, so changes to the timeout, retries or the
    // provider's url apply on the next chat.
    OllamaChatModel model = OllamaChatModel.builder()
        .baseUrl(this.provider.getProperty("url", DEFAULT_URL))
        .modelName(OpenAiApiClient.modelName(request))
        .temperature(prompt.getTemperature())
        .numPredict(prompt.getMaxTokens())
        .timeout(config.getTimeout())
        .maxRetries(config.getMaxRetries())
        .build();
    return AIResponse.generate(model, ChatApiClients.toChatMessages(prompt, request.history()));
  }

}
