package com.obvavik.common.oauth;

import com.obvavik.common.util.BinaryFormat;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Random secrets, and salted hashes of secrets for storing them (PBKDF2 with HMAC-SHA256), so a
 * stored secret cannot be read back.
 */
public final class Passwords {

  private static final SecureRandom RANDOM = new SecureRandom();

  private static final String SCHEME = "pbkdf2-sha256";

  /**
   * Each hash stores its own count, so changing this leaves older hashes verifiable.
   */
  private static final int ITERATIONS = 310_000;

  private static final int SALT_BYTES = 16;

  private static final int HASH_BITS = 256;

  private Passwords() {
  }

  /**
   * @param count  How many random bytes.
   * @param format How to write them.
   * @return That many bytes from a strong random source, as text.
   */
  public static String randomBytes(int count, BinaryFormat format) {
    byte[] bytes = new byte[count];
    RANDOM.nextBytes(bytes);
    return format.encode(bytes);
  }

  /**
   * Hashes a secret with a new random salt; hashing the same secret twice gives different text.
   *
   * @param secret The secret.
   * @return "pbkdf2-sha256$iterations$salt$hash", salt and hash in base 64.
   */
  public static String hash(String secret) {
    byte[] salt = new byte[SALT_BYTES];
    RANDOM.nextBytes(salt);
    Base64.Encoder b64 = Base64.getEncoder();
    return SCHEME + '$' + ITERATIONS + '$' + b64.encodeToString(salt) + '$'
        + b64.encodeToString(pbkdf2(secret, salt, ITERATIONS));
  }

  /**
   * Compares a secret with a stored hash, in a time that does not depend on where they differ.
   *
   * @param secret The secret given.
   * @param stored A hash made by {@link #hash(String)}.
   * @return <code>true</code> if the secret is the one hashed; <code>false</code> if not, or if
   *         either is <code>null</code> or the hash is not of this form.
   */
  public static boolean verify(String secret, String stored) {
    if (secret == null || stored == null) return false;
    // Standard base 64 has no '$', so a hash from hash() splits into exactly four parts.
    String[] parts = stored.split("\\$");
    if (parts.length != 4 || !SCHEME.equals(parts[0])) return false;
    try {
      int iterations = Integer.parseInt(parts[1]);
      byte[] salt = Base64.getDecoder().decode(parts[2]);
      byte[] expected = Base64.getDecoder().decode(parts[3]);
      // pbkdf2 always derives HASH_BITS bits, so a stored hash of another length can never match.
      if (iterations < 1 || expected.length * 8 != HASH_BITS) return false;
      // isEqual takes a time independent of where equal-length arrays differ.
      return MessageDigest.isEqual(expected, pbkdf2(secret, salt, iterations));
    } catch (IllegalArgumentException ex) {
      return false;
    }
  }

  private static byte[] pbkdf2(String secret, byte[] salt, int iterations) {
    PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, iterations, HASH_BITS);
    try {
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException("PBKDF2WithHmacSHA256 is required of every Java platform", ex);
    } finally {
      // Clears the spec's copy of the characters whether derivation succeeds or not.
      spec.clearPassword();
    }
  }

}
