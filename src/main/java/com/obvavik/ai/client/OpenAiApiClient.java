package com.obvavik.ai.client;

import com.obvavik.ai.chat.AIChatRequest;
import com.obvavik.ai.chat.ChatApiClient;
import com.obvavik.ai.chat.ChatApiClients;
import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.core.AIResponse;
import com.obvavik.ai.core.IntelligenceConfigException;
import com.obvavik.ai.prompt.Prompt;

import dev.langchain4j.model.catalog.ModelDescription;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.model.openai.OpenAiModelCatalog;

import java.util.List;

/**
 * Chats with the models of an OpenAI provider (or one with OpenAI's API) through langchain4j's
 * OpenAI chat model. The provider's settings: "url" (default OpenAI's) and "api-key".
 */
public final class OpenAiApiClient implements ChatApiClient {

  /** OpenAI's own base URL. */
  public static final String DEFAULT_URL = "https://api.openai.com/v1";

  private final ProviderConfig provider;

  /**
   * @param provider The provider.
   */
  public OpenAiApiClient(ProviderConfig provider) {
    this.provider = provider;
  }

  @Override
  public AIResponse chat(AIChatRequest request) throws IntelligenceConfigException {
    AIConfig config = AIConfig.getInstance();
    Prompt prompt = request.prompt();
    // The model is rebuilt per request. apiKey() runs before any network call, so a provider with
    // an empty key fails with a configuration error instead of a rejected request.
    OpenAiChatModel model = OpenAiChatModel.builder()
        .baseUrl(this.provider.getProperty("url", DEFAULT_URL))
        .apiKey(apiKey())
        .modelName(modelName(request))
        .temperature(prompt.getTemperature())
        .maxCompletionTokens(prompt.getMaxTokens())
        .timeout(config.getTimeout())
        .maxRetries(config.getMaxRetries())
        .build();
    return AIResponse.generate(model, ChatApiClients.toChatMessages(prompt, request.history()));
  }

  /**
   * @return The models of the provider.
   * @throws IntelligenceConfigException If the provider has no API key.
   */
  public List<ModelDescription> listModels() throws IntelligenceConfigException {
    // Only a read timeout is applied here; unlike chat, the configured retry count is not passed.
    return OpenAiModelCatalog.builder()
        .baseUrl(this.provider.getProperty("url", DEFAULT_URL))
        .apiKey(apiKey())
        .readTimeout(AIConfig.getInstance().getTimeout())
        .build()
        .listModels();
  }

  /**
   * An empty key throws here, which both chat and listModels rely on to report a missing key by
   * the provider's name.
   */
  private String apiKey() throws IntelligenceConfigException {
    String key = this.provider.getApiKey();
    if (key.isEmpty()) throw new IntelligenceConfigException("Missing API key of provider '" + this.provider.name() + "'");
    return key;
  }

  /**
   * @param request A chat request.
   * @return The name of its model, the configuration's default model when it names none.
   * @throws IntelligenceConfigException If it names none and there is no default model.
   */
  static String modelName(AIChatRequest request) throws IntelligenceConfigException {
    // A model named on the request always wins over the default.
    if (!request.model().isEmpty()) return request.model();
    // The default name is returned as it stands; it is not checked against the configured models.
    String name = AIConfig.getInstance().getModelsConfig().defaultModel();
    if (name.isEmpty()) throw new IntelligenceConfigException("No model named and no default model");
    return name;
  }

}
