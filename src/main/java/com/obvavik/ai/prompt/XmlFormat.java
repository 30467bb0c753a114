/*
 * Converts prompt templates and filled prompts to XML, and reads prompt-template XML back into a
 * PromptTemplate. Both toXML overloads share promptAttributes and writeRetrievalElement through
 * the PromptBase view, then write an optional system element and a user element with one child per
 * entry. Every parse overload feeds the private InputSource parse, which runs a SAX parser with a
 * fresh Handler. The Handler's builder collects the root attributes, retrieval settings, system
 * text and ordered user entries as elements stream past, and it is built once the document ends.
 */
package com.obvavik.ai.prompt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility functions to process/parse a prompt definition in XML from/to a string.
 *
 */
public final class XmlFormat {

  private XmlFormat() {}

  public static void toXML(PromptTemplate template, XMLWriter xml) throws IOException {
    xml.openElement("prompt-template", true);
    promptAttributes(template, xml);
    writeRetrievalElement(template, xml);
    // An empty system template writes no element; on parse, a missing system element leaves the
    // builder's TextTemplate.EMPTY in place.
    if (!template.getSystem().template().isEmpty()) {
      xml.openElement("system");
      xml.writeText(template.getSystem().template());
      xml.closeElement();
    }
    xml.openElement("user", true);
    for (ContentTemplate spec : template.getUser()) {
      // The record pattern binds the TextTemplate's single component; any other entry is cast to
      // Attachment, so another ContentTemplate type would throw ClassCastException here.
      if (spec instanceof TextTemplate(String t)) {
        xml.openElement("text");
        xml.writeText(t);
        xml.closeElement();
      } else {
        xml.openElement("attachment");
        xml.attribute("ref", ((Attachment) spec).ref());
        xml.closeElement();
      }
    }
    xml.closeElement();
    xml.closeElement();
  }

  public static void toXML(Prompt prompt, XMLWriter xml) throws IOException {
    xml.openElement("prompt", true);
    promptAttributes(prompt, xml);
    writeRetrievalElement(prompt, xml);
    if (!prompt.getSystem().isEmpty()) {
      xml.openElement("system");
      xml.writeText(prompt.getSystem());
      xml.closeElement();
    }
    xml.openElement("user", true);
    for (Content content : prompt.getUser()) {
      xml.openElement("content");
      xml.attribute("media-type", content.mediaType());
      // Text content becomes element text, while other content carries its getText() value in a
      // data attribute on an otherwise empty element.
      if (content.isText()) {
        xml.writeText(content.getText());
      } else {
        xml.attribute("data", content.getText());
      }
      xml.closeElement();
    }
    xml.closeElement();
    xml.closeElement();
  }

  /**
   * Taking PromptBase lets templates and prompts share the same root attributes; Double.toString,
   * for example 0.7 to "0.7", gives text that Double.parseDouble reads back to the same value.
   */
  private static void promptAttributes(PromptBase prompt, XMLWriter xml) throws IOException {
    xml.attribute("id", prompt.getId());
    xml.attribute("type", prompt.getType());
    // Title and model are written only when non-null, so on parse they stay at the builder's null
    // defaults.
    if (prompt.getTitle() != null)
      xml.attribute("title", prompt.getTitle());
    xml.attribute("temperature", Double.toString(prompt.getTemperature()));
    xml.attribute("max-tokens", prompt.getMaxTokens());
    if (prompt.getModel() != null)
      xml.attribute("model", prompt.getModel());
  }

