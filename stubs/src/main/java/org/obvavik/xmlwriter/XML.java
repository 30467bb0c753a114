// Small replacement of an outside library (xmlwriter), written from its callers.
package org.obvavik.xmlwriter;

/**
 * Constants for the XML writers.
 */
public final class XML {

  private XML() {
  }

  /** Whether a writer handles namespace prefixes. */
  public enum NamespaceAware {
    /** Namespace prefixes are written from the mappings. */
    Yes,
    /** Names are written as given. */
    No
  }
}
