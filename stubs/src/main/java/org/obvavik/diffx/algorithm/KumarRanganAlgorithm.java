// Small replacement of an outside library (diffx), written from its callers.
package org.obvavik.diffx.algorithm;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

import java.util.Collections;
import java.util.List;

import org.obvavik.diffx.api.DiffHandler;
import org.obvavik.diffx.api.Operator;

/**
 * Diffs two sequences of tokens (compared with <code>equals</code>), handing the shortest edit
 * script to java-diff-utils.
 *
 * @param <T> The type of token
 */
public final class KumarRanganAlgorithm<T> {

  /**
   * Reports every token of both sequences to the handler, in order: the tokens both have as
   * {@link Operator#MATCH} (the token of the first sequence), the others as {@link Operator#DEL}
   * (first only) or {@link Operator#INS} (second only), deletions before insertions.
   *
   * @param first   The first sequence.
   * @param second  The second sequence.
   * @param handler Receives the tokens.
   */
  public void diff(List<? extends T> first, List<? extends T> second, DiffHandler<T> handler) {
    List<T> from = Collections.unmodifiableList(first);
    int i = 0;
    for (AbstractDelta<T> delta : DiffUtils.diff(from, Collections.<T>unmodifiableList(second)).getDeltas()) {
      for (; i < delta.getSource().getPosition(); i++) handler.handle(Operator.MATCH, from.get(i));
      for (T token : delta.getSource().getLines()) handler.handle(Operator.DEL, token);
      for (T token : delta.getTarget().getLines()) handler.handle(Operator.INS, token);
      i += delta.getSource().size();
    }
    for (; i < from.size(); i++) handler.handle(Operator.MATCH, from.get(i));
  }

}
