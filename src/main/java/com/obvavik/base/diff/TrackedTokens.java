package com.obvavik.base.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.obvavik.diffx.xml.Sequence;
import org.obvavik.diffx.xml.XMLToken;

/**
 * Makes and merges tracked tokens.
 */
public final class TrackedTokens {

  private TrackedTokens() {
  }

  /**
   * @param sequence The tokens of a version
   * @param origin   Where it comes from, <code>null</code> if unknown
   * @return Its tokens, each with that origin
   */
  public static <T> List<TrackedToken<T>> track(Sequence sequence, T origin) {
    List<TrackedToken<T>> tokens = new ArrayList<>(sequence.size());
    for (XMLToken token : sequence.tokens()) {
      tokens.add(new TrackedToken<>(token, origin));
    }
    return tokens;
  }

  /**
   * @param tokens Tracked tokens
   * @return The tokens with the successive texts of the same origin merged into one text
   */
  public static <T> List<TrackedToken<T>> coalesce(List<TrackedToken<T>> tokens) {
    List<TrackedToken<T>> merged = new ArrayList<>(tokens.size());
    for (TrackedToken<T> token : tokens) {
      // The first token is always added as it is.
      TrackedToken<T> last = merged.isEmpty() ? null : merged.getLast();
      // Texts from different origins stay apart, so each keeps its own origin in the output.
      if (last != null && isText(last) && isText(token) && Objects.equals(last.getOrigin(), token.getOrigin())) {
        String text = last.getToken().value() + token.getToken().value();
        // For example, texts "a" and "b" both from v1 become one text "ab" from v1. The origins
        // are equal, so using this token's origin loses nothing.
        merged.set(merged.size() - 1, new TrackedToken<>(XMLToken.text(text), token.getOrigin()));
      } else {
        merged.add(token);
      }
    }
    return merged;
  }

  private static boolean isText(TrackedToken<?> token) {
    return token.getToken().type() == XMLToken.Type.TEXT;
  }

}
