package com.obvavik.base.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

import com.obvavik.base.FoundationException;

/**
 * Parsers, transformers and checks of XML that load no external entity or DTD.
 */
public final class XMLHelpers {

  /** The scheme of schemas on the class path: "ps://com/obvavik/load/x.xsd" is the resource "/com/obvavik/load/x.xsd". */
  private static final String CLASSPATH_SCHEME = "ps://";

  /** Schemas compiled, by path. */
  private static final Map<String, Schema> SCHEMAS = new ConcurrentHashMap<>();

  private XMLHelpers() {
  }

  /**
   * @return A namespace-aware SAX parser factory with secure processing, which loads no external
   *         entity or DTD
   */
  public static SAXParserFactory safeSAXParserFactory() {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    try {
      // A feature the parser does not know throws here, and the factory is then refused rather
      // than returned without protection.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException | SAXException ex) {
      throw new IllegalStateException("The XML parser cannot be made safe", ex);
    }
    return factory;
  }

  /**
   * @return An XML reader from {@link #safeSAXParserFactory()}
   * @throws ParserConfigurationException If the parser cannot be made
   * @throws SAXException                 If the parser cannot be made
   */
  public static XMLReader safeXMLReader() throws ParserConfigurationException, SAXException {
    return safeSAXParserFactory().newSAXParser().getXMLReader();
  }

  /**
   * @return A transformer factory with secure processing, which loads no external DTD and only
   *         local stylesheets (for imports and includes)
   */
  public static TransformerFactory safeTransformerFactory() {
    TransformerFactory factory = TransformerFactory.newInstance();
    try {
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    } catch (javax.xml.transform.TransformerConfigurationException ex) {
      throw new IllegalStateException("The XSLT processor cannot be made safe", ex);
    }
    setAttribute(factory, XMLConstants.ACCESS_EXTERNAL_DTD, "");
    // Stylesheet imports and includes may be loaded only through file and jar URLs.
    setAttribute(factory, XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "file,jar");
    return factory;
  }

  /**
   * Parses XML with a handler (also as lexical handler if it is one), and closes the stream.
   *
   * @param in      The XML
   * @param handler The handler
   * @throws FoundationException If there is no content or it cannot be read or parsed
   */
  public static void parse(InputStream in, DefaultHandler handler) throws FoundationException {
    // This is checked before the try, which would otherwise have nothing to close.
    if (in == null) throw new FoundationException("No content to parse");
    // The caller's stream is closed on every path, failures included.
    try (InputStream xml = in) {
      XMLReader reader = safeXMLReader();
      reader.setContentHandler(handler);
      // With the handler as error handler, its own methods decide which errors stop the parse.
      // DefaultHandler ignores errors and throws only fatal ones.
      reader.setErrorHandler(handler);
      reader.setDTDHandler(handler);
      reader.setEntityResolver(handler);
      // Comments and CDATA reach the handler only through this property.
      if (handler instanceof LexicalHandler) reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
      reader.parse(new InputSource(xml));
    } catch (SAXException | ParserConfigurationException ex) {
      throw new FoundationException("Unable to parse XML: " + ex.getMessage(), ex);
    } catch (IOException ex) {
      throw new FoundationException("Unable to read XML: " + ex.getMessage(), ex);
    }
  }

  /**
   * @param xml Text
   * @return <code>true</code> if it is a well-formed XML document
   */
  public static boolean isWellFormed(String xml) {
    if (xml == null) return false;
    try {
      XMLReader reader = safeXMLReader();
      // DefaultHandler ignores warnings and errors, so only a fatal error, which is what breaks
      // well-formedness, gives false.
      reader.setErrorHandler(new DefaultHandler());
      reader.parse(new InputSource(new StringReader(xml)));
      return true;
    } catch (SAXException | ParserConfigurationException | IOException ex) {
      return false;
    }
  }

