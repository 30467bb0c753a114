// Small replacement of an outside library (aws, the maker's AWS client), written from its callers.
package net.obvavik.aws;

/**
 * An AWS service in a region: the name its requests are signed for and its host.
 *
 * @param name   The signing name, e.g. "bedrock".
 * @param region The region, e.g. "us-east-1".
 * @param host   The host of its endpoint, e.g. "bedrock.us-east-1.amazonaws.com".
 */
public record AwsService(String name, String region, String host) {
}
