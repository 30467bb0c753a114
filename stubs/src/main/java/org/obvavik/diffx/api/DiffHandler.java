// Small replacement of an outside library (diffx), written from its callers.
package org.obvavik.diffx.api;

/**
 * Receives the tokens of a diff in order, each with what the diff does with it.
 *
 * @param <T> The type of token
 */
public interface DiffHandler<T> {

  /**
   * @param operator Whether the token matches, is inserted or deleted.
   * @param token    The token.
   */
  void handle(Operator operator, T token);

}
