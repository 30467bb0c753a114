package com.obvavik.common.oauth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.util.BinaryFormat;

import org.junit.jupiter.api.Test;

/**
 * Client secrets are stored as salted hashes and checked against them.
 */
public final class PasswordsTest {

  @Test
  public void hashVerifiesOnlyItsSecret() {
    String secret = Passwords.randomBytes(16, BinaryFormat.BASE_64_URL);
    String stored = Passwords.hash(secret);
    assertFalse(stored.contains(secret));
    assertNotEquals(stored, Passwords.hash(secret), "salted");
    assertTrue(Passwords.verify(secret, stored));
    assertFalse(Passwords.verify(secret + "x", stored));
    assertFalse(Passwords.verify("", stored));
    assertFalse(Passwords.verify(null, stored));
    assertFalse(Passwords.verify(secret, null));
    assertFalse(Passwords.verify(secret, secret));
    assertFalse(Passwords.verify(secret, stored.substring(0, stored.length() - 4)));
  }
}
