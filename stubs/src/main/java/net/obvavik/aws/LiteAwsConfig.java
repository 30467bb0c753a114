// Small replacement of an outside library (aws, the maker's AWS client), written from its callers.
package net.obvavik.aws;

/**
 * The region, credentials and account of the AWS calls, and the endpoint they go to when it is not
 * the service's own (e.g. a local server answering for it).
 *
 * @param region          The region.
 * @param accessKeyId     The access key id.
 * @param secretAccessKey The secret access key.
 * @param accountId       The account id.
 * @param endpoint        The base URL the requests go to, empty for the service's host.
 */
public record LiteAwsConfig(String region, String accessKeyId, String secretAccessKey, String accountId, String endpoint) {

  /**
   * @param region The region.
   * @return A configuration for the region, without credentials.
   */
  public static LiteAwsConfig forRegion(String region) {
    return new LiteAwsConfig(region, "", "", "", "");
  }

  /**
   * @param accessKeyId     The access key id.
   * @param secretAccessKey The secret access key.
   * @return This configuration with these credentials.
   */
  public LiteAwsConfig withCredentials(String accessKeyId, String secretAccessKey) {
    return new LiteAwsConfig(this.region, accessKeyId, secretAccessKey, this.accountId, this.endpoint);
  }

  /**
   * @param accountId The account id.
   * @return This configuration with this account.
   */
  public LiteAwsConfig withAccountId(String accountId) {
    return new LiteAwsConfig(this.region, this.accessKeyId, this.secretAccessKey, accountId, this.endpoint);
  }

  /**
   * @param endpoint The base URL the requests go to, e.g. "http://localhost:8095", empty for the
   *                 service's host.
   * @return This configuration with this endpoint.
   */
  public LiteAwsConfig withEndpoint(String endpoint) {
    return new LiteAwsConfig(this.region, this.accessKeyId, this.secretAccessKey, this.accountId, endpoint);
  }

}
