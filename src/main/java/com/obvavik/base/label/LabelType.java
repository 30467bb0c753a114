package com.obvavik.base.label;

/**
 * What labels are put on: each type has its own list of labels in a label configuration.
 */
public enum LabelType {

  /** Labels of documents and URLs. */
  DOCUMENT,

  /** Labels of the fragments of documents. */
  FRAGMENT,

  /** Labels of cross-references. */
  XREF,

  /** Labels of comments. */
  COMMENT,

  /** Labels of workflows (tasks). */
  WORKFLOW;

  /**
   * @return The name of the type in configurations and parameters, for example "document"
   */
  public String key() {
    // The key is the lowercase name with underscores turned into hyphens, for example DOCUMENT
    // gives "document". forKey relies on this to reverse it.
    return name().toLowerCase().replace('_', '-');
  }

  /**
   * @param key The name of a type, for example "document"
   * @return The type, <code>null</code> if none has that name
   */
  public static LabelType forKey(String key) {
    for (LabelType type : values()) {
      // A linear search over the constants. An unknown or null key matches none, so forKey returns
      // null.
      if (type.key().equals(key)) return type;
    }
    return null;
  }

}
