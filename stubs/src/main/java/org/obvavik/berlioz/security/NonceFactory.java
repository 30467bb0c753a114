// Small replacement of an outside library (berlioz security), written from its callers.
package org.obvavik.berlioz.security;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Makes the random nonces that let a Content-Security-Policy trust a script tag.
 */
public final class NonceFactory {

  /** Source of the random bytes. */
  private final SecureRandom random = new SecureRandom();

  /**
   * @return a new nonce: 16 random bytes in base64
   */
  public String generate() {
    byte[] bytes = new byte[16];
    this.random.nextBytes(bytes);
    return Base64.getEncoder().encodeToString(bytes);
  }

}
