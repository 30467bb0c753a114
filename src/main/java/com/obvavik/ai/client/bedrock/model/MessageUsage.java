/*
 * Holds the token counts of one Bedrock reply as read by Jackson. Input tokens, output tokens and
 * service_tier arrive through the creator constructor and are final. The two cache token counts
 * and cache_creation are non-final annotated fields that Jackson sets afterwards, so a reply
 * without them reads as 0 or null. The nested CacheCreation and ServerToolUse types carry finer
 * breakdowns.
 */
package com.obvavik.ai.client.bedrock.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class MessageUsage {
  private final int inputTokens;
  private final int outputTokens;
  @JsonProperty("cache_creation")
  private @Nullable CacheCreation cacheCreation;
  @JsonProperty("cache_creation_input_tokens")
  private int cacheCreationInputTokens = 0;
  @JsonProperty("cache_read_input_tokens")
  private int cacheReadInputTokens = 0;
  private final String serviceTier;
  private @Nullable ServerToolUse serverToolUse;

  @JsonCreator
  public MessageUsage(
          @JsonProperty(value = "input_tokens") int inputTokens,
          @JsonProperty(value = "output_tokens") int outputTokens,
          @JsonProperty(value = "service_tier") String serviceTier) {
    this.inputTokens = inputTokens;
    this.outputTokens = outputTokens;
    this.serviceTier = serviceTier;
  }

  public int getInputTokens() {
    return inputTokens;
  }

  public int getOutputTokens() {
    return outputTokens;
  }

  public int getCacheCreationInputTokens() {
    return cacheCreationInputTokens;
  }

  public int getCacheReadInputTokens() {
    return cacheReadInputTokens;
  }

  public String getServiceTier() {
    return serviceTier;
  }

  /**
   * Returns null when the reply had no cache_creation object, so callers must check before reading
   * the per-bucket counts.
   */
  public @Nullable CacheCreation getCacheCreation() {
    return cacheCreation;
  }

  void setCacheCreation(CacheCreation cacheCreation) {
    this.cacheCreation = cacheCreation;
  }

  @Override
  public String toString() {
    // The string is labelled "Usage" rather than with the class name, and it prints the nested
    // objects through the default Object.toString, since neither nested class overrides it.
    return "Usage{" +
            "inputTokens=" + inputTokens +
            ", outputTokens=" + outputTokens +
            ", cacheCreation=" + cacheCreation +
            ", cacheCreationInputTokens=" + cacheCreationInputTokens +
            ", cacheReadInputTokens=" + cacheReadInputTokens +
            ", serviceTier='" + serviceTier + '\'' +
            ", serverToolUse=" + serverToolUse +
            '}';
  }

  /**
   * Splits the cache-creation tokens into the ephemeral_1h and ephemeral_5m buckets; each counter
   * stays 0 when its key is absent.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class CacheCreation {
    @JsonProperty("ephemeral_1h_input_tokens")
    int ephemeral1hInputTokens = 0;
    @JsonProperty("ephemeral_5m_input_tokens")
    int ephemeral5mInputTokens = 0;

    void setEphemeral1hInputTokens(int ephemeral1hInputTokens) {
      this.ephemeral1hInputTokens = ephemeral1hInputTokens;
    }

    void setEphemeral5mInputTokens(int ephemeral5mInputTokens) {
      this.ephemeral5mInputTokens = ephemeral5mInputTokens;
    }

    public int getEphemeral1hInputTokens() {
      return ephemeral1hInputTokens;
    }

    public int getEphemeral5mInputTokens() {
      return ephemeral5mInputTokens;
    }
  }

  /**
   * Counts server-side tool requests. Only web_search_requests is read, defaulting to 0, and any
   * other keys in the object are skipped.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class ServerToolUse {
    @JsonProperty(value = "web_search_requests")
    private int webSearchRequests = 0;

    void setWebSearchRequests(int webSearchRequests) {
      this.webSearchRequests = webSearchRequests;
    }

    public int getWebSearchRequests() {
      return webSearchRequests;
    }
  }
}