  private static void writeRetrievalElement(PromptBase prompt, XMLWriter xml) throws IOException {
    RetrievalMode retrieval = prompt.getRetrieval();
    Set<RetrievalMode> options = prompt.getRetrievalOptions();
    int maxChunks = prompt.getMaxChunks();
    int maxDocs = prompt.getMaxDocs();
    // The element is skipped only when all four values are at these settings; a builder-default
    // template still writes it, because maxChunks is 100, giving default="none" max-chunks="100".
    if (retrieval == RetrievalMode.NONE && RetrievalMode.ALL.equals(options) && maxChunks == 0 && maxDocs == 0)
      return;
    xml.openElement("retrieval");
    xml.attribute("default", retrieval.value());
    // Options are joined in the set's iteration order, for example "none,help"; the parser splits
    // them into a set, so the order does not matter.
    if (!RetrievalMode.ALL.equals(options))
      xml.attribute("options", options.stream().map(RetrievalMode::value).collect(Collectors.joining(",")));
    // Values of zero or below are left out, and the parser then keeps the builder's own defaults
    // of 100 chunks and 5 docs.
    if (maxChunks > 0)
      xml.attribute("max-chunks", maxChunks);
    if (maxDocs > 0)
      xml.attribute("max-docs", maxDocs);
    xml.closeElement();
  }

  /**
   * Print the prompt definition as an XML string
   *
   * @param template the prompt definition to output
   * @return the XML string
   */
  public static String toString(PromptTemplate template) {
    StringWriter writer = new StringWriter();
    XMLWriterImpl xml = new XMLWriterImpl(writer, true);
    try {
      XmlFormat.toXML(template, xml);
    } catch (IOException ex) {
      // Should not happen
      throw new UncheckedIOException(ex);
    }
    return writer.toString();
  }

  public static String toString(Prompt prompt) {
    StringWriter writer = new StringWriter();
    XMLWriterImpl xml = new XMLWriterImpl(writer, true);
    try {
      XmlFormat.toXML(prompt, xml);
    } catch (IOException ex) {
      // Should not happen
      throw new UncheckedIOException(ex);
    }
    return writer.toString();
  }

  /**
   * Parse an XML string a return the prompt definition
   *
   * @param template the XML string to parse
   * @return the prompt definition
   */
  public static PromptTemplate parse(String template) throws ParseException, IOException {
    // try-with-resources closes the StringReader after parsing, whether it returns or throws.
    try (Reader reader = new StringReader(template)) {
      return parse(reader);
    }
  }

