package com.obvavik.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 digests as hexadecimal, for entity tags and identifiers (not for security).
 */
public final class MD5 {

  private MD5() {
  }

  /**
   * @param text The text, digested as UTF-8.
   * @return The 32 lowercase hexadecimal characters of its MD5 digest.
   */
  public static String hash(String text) {
    // A null text throws NullPointerException.
    return hash(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @param data The bytes to digest.
   * @return The 32 lowercase hexadecimal characters of their MD5 digest.
   */
  public static String hash(byte[] data) {
    try {
      // The 16-byte digest gives 32 characters, lowercase as HexFormat.of() writes them.
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    } catch (NoSuchAlgorithmException ex) {
      // Not expected to happen: every Java platform must support MD5.
      throw new IllegalStateException("MD5 is required of every Java platform", ex);
    }
  }

}
