package com.obvavik.base.mfa.core;

import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.model.Authenticator;

import java.time.Duration;
import java.time.Instant;

/**
 * A challenge to a member to prove they hold an authenticator: a code sent to them (email or SMS),
 * a code from their app or backup codes, or a WebAuthn challenge for their device to sign.
 */
public final class Challenge {

  /** How long a challenge can be answered. */
  public static final Duration MAX_AGE = Duration.ofMinutes(10);

  /**
   * 16 random bytes as hex, i.e. 32 characters; this is the key in ChallengeManager.
   */
  private final String id = Passwords.randomBytes(16, BinaryFormat.HEX);
  /** The member challenged and the code sent to them (if any): what an answer is checked against. */
  private final Long memberId;
  private final Long authenticatorId;
  private final AuthenticatorType type;
  /**
   * Set when the object is made, so the time allowed counts from creation, not from sending.
   */
  private final Instant expires = Instant.now().plus(MAX_AGE);
  private final String code;
  private final String webauthn;
  private final String attachment;
  private final String hints;

  /**
   * @param memberId      The member challenged
   * @param authenticator The authenticator to prove
   * @param type          Its type
   * @param code          The code sent to the member, <code>null</code> if none is sent
   */
  public Challenge(Long memberId, Authenticator authenticator, AuthenticatorType type, String code) {
    this.memberId = memberId;
    this.authenticatorId = authenticator.getId();
    this.type = type;
    this.code = code;
    // Only WebAuthn challenges get 32 random bytes for the device to sign, plus the
    // authenticator's attachment and hints. Other types leave all three null.
    boolean device = type == AuthenticatorType.WEBAUTHN;
    this.webauthn = device ? Passwords.randomBytes(32, BinaryFormat.BASE_64_URL) : null;
    this.attachment = device ? authenticator.getParameter("attachment") : null;
    this.hints = device ? authenticator.getParameter("hints") : null;
  }

  /** @return The id of the challenge */
  public String getId() {
    return this.id;
  }

  /** @return Whether it can no longer be answered */
  public boolean hasExpired() {
    // A challenge is expired at the exact expiry instant, not only after it.
    return !Instant.now().isBefore(this.expires);
  }

  /**
   * Prints the challenge as a "challenge" object, without the code sent.
   *
   * @param out The printer
   */
  public void print(UniversalPrinter out) {
    // The code is never printed, so it reaches the member only by email or SMS.
    out.startObject("challenge");
    out.field("id", this.id);
    out.field("type", this.type.id());
    out.field("authenticator", this.authenticatorId);
    out.field("expires", this.expires.toString());
    if (this.webauthn != null) {
      out.field("webauthn-challenge", this.webauthn);
      out.field("rp-id", GlobalSettings.getWebsiteAddress());
      out.optionalField("attachment", this.attachment);
      out.optionalField("hints", this.hints);
    }
    out.endObject();
  }
}
