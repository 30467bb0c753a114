package com.obvavik.ai.anthropic;

import com.obvavik.ai.chat.AIChatRequest;
import com.obvavik.ai.chat.ChatApiClient;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.core.AIResponse;
import com.obvavik.ai.core.IntelligenceConfigException;
import com.obvavik.ai.core.IntelligenceException;
import com.obvavik.ai.core.IntelligenceProviderClient;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Member;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.catalog.ModelDescription;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.output.FinishReason;
import dev.langchain4j.model.output.TokenUsage;

import java.util.List;
import java.util.Map;

import net.obvavik.ai.anthropic.AnthropicApi;
import net.obvavik.ai.anthropic.ClaudeException;
import net.obvavik.ai.anthropic.ClaudeModel;
import net.obvavik.ai.anthropic.ClaudeRequest;
import com.obvavik.ai.client.bedrock.model.ErrorResponse;
import com.obvavik.ai.client.bedrock.model.MessageContent;
import com.obvavik.ai.client.bedrock.model.MessageResponse;
import com.obvavik.ai.client.bedrock.model.Response;
import com.obvavik.ai.prompt.Content;
import com.obvavik.ai.prompt.Prompt;
import com.obvavik.ai.prompt.PromptTemplate;

import org.jspecify.annotations.Nullable;

/**
 * Supports Anthropic API via key.
 *
 * <p>Its settings are those of the provider it is made with ("api-key", "url"), or else the global
 * settings "anthropicApiKey" and "anthropicUrl" (default Anthropic's).
 */
public final class AnthropicApiClient implements IntelligenceProviderClient, ChatApiClient {

  private final @Nullable ProviderConfig provider;

  /**
   * A client with the global settings.
   */
  public AnthropicApiClient() {
    this.provider = null;
  }

  /**
   * @param provider The provider whose settings the client uses.
   */
  public AnthropicApiClient(ProviderConfig provider) {
    this.provider = provider;
  }

  /**
   * @param template     the prompt template
   * @param member       the current member
   * @param parameters   the parameters for the prompt template
   *
   * @return the result of calling the AI model
   *
   * @throws IntelligenceException any errors from the Anthropic API
   */
  @Override
  public Response<MessageResponse> askModel(PromptTemplate template, Member member,
      Map<String, String> parameters) throws IntelligenceException {
    // An empty default means an unset key and a blank one are treated alike, and both fail before
    // any request is built.
    String apiKey = apiKey();
    if (apiKey.isEmpty())
      throw new IntelligenceConfigException("Missing Anthropic API key");

    // Only ClaudeException is wrapped, so runtime failures from template expansion or the request
    // pass through unchanged.
    try {
      return askClaude(template, member, parameters, apiKey);
    } catch (ClaudeException ex) {
      throw new IntelligenceException("Unable to communicate with Anthropic API", ex);
    }
  }

  /**
   * @param template     the prompt template
   * @param member       the current member
   * @param parameters   the parameters for the prompt template
   * @param apiKey       the Anthropic API key
   *
   * @return the result converted to a Claude MessageResponse object.
   *
   * @throws ClaudeException from Claude classes
   */
  private Response<MessageResponse> askClaude(PromptTemplate template, Member member,
      Map<String, String> parameters, String apiKey) throws ClaudeException {

    Prompt prompt = template.toPrompt(parameters);

    ClaudeRequest request = new ClaudeRequest();
    // The member ID is sent as the user identifier, so a member without an ID fails here with a
    // runtime exception.
    request.setUserId(member.getId().toString());
    request.setMaxTokens(prompt.getMaxTokens());
    request.setModel(ClaudeModel.CLAUDE_3_7_SONNET_20250219);
    request.setTemperature(prompt.getTemperature());
    // The system prompt is only set when non-empty, so an empty one is left out of the request
    // rather than sent blank.
    if (!prompt.getSystem().isEmpty())
      request.setSystem(prompt.getSystem());

    // Each content item becomes its own user message in prompt order; non-text items are sent as
    // raw bytes with their media type.
    for (Content content : prompt.getUser()) {
      if (content.isText())
        request.addUserMessage(content.getText());
      else
        request.addUserMessage(content.getBytes(), content.mediaType());
    }

    // A new API object is created per call with the key read at that moment, so a changed setting
    // applies on the next request.
    AnthropicApi api = new AnthropicApi(apiKey, baseUrl());
    return api.postMessage(request);
  }

