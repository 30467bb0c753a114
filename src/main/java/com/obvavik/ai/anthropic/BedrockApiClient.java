package com.obvavik.ai.anthropic;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.ai.chat.AIChatRequest;
import com.obvavik.ai.chat.ChatApiClient;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.core.AIResponse;
import com.obvavik.ai.core.Bedrock;
import com.obvavik.ai.core.IntelligenceException;
import com.obvavik.ai.core.IntelligenceProviderClient;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import net.obvavik.ai.anthropic.ClaudeContent;
import net.obvavik.ai.anthropic.ClaudeMessage;
import net.obvavik.ai.anthropic.ClaudeModel;
import net.obvavik.ai.anthropic.ClaudeRequest;
import com.obvavik.ai.client.bedrock.model.ErrorResponse;
import com.obvavik.ai.client.bedrock.model.MessageResponse;
import com.obvavik.ai.client.bedrock.model.Response;
import com.obvavik.ai.prompt.Content;
import com.obvavik.ai.prompt.Prompt;
import com.obvavik.ai.prompt.PromptTemplate;
import net.obvavik.aws.AwsService;
import net.obvavik.aws.AwsServices;
import net.obvavik.aws.LiteAwsClient;
import net.obvavik.aws.LiteAwsConfig;
import net.obvavik.aws.LiteAwsRequest;
import net.obvavik.aws.LiteAwsResponse;
import net.obvavik.aws.Payload;
import net.obvavik.aws.Utils;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls Claude models through AWS Bedrock.
 *
 * <p>Its settings are those of the provider it is made with ("region", "access-key-id",
 * "secret-access-key", "account-id", "url"), or else the global AWS settings.
 */
