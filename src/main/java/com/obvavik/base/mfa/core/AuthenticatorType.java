package com.obvavik.base.mfa.core;

/**
 * The types of authenticators (second factors) a member may have.
 */
public enum AuthenticatorType {

  /** A code sent by email. */
  EMAIL_OTP("email-otp"),

  /** A code sent by SMS. */
  SMS_OTP("sms-otp"),

  /** A code from an authenticator app (RFC 6238). */
  TOTP("totp"),

  /** A device, passkey or security key. */
  WEBAUTHN("webauthn"),

  /** Backup codes, each used once. */
  RECOVERY("recovery");

  /**
   * Authenticators store the id, not the constant name. Changing an id makes authenticators saved
   * with the old one unsupported.
   */
  private final String id;

  AuthenticatorType(String id) {
    this.id = id;
  }

  /**
   * @return The id of the type, as stored in the authenticator, e.g. "email-otp"
   */
  public String id() {
    return this.id;
  }

  /**
   * @param id The id of a type
   * @return The type with that id, <code>null</code> if none
   */
  public static AuthenticatorType fromId(String id) {
    // Exact, case-sensitive match. A null id matches nothing and gives null.
    for (AuthenticatorType type : values()) {
      if (type.id.equals(id)) return type;
    }
    return null;
  }
}
