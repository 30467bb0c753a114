package com.obvavik.common.util;

import java.util.Base64;
import java.util.HexFormat;

/**
 * Text forms of binary data.
 */
public enum BinaryFormat {

  /** Lowercase hexadecimal, two characters a byte. */
  HEX,

  /** Base 64 with the URL and filename safe alphabet, without padding. */
  BASE_64_URL;

  /**
   * @param data The bytes to encode.
   * @return The bytes as text in this format.
   */
  public String encode(byte[] data) {
    // Two characters a byte for HEX, four for every three bytes in base 64: 16 bytes give 32 and
    // 22 characters.
    return this == HEX ? HexFormat.of().formatHex(data) : Base64.getUrlEncoder().withoutPadding().encodeToString(data);
  }

}
