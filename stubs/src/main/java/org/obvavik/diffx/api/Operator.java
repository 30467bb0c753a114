// Small replacement of an outside library (diffx), written from its callers.
package org.obvavik.diffx.api;

/**
 * What a diff does with a token.
 */
public enum Operator {

  /** The token is in both sequences. */
  MATCH,

  /** The token is in the second sequence only. */
  INS,

  /** The token is in the first sequence only. */
  DEL

}
