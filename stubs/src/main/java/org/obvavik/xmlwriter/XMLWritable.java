// Small replacement of an outside library (xmlwriter), written from its callers.
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * An object that can write itself as XML.
 */
public interface XMLWritable {

  /**
   * Writes this object as XML.
   *
   * @param xml The writer to use.
   * @throws IOException If the writer fails.
   */
  void toXML(XMLWriter xml) throws IOException;
}
