// Small replacement of an outside library (psml), written from its callers.
package org.obvavik.psml.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * An element of PSML: its name, attributes (those its name allows) and child nodes.
 */
public final class PSMLElement implements PSMLNode {

  /**
   * The PSML elements, each with the attributes it takes.
   */
  public enum Name {
    DOCUMENT("document", "type", "level", "title", "edit", "lockstructure"),
    DOCUMENTINFO("documentinfo"),
    URI("uri", "id", "docid", "title", "mediatype", "documenttype", "href", "scope", "created", "modified", "version"),
    DISPLAYTITLE("displaytitle"),
    DESCRIPTION("description"),
    LABELS("labels"),
    PUBLICATION("publication", "id", "type"),
    FRAGMENTINFO("fragmentinfo"),
    LOCATOR("locator", "fragment"),
    NOTES("notes"),
    NOTE("note", "id", "title", "modified", "labels"),
    METADATA("metadata"),
    PROPERTIES("properties"),
    PROPERTY("property", "name", "title", "value", "datatype", "multiple"),
    VALUE("value"),
    MARKDOWN("markdown"),
    TOC("toc"),
    SECTION("section", "id", "title", "edit", "lockstructure", "overwrite", "fragmenttype"),
    TITLE("title"),
    FRAGMENT("fragment", "id", "type", "labels"),
    XREF_FRAGMENT("xref-fragment", "id", "type", "labels"),
    PROPERTIES_FRAGMENT("properties-fragment", "id", "type", "labels"),
    MEDIA_FRAGMENT("media-fragment", "id", "type", "labels", "mediatype"),
    BLOCKXREF("blockxref", "uriid", "docid", "href", "frag", "title", "urititle", "display", "type", "level",
        "labels", "mediatype", "external", "unresolved", "reversetitle", "reverselink"),
    XREF("xref", "uriid", "docid", "href", "frag", "title", "urititle", "display", "type", "level",
        "labels", "mediatype", "external", "unresolved", "reversetitle", "reverselink"),
    HEADING("heading", "level", "prefix", "numbered"),
    PARA("para", "indent", "prefix", "numbered"),
    LIST("list", "role", "type"),
    NLIST("nlist", "role", "type", "start"),
    ITEM("item"),
    TABLE("table", "role", "width", "height", "summary"),
    CAPTION("caption"),
    COL("col", "part", "role", "width", "align", "span"),
    ROW("row", "part", "role", "align"),
    CELL("cell", "role", "width", "height", "colspan", "rowspan", "align", "valign"),
    HCELL("hcell", "role", "width", "height", "colspan", "rowspan", "align", "valign"),
    BLOCK("block", "label"),
    INLINE("inline", "label"),
    BOLD("bold"),
    ITALIC("italic"),
    UNDERLINE("underline"),
    SUP("sup"),
    SUB("sub"),
    MONOSPACE("monospace"),
    LINK("link", "href", "role", "frag"),
    ANCHOR("anchor", "name"),
    IMAGE("image", "src", "uriid", "docid", "alt", "width", "height", "unresolved"),
    BR("br"),
    PREFORMAT("preformat", "role");

    private final String element;

    private final List<String> attributes;

    Name(String element, String... attributes) {
      this.element = element;
      this.attributes = List.of(attributes);
    }

    /**
     * @return The element name, as in PSML.
     */
    public String element() {
      return this.element;
    }

    /**
     * @return The names of the attributes this element takes.
     */
    public List<String> attributes() {
      return this.attributes;
    }

    /**
     * @param element An element name, as in PSML.
     * @return Its name, <code>null</code> if it is no PSML element.
     */
    public static Name forElement(String element) {
      for (Name name : values()) {
        if (name.element.equals(element)) return name;
      }
      return null;
    }
  }

  private final Name name;

  private final Map<String, String> attributes = new LinkedHashMap<>();

  private final List<PSMLNode> nodes = new ArrayList<>();

  /**
   * @param name The name of the element.
   */
  public PSMLElement(Name name) {
    this.name = name;
  }

  /**
   * @return The name of this element.
   */
  public Name getElement() {
    return this.name;
  }

  /**
   * @param name A name.
   * @return Whether this element has that name.
   */
  public boolean isElement(Name name) {
    return this.name == name;
  }

  /**
   * @param name The name of an attribute.
   * @return Its value, <code>null</code> if this element does not have it.
   */
  public String getAttribute(String name) {
    return this.attributes.get(name);
  }

  /**
   * @param name  The name of an attribute this element takes.
   * @param value Its value.
   * @throws IllegalArgumentException If this element takes no attribute of that name.
   */
  public void setAttribute(String name, String value) {
    if (!this.name.attributes().contains(name))
      throw new IllegalArgumentException("The element " + this.name.element() + " has no attribute " + name);
    this.attributes.put(name, value);
  }

  /**
   * @return The child nodes, in order (the list of this element).
   */
  public List<PSMLNode> getNodes() {
    return this.nodes;
  }

  /**
   * @param node A node to add as the last child.
   */
  public void addNode(PSMLNode node) {
    this.nodes.add(node);
  }

  /**
   * @param names Names of elements.
   * @return The child elements with one of these names, in order.
   */
  public List<PSMLElement> getChildElements(Name... names) {
    List<Name> wanted = Arrays.asList(names);
    List<PSMLElement> children = new ArrayList<>();
    for (PSMLNode node : this.nodes) {
      if (node instanceof PSMLElement child && wanted.contains(child.name)) children.add(child);
    }
    return children;
  }

  /**
   * @param names Names of elements.
   * @return The first child element with one of these names, <code>null</code> if there is none.
   */
  public PSMLElement getFirstChildElement(Name... names) {
    List<PSMLElement> children = getChildElements(names);
    return children.isEmpty() ? null : children.getFirst();
  }

  @Override
  public String getText() {
    StringBuilder text = new StringBuilder();
    for (PSMLNode node : this.nodes) text.append(node.getText());
    return text.toString();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement(this.name.element(), !this.nodes.isEmpty());
    for (Map.Entry<String, String> attribute : this.attributes.entrySet()) {
      xml.attribute(attribute.getKey(), attribute.getValue());
    }
    for (PSMLNode node : this.nodes) node.toXML(xml);
    xml.closeElement();
  }
}
