// Small replacement of an outside library (psml toc), written from its callers.
package org.obvavik.psml.toc;

/**
 * Thrown when the xrefs that build a publication tree loop: a document includes one of the
 * documents it is included in.
 */
public final class XRefLoopException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What loops, for example the URI ids on the way.
   */
  public XRefLoopException(String message) {
    super(message);
  }

}
