package com.obvavik.base.oauth.model;

import com.obvavik.base.serial.UniversallyPrintable;

import java.time.OffsetDateTime;
import java.util.concurrent.TimeUnit;

/**
 * A token issued to a client for a member, valid from its issue until it expires.
 */
public interface Token extends UniversallyPrintable {

  /** @return The value of the token, unique among the tokens of its kind. */
  String token();

  /** @return The identifier of the client the token was issued to. */
  String getClientId();

  /** @return The ID of the member the token was issued for. */
  long getMemberId();

  /** @return The scope of the token, values separated by spaces. */
  String scope();

  /** @return When the token was issued. */
  OffsetDateTime issuedAt();

  /** @return When the token expires. */
  OffsetDateTime expires();

  /**
   * @param unit The unit of the result.
   * @return The lifetime, from issue to expiry, truncated to the unit.
   */
  default long maxAge(TimeUnit unit) {
    // The milliseconds are converted down and truncated: 90 minutes gives 90 in MINUTES and 1 in
    // HOURS. An expiry before the issue gives a negative age.
    return unit.convert(expires().toInstant().toEpochMilli() - issuedAt().toInstant().toEpochMilli(), TimeUnit.MILLISECONDS);
  }

  /** @return Whether the token has expired by now; it is still valid at the instant it expires. */
  default boolean hasExpired() {
    return hasExpiredAt(OffsetDateTime.now());
  }

  /**
   * @param time A time.
   * @return Whether the token had expired by that time.
   */
  default boolean hasExpiredAt(OffsetDateTime time) {
    // OffsetDateTime compares instants, so tokens with different offsets still compare correctly.
    return expires().isBefore(time);
  }

}