  /**
   * Parse an XML file a return the prompt definition
   *
   * @param file the file to parse
   * @return the prompt definition
   */
  public static PromptTemplate parse(File file) throws ParseException, IOException {
    // A missing file throws FileNotFoundException, an IOException, and the buffered stream is
    // closed once parsing ends.
    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
      return parse(new InputSource(in));
    }
  }

  public static PromptTemplate parse(Reader reader) throws ParseException, IOException {
    // The reader is not closed here, so the caller keeps ownership of it.
    return parse(new InputSource(reader));
  }

  private static PromptTemplate parse(InputSource source) throws ParseException, IOException {
    try {
      // Create the parser
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Enabling this feature makes any DOCTYPE a parse error, so no entity declarations are read;
      // a factory that does not support the feature throws here, and that error is reported as a
      // ParseException.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      SAXParser saxParser = factory.newSAXParser();
      // A new Handler per call means no builder state is carried over from an earlier parse.
      Handler handler = new Handler();

      // Parse the string
      saxParser.parse(source, handler);
      return handler.getPromptDefinition();
    } catch (SAXException | ParserConfigurationException ex) {
      // SAX and configuration errors become a ParseException at offset 0, so only the message
      // keeps any position detail; IOExceptions from reading pass through unchanged.
      throw new ParseException(ex.getMessage(), 0);
    }
  }

  /**
   * The SAX handler to parse the prompt definition.
   */
  public static class Handler extends DefaultHandler {

    /**
     * Prompt definition builder
     */
    private PromptTemplate.Builder builder = PromptTemplate.builder();

    /**
     * This buffer is cleared at each start tag, so at an end tag it holds only the characters
     * after the latest start tag; for example, <text>a<b/>c</text> yields "c".
     */
    private final StringBuilder textBuffer = new StringBuilder();

    public Handler() {}

    /**
     * Calling this before any parse builds a template from the builder's defaults.
     */
    public PromptTemplate getPromptDefinition() {
      return this.builder.build();
    }

    @Override
    public void startDocument() {
      // Resetting here lets one Handler parse several documents without adding user entries to
      // those of the previous one.
      this.builder = PromptTemplate.builder();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      this.textBuffer.setLength(0);
      // Handle attributes
      if ("prompt-template".equals(qName)) {
        // Get the id
        String id = attributes.getValue("id");
        // Only attributes that are present override the builder defaults; for example, a missing
        // id keeps PromptDefaults.id().
        if (id != null) this.builder.setId(id);
        // Get the process type
        String type = attributes.getValue("type");
        if (type != null) this.builder.setType(type);
        // Get the title
        String title = attributes.getValue("title");
        if (title != null) this.builder.setTitle(title);

        // Get the model (optional)
        String model = attributes.getValue("model");
        if (model != null) this.builder.setModel(model);

        // Get temperature
        String temperature = attributes.getValue("temperature");
        if (temperature != null) {
          // Catching IllegalArgumentException covers the NumberFormatException from a value such
          // as "warm", as well as any rejection by the builder's temperature check.
          try {
            this.builder.setTemperature(Double.parseDouble(temperature));
          }catch (IllegalArgumentException ex) {
            throw new SAXException("Invalid temperature value: "+temperature);
          }
        }

        // Get max tokens
        String maxTokens = attributes.getValue("max-tokens");
        if (maxTokens != null) {
          try {
            // No range check is applied, so a value such as "-1" is accepted; only non-numeric
            // text fails.
            this.builder.setMaxTokens(Integer.parseInt(maxTokens));
          }catch (IllegalArgumentException ex) {
            throw new SAXException("Invalid max tokens value: "+maxTokens);
          }
        }
      }
      if ("retrieval".equals(qName)) {
        String defaultVal = attributes.getValue("default");
        if (defaultVal != null) {
          try {
            // of() upper-cases the name, so "Help" maps to HELP, and an unknown name makes valueOf
            // throw IllegalArgumentException.
            this.builder.setRetrieval(RetrievalMode.of(defaultVal));
          } catch (IllegalArgumentException ex) {
            throw new SAXException("Invalid retrieval default value: "+defaultVal);
          }
        }
        String optionsVal = attributes.getValue("options");
        if (optionsVal != null) {
          Set<RetrievalMode> modes = EnumSet.noneOf(RetrievalMode.class);
          // Each item is trimmed, so "none, help" gives {NONE, HELP}; an empty attribute splits
          // into one empty name, which is rejected.
          for (String opt : optionsVal.split(",")) {
            try {
              modes.add(RetrievalMode.of(opt.trim()));
            } catch (IllegalArgumentException ex) {
              throw new SAXException("Invalid retrieval option: "+opt.trim());
            }
          }
          this.builder.setRetrievalOptions(modes);
        }
        String maxChunks = attributes.getValue("max-chunks");
        if (maxChunks != null) {
          try {
            // Negative numbers parse and are stored as given; only non-numeric text is turned into
            // a SAXException.
            this.builder.setMaxChunks(Integer.parseInt(maxChunks));
          } catch (NumberFormatException ex) {
            throw new SAXException("Invalid max-chunks value: "+maxChunks);
          }
        }
        String maxDocs = attributes.getValue("max-docs");
        if (maxDocs != null) {
          try {
            this.builder.setMaxDocs(Integer.parseInt(maxDocs));
          } catch (NumberFormatException ex) {
            throw new SAXException("Invalid max-docs value: "+maxDocs);
          }
        }
      }
      if ("attachment".equals(qName)) {
        // Attachments and text entries go through the same addUser list, so the user order follows
        // the document.
        Attachment attachment = new Attachment(attributes.getValue("ref"));
        this.builder.addUser(attachment);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      // SAX may deliver one element's text in several chunks, so each chunk is appended rather
      // than replacing the buffer.
      this.textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      // User text is kept untrimmed, so its whitespace and newlines survive, unlike the system
      // text below.
      if ("text".equals(qName)) {
        this.builder.addUser(
            new TextTemplate(this.textBuffer.toString())
        );
      } else if ("system".equals(qName)) {
        // The system text is trimmed; for example, "  Be brief.\n" becomes "Be brief.".
        this.builder.setSystem(this.textBuffer.toString().trim());
      }
    }
  }
}
