package com.obvavik.base.generator;

/**
 * The status a generator gives its response, with the HTTP status code it is sent as.
 */
public enum GeneratorStatus {

  /** The request succeeded. */
  OK(200),

  /** Something was created. */
  CREATED(201),

  /** The work was accepted and goes on in the background. */
  ACCEPTED(202),

  /** The request is wrong: parameters missing or invalid. */
  BAD_REQUEST(400),

  /** The caller may not do this. */
  FORBIDDEN(403),

  /** What the request names does not exist. */
  NOT_FOUND(404),

  /** The server failed. */
  SERVER_ERROR(500),

  /** The server does not support this. */
  NOT_IMPLEMENTED(501),

  /** The service is not available now. */
  UNAVAILABLE(503);

  private final int code;

  GeneratorStatus(int code) {
    this.code = code;
  }

  /**
   * @return The HTTP status code.
   */
  public int code() {
    return this.code;
  }

  /**
   * @return <code>true</code> if this status reports an error (4xx or 5xx).
   */
  public boolean isError() {
    // Every code from 400 up counts as an error. BAD_REQUEST through UNAVAILABLE are errors, while
    // OK, CREATED and ACCEPTED are not.
    return this.code >= 400;
  }
}