  /**
   * Sends the request's prompt, after its history, to the request's model.
   *
   * @param request The chat request.
   * @return The answer, or the error the API answered with.
   * @throws IntelligenceException any errors from the Anthropic API
   */
  @Override
  public AIResponse chat(AIChatRequest request) throws IntelligenceException {
    String apiKey = apiKey();
    if (apiKey.isEmpty())
      throw new IntelligenceConfigException("Missing Anthropic API key");
    try {
      return toAIResponse(new AnthropicApi(apiKey, baseUrl()).postMessage(toClaudeRequest(request)));
    } catch (ClaudeException ex) {
      throw new IntelligenceException("Unable to communicate with Anthropic API", ex);
    }
  }

  /**
   * @return The models of the API.
   * @throws IntelligenceException If the API cannot be reached or refuses the call.
   */
  public List<ModelDescription> listModels() throws IntelligenceException {
    try {
      return new AnthropicApi(apiKey(), baseUrl()).listModels().stream()
          .map(id -> ModelDescription.builder().name(id).build()).toList();
    } catch (ClaudeException ex) {
      throw new IntelligenceException("Unable to communicate with Anthropic API", ex);
    }
  }

  private String apiKey() {
    return this.provider != null ? this.provider.getApiKey() : GlobalSettings.getString("anthropicApiKey", "");
  }

  private String baseUrl() {
    return this.provider != null ? this.provider.getProperty("url", AnthropicApi.DEFAULT_URL)
        : GlobalSettings.getString("anthropicUrl", AnthropicApi.DEFAULT_URL);
  }

  /**
   * @param request A chat request.
   * @return The Claude request of its model and prompt, its history before the prompt's messages.
   */
  static ClaudeRequest toClaudeRequest(AIChatRequest request) {
    Prompt prompt = request.prompt();
    ClaudeRequest claude = new ClaudeRequest();
    claude.setModel(request.model());
    claude.setMaxTokens(prompt.getMaxTokens());
    claude.setTemperature(prompt.getTemperature());
    if (!prompt.getSystem().isEmpty())
      claude.setSystem(prompt.getSystem());
    for (ChatMessage message : request.history()) {
      if (message instanceof UserMessage user && user.hasSingleText())
        claude.addUserMessage(user.singleText());
      else if (message instanceof AiMessage ai && ai.text() != null)
        claude.addAssistantMessage(ai.text());
    }
    for (Content content : prompt.getUser()) {
      if (content.isText())
        claude.addUserMessage(content.getText());
      else
        claude.addUserMessage(content.getBytes(), content.mediaType());
    }
    return claude;
  }

  /**
   * @param response A response of the Messages API.
   * @return It as an AI response: its text blocks, usage and stop reason, or its error.
   */
  static AIResponse toAIResponse(Response<MessageResponse> response) {
    MessageResponse message = response.get();
    if (message == null) {
      ErrorResponse error = response.getError();
      String text = error != null && error.error() != null ? error.error().message() : "No message";
      return new AIResponse(response.getHttpCode(), new IntelligenceException(text));
    }
    StringBuilder text = new StringBuilder();
    for (MessageContent content : message.getContent()) text.append(content.getText());
    ChatResponse.Builder chat = ChatResponse.builder()
        .aiMessage(AiMessage.from(text.toString()))
        .id(message.getId())
        .modelName(message.getModel())
        .finishReason("max_tokens".equals(message.getStopReason()) ? FinishReason.LENGTH : FinishReason.STOP);
    if (message.getUsage() != null)
      chat.tokenUsage(new TokenUsage(message.getUsage().getInputTokens(), message.getUsage().getOutputTokens()));
    return new AIResponse(chat.build());
  }

}
