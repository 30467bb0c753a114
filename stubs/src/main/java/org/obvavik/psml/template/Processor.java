// Small replacement of an outside library (psml), written from its callers.
package org.obvavik.psml.template;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Processes a document template: copies its XML, with each placeholder <code>${name}</code> in text
 * and attribute values replaced by the value of that name (nothing when no value is given).
 *
 * <p>A template is broken when it is not well-formed XML or a placeholder is not closed or has a
 * name other than letters, digits, '.', '-', '_' and ':'. With "fail on error" a broken template
 * fails; otherwise a broken placeholder is copied as it is, and the output stops where the XML
 * stops being well-formed.
 */
public final class Processor {

  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)(})?");

  private static final Pattern NAME = Pattern.compile("[\\w.:-]+");

  private final Charset charset;

  private boolean failOnError = false;

  /**
   * @param charset The encoding the output is declared in.
   */
  public Processor(Charset charset) {
    this.charset = charset;
  }

  /**
   * @param failOnError Whether a broken template fails (rather than giving what could be made).
   */
  public void setFailOnError(boolean failOnError) {
    this.failOnError = failOnError;
  }

  /**
   * @param template The template.
   * @param out      Where the document goes (flushed, not closed).
   * @param values   The values of the placeholders, by name.
   * @throws TemplateException If the template is broken, with "fail on error".
   * @throws IOException       If the template cannot be read or the output written.
   */
  public void process(Reader template, Writer out, Map<String, String> values) throws TemplateException, IOException {
    Copy copy = new Copy(out, values);
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser parser = factory.newSAXParser();
      parser.setProperty("http://xml.org/sax/properties/lexical-handler", copy);
      parser.parse(new InputSource(template), copy);
    } catch (SAXParseException ex) {
      if (ex.getException() instanceof IOException io) throw io;
      if (this.failOnError) throw new TemplateException(ex.getMessage() + " (line " + ex.getLineNumber() + ")", ex);
    } catch (SAXException | ParserConfigurationException ex) {
      if (ex instanceof SAXException sax && sax.getException() instanceof IOException io) throw io;
      throw new TemplateException(ex.getMessage(), ex);
    } finally {
      out.flush();
    }
  }

  /** Copies the template's XML to the output, placeholders replaced. */
  private final class Copy extends DefaultHandler2 {

    private final Writer out;

    private final Map<String, String> values;

    private Locator locator;

    /** Whether the last start tag still waits for its closing '&gt;'. */
    private boolean open = false;

    /** The text not written yet (the parser may give a text in several parts). */
    private final StringBuilder text = new StringBuilder();

    Copy(Writer out, Map<String, String> values) {
      this.out = out;
      this.values = values;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
      this.locator = locator;
    }

    @Override
    public void startDocument() throws SAXException {
      write("<?xml version=\"1.0\" encoding=\"" + Processor.this.charset.name() + "\"?>\n");
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      flush();
      StringBuilder tag = new StringBuilder("<").append(qName);
      for (int i = 0; i < atts.getLength(); i++) {
        tag.append(' ').append(atts.getQName(i)).append("=\"").append(escape(fill(atts.getValue(i)), true)).append('"');
      }
      write(tag.toString());
      this.open = true;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if (this.open && this.text.isEmpty()) {
        write("/>");
        this.open = false;
      } else {
        flush();
        write("</" + qName + ">");
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      this.text.append(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
      characters(ch, start, length);
    }

    @Override
    public void comment(char[] ch, int start, int length) throws SAXException {
      flush();
      write("<!--" + new String(ch, start, length) + "-->");
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
      flush();
      write("<?" + target + (data == null || data.isEmpty() ? "" : " " + data) + "?>");
    }

    @Override
    public void endDocument() throws SAXException {
      write("\n");
    }

    /** @return The text with its placeholders replaced. */
    private String fill(String text) throws SAXException {
      Matcher m = PLACEHOLDER.matcher(text);
      StringBuilder filled = new StringBuilder();
      while (m.find()) {
        String replacement = m.group();
        if (m.group(2) != null && NAME.matcher(m.group(1)).matches()) {
          replacement = this.values.getOrDefault(m.group(1), "");
        } else if (Processor.this.failOnError) {
          throw new SAXParseException("Broken placeholder " + m.group(), this.locator);
        }
        m.appendReplacement(filled, Matcher.quoteReplacement(replacement));
      }
      return m.appendTail(filled).toString();
    }

    /** Writes the text not written yet, after the start tag still open. */
    private void flush() throws SAXException {
      if (this.open) write(">");
      this.open = false;
      if (this.text.isEmpty()) return;
      String t = this.text.toString();
      this.text.setLength(0);
      write(escape(fill(t), false));
    }

    private void write(String s) throws SAXException {
      try {
        this.out.write(s);
      } catch (IOException ex) {
        throw new SAXException(ex);
      }
    }

    private static String escape(String text, boolean attribute) {
      String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
      return attribute ? escaped.replace("\"", "&quot;") : escaped;
    }
  }
}
