package com.obvavik.ai.client.bedrock.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The error of an error response, e.g. <code>{"type": "not_found_error", "message": "..."}</code>.
 *
 * @param type    The type of error.
 * @param message Its message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ApiError(@JsonProperty("type") String type, @JsonProperty("message") String message) {

  @Override
  public String toString() {
    // For example "not_found_error: The requested resource could not be found."; a missing field
    // prints as "null".
    return this.type + ": " + this.message;
  }

}
