package com.obvavik.ai.core;

import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.common.properties.GlobalSettings;

import net.obvavik.aws.LiteAwsConfig;

public final class Bedrock {

  private Bedrock() {}

  /**
   * Settings necessary to make an AWS API call
   *
   * <p>The AWS config items are required if the Anthropic Bedrock API is being show through the relevant
   * configuration in the AI options area.
   *
   * @return the AWS config set up from the global settings
   *
   * @throws IntelligenceConfigException any missing AWS key config
   */
  public static LiteAwsConfig getAwsConfig() throws IntelligenceConfigException {
    // Each setting defaults to empty, so unset and blank values both count as missing.
    String awsRegion = GlobalSettings.getString("awsRegion", "");
    String awsAccessKeyId = GlobalSettings.getString("awsAccessKeyId", "");
    String awsSecretAccessKey = GlobalSettings.getString("awsSecretAccessKey", "");
    String awsAccountId = GlobalSettings.getString("awsAccountId", "");
    
    // The checks run in a fixed order and only the first missing item is reported.
    if (awsRegion.isEmpty())
      throw new IntelligenceConfigException("Missing AWS region");
    if (awsAccessKeyId.isEmpty())
      throw new IntelligenceConfigException("Missing AWS access key ID");
    if (awsSecretAccessKey.isEmpty())
      throw new IntelligenceConfigException("Missing AWS secret access key");
    if (awsAccountId.isEmpty())
      throw new IntelligenceConfigException("Missing AWS account ID");
    
    return LiteAwsConfig.forRegion(awsRegion)
        .withCredentials(awsAccessKeyId, awsSecretAccessKey)
        .withAccountId(awsAccountId);
  }

  /**
   * Settings of a Bedrock provider: "region", "access-key-id", "secret-access-key", "account-id"
   * and, for another endpoint than AWS's, "url".
   *
   * @param provider the Bedrock provider
   *
   * @return the AWS config set up from the provider's settings
   *
   * @throws IntelligenceConfigException any missing region or key
   */
  public static LiteAwsConfig getAwsConfig(ProviderConfig provider) throws IntelligenceConfigException {
    if (provider.getProperty("region", "").isEmpty())
      throw new IntelligenceConfigException("Missing AWS region");
    if (provider.getProperty("access-key-id", "").isEmpty() || provider.getProperty("secret-access-key", "").isEmpty())
      throw new IntelligenceConfigException("Missing AWS access key of provider '" + provider.name() + "'");
    return LiteAwsConfig.forRegion(provider.getProperty("region", ""))
        .withCredentials(provider.getProperty("access-key-id", ""), provider.getProperty("secret-access-key", ""))
        .withAccountId(provider.getProperty("account-id", ""))
        .withEndpoint(provider.getProperty("url", ""));
  }

  /**
   * The foundation model of a model name, which may be an inference profile ("us.anthropic.x-v1:0")
   * or its ARN.
   *
   * @param name the model name, e.g. "apac.anthropic.claude-3-7-sonnet-20250219-v1:0"
   *
   * @return the model id, e.g. "anthropic.claude-3-7-sonnet-20250219-v1:0"
   */
  public static String toModelId(String name) {
    String id = name.substring(name.lastIndexOf('/') + 1);
    String base = id.contains(":") ? id.substring(0, id.indexOf(':')) : id;
    // A model id is "provider.model": a further dot means a prefix of an inference profile
    return base.indexOf('.') != base.lastIndexOf('.') ? id.substring(id.indexOf('.') + 1) : id;
  }

}
