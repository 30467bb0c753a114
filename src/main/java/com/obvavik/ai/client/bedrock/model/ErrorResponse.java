package com.obvavik.ai.client.bedrock.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * An example of a Bedrock error response:
 * <code>{ "type": "error", "error": { "type": "not_found_error", "message": "The requested resource could not be found." }}</code>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse {
  private final String type;
  private final ApiError error;

  @JsonCreator
  public ErrorResponse(
          @JsonProperty(value = "type") String type,
          @JsonProperty(value = "error") ApiError error) {
    this.type = type;
    this.error = error;
  }

  public String type() {
    return this.type;
  }

  public ApiError error() {
    return this.error;
  }

  @Override
  public boolean equals(Object o) {
    // Two instances are equal only when their runtime classes match, so a subclass never equals an
    // ErrorResponse even with the same type and error.
    if (o == null || getClass() != o.getClass()) return false;
    ErrorResponse that = (ErrorResponse) o;
    return Objects.equals(type, that.type) &&
            Objects.equals(error, that.error);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, error);
  }

  @Override
  public String toString() {
    // Only the nested error is printed; when the JSON had no "error" object, the type is printed
    // instead.
    return error != null ? error.toString() : "ErrorResponse{type=" + type + "}";
  }
}
