package com.obvavik.base.oauth.jwt;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The claims of a JSON Web Token (RFC 7519 section 4), by name; a claim replaces any earlier one
 * of the same name.
 */
public final class JWTClaimSet {

  private static final ObjectMapper JSON = new ObjectMapper();

  /**
   * Insertion order is kept; replacing a claim keeps the position of the first one of that name.
   */
  private final Map<String, Object> claims = new LinkedHashMap<>();

  /**
   * @param claim The claim to add.
   * @return This claim set.
   */
  public JWTClaimSet add(JWTClaim claim) {
    // A later claim of the same name replaces the earlier value.
    this.claims.put(claim.name(), claim.value());
    return this;
  }

  /** @param issuer The <code>iss</code> claim. */
  public void setIssuer(String issuer) {
    add(new JWTClaim(JWTClaim.Registered.iss, issuer));
  }

  /** @param subject The <code>sub</code> claim. */
  public void setSubject(String subject) {
    add(new JWTClaim(JWTClaim.Registered.sub, subject));
  }

  /** @param audience The <code>aud</code> claim. */
  public void setAudience(String audience) {
    add(new JWTClaim(JWTClaim.Registered.aud, audience));
  }

  /** Sets the <code>iat</code> claim to now, in seconds since the epoch. */
  public void setIssuedAtToNow() {
    // Truncated to whole seconds: 1700000000999 ms gives 1700000000.
    add(new JWTClaim(JWTClaim.Registered.iat, System.currentTimeMillis() / 1000));
  }

  /** @return The claims as a JSON object, in the order they were first added. */
  public String toJSON() {
    try {
      // Values are only Strings and Longs, which Jackson writes as JSON strings and numbers.
      return JSON.writeValueAsString(this.claims);
    } catch (JsonProcessingException ex) {
      throw new UncheckedIOException(ex);
    }
  }

}