  /**
   * @param xml XML as text
   * @return The errors that make it not well-formed (at most one, the parse stops there), none if it is
   * @throws SAXException If the parser cannot be made
   * @throws IOException  Never for text, kept for the callers
   */
  public static List<String> validateWellFormednessReturnErrors(String xml) throws SAXException, IOException {
    // The text is handed to the parser as UTF-8 bytes.
    return validateWellFormednessReturnErrors(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * @param xml XML
   * @return The errors that make it not well-formed, none if it is
   * @throws SAXException If the parser cannot be made
   * @throws IOException  If the XML cannot be read
   */
  public static List<String> validateWellFormednessReturnErrors(InputStream xml) throws SAXException, IOException {
    ErrorCollector errors = new ErrorCollector();
    try {
      XMLReader reader = safeXMLReader();
      reader.setErrorHandler(errors);
      reader.parse(new InputSource(xml));
    } catch (ParserConfigurationException ex) {
      // Wrapped so that callers have a single exception type to handle.
      throw new SAXException(ex);
    } catch (SAXParseException ex) {
      // fatalError rethrows, which ends the parse. The fatal error is recorded after any
      // recoverable errors already collected.
      errors.add(ex);
    }
    return errors.errors;
  }

  /**
   * Validates XML with a W3C XML schema.
   *
   * @param xml        The XML
   * @param schemaPath The schema: "ps://[path]" for a resource on the class path, or a file path
   * @param systemId   The system ID of the XML (to resolve its relative references), may be <code>null</code>
   * @return The errors, none if it is valid
   * @throws SAXException If the schema cannot be loaded
   * @throws IOException  If the XML or schema cannot be read
   */
  public static List<String> validateXmlFileWithSchemaReturnErrors(InputStream xml, String schemaPath, String systemId)
      throws SAXException, IOException {
    // Two threads may both compile a schema that is missing. Either copy can be used, and the last
    // put stays. A Schema may be shared between threads, but a Validator may not, so each call
    // makes a new one.
    Schema schema = SCHEMAS.get(schemaPath);
    if (schema == null) {
      schema = loadSchema(schemaPath);
      SCHEMAS.put(schemaPath, schema);
    }
    Validator validator = schema.newValidator();
    validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    ErrorCollector errors = new ErrorCollector();
    validator.setErrorHandler(errors);
    try {
      // systemId may be null. Relative references in the XML then have no base.
      validator.validate(new StreamSource(xml, systemId));
    } catch (SAXParseException ex) {
      errors.add(ex);
    }
    return errors.errors;
  }

  /**
   * @param xml XML content (elements and text, such as "a &lt;b&gt;bold&lt;/b&gt; word")
   * @return Its text alone ("a bold word"), with whitespace collapsed
   */
  public static String xmlToText(String xml) {
    if (xml == null) return null;
    StringBuilder text = new StringBuilder();
    try {
      XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
      reader.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      reader.setErrorHandler(new DefaultHandler());
      reader.setContentHandler(new DefaultHandler() {
        @Override
        public void characters(char[] ch, int start, int length) {
          text.append(ch, start, length);
        }
      });
      // Wrapping makes content with bare text or several top-level elements a single document: "a
      // <b>bold</b> word" parses inside the text element.
      reader.parse(new InputSource(new StringReader("<text>" + xml + "</text>")));
    } catch (SAXException | ParserConfigurationException | IOException ex) {
      // Not well-formed: drop what looks like tags
      text.setLength(0);
      // The characters the parser gave before failing were already cleared, so nothing appears
      // twice. Entities such as "&amp;" stay as written here.
      text.append(xml.replaceAll("<[^>]*>", ""));
    }
    // Newlines and tabs collapse too, into single spaces.
    return text.toString().replaceAll("\\s+", " ").trim();
  }

  private static Schema loadSchema(String path) throws SAXException, IOException {
    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    if (path.startsWith(CLASSPATH_SCHEME)) {
      URL url = XMLHelpers.class.getResource(path.substring(CLASSPATH_SCHEME.length() - 1));
      if (url == null) throw new IOException("No schema " + path);
      // Loading from the URL lets relative imports in the schema resolve against its location.
      return factory.newSchema(url);
    }
    File file = new File(path);
    if (!file.isFile()) throw new IOException("No schema " + path);
    return factory.newSchema(file);
  }

  private static void setAttribute(TransformerFactory factory, String name, String value) {
    try {
      // Processors that do not know an attribute throw IllegalArgumentException.
      factory.setAttribute(name, value);
    } catch (IllegalArgumentException ex) {
      // The processor has no such attribute: secure processing still applies
    }
  }

  /**
   * Collects errors as "line L, column C: message".
   */
  private static final class ErrorCollector implements ErrorHandler {

    /**
     * The enclosing class reads this list directly.
     */
    private final List<String> errors = new ArrayList<>();

    void add(SAXParseException ex) {
      String message = "line " + ex.getLineNumber() + ", column " + ex.getColumnNumber() + ": " + ex.getMessage();
      // An identical message at the same line and column is kept only once.
      if (!this.errors.contains(message)) this.errors.add(message);
    }

    @Override
    public void warning(SAXParseException ex) {
      // Warnings are not errors
    }

    @Override
    public void error(SAXParseException ex) {
      add(ex);
    }

    @Override
    public void fatalError(SAXParseException ex) throws SAXException {
      // Rethrowing stops the parse. The caller catches it and records it through add.
      throw ex;
    }
  }

}
