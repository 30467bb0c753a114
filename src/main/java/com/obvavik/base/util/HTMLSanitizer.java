package com.obvavik.base.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.Set;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Makes safe XHTML out of HTML written by others (such as the HTML part of an email), parsed with
 * TagSoup.
 */
public final class HTMLSanitizer {

  /** Elements kept for comments, with their text. */
  private static final Set<String> KEPT = Set.of("a", "abbr", "b", "blockquote", "br", "caption", "cite", "code",
      "dd", "del", "div", "dl", "dt", "em", "h1", "h2", "h3", "h4", "h5", "h6", "hr", "i", "ins", "kbd", "li", "ol",
      "p", "pre", "q", "s", "small", "span", "strike", "strong", "sub", "sup", "table", "tbody", "td", "tfoot", "th",
      "thead", "tr", "tt", "u", "ul");

  /** Elements dropped with all their content: scripts, styles, the head, embedded objects and forms. */
  private static final Set<String> DROPPED = Set.of("script", "style", "head", "title", "object", "embed", "applet",
      "iframe", "frame", "frameset", "noscript", "template", "svg", "math", "form", "select", "textarea", "button");

  /** Attributes kept (on any element kept). */
  private static final Set<String> ATTRIBUTES = Set.of("href", "title", "colspan", "rowspan", "start");

  /** Elements that are always empty. */
  private static final Set<String> EMPTY = Set.of("br", "hr");

  private HTMLSanitizer() {
  }

  /**
   * Keeps the text and simple formatting of HTML for a comment: paragraphs, lists, tables, emphasis,
   * headings and links (http, https and mailto). Scripts, styles, images, forms, other elements'
   * tags and all other attributes go.
   *
   * @param html HTML, as it comes
   * @return A well-formed XHTML fragment (no namespace), without root element
   */
  public static String sanitizeForComments(String html) {
    // null gives an empty fragment rather than an error.
    if (html == null) return "";
    Sanitizer sanitizer = new Sanitizer();
    try {
      Parser parser = new Parser();
      // With namespaces off, qName holds the plain element name, which the handler matches.
      parser.setFeature(Parser.namespacesFeature, false);
      parser.setContentHandler(sanitizer);
      parser.parse(new InputSource(new StringReader(html)));
    } catch (SAXException | IOException ex) {
      // TagSoup parses anything: keep what could be read
    }
    // Whatever was written before a parse error is returned. Surrounding whitespace is trimmed.
    return sanitizer.out.toString().trim();
  }

  /**
   * Writes the elements kept and their text.
   */
  private static final class Sanitizer extends DefaultHandler {

    private final StringBuilder out = new StringBuilder();

    /** How deep in a dropped element (0 outside). */
    private int dropped = 0;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      String name = qName.toLowerCase(Locale.ROOT);
      // Every start tag inside a dropped element raises the depth, so its whole content stays out,
      // kept elements too. For script > b: depth 1, 2, then 1, 0.
      if (this.dropped > 0 || DROPPED.contains(name)) {
        this.dropped++;
      } else if (KEPT.contains(name)) {
        this.out.append('<').append(name);
        for (int i = 0; i < atts.getLength(); i++) {
          String att = atts.getQName(i).toLowerCase(Locale.ROOT);
          // Trimmed before the link check so leading spaces cannot hide the scheme.
          String value = atts.getValue(i).trim();
          // href is kept only for http, https and mailto links, checked in any case; a
          // "javascript:" link, for example, is dropped.
          if (ATTRIBUTES.contains(att) && (!"href".equals(att) || isSafeLink(value))) {
            this.out.append(' ').append(att).append("=\"");
            escape(value, true);
            this.out.append('"');
          }
        }
        // br and hr are self-closed, so their end tags are skipped.
        this.out.append(EMPTY.contains(name) ? "/>" : ">");
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      String name = qName.toLowerCase(Locale.ROOT);
      // End tags inside a dropped element only lower the depth.
      if (this.dropped > 0) this.dropped--;
      else if (KEPT.contains(name) && !EMPTY.contains(name)) this.out.append("</").append(name).append('>');
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (this.dropped == 0) escape(new String(ch, start, length), false);
    }

    private static boolean isSafeLink(String href) {
      String link = href.toLowerCase(Locale.ROOT);
      return link.startsWith("http://") || link.startsWith("https://") || link.startsWith("mailto:");
    }

    private void escape(String text, boolean attribute) {
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        switch (c) {
          case '&' -> this.out.append("&amp;");
          case '<' -> this.out.append("&lt;");
          case '>' -> this.out.append("&gt;");
          // Quotes only need escaping inside attribute values, which are written double-quoted.
          case '"' -> this.out.append(attribute ? "&quot;" : "\"");
          default -> {
            // Characters XML cannot hold are dropped
            if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') this.out.append(c);
          }
        }
      }
    }
  }

}
