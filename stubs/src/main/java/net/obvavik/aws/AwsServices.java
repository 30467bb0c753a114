// Small replacement of an outside library (aws, the maker's AWS client), written from its callers.
package net.obvavik.aws;

/**
 * The AWS services the program calls.
 */
public final class AwsServices {

  private AwsServices() {
  }

  /**
   * @param region The region.
   * @return Bedrock's control plane (models, inference profiles).
   */
  public static AwsService newBedrock(String region) {
    return new AwsService("bedrock", region, "bedrock." + region + ".amazonaws.com");
  }

  /**
   * @param region The region.
   * @return Bedrock's runtime (model invocation); its requests are signed for "bedrock".
   */
  public static AwsService newBedrockRuntime(String region) {
    return new AwsService("bedrock", region, "bedrock-runtime." + region + ".amazonaws.com");
  }

}
