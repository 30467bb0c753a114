package com.obvavik.ai.client.bedrock.model;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * A Response pairing the desired content with the http status code.
 *
 * @param <T> A {@link SuccessfulResponse} type is required
 */
public final class Response<T extends SuccessfulResponse> {
  /**
   * Exactly one of success or error is set: the public constructor leaves error null and the error
   * factory leaves success null.
   */
  private final int httpCode;
  private final @Nullable T success;
  private final @Nullable ErrorResponse error;

  /**
   * Construct a response from a successful API call.
   *
   * @param httpCode The http status code
   * @param success  the parsed response
   */
  public Response(int httpCode, T success) {
    this.httpCode = httpCode;
    this.success = success;
    this.error = null;
  }

  /**
   * Construct a response from a failed API call.
   *
   * @param httpCode The http status code
   * @param error    the parsed error
   */
  private Response(int httpCode, ErrorResponse error) {
    this.httpCode = httpCode;
    this.success = null;
    this.error = error;
  }

  /**
   * Factory to construct an error response.
   */
  public static <T extends SuccessfulResponse> Response<T> error(int httpCode, ErrorResponse error) {
    return new Response<>(httpCode, error);
  }

  /**
   * @return The parsed success response; null if it is an error response.
   */
  public @Nullable T get() {
    return success;
  }

  /**
   * @return The original http status code
   */
  public int getHttpCode() {
    return httpCode;
  }

  /**
   * @return The parsed error response if one was generated; null if it is a success response.
   */
  public @Nullable ErrorResponse getError() {
    return error;
  }

  /**
   * Callers should check this or hasError before calling get or getError, because the other value
   * is null.
   */
  public boolean hasResponse() {
    return this.success != null;
  }

  public boolean hasError() {
    return this.error != null;
  }

  /**
   * Print either the success or the error response
   */
  public void print(Appendable appendable) throws IOException {
    // When both are null, for example after constructing with a null success, nothing is appended.
    if (success != null) {
      appendable.append(success.toString());
    } else if (error != null) {
      appendable.append(error.toString());
    }

  }
}
