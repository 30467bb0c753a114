package com.obvavik.ai.health;

import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import java.util.ArrayList;
import java.util.List;

import net.obvavik.aws.LiteAwsConfig;

/**
 * Checks that a Bedrock provider has the region and credentials its requests are signed with; the
 * Bedrock checks depend on it.
 */
public final class AwsCredentialsCheck implements HealthCheckAction {

  private final ProviderConfig config;

  public AwsCredentialsCheck(ProviderConfig config) {
    this.config = config;
  }

  @Override
  public String id() {
    // The id is the same for every Bedrock provider, and the Bedrock checks name it in their
    // dependencies.
    return "aws-credentials";
  }

  @Override
  public String category() {
    return "ai";
  }

  @Override
  public String target() {
    return "provider:bedrock";
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    List<String> missing = new ArrayList<>();
    for (String name : List.of("region", "access-key-id", "secret-access-key")) {
      // Every missing setting is collected before failing, so one message lists them all, e.g.
      // "region, secret-access-key".
      if (this.config.getProperty(name, "").isEmpty()) missing.add(name);
    }
    if (!missing.isEmpty()) {
      return fail(HealthLevel.BASIC, "Missing AWS settings of provider '" + this.config.name() + "': " + String.join(", ", missing));
    }
    return pass(HealthLevel.BASIC, "AWS credentials are configured");
  }

  /**
   * @param provider A Bedrock provider: "region", "access-key-id", "secret-access-key",
   *                 "account-id" and, for another endpoint than AWS's, "url".
   * @return The AWS configuration of its requests.
   */
  static LiteAwsConfig awsConfig(ProviderConfig provider) {
    // An absent setting becomes an empty string, never null.
    return LiteAwsConfig.forRegion(provider.getProperty("region", ""))
        .withCredentials(provider.getProperty("access-key-id", ""), provider.getProperty("secret-access-key", ""))
        .withAccountId(provider.getProperty("account-id", ""))
        .withEndpoint(provider.getProperty("url", ""));
  }

}