public final class BedrockApiClient implements IntelligenceProviderClient, ChatApiClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(BedrockApiClient.class);

  /**
   * Bedrock requires this version value inside the JSON body instead of the version header used by
   * the direct Anthropic API.
   */
  public static final String ANTHROPIC_VERSION = "bedrock-2023-05-31";

  private final @Nullable ProviderConfig provider;

  /**
   * A client with the global AWS settings.
   */
  public BedrockApiClient() {
    this.provider = null;
  }

  /**
   * @param provider The Bedrock provider whose settings the client uses.
   */
  public BedrockApiClient(ProviderConfig provider) {
    this.provider = provider;
  }

  /**
   * @param template        the prompt template
   * @param member          the current member
   * @param parameters      the parameters for the prompt template
   *
   * @return the result of calling the AI model
   *
   * @throws IntelligenceException any errors from AWS
   */
  @Override
  public Response<MessageResponse> askModel(PromptTemplate template, Member member,
      Map<String, String> parameters) throws IntelligenceException {

    // Config errors are thrown before the try block, so they reach the caller as
    // IntelligenceConfigException rather than being wrapped.
    LiteAwsConfig awsConfig = this.provider != null ? Bedrock.getAwsConfig(this.provider) : Bedrock.getAwsConfig();

    try {
      return askClaudeViaBedrock(template, member, parameters, awsConfig);
    } catch (IOException ex) {
      throw new IntelligenceException("Unable to communicate with AWS Bedrock", ex);
    } catch (Exception ex) {
      throw new IntelligenceException("Unknown error from AWS Bedrock", ex);
    }
  }

  /**
   * @param template        the prompt template
   * @param member          the current member
   * @param parameters      the parameters for the prompt template
   * @param awsConfig       the AWS config for the region
   *
   * @return the result converted to a Claude MessageResponse object.
   *
   * @throws IOException thrown when calling AWS Bedrock API
   */
  public Response<MessageResponse> askClaudeViaBedrock(PromptTemplate template, Member member,
      Map<String, String> parameters, LiteAwsConfig awsConfig) throws IOException {

    Prompt prompt = template.toPrompt(parameters);

    ClaudeModel model = ClaudeModel.CLAUDE_3_7_SONNET_20250219;

    // Construct a new `ClaudeRequest` object.
    ClaudeRequest request = new ClaudeRequest();
    request.setMaxTokens(prompt.getMaxTokens());
    request.setModel(model);
    request.setTemperature(prompt.getTemperature());
    if (!prompt.getSystem().isEmpty())
      request.setSystem(prompt.getSystem());

    for (Content content : prompt.getUser()) {
      if (content.isText())
        request.addUserMessage(content.getText());
      else
        request.addUserMessage(content.getBytes(), content.mediaType());
    }

    /*
      The inference profile ARN is built from the configured region and account, for example:
        arn:aws:bedrock:ap-northeast-1:<account identifier>:inference-profile/apac.anthropic.claude-3-7-sonnet-20250219-v1:0
    */
    // Set up the inference profile ARN, preceded by the region's geography: 'apac' for the
    // Asia-Pacific regions, else the region's first part ('us', 'eu', ...)
    String region = awsConfig.region();
    String inferenceProfileName = (region.startsWith("ap-") ? "apac" : region.substring(0, region.indexOf('-'))) + "." + model.getBedrock();
    // The ARN embeds the region and account.
    String inferenceProfileArn = "arn:aws:bedrock:" + region + ":" + awsConfig.accountId() + ":inference-profile/" + inferenceProfileName;

    return invoke(awsConfig, inferenceProfileArn, request);
  }

  /**
   * Sends the request's prompt, after its history, to the request's model (a model or an inference
   * profile id).
   *
   * @param request The chat request.
   * @return The answer, or the error AWS answered with.
   * @throws IntelligenceException any errors from AWS
   */
  @Override
  public AIResponse chat(AIChatRequest request) throws IntelligenceException {
    LiteAwsConfig awsConfig = this.provider != null ? Bedrock.getAwsConfig(this.provider) : Bedrock.getAwsConfig();
    try {
      return AnthropicApiClient.toAIResponse(invoke(awsConfig, request.model(), AnthropicApiClient.toClaudeRequest(request)));
    } catch (IOException ex) {
      throw new IntelligenceException("Unable to communicate with AWS Bedrock", ex);
    }
  }

  /**
   * @param awsConfig The AWS config for the region
   * @param modelId   The model, inference profile or its ARN
   * @param request   The Claude request
   *
   * @return the result converted to a Claude MessageResponse object.
   *
   * @throws IOException thrown when calling AWS Bedrock API
   */
  private static Response<MessageResponse> invoke(LiteAwsConfig awsConfig, String modelId, ClaudeRequest request)
      throws IOException {
    AwsService bedrockRuntime = AwsServices.newBedrockRuntime(awsConfig.region());

    // Make sure we have JSON formatted in the way Claude expects
    String jsonBody = toJson(request);
    Payload payload = new Payload("application/json", jsonBody);

    // Put content in an LiteAwsRequest object.
    LiteAwsRequest req = LiteAwsRequest.newPostRequest(bedrockRuntime, "/model/" + Utils.uriEncode(modelId, false) + "/invoke", payload)
        .withHeader("Accept", "application/json")
        .withHeader("Content-Length", String.valueOf(payload.bytes().length));

    LiteAwsClient client = new LiteAwsClient(awsConfig);
    // A non-200 status does not throw; it is returned as an error response so the caller can
    // inspect it.
    LiteAwsResponse response = client.fetch(req);

    // Get the result and format it as a Java object
    int statusCode = response.statusCode();
    String responseBody = response.bodyAsString();
    ObjectMapper mapper = new ObjectMapper();
    if (statusCode == 200) {
      // Only status 200 is treated as success; any other code, including other 2xx codes, goes
      // down the error path.
      return new Response<>(statusCode, mapper.readValue(responseBody, MessageResponse.class));
    } else {
      LOGGER.error("Bedrock returned an error: {} - {}", statusCode, responseBody);
      // The error body is expected to be JSON; a non-JSON body makes readValue throw an
      // IOException instead.
      return Response.error(statusCode, mapper.readValue(responseBody, ErrorResponse.class));
    }
  }

  /**
   * @param request request object
   *
   * @return JSON from the request conforming to API standard
   */
  public static String toJson(ClaudeRequest request) {

    // The JSON is written by hand because the Bedrock body differs from ClaudeRequest's own form:
    // it adds anthropic_version and has no model or user ID.
    JsonFactory factory = new JsonFactory();
    StringWriter out = new StringWriter();
    try {
      JsonGenerator json = factory.createGenerator(out);
      json.writeStartObject();
      json.writeStringField("anthropic_version", ANTHROPIC_VERSION);
      json.writeNumberField("max_tokens", request.getMaxTokens());
      if (request.getSystem() != null)
        json.writeStringField("system", request.getSystem());
      // A temperature of zero or below is left out, so the model's default applies and an explicit
      // 0 cannot be sent.
      if (request.getTemperature() > 0)
        json.writeNumberField("temperature", request.getTemperature());
      json.writeArrayFieldStart("messages");
      writeMessages(json, request.getUserMessages());
      json.writeEndArray();
      json.writeEndObject();
      json.flush();
    } catch (IOException ex) {
      throw new UncheckedIOException("Unable to convert ClaudeRequest to JSON", ex);
    }
    return out.toString();
  }

  /**
   * @param json     the JSON generator
   *
   * @param messages the list of user messages
   * @throws IOException any errors writing the JSON
   */
  private static void writeMessages(JsonGenerator json, List<ClaudeMessage> messages)
      throws IOException {
    for (ClaudeMessage m : messages) {
      json.writeStartObject();
      json.writeStringField("role", m.getRoleAsString());
      List<ClaudeContent> contents = m.getContents();
      // A single text block is written as a plain string, and anything else as an array of typed
      // content blocks.
      if (contents.size() == 1 && contents.get(0).getType() == ClaudeContent.Type.TEXT) {
        json.writeStringField("content", contents.get(0).getText());
      } else {
        json.writeArrayFieldStart("content");
        for (ClaudeContent c : contents) {
          json.writeStartObject();
          json.writeStringField("type", c.getTypeAsString());
          if (c.getType() == ClaudeContent.Type.TEXT) {
            json.writeStringField("text", c.getText());
          } else if (c.getType() == ClaudeContent.Type.IMAGE || c.getType() == ClaudeContent.Type.DOCUMENT) {
            json.writeObjectFieldStart("source");
            json.writeStringField("type", "base64");
            json.writeStringField("media_type", c.getMediaType());
            json.writeStringField("data", c.getBytesAsBase64());
            json.writeEndObject();
          }
          json.writeEndObject();
        }
        json.writeEndArray();
      }
      json.writeEndObject();
    }
  }

}
