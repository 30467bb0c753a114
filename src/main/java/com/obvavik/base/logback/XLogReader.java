package com.obvavik.base.logback;

import com.obvavik.common.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads back the events that {@link XLogLayout} wrote to the files of an XML log: a file is a
 * sequence of <code>&lt;event&gt;</code> elements with no root element.
 */
final class XLogReader {

  private static final Logger LOGGER = LoggerFactory.getLogger(XLogReader.class);

  /** The name of a file rolled over: base name, date and index. */
  private static final Pattern ROLLED = Pattern.compile("(.+)-(\\d{4}-\\d{2}-\\d{2})\\.(\\d+)\\.xlog");

  /**
   * An event of a log.
   *
   * @param attributes The attributes of the event element, in order.
   * @param xml        The event element as XML.
   */
  record LogEvent(Map<String, String> attributes, String xml) {

    /**
     * @param name The name of an attribute.
     * @return Its value, <code>null</code> if the event has none.
     */
    String attribute(String name) {
      return this.attributes.get(name);
    }

    /**
     * @return When the event happened, in milliseconds since the epoch, 0 if unknown.
     */
    long timestamp() {
      try {
        // 0 when the attribute is missing or is not a number.
        return Long.parseLong(this.attributes.getOrDefault("timestamp", "0"));
      } catch (NumberFormatException ex) {
        return 0;
      }
    }

    /**
     * @param out Where to copy the event element.
     * @throws IOException If it cannot be written.
     */
    void toXML(XMLWriter out) throws IOException {
      out.writeXML(this.xml);
    }
  }

  private XLogReader() {
  }

  /**
   * Lists the files of the events of a day in a folder, in the order they were written: the files
   * rolled over for that day, then for today the file being written.
   *
   * @param dir  The folder of the log.
   * @param base The base name of the log files, such as "process"; <code>null</code> for any.
   * @param date The day.
   * @return The files, which exist.
   */
  static List<File> files(File dir, String base, LocalDate date) {
    List<File> files = new ArrayList<>();
    String[] names = dir.list();
    // File.list() returns null when the folder does not exist or cannot be read, so the result is
    // empty.
    if (names == null) return files;
    List<String> active = new ArrayList<>();
    String day = date.toString();
    for (String name : names) {
      Matcher m = ROLLED.matcher(name);
      if (m.matches()) {
        // The day is compared as text, as LocalDate.toString() writes it, for example
        // "2020-01-31".
        if (m.group(2).equals(day) && (base == null || base.equals(m.group(1)))) files.add(new File(dir, name));
      } else if (name.endsWith(".xlog") && name.indexOf('-') < 0 && (base == null || name.equals(base + ".xlog"))) {
        active.add(name);
      }
    }
    // Sorted by base, then by index as a number, so ".10" comes after ".2". rolledName always
    // matches here because only ROLLED names were added.
    files.sort(Comparator.comparing((File f) -> rolledName(f).group(1))
        .thenComparingInt(f -> Integer.parseInt(rolledName(f).group(3))));
    // The file being written holds the latest events, so it comes last, and only for today.
    if (date.equals(LocalDate.now())) {
      Collections.sort(active);
      for (String name : active) files.add(new File(dir, name));
    }
    return files;
  }

  private static Matcher rolledName(File f) {
    Matcher m = ROLLED.matcher(f.getName());
    // The result of matches() is not checked; callers pass only names that matched ROLLED.
    m.matches();
    return m;
  }

  /**
   * Reads the events of a file. A file that does not parse to the end (being written, or
   * damaged) gives the events before the damage.
   *
   * @param file    The log file.
   * @param handler Receives each event in turn.
   * @throws IOException                  If the file cannot be read.
   * @throws ParserConfigurationException If no XML parser can be made.
   * @throws SAXException                 If no XML parser can be made.
   */
  static void read(File file, Consumer<LogEvent> handler) throws IOException, ParserConfigurationException, SAXException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // The file may not declare a DOCTYPE, so entity declarations in a log are rejected.
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    SAXParser parser = factory.newSAXParser();
    // A file is a sequence of event elements with no root. Wrapping it in events gives one root,
    // so it parses as a document.
    List<InputStream> parts = List.of(
        new ByteArrayInputStream("<events>".getBytes(StandardCharsets.UTF_8)),
        Files.newInputStream(file.toPath()),
        new ByteArrayInputStream("</events>".getBytes(StandardCharsets.UTF_8)));
    // Closing the sequence also closes the file stream.
    try (InputStream in = new SequenceInputStream(Collections.enumeration(parts))) {
      parser.parse(in, new EventHandler(handler));
    } catch (SAXException ex) {
      LOGGER.debug("Log file {} ends early: {}", file.getName(), ex.getMessage());
    }
  }

  /**
   * Hands on each event element with its attributes and its XML.
   */
  private static final class EventHandler extends DefaultHandler {

    private final Consumer<LogEvent> handler;

    /**
     * Depth 1 is the events wrapper, 2 is an event, and deeper levels are its children.
     */
    private int depth = 0;

    private Map<String, String> attributes;

    private StringBuilder xml;

    EventHandler(Consumer<LogEvent> handler) {
      this.handler = handler;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      this.depth++;
      if (this.depth < 2) return;
      // Attributes are kept only for the event element; a new buffer starts for each event.
      if (this.depth == 2) {
        this.attributes = new LinkedHashMap<>();
        for (int i = 0; i < atts.getLength(); i++) this.attributes.put(atts.getQName(i), atts.getValue(i));
        this.xml = new StringBuilder();
      }
      this.xml.append('<').append(qName);
      for (int i = 0; i < atts.getLength(); i++) {
        // SAX gives decoded attribute values, so they are escaped again to keep the copy well
        // formed.
        this.xml.append(' ').append(atts.getQName(i)).append("=\"").append(XMLUtils.escapeAttValue(atts.getValue(i))).append('"');
      }
      this.xml.append('>');
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      if (this.depth >= 2) {
        this.xml.append("</").append(qName).append('>');
        // An event is handed on only at its end tag, so an event cut off at the end of a file is
        // never delivered.
        if (this.depth == 2) this.handler.accept(new LogEvent(this.attributes, this.xml.toString()));
      }
      this.depth--;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      // SAX gives decoded text, which is escaped again here. CDATA sections therefore come out as
      // escaped text, and XML comments inside or between events are dropped.
      if (this.depth >= 2) this.xml.append(XMLUtils.escapeText(new String(ch, start, length)));
    }
  }

}
