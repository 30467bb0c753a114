// Small replacement of an outside library (psml), written from its callers.
package org.obvavik.psml.html;

import org.obvavik.xmlwriter.XMLWritable;

/**
 * A node of HTML content: an element or text.
 */
public interface HTMLNode extends XMLWritable {
}
