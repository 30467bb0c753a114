/*
 * Holds a response container's id and expiry; Jackson builds it from the "id" and "expires_at"
 * keys and skips any other keys.
 */
package com.obvavik.ai.client.bedrock.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageContainer {
  private final String expiresAt;
  private final String id;

  @JsonCreator
  public MessageContainer(
          @JsonProperty(value = "id") String id,
          @JsonProperty(value = "expires_at") String expiresAt) {
    this.id = id;
    // The expiry is kept as the raw JSON text, with no date parsing.
    this.expiresAt = expiresAt;
  }

  public String getId() {
    return id;
  }

  public String getExpiresAt() {
    return expiresAt;
  }

}
