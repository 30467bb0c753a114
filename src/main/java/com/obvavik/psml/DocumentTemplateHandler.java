package com.obvavik.psml;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a document template for the properties of a fragment: the <code>property</code> elements
 * of the fragment of the template with the same element and type.
 */
public final class DocumentTemplateHandler extends DefaultHandler {

  private final String element;

  private final String type;

  private final List<String> existing;

  private final StringBuilder xml = new StringBuilder();

  /** Depth inside the matching fragment (0 when outside). */
  private int inFragment = 0;

  /** Depth inside a property being copied (0 when outside). */
  private int inProperty = 0;

  private boolean open = false;

  /**
   * @param element  The element of the fragment ("properties-fragment"...)
   * @param type     The type of the fragment, <code>null</code> for none
   * @param existing The names of the properties the fragment already has, left out: both callers
   *                 (the metadata job's merge and GetFragment's new properties) add the template's
   *                 properties after those of the fragment
   * @param merge    Whether the properties are for the metadata job's merge (<code>true</code>) or
   *                 GetFragment's new properties; the same properties are given for both
   */
  public DocumentTemplateHandler(String element, String type, List<String> existing, boolean merge) {
    this.element = element;
    this.type = type == null ? "" : type;
    this.existing = existing;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    if (this.inFragment > 0) {
      this.inFragment++;
      if (this.inProperty == 0 && "property".equals(qName)
          && (this.existing == null || !this.existing.contains(atts.getValue("name")))) {
        this.inProperty = 1;
      } else if (this.inProperty > 0) {
        this.inProperty++;
      }
      if (this.inProperty > 0) {
        closeStart();
        this.xml.append('<').append(qName);
        for (int i = 0; i < atts.getLength(); i++) {
          this.xml.append(' ').append(atts.getQName(i)).append("=\"").append(escape(atts.getValue(i), true)).append('"');
        }
        this.open = true;
      }
    } else if (qName.equals(this.element) && this.type.equals(atts.getValue("type") == null ? "" : atts.getValue("type"))) {
      this.inFragment = 1;
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    if (this.inFragment == 0) return;
    this.inFragment--;
    if (this.inProperty > 0) {
      if (this.open) this.xml.append("/>");
      else this.xml.append("</").append(qName).append('>');
      this.open = false;
      this.inProperty--;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    if (this.inProperty > 0) {
      closeStart();
      this.xml.append(escape(new String(ch, start, length), false));
    }
  }

  /** @return The XML of the properties found */
  public String getPropertyXML() {
    return this.xml.toString();
  }

  private void closeStart() {
    if (this.open) this.xml.append('>');
    this.open = false;
  }

  private static String escape(String s, boolean attribute) {
    String e = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    return attribute ? e.replace("\"", "&quot;") : e;
  }
}
