/*
 * Provider-level check for AWS Bedrock that declares a dependency on the "aws-credentials" check.
 * The config stage always passes, and the availability stage lists the foundation models in the
 * configured region and reports how many it found.
 */
package com.obvavik.ai.health;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.core.Bedrock;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import java.util.List;
import java.util.Set;

import net.obvavik.aws.AwsService;
import net.obvavik.aws.AwsServices;
import net.obvavik.aws.LiteAwsClient;
import net.obvavik.aws.LiteAwsConfig;
import net.obvavik.aws.LiteAwsResponse;

public final class BedrockProviderCheck extends AIProviderCheckBase implements HealthCheckAction {

  public BedrockProviderCheck(ProviderConfig config) {
    super(config);
  }

  @Override
  public Set<String> dependencies() {
    return Set.of("aws-credentials");
  }

  @Override
  public HealthCheck checkConfig() {
    return pass(HealthLevel.BASIC, "AWS Bedrock provider is configured");
  }

  @Override
  public HealthCheck checkAvailable() {
    LiteAwsConfig awsConfig = Bedrock.getAwsConfig(this.config);
    AwsService bedrock = AwsServices.newBedrock(awsConfig.region());
    LiteAwsClient client = new LiteAwsClient(awsConfig);
    try {
      LiteAwsResponse response = client.get(bedrock, "/foundation-models");
      // Any non-200 status is a failure that reports only the code, for example "Unable to connect
      // to Bedrock: 403".
      if (response.statusCode() != 200) {
        return fail(HealthLevel.STANDARD, "Unable to connect to Bedrock: " + response.statusCode());
      }
      ObjectMapper mapper = new ObjectMapper();
      JsonNode node = mapper.readTree(response.bodyAsString());
      // findValuesAsText collects every field named modelId anywhere in the tree, so the count is
      // the number of such fields in the response.
      List<String> models = node.findValuesAsText("modelId");
      return pass(HealthLevel.STANDARD, "Found " + models.size() + " foundation models on AWS Bedrock");
    } catch (Exception ex) {
      // JSON parse errors and connection errors both end up here and report only the exception
      // message.
      return fail(HealthLevel.STANDARD, ex.getMessage());
    }
  }

}
