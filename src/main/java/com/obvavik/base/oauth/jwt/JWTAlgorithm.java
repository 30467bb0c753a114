package com.obvavik.base.oauth.jwt;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The algorithms that sign a JSON Web Token (RFC 7518 section 3.1); each constant's name is its
 * value of the <code>alg</code> header.
 */
public enum JWTAlgorithm {

  /** HMAC with SHA-256, keyed with a shared secret. */
  HS256("HmacSHA256");

  private final String jca;

  JWTAlgorithm(String jca) {
    this.jca = jca;
  }

  /**
   * @param data The data to sign: the encoded header and payload joined by a dot.
   * @param key  The key.
   * @return The signature.
   * @throws IllegalArgumentException If the key is empty.
   */
  public byte[] sign(byte[] data, byte[] key) {
    try {
      // A new Mac for each call, since Mac instances cannot be shared between threads.
      Mac mac = Mac.getInstance(this.jca);
      // An empty or null key makes SecretKeySpec throw IllegalArgumentException, which is not
      // caught.
      mac.init(new SecretKeySpec(key, this.jca));
      return mac.doFinal(data);
    } catch (GeneralSecurityException ex) {
      // Every Java SE platform must provide HmacSHA256, so reaching this means a broken platform.
      throw new IllegalStateException(this.jca + " is required of every Java platform", ex);
    }
  }

}
