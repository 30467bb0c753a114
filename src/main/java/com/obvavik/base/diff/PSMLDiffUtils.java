package com.obvavik.base.diff;

import java.util.ArrayList;
import java.util.List;

import org.obvavik.diffx.xml.Sequence;
import org.obvavik.diffx.xml.XMLToken;

/**
 * Helpers to diff PSML.
 */
public final class PSMLDiffUtils {

  private PSMLDiffUtils() {
  }

  /**
   * Joins the words of the text in the named elements (and their descendants) into one text, so
   * that their text is compared as a whole.
   *
   * @param sequence The tokens of PSML content
   * @param elements The names of the elements whose text is not split
   * @return The tokens with those texts joined
   */
  public static Sequence untokenize(Sequence sequence, List<String> elements) {
    List<XMLToken> tokens = new ArrayList<>(sequence.size());
    // How many of the named elements the current token is in
    int depth = 0;
    for (XMLToken token : sequence.tokens()) {
      switch (token.type()) {
        // Nested elements with the same name are counted each time, so the depth stays above zero
        // until the outermost one ends.
        case START_ELEMENT -> depth += elements.contains(token.name()) ? 1 : 0;
        case END_ELEMENT -> depth -= elements.contains(token.name()) ? 1 : 0;
        case TEXT -> {
          XMLToken last = tokens.isEmpty() ? null : tokens.getLast();
          // Only adjacent texts are joined. The first text after a start or end tag is kept apart,
          // so text never merges across element boundaries.
          if (depth > 0 && last != null && last.type() == XMLToken.Type.TEXT) {
            tokens.set(tokens.size() - 1, XMLToken.text(last.value() + token.value()));
            // This continues the for loop, skipping the add below, because the joined text has
            // already replaced the last token.
            continue;
          }
        }
        default -> { }
      }
      tokens.add(token);
    }
    return new Sequence(tokens, sequence.getNamespaces());
  }

}
