package com.obvavik.base.mfa.totp;

import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.db.model.Authenticator;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Time-based one-time passwords (RFC 6238) of authenticator apps: the secret of a TOTP
 * authenticator, its parameters (digits and algorithm, 30-second steps) and the
 * <code>otpauth://</code> URL that apps read from a QR code.
 */
public final class TOTP {

  private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

  private static final SecureRandom RANDOM = new SecureRandom();

  private TOTP() {
  }

  /**
   * @param digits A number of digits
   * @return Whether codes may have that many digits: 6 to 8
   */
  public static boolean isValidCodeLength(int digits) {
    // Both ends are included, so 6, 7 and 8 pass.
    return digits >= 6 && digits <= 8;
  }

  /**
   * @param algorithm The name of an HMAC hash algorithm
   * @return Whether it is one of "sha1", "sha256" or "sha512" (in any case)
   */
  public static boolean isValidAlgorithm(String algorithm) {
    // Locale.ROOT makes the check independent of the default locale; matches() needs the whole
    // text to be one of the three names.
    return algorithm != null && algorithm.toLowerCase(Locale.ROOT).matches("sha1|sha256|sha512");
  }

  /**
   * @return A new random secret of 160 bits, in Base32 (32 characters)
   */
  public static String newSecret() {
    byte[] bytes = new byte[20];
    RANDOM.nextBytes(bytes);
    StringBuilder secret = new StringBuilder();
    // 20 bytes make four groups of 5 bytes; 5 bytes are 40 bits, exactly 8 Base32 characters, so
    // 32 characters result and no padding is needed.
    for (int i = 0; i < bytes.length; i += 5) {
      long group = 0;
      // The mask stops a negative byte from filling the high bits of the group with ones.
      for (int j = 0; j < 5; j++) group = (group << 8) | (bytes[i + j] & 0xFF);
      // The highest 5 bits come out first: k = 7 takes bits 35 to 39.
      for (int k = 7; k >= 0; k--) secret.append(BASE32.charAt((int) (group >> (k * 5)) & 31));
    }
    return secret.toString();
  }

  /**
   * Sets the parameters of a TOTP authenticator.
   *
   * @param authenticator The authenticator
   * @param digits        The number of digits of its codes
   * @param algorithm     Its hash algorithm, e.g. "sha1"
   */
  public static void setParameters(Authenticator authenticator, int digits, String algorithm) {
    authenticator.putParameter("digits", Integer.toString(digits));
    // Stored in lower case, the form isValidAlgorithm accepts; the URL upper-cases it again.
    authenticator.putParameter("algorithm", algorithm.toLowerCase(Locale.ROOT));
  }

  /**
   * @param authenticator A TOTP authenticator
   * @param account       The account of the member, as the app shows it
   * @param issuer        The issuer, as the app shows it (the website)
   * @return The URL an authenticator app reads from a QR code (Key URI format), with the secret
   */
  public static String getAuthenticatorOTPAuthURL(Authenticator authenticator, String account, String issuer) {
    String digits = authenticator.getParameter("digits");
    String algorithm = authenticator.getParameter("algorithm");
    return "otpauth://totp/" + encode(issuer) + ":" + encode(account)
        + "?secret=" + ConfidentialData.getData(authenticator)
        + "&issuer=" + encode(issuer)
        + "&algorithm=" + (algorithm == null ? "SHA1" : algorithm.toUpperCase(Locale.ROOT))
        + "&digits=" + (digits == null ? "6" : digits)
        + "&period=30";
  }

  private static String encode(String text) {
    // URLEncoder writes spaces as "+" and a literal "+" as "%2B", so this replacement only changes
    // spaces, to "%20" as the label in the path requires.
    return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
  }
}
