// Small replacement of an outside library (psml toc), written from its callers.
package org.obvavik.psml.toc;

import java.util.HashMap;
import java.util.Map;

/**
 * Numbers the documents of a publication tree by their place under the root: "1", "2", then
 * "1.1", "1.2"... for the documents under "1". The root has no number.
 */
public final class FragmentNumbering {

  /**
   * Numbering with the default scheme (decimal numbers joined by '.').
   */
  public FragmentNumbering() {
  }

  /**
   * @param tree The publication tree.
   * @return The number of each document under the root, by URI id; a document included twice keeps
   *         the number of its first place.
   */
  public Map<Long, String> number(PublicationTree tree) {
    Map<Long, String> numbers = new HashMap<>();
    number(tree.root(), "", numbers);
    return numbers;
  }

  private static void number(PublicationTree.Node node, String prefix, Map<Long, String> numbers) {
    int i = 0;
    for (PublicationTree.Node child : node.children()) {
      String n = prefix + (++i);
      numbers.putIfAbsent(child.id(), n);
      number(child, n + '.', numbers);
    }
  }

}
