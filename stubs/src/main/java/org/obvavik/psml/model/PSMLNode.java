// Small replacement of an outside library (psml), written from its callers.
package org.obvavik.psml.model;

import org.obvavik.xmlwriter.XMLWritable;

/**
 * A node of PSML content: an element or text.
 */
public interface PSMLNode extends XMLWritable {

  /**
   * @return The text of this node (of all its descendants for an element).
   */
  String getText();
}
