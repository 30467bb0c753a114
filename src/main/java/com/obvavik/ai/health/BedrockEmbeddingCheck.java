/*
 * Checks a Bedrock embedding model at three levels of rising cost. BASIC only looks at the model
 * name, STANDARD asks the Bedrock control endpoint for the foundation model, and DEEP invokes the
 * model and compares the length of its vector with the configured dimension through
 * EmbeddingChecks.dimension. Both calls sign their requests with the AWS configuration that
 * AwsCredentialsCheck.awsConfig builds from the provider's settings. Any exception or non-200
 * status becomes a failure at the level of that step.
 */
package com.obvavik.ai.health;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.util.Errors;
import com.obvavik.ai.util.JsonHelper;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;

import java.util.Set;

import net.obvavik.aws.AwsServices;
import net.obvavik.aws.LiteAwsClient;
import net.obvavik.aws.LiteAwsConfig;
import net.obvavik.aws.LiteAwsRequest;
import net.obvavik.aws.LiteAwsResponse;
import net.obvavik.aws.Payload;
import net.obvavik.aws.Utils;

/**
 * Health checks for a Bedrock (Titan) embedding model: it is a foundation model of the region, and
 * its vectors have the configured dimension.
 */
public final class BedrockEmbeddingCheck extends AIEmbeddingCheckBase {

  public BedrockEmbeddingCheck(EmbeddingConfig embedding, ProviderConfig provider) {
    super(embedding, provider);
  }

  @Override
  public Set<String> dependencies() {
    // These are the ids of AwsCredentialsCheck and of the provider's AIProviderCheckBase check
    // ("provider:" and its name), so they must stay in step with those id() methods.
    return Set.of("aws-credentials", "provider:" + this.provider.name());
  }

  @Override
  HealthCheck checkConfigOnly(String modelName) {
    // A name without "titan-embed" gets a warning rather than a failure, since other Bedrock
    // models may still embed.
    if (!modelName.contains("titan-embed")) {
      return warn(HealthLevel.BASIC, "Bedrock embedding models should be Titan embedding models");
    }
    return pass(HealthLevel.BASIC, "Bedrock embedding model is defined");
  }

  @Override
  HealthCheck checkModelAvailable(String modelName) {
    LiteAwsConfig aws = AwsCredentialsCheck.awsConfig(this.provider);
    try {
      // The model name is URI-encoded into the path of the foundation-model lookup in the
      // provider's region.
      LiteAwsResponse res = new LiteAwsClient(aws).get(AwsServices.newBedrock(aws.region()), "/foundation-models/" + Utils.uriEncode(modelName, false));
      if (res.statusCode() != 200) {
        // The error message is taken from the JSON body when there is one, with the fixed text as
        // fallback.
        return fail(HealthLevel.STANDARD, JsonHelper.extractMessage(res.bodyAsString(), "Embedding model not found on AWS Bedrock"));
      }
      return pass(HealthLevel.STANDARD, "Embedding model is available on AWS Bedrock");
    } catch (Exception ex) {
      return fail(HealthLevel.STANDARD, "Error communicating with Bedrock: " + Errors.formatExceptionMessage(ex));
    }
  }

  @Override
  HealthCheck checkEmbeddingWorks(String modelName) {
    LiteAwsConfig aws = AwsCredentialsCheck.awsConfig(this.provider);
    // The configured dimension is sent as "dimensions", so a model that honours it should return
    // exactly that many values.
    Payload payload = new Payload("application/json", "{\"inputText\":\"test\",\"dimensions\":" + this.embedding.dimension() + "}");
    try {
      LiteAwsResponse res = new LiteAwsClient(aws).fetch(LiteAwsRequest.newPostRequest(AwsServices.newBedrockRuntime(aws.region()),
          "/model/" + Utils.uriEncode(modelName, false) + "/invoke", payload).withHeader("Accept", "application/json"));
      if (res.statusCode() != 200) {
        return fail(HealthLevel.DEEP, "Invocation failed: " + res.statusCode() + " " + JsonHelper.extractMessage(res.bodyAsString(), ""));
      }
      // A body without "embedding" gives a missing node of size 0, which is reported as "Embedding
      // has 0 dimensions" rather than as an exception.
      int size = new ObjectMapper().readTree(res.bodyAsString()).path("embedding").size();
      return EmbeddingChecks.dimension(this, size, this.embedding.dimension());
    } catch (Exception ex) {
      return fail(HealthLevel.DEEP, "Error communicating with Bedrock: " + Errors.formatExceptionMessage(ex));
    }
  }

}
