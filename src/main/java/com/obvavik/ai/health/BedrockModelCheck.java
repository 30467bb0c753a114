/*
 * Health check for a model served through AWS Bedrock. The config stage converts the configured
 * name to a Bedrock model id and checks that it mentions anthropic, the availability stage asks
 * the Bedrock control API to describe that id, and the deep stage sends a one-token converse
 * request. Each stage reads this.model.name() instead of its parameter; execute passes that same
 * name, so the two agree. Before the converse call, the deep stage looks for an inference profile
 * that covers the model and, if it finds one, sends the request to that profile's id.
 */
package com.obvavik.ai.health;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.ai.config.ModelConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.core.Bedrock;
import com.obvavik.ai.util.Errors;
import com.obvavik.ai.util.JsonHelper;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import net.obvavik.aws.AwsService;
import net.obvavik.aws.AwsServices;
import net.obvavik.aws.LiteAwsClient;
import net.obvavik.aws.LiteAwsConfig;
import net.obvavik.aws.LiteAwsRequest;
import net.obvavik.aws.LiteAwsResponse;
import net.obvavik.aws.Parameters;
import net.obvavik.aws.Payload;
import net.obvavik.aws.Utils;

public final class BedrockModelCheck extends AIModelCheckBase implements HealthCheckAction {

  public BedrockModelCheck(ModelConfig model, ProviderConfig provider) {
    super(model, provider);
  }

  @Override
  HealthCheck checkConfigOnly(String modelName) {
    String modelId = Bedrock.toModelId(this.model.name());
    if (!modelId.contains("anthropic")) {
      return warn(HealthLevel.BASIC, "Bedrock model names should contain with 'anthropic'");
    }
    return pass(HealthLevel.BASIC, "Bedrock model is defined.");
  }

  @Override
  HealthCheck checkModelAvailable(String modelName) {
    String modelId = Bedrock.toModelId(this.model.name());
    LiteAwsConfig awsConfig = Bedrock.getAwsConfig(this.provider);
    LiteAwsClient client = new LiteAwsClient(awsConfig);
    try {
      AwsService bedrock = AwsServices.newBedrock(awsConfig.region());
      // Any non-200 status, such as an unknown model or a refused describe call, is a failure
      // carrying the message from the body or the default text.
      LiteAwsResponse modelResponse = client.get(bedrock, "/foundation-models/" + Utils.uriEncode(modelId, false));
      if (modelResponse.statusCode() != 200) {
        String message = JsonHelper.extractMessage(modelResponse.bodyAsString(), "Model not found or no permission to describe it.");
        return fail(HealthLevel.STANDARD, message);
      }
      return pass(HealthLevel.STANDARD, "Model is available on AWS Bedrock");
    } catch (Exception ex) {
      String message = Errors.formatExceptionMessage(ex);
      return fail(HealthLevel.STANDARD, "Error communicating with Bedrock: " + message);
    }
  }

  @Override
  HealthCheck invokeModel(String modelName) {
    // The config name is turned into a Bedrock model id before it is matched against
    // inference-profile ARNs.
    String modelId = Bedrock.toModelId(this.model.name());
    LiteAwsConfig awsConfig = Bedrock.getAwsConfig(this.provider);
    LiteAwsClient client = new LiteAwsClient(awsConfig);

    try {
      // Some models require inference profiles, try to find one that matches this model
      String resourceIdentifier = modelId;
      AwsService bedrock = AwsServices.newBedrock(awsConfig.region());
      // Only the first 50 profiles are requested. If this call returns a non-200 status, the
      // search is skipped and the plain model id is used.
      LiteAwsResponse profilesResponse = client.get(bedrock, "/inference-profiles", Parameters.of("maxResults", "50"));
      if (profilesResponse.statusCode() == 200) {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(profilesResponse.bodyAsString());
        JsonNode profiles = root.path("inferenceProfileSummaries");
        for (JsonNode profile : profiles) {
          JsonNode models = profile.path("models");
          for (JsonNode m : models) {
            // For example, an ARN ending in "foundation-model/anthropic.x" yields "anthropic.x".
            // On a match, the profile id replaces the model id and the inner loop ends, then the
            // check below ends the outer loop, so the first matching profile wins.
            if (modelId.equals(modelIdFromArn(m.path("modelArn").asText()))) {
              resourceIdentifier = profile.path("inferenceProfileId").asText();
              break;
            }
          }
          if (!resourceIdentifier.equals(modelId)) break;
        }
      }

      AwsService bedrockRuntime = AwsServices.newBedrockRuntime(awsConfig.region());
      // With maxTokens set to 1, the call proves the model can be invoked while generating as
      // little output as possible.
      String jsonBody =
          """
              {"messages":[{"role":"user","content":[{"text":"ping"}]}],"inferenceConfig":{"maxTokens":1}}
          """;
      Payload payload = new Payload("application/json", jsonBody);
      LiteAwsRequest req = LiteAwsRequest.newPostRequest(bedrockRuntime, "/model/" + Utils.uriEncode(resourceIdentifier, false) + "/converse", payload)
          .withHeader("Accept", "application/json");
      LiteAwsResponse response = client.fetch(req);
      if (response.statusCode() != 200) {
        String message = JsonHelper.extractMessage(response.bodyAsString(), "");
        return fail(HealthLevel.DEEP, "Invocation failed: " + response.statusCode() + " " + message);
      }
      return pass(HealthLevel.DEEP, "Model is available and accessible on AWS Bedrock");
    } catch (Exception ex) {
      return fail(HealthLevel.DEEP, "Error communicating with Bedrock: " + ex.getMessage());
    }
  }

  private static String modelIdFromArn(String arn) {
    // lastIndexOf also finds "model/" inside "foundation-model/", and 6 is the length of that
    // marker; a string without the marker is returned unchanged.
    int idx = arn.lastIndexOf("model/");
    return idx >= 0 ? arn.substring(idx+6) : arn;
  }

}
