// Small replacement of an outside library (psml), written from its callers.
package org.obvavik.psml.model;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Text in PSML content.
 */
public final class PSMLText implements PSMLNode {

  private final String text;

  /**
   * @param text The text.
   */
  public PSMLText(String text) {
    this.text = text;
  }

  @Override
  public String getText() {
    return this.text;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.writeText(this.text);
  }
}
