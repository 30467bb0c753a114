package com.obvavik.ai.chat;

import com.obvavik.ai.anthropic.AnthropicApiClient;
import com.obvavik.ai.anthropic.BedrockApiClient;
import com.obvavik.ai.client.OllamaApiClient;
import com.obvavik.ai.client.OpenAiApiClient;
import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.ModelConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.prompt.Content;
import com.obvavik.ai.prompt.Prompt;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.ImageContent;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to obtain a chat client
 *
 * <p>
 * This class returns a chat client based on the configuration contained in the {@link AIConfig}, or
 * {@code null} if there is no relevant configuration for the requested information.
 */
public final class ChatApiClients {

  private static final Logger LOGGER = LoggerFactory.getLogger(ChatApiClients.class);

  private ChatApiClients() {}

  /**
   * Get the default model's configured chat client
   *
   * @return the chat client or null if none could be configured from the configuration
   */
  public static @Nullable ChatApiClient getDefault() {
    ModelConfig model = AIConfig.getInstance().getDefaultModel();
    if (model == null) return null;
    return getClient(model);
  }

  /**
   * Get the named model's configured chat client
   *
   * <p>If the {@code modelName} is empty, the default model is used instead.
   *
   * @param modelName the model name, the default model is used if it is empty
   *
   * @return the chat client or null if none could be configured from the configuration
   */
  public static @Nullable ChatApiClient getByModel(String modelName) {
    AIConfig config = AIConfig.getInstance();
    // An empty name picks the default model; a null name throws here rather than falling back.
    ModelConfig model = modelName.isEmpty() ? config.getDefaultModel() : config.getModelsConfig().getModel(modelName);
    if (model == null) {
      // No model found for name
      LOGGER.warn("No model found for name {}", modelName);
      return null;
    }
    return getClient(model);
  }

  private static @Nullable ChatApiClient getClient(ModelConfig model) {
    // Found a model, now find the implementation for the provider (if any)
    ProviderConfig provider = AIConfig.getInstance().getProvider(model.provider());
    // A model can name a provider that is not configured; this returns null instead of throwing so
    // callers can report the configuration error.
    if (provider == null) {
      LOGGER.warn("No provider found for name {}", model.name());
      return null;
    }
    // The switch has no default branch, so it must list every provider type; a new type will not
    // compile until a case is added for it.
    return switch (provider.type()) {
      case OPENAI -> new OpenAiApiClient(provider);
      case BEDROCK -> new BedrockApiClient(provider);
      case ANTHROPIC -> new AnthropicApiClient(provider);
      case OLLAMA -> new OllamaApiClient(provider);
    };

  }

  /**
   * Convert a {@link Prompt} to a list of LangChain4j {@link ChatMessage} instances.
   *
   * <p>The system message (if any) is always placed first, followed by user messages.
   * Text content blocks become {@link UserMessage} entries; media content blocks (images)
   * use LangChain4j's {@link ImageContent} to send the binary data directly to the model.
   *
   * @param prompt the {@link Prompt} to convert
   *
   * @return the list of LangChain4j messages
   */
  public static List<ChatMessage> toChatMessages(Prompt prompt) {
    return toChatMessages(prompt, List.of());
  }

  /**
   * Convert a {@link Prompt} to a list of LangChain4j {@link ChatMessage} instances,
   * inserting a conversation history between the system message (if any) and the current
   * user message(s).
   *
   * <p>Order: {@code [SystemMessage?] + history + [UserMessage(current)]}
   *
   * @param prompt  the {@link Prompt} to convert
   * @param history previous conversation turns as {@link ChatMessage}s; may be empty
   *
   * @return the complete list of LangChain4j messages
   */
  public static List<ChatMessage> toChatMessages(Prompt prompt, List<ChatMessage> history) {
    List<ChatMessage> messages = new ArrayList<>();
    // A blank system prompt is left out entirely rather than sent as an empty system message.
    if (!prompt.getSystem().isBlank()) {
      messages.add(SystemMessage.from(prompt.getSystem()));
    }
    // History goes after the system message and before the current user content, so the model sees
    // earlier turns in order.
    messages.addAll(history);

    // Each content block becomes its own user message, so a prompt with text plus an image yields
    // two messages.
    for (Content content : prompt.getUser()) {
      if (content.isText()) {
        messages.add(UserMessage.from(content.getText()));
      } else {
        // Pass media directly to the LLM via LangChain4j's ImageContent
        ImageContent image = ImageContent.from(Base64.getEncoder().encodeToString(content.getBytes()), content.mediaType());
        messages.add(UserMessage.from(image));
      }
    }
    return messages;

  }
}
