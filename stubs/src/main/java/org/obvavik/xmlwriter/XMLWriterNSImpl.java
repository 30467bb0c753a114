// Small replacement of an outside library (xmlwriter), written from its callers.
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes XML with namespaces: elements and attributes given a namespace URI are written with the
 * prefix mapped to it, and mappings are declared on the element that follows them.
 */
public class XMLWriterNSImpl extends XMLWriterImpl {

  private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

  /** The mappings (prefix to URI) declared on each open element, the innermost first. */
  private final Deque<Map<String, String>> scopes = new ArrayDeque<>();

  /** Mappings to declare on the next element. */
  private Map<String, String> pending = new LinkedHashMap<>();

  private int generated;

  /**
   * @param writer Where the XML goes.
   */
  public XMLWriterNSImpl(Writer writer) {
    super(writer, false);
  }

  /**
   * @param writer Where the XML goes.
   * @param indent Whether to indent with two spaces.
   */
  XMLWriterNSImpl(Writer writer, boolean indent) {
    super(writer, indent);
  }

  @Override
  public void setPrefixMapping(String uri, String prefix) {
    String p = prefix == null ? "" : prefix;
    if (!(uri == null ? "" : uri).equals(uriFor(p))) this.pending.put(p, uri == null ? "" : uri);
  }

  @Override
  protected String elementName(String uri, String name) {
    return qualify(uri, name, false);
  }

  @Override
  protected String attributeName(String uri, String name) {
    return qualify(uri, name, true);
  }

  @Override
  protected void declareNamespaces() throws IOException {
    Map<String, String> declared = this.pending;
    this.pending = new LinkedHashMap<>();
    this.scopes.push(declared);
    for (Map.Entry<String, String> e : declared.entrySet()) {
      String att = e.getKey().isEmpty() ? "xmlns" : "xmlns:" + e.getKey();
      raw(" " + att + "=\"" + escape(e.getValue(), true) + '"');
    }
  }

  @Override
  protected void closedElement() {
    this.scopes.pop();
  }

  @Override
  public void attribute(String uri, String name, String value) throws IOException {
    // A prefix made for the attribute must be declared on the element it belongs to
    String qname = attributeName(uri, name);
    if (!this.pending.isEmpty()) {
      Map<String, String> late = this.pending;
      this.pending = new LinkedHashMap<>();
      for (Map.Entry<String, String> e : late.entrySet()) {
        super.attribute(null, "xmlns:" + e.getKey(), e.getValue());
        this.scopes.peek().put(e.getKey(), e.getValue());
      }
    }
    super.attribute(null, qname, value);
  }

  /**
   * @return The name with the prefix of the URI; a mapping is made when the URI has none.
   */
  private String qualify(String uri, String name, boolean attribute) {
    if (uri == null || uri.isEmpty()) return name;
    if (XML_NS.equals(uri)) return "xml:" + name;
    String prefix = prefixFor(uri, attribute);
    if (prefix == null) {
      prefix = "ns" + (this.generated++);
      this.pending.put(prefix, uri);
    }
    return prefix.isEmpty() ? name : prefix + ':' + name;
  }

  /** @return The prefix mapped to the URI (not the default one for attributes), or null. */
  private String prefixFor(String uri, boolean attribute) {
    for (Map.Entry<String, String> e : this.pending.entrySet()) {
      if (e.getValue().equals(uri) && !(attribute && e.getKey().isEmpty())) return e.getKey();
    }
    for (Map<String, String> scope : this.scopes) {
      for (Map.Entry<String, String> e : scope.entrySet()) {
        if (e.getValue().equals(uri) && !(attribute && e.getKey().isEmpty())
            && uri.equals(uriFor(e.getKey()))) return e.getKey();
      }
    }
    return null;
  }

  /** @return The URI in scope for the prefix ("" when none). */
  private String uriFor(String prefix) {
    for (Map<String, String> scope : this.scopes) {
      String uri = scope.get(prefix);
      if (uri != null) return uri;
    }
    return "";
  }
}
