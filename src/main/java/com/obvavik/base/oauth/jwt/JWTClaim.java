package com.obvavik.base.oauth.jwt;

/**
 * A claim of a JSON Web Token: a name and a string or number value.
 */
public final class JWTClaim {

  /** The registered claims of RFC 7519 section 4.1 that this server sets. */
  public enum Registered {

    /** Issuer. */
    iss,

    /** Subject. */
    sub,

    /** Audience. */
    aud,

    /** Expiration time, in seconds since the epoch. */
    exp,

    /** Issued at, in seconds since the epoch. */
    iat

  }

  private final String name;

  private final Object value;

  /**
   * @param claim The registered claim.
   * @param value Its value.
   */
  public JWTClaim(Registered claim, long value) {
    this.name = claim.name();
    // Kept as a Long, so the JSON output has a number, not a string.
    this.value = value;
  }

  /**
   * @param claim The registered claim.
   * @param value Its value.
   */
  public JWTClaim(Registered claim, String value) {
    // The registered name becomes the claim name, e.g. "iss".
    this(claim.name(), value);
  }

  /**
   * @param name  The name of the claim.
   * @param value Its value.
   */
  public JWTClaim(String name, String value) {
    // Any name is allowed, including a registered one, which then replaces or is replaced by a
    // claim of that name.
    this.name = name;
    this.value = value;
  }

  /** @return The name of the claim. */
  public String name() {
    return this.name;
  }

  /** @return Its value, a String or a Long. */
  public Object value() {
    return this.value;
  }

}
