package com.obvavik.base.mfa;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeRequest.Status;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.base.mfa.sms.InvalidPhoneNumber;
import com.obvavik.base.mfa.sms.PhoneNumber;
import com.obvavik.base.mfa.sms.SMSSender;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Multi-factor authentication: the types of authenticators supported and the challenges made to
 * members to prove they hold one.
 */
public final class MFA {

  /**
   * One shared generator for every code; SecureRandom is thread-safe.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private MFA() {
  }

  /**
   * @param type The id of an authenticator type
   * @return Whether that type is supported
   */
  public static boolean isSupportedType(String type) {
    // Unknown ids and null both give false, since fromId returns null for them.
    return AuthenticatorType.fromId(type) != null;
  }

  /**
   * @return The ids of the authenticator types supported
   */
  public static List<String> getSupportedTypes() {
    List<String> types = new ArrayList<>();
    for (AuthenticatorType type : AuthenticatorType.values()) types.add(type.id());
    return types;
  }

  /**
   * Makes a challenge for an authenticator of a member, sends its code when it has one (email or
   * SMS), and keeps it in the {@link ChallengeManager}.
   *
   * @param db            The database of the request
   * @param authenticator The authenticator of the member
   * @param member        The member
   * @return The outcome, with the challenge made if successful
   */
  public static ChallengeRequest createChallenge(Database db, Authenticator authenticator, Member member) {
    AuthenticatorType type = AuthenticatorType.fromId(authenticator.getType());
    if (type == null) return new ChallengeRequest(Status.UNSUPPORTED, "Unsupported authenticator type", null);
    // Only email and SMS challenges carry a code; the other types get null.
    boolean sent = type == AuthenticatorType.EMAIL_OTP || type == AuthenticatorType.SMS_OTP;
    // Six digits with leading zeros, e.g. 42 gives "000042". Every code from 000000 to 999999 is
    // equally likely.
    String code = sent ? String.format("%06d", RANDOM.nextInt(1_000_000)) : null;
    // The challenge is made before sending, which fixes its expiry. It is stored only if sending
    // succeeds.
    Challenge challenge = new Challenge(member.getId(), authenticator, type, code);
    String message;
    try {
      switch (type) {
        case EMAIL_OTP -> {
          String address = ConfidentialData.getData(authenticator);
          // An empty stored address is passed as null. A failure to decrypt it is an
          // IllegalStateException, which the catch below does not handle.
          Emails.sendVerificationCode(member, Strings.isEmpty(address) ? null : address, code, Challenge.MAX_AGE.toMinutes());
          message = "A code was sent by email";
        }
        case SMS_OTP -> {
          // An InvalidPhoneNumber raised here ends in FAILED through the catch below.
          SMSSender.send(PhoneNumber.of(ConfidentialData.getData(authenticator)),
              "Your verification code is " + code + ". It works for " + Challenge.MAX_AGE.toMinutes() + " minutes.");
          message = "A code was sent by SMS";
        }
        case TOTP -> message = "Enter the code of your authenticator app";
        case RECOVERY -> message = "Enter one of your backup codes";
        // WEBAUTHN lands here; the Challenge constructor already made its random challenge.
        default -> message = "Use your device, passkey or security key";
      }
    } catch (EmailException | InvalidPhoneNumber ex) {
      // No challenge is stored when sending fails, so a failed request leaves nothing to answer.
      return new ChallengeRequest(Status.FAILED, "Unable to send the code: " + ex.getMessage(), null);
    }
    ChallengeManager.singleton().store(challenge);
    return new ChallengeRequest(sent ? Status.SENT : Status.CREATED, message, challenge);
  }
}
