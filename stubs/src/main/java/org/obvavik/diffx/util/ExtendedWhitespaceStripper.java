// Small replacement of an outside library (diffx), written from its callers.
package org.obvavik.diffx.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.obvavik.diffx.xml.Sequence;
import org.obvavik.diffx.xml.XMLToken;

/**
 * Removes the white space of a sequence that is not content: the white space text directly in
 * the elements always ignored, and in the elements maybe ignored when they hold no other text
 * directly (only elements).
 */
public final class ExtendedWhitespaceStripper {

  private Set<String> always = Set.of();

  private Set<String> maybe = Set.of();

  /**
   * @param elements The names of the elements whose white space is never content.
   */
  public void setAlwaysIgnore(String... elements) {
    this.always = Set.of(elements);
  }

  /**
   * @param elements The names of the elements whose white space is not content when they hold
   *                 no other text.
   */
  public void setMaybeIgnore(String... elements) {
    this.maybe = Set.of(elements);
  }

  /**
   * @param sequence A sequence.
   * @return The sequence without the white space that is not content.
   */
  public Sequence process(Sequence sequence) {
    List<XMLToken> tokens = sequence.tokens();
    // The start of each element that holds other text than white space directly
    Map<Integer, Boolean> mixed = new HashMap<>();
    Deque<Integer> starts = new ArrayDeque<>();
    for (int i = 0; i < tokens.size(); i++) {
      XMLToken t = tokens.get(i);
      switch (t.type()) {
        case START_ELEMENT -> starts.push(i);
        case END_ELEMENT -> starts.pop();
        case TEXT -> {
          if (!t.isWhitespace() && !starts.isEmpty()) mixed.put(starts.peek(), Boolean.TRUE);
        }
        default -> { }
      }
    }
    List<XMLToken> kept = new ArrayList<>(tokens.size());
    starts.clear();
    for (int i = 0; i < tokens.size(); i++) {
      XMLToken t = tokens.get(i);
      if (t.type() == XMLToken.Type.START_ELEMENT) starts.push(i);
      if (t.type() == XMLToken.Type.END_ELEMENT) starts.pop();
      if (t.isWhitespace() && !starts.isEmpty()) {
        String parent = tokens.get(starts.peek()).name();
        if (this.always.contains(parent) || (this.maybe.contains(parent) && !mixed.containsKey(starts.peek()))) continue;
      }
      kept.add(t);
    }
    return new Sequence(kept, sequence.getNamespaces());
  }

}
