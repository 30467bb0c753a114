package com.obvavik.ai.core;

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

}
