package com.obvavik.ai.anthropic;

import com.obvavik.ai.core.IntelligenceConfigException;
import com.obvavik.ai.core.IntelligenceException;
import com.obvavik.ai.core.IntelligenceProviderClient;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Member;

import java.util.Map;

import net.obvavik.ai.anthropic.AnthropicApi;
import net.obvavik.ai.anthropic.ClaudeException;
import net.obvavik.ai.anthropic.ClaudeModel;
import net.obvavik.ai.anthropic.ClaudeRequest;
import com.obvavik.ai.client.bedrock.model.MessageResponse;
import com.obvavik.ai.client.bedrock.model.Response;
import com.obvavik.ai.prompt.Content;
import com.obvavik.ai.prompt.Prompt;
import com.obvavik.ai.prompt.PromptTemplate;

/**
 * Supports Anthropic API via key.
 *
 */
public final class AnthropicApiClient implements IntelligenceProviderClient {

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
    String apiKey = GlobalSettings.getString("anthropicApiKey", "");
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
    AnthropicApi api = new AnthropicApi(apiKey);
    return api.postMessage(request);
  }

}
