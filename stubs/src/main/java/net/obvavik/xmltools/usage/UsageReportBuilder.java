// Small replacement of an outside library (xmltools usage), written from its callers.
package net.obvavik.xmltools.usage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects how elements and attributes are used in a set of XML documents, then saves it as a
 * CSV report or as a Schematron schema that accepts what was found.
 *
 * <p>For each element (by qualified name) it counts the occurrences, the documents it is in and
 * its parents; for each of its attributes the occurrences, the documents and the distinct values
 * (up to {@value #MAX_VALUES}). Problems are written to the log and do not stop the work.
 */
public final class UsageReportBuilder {

  /** Distinct values kept for each attribute. */
  private static final int MAX_VALUES = 50;

  /** Most distinct values an attribute may have for the schema to list them as allowed. */
  private static final int MAX_ENUMERATION = 10;

  /** The parent name given to root elements. */
  private static final String DOCUMENT = "#document";

  /** Usage by element name. */
  private final Map<String, ElementUsage> elements = new TreeMap<>();

  /** Namespace URIs by prefix, as declared in the documents. */
  private final Map<String, String> namespaces = new TreeMap<>();

  /** Number of documents parsed. */
  private int documents = 0;

  /** Where problems are written. */
  private PrintStream log = System.err;

  /**
   * @param log where problems are written
   */
  public void setLog(PrintStream log) {
    this.log = log;
  }

  /**
   * Parses an XML document and adds its usage; the stream is closed. A document that is not
   * well-formed is reported to the log, and what was read before the error is kept.
   *
   * @param in the XML document
   */
  public void parseStream(InputStream in) {
    this.documents++;
    try (InputStream stream = in) {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.newSAXParser().parse(stream, new Handler());
    } catch (IOException | SAXException | ParserConfigurationException ex) {
      this.log.println("Unable to parse document " + this.documents + ": " + ex.getMessage());
    }
  }

  /**
   * Saves the report as CSV with the columns element, attribute, count, documents, parents and
   * values: one row for each element, then one for each of its attributes. Parents and values
   * are listed as "name (count)" separated by "; ", ending with "..." when values were dropped.
   *
   * @param file the file to write
   */
  public void saveCSVReport(File file) {
    try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
      out.write("element,attribute,count,documents,parents,values\r\n");
      for (ElementUsage e : this.elements.values()) {
        row(out, e.name, "", e, counts(e.parents, false), "");
        for (AttributeUsage a : e.attributes.values()) {
          row(out, e.name, a.name, a, "", counts(a.values, a.overflow));
        }
      }
    } catch (IOException ex) {
      this.log.println("Unable to save usage report " + file.getName() + ": " + ex.getMessage());
    }
  }

  /**
   * Saves an ISO Schematron schema (XPath 1.0 tests) that accepts the usage found: one rule for each
   * element checking its parents and attributes, requiring the attributes found on every
   * occurrence, and limiting to the values found an attribute with few values that repeat;
   * other elements are reported.
   *
   * @param file the file to write
   */
  public void saveSchematronFile(File file) {
    try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      out.write("<sch:schema xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\">\n");
      out.write("  <sch:title>Usage in " + this.documents + " documents</sch:title>\n");
      for (Map.Entry<String, String> ns : this.namespaces.entrySet()) {
        out.write("  <sch:ns prefix=\"" + xml(ns.getKey()) + "\" uri=\"" + xml(ns.getValue()) + "\"/>\n");
      }
      out.write("  <sch:pattern>\n");
      for (ElementUsage e : this.elements.values()) {
        out.write("    <sch:rule context=\"" + xml(e.name) + "\">\n");
        List<String> tests = new ArrayList<>();
        for (String p : e.parents.keySet()) tests.add(DOCUMENT.equals(p) ? "not(parent::*)" : "parent::" + p);
        check(out, String.join(" or ", tests), "Element " + e.name + " is only found in: "
            + String.join(", ", e.parents.keySet()));
        if (e.attributes.isEmpty()) {
          check(out, "not(@*)", "Element " + e.name + " has no attributes");
        } else {
          check(out, "not(@*[not(" + anyOf("name()", e.attributes.keySet()) + ")])", "Element " + e.name
              + " only has the attributes: " + String.join(", ", e.attributes.keySet()));
        }
        for (AttributeUsage a : e.attributes.values()) {
          if (a.count == e.count) check(out, "@" + a.name, "Attribute " + a.name + " is required on " + e.name);
          if (!a.overflow && a.values.size() <= MAX_ENUMERATION && a.count > a.values.size()) {
            check(out, "not(@" + a.name + ") or " + anyOf("@" + a.name, a.values.keySet()),
                "Attribute " + a.name + " on " + e.name + " is one of: " + String.join(", ", a.values.keySet()));
          }
        }
        out.write("    </sch:rule>\n");
      }
      out.write("    <sch:rule context=\"*\">\n");
      out.write("      <sch:report test=\"true()\">Element <sch:name/> is not expected</sch:report>\n");
      out.write("    </sch:rule>\n");
      out.write("  </sch:pattern>\n");
      out.write("</sch:schema>\n");
    } catch (IOException ex) {
      this.log.println("Unable to save usage schema " + file.getName() + ": " + ex.getMessage());
    }
  }

  /** Writes an assert. */
  private static void check(Writer out, String test, String message) throws IOException {
    out.write("      <sch:assert test=\"" + xml(test) + "\">" + xml(message) + "</sch:assert>\n");
  }

  /** Writes a CSV row. */
  private static void row(Writer out, String element, String attribute, Usage u, String parents,
      String values) throws IOException {
    out.write(csv(element) + ',' + csv(attribute) + ',' + u.count + ',' + u.documents + ','
        + csv(parents) + ',' + csv(values) + "\r\n");
  }

  /** @return the counts as "name (count)" separated by "; " */
  private static String counts(Map<String, Integer> counts, boolean more) {
    StringBuilder s = new StringBuilder();
    for (Map.Entry<String, Integer> c : counts.entrySet()) {
      if (s.length() > 0) s.append("; ");
      s.append(c.getKey()).append(" (").append(c.getValue()).append(')');
    }
    return more ? s + "; ..." : s.toString();
  }

  /** @return the value quoted for CSV when needed */
  private static String csv(String value) {
    if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0)
      return value;
    return '"' + value.replace("\"", "\"\"") + '"';
  }

  /** @return the text escaped for XML content and attributes */
  private static String xml(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** @return an XPath test that the expression equals one of the values */
  private static String anyOf(String expr, Set<String> values) {
    List<String> tests = new ArrayList<>();
    for (String v : values) tests.add(expr + "=" + literal(v));
    return String.join(" or ", tests);
  }

  /** @return an XPath 1.0 string literal */
  private static String literal(String value) {
    if (value.indexOf('\'') < 0) return "'" + value + "'";
    if (value.indexOf('"') < 0) return '"' + value + '"';
    return "concat('" + value.replace("'", "',\"'\",'") + "')";
  }

  /** Counts of a name. */
  private static class Usage {
    final String name;
    int count = 0;
    int documents = 0;

    Usage(String name) {
      this.name = name;
    }

    /** Counts one occurrence in the document whose usages seen so far are given. */
    void add(Set<Usage> seen) {
      this.count++;
      if (seen.add(this)) this.documents++;
    }
  }

  /** Usage of an element. */
  private static final class ElementUsage extends Usage {
    final Map<String, Integer> parents = new TreeMap<>();
    final Map<String, AttributeUsage> attributes = new TreeMap<>();

    ElementUsage(String name) {
      super(name);
    }
  }

  /** Usage of an attribute of an element. */
  private static final class AttributeUsage extends Usage {
    final Map<String, Integer> values = new TreeMap<>();
    boolean overflow = false;

    AttributeUsage(String name) {
      super(name);
    }
  }

  /** Adds the usage of one document. */
  private final class Handler extends DefaultHandler {

    /** Usages seen in this document. */
    private final Set<Usage> seen = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Names of the open elements. */
    private final List<String> open = new ArrayList<>();

    @Override
    public void startPrefixMapping(String prefix, String uri) {
      if (!prefix.isEmpty()) UsageReportBuilder.this.namespaces.put(prefix, uri);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      ElementUsage e = UsageReportBuilder.this.elements.computeIfAbsent(qName, ElementUsage::new);
      e.add(this.seen);
      e.parents.merge(this.open.isEmpty() ? DOCUMENT : this.open.get(this.open.size() - 1), 1, Integer::sum);
      for (int i = 0; i < atts.getLength(); i++) {
        AttributeUsage a = e.attributes.computeIfAbsent(atts.getQName(i), AttributeUsage::new);
        a.add(this.seen);
        String value = atts.getValue(i);
        if (a.values.containsKey(value) || a.values.size() < MAX_VALUES) a.values.merge(value, 1, Integer::sum);
        else a.overflow = true;
      }
      this.open.add(qName);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      this.open.remove(this.open.size() - 1);
    }
  }

}
