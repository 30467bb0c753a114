package com.obvavik.base.mfa.core;

/**
 * The outcome of a request for a challenge: its status, a message for the member and the
 * challenge made, if any.
 */
public final class ChallengeRequest {

  /**
   * The status of a request for a challenge.
   */
  public enum Status {

    /** The code was sent to the member. */
    SENT("sent"),

    /** The challenge is ready, nothing needed sending. */
    CREATED("created"),

    /** The code could not be sent. */
    FAILED("failed"),

    /** The authenticator has no supported type. */
    UNSUPPORTED("unsupported");

    private final String id;

    Status(String id) {
      this.id = id;
    }

    /** @return The id of the status, e.g. "sent" */
    public String id() {
      return this.id;
    }
  }

  private final Status status;
  private final String message;
  private final Challenge challenge;

  /**
   * @param status    The status
   * @param message   The message for the member
   * @param challenge The challenge made, <code>null</code> if none
   */
  public ChallengeRequest(Status status, String message, Challenge challenge) {
    // Nothing is checked, so a successful status with a null challenge is accepted.
    this.status = status;
    this.message = message;
    this.challenge = challenge;
  }

  /** @return Whether a challenge was made (and its code sent, if any) */
  public boolean isSuccessful() {
    // MFA returns FAILED and UNSUPPORTED without a challenge.
    return this.status == Status.SENT || this.status == Status.CREATED;
  }

  /** @return The status */
  public Status getStatus() {
    return this.status;
  }

  /** @return The message for the member */
  public String getMessage() {
    return this.message;
  }

  /** @return The challenge made, <code>null</code> if none */
  public Challenge getChallenge() {
    return this.challenge;
  }
}
