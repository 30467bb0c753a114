// Small replacement of an outside library (psml), written from its callers.
package org.obvavik.psml.html;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * An element of HTML: its name, attributes and child nodes.
 */
public final class HTMLElement implements HTMLNode {

  /** Text in HTML content. */
  private record Text(String text) implements HTMLNode {
    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.writeText(this.text);
    }
  }

  private final String name;

  private final Map<String, String> attributes = new LinkedHashMap<>();

  private final List<HTMLNode> nodes = new ArrayList<>();

  /**
   * @param name The name of the element ("p", "ul"...).
   */
  public HTMLElement(String name) {
    this.name = name;
  }

  /**
   * @param name  The name of an attribute.
   * @param value Its value.
   */
  public void setAttribute(String name, String value) {
    this.attributes.put(name, value);
  }

  /**
   * @param node A node to add as the last child.
   */
  public void addNode(HTMLNode node) {
    this.nodes.add(node);
  }

  /**
   * @param text Text to add after the last child.
   */
  public void addText(String text) {
    this.nodes.add(new Text(text));
  }

  /**
   * @return The child nodes, in order.
   */
  public List<HTMLNode> getNodes() {
    return this.nodes;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement(this.name, !this.nodes.isEmpty());
    for (Map.Entry<String, String> attribute : this.attributes.entrySet()) {
      xml.attribute(attribute.getKey(), attribute.getValue());
    }
    for (HTMLNode node : this.nodes) node.toXML(xml);
    xml.closeElement();
  }
}
