package com.obvavik.ai.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads the JSON bodies of the providers' answers.
 */
public final class JsonHelper {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private JsonHelper() {
  }

  /**
   * @param json     The body of an error answer, e.g. <code>{"message":"..."}</code> or
   *                 <code>{"error":{"message":"..."}}</code>.
   * @param fallback What to return when it has no message.
   * @return The first "message" (or "Message") found in the body, or the fallback.
   */
  public static String extractMessage(String json, String fallback) {
    // Any exception while reading the body leads to the fallback.
    try {
      JsonNode root = MAPPER.readTree(json);
      if (root == null) return fallback;
      for (String name : new String[] {"message", "Message"}) {
        // findValue searches the whole tree, so a nested error.message is found. "message"
        // anywhere is tried before "Message".
        JsonNode message = root.findValue(name);
        if (message != null && message.isTextual() && !message.asText().isEmpty()) return message.asText();
      }
    } catch (Exception ex) {
      // not JSON
    }
    return fallback;
  }

}
