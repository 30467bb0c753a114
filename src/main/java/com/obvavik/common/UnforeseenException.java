package com.obvavik.common;

/**
 * Unchecked wrapper of a checked exception that cannot happen in practice, for example an
 * <code>IOException</code> from a writer in memory.
 */
public final class UnforeseenException extends RuntimeException {

  /**
   * A fixed number keeps serialized instances readable after the class is recompiled.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param cause The exception that was not expected.
   */
  public UnforeseenException(Throwable cause) {
    super(cause);
  }

}
