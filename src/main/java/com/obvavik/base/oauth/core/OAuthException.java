package com.obvavik.base.oauth.core;

/**
 * An OAuth 2 error: its type, its description, and where and how to report it.
 */
public final class OAuthException extends Exception {

  /**
   * Kept fixed so serialized instances stay compatible.
   */
  private static final long serialVersionUID = 20250101L;

  private final OAuthErrorType error;

  /**
   * Not final: it starts as the error type's status and responseStatus can replace it.
   */
  private int status;

  private String redirectURI;

  private String state;

  private OAuthException(OAuthErrorType error, String description) {
    // The description is the exception's message; it may be null, and then no error_description is
    // sent.
    super(description);
    this.error = error;
    // For example invalid_client starts at 401 until responseStatus changes it.
    this.status = error.status();
  }

  /**
   * @param error The type of error.
   * @return A new exception with the error's standard description.
   */
  public static OAuthException error(OAuthErrorType error) {
    // Uses the type's standard text, so the response always has an error_description.
    return new OAuthException(error, error.description());
  }

  /**
   * @param error       The type of error.
   * @param description What went wrong, for the client's developer.
   * @return A new exception.
   */
  public static OAuthException error(OAuthErrorType error, String description) {
    return new OAuthException(error, description);
  }

  /**
   * @param description What is wrong with the request.
   * @return A new <code>invalid_request</code> exception.
   */
  public static OAuthException newInvalidRequest(String description) {
    return new OAuthException(OAuthErrorType.invalid_request, description);
  }

  /** @return The type of error, its <code>error</code> parameter. */
  public OAuthErrorType getError() {
    return this.error;
  }

  /** @return The <code>error_description</code> parameter. */
  public String getDescription() {
    return getMessage();
  }

  /**
   * @param status The HTTP status to answer with instead of the error's own.
   * @return This exception.
   */
  public OAuthException responseStatus(int status) {
    // Only the HTTP status changes; the error value sent stays the type's name.
    this.status = status;
    return this;
  }

  /** @return The HTTP status to answer with. */
  public int getResponseStatus() {
    return this.status;
  }

  /** @param redirectURI The client's URI to report the error to, by redirection. */
  public void setRedirectURI(String redirectURI) {
    // Unlike the other setters this one returns nothing and cannot be chained.
    this.redirectURI = redirectURI;
  }

  /** @return The client's URI to report the error to, <code>null</code> if none. */
  public String getRedirectURI() {
    return this.redirectURI;
  }

  /**
   * @param state The <code>state</code> parameter of the request, returned with the error.
   * @return This exception.
   */
  public OAuthException state(String state) {
    this.state = state;
    return this;
  }

  /** @return The <code>state</code> parameter of the request, <code>null</code> if none. */
  public String getState() {
    return this.state;
  }

}
