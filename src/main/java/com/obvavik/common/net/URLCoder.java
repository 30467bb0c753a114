package com.obvavik.common.net;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodes text for URLs.
 */
public final class URLCoder {

  private URLCoder() {
  }

  /**
   * Encodes the text as a form value in UTF-8: a space becomes "+", "/" becomes "%2F".
   *
   * @param text The text.
   * @return The encoded text.
   */
  public static String encode(String text) {
    // This is form encoding: "a b/c" gives "a+b%2Fc"; null text throws.
    return URLEncoder.encode(text, StandardCharsets.UTF_8);
  }

}
