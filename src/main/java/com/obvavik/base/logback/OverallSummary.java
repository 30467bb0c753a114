/*
 * Builds an XML summary of a log directory from per-day summaries. build() first creates and saves
 * a summary for each past date found in the .xlog file names that has none yet, then builds an
 * unsaved summary for today with the selected group. toXML() writes today's summary, then every
 * saved summary*.xml file oldest first, passing each through a SAX handler that copies only the
 * matching group elements. build() must run before toXML() for today's data to appear.
 */
package com.obvavik.base.logback;

import com.obvavik.base.util.WrappingReader;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Generates an overall summary by aggregating all the daily summaries (generating
 * them if necessary) and adding the summary of today.
 *
 */
public final class OverallSummary implements XMLWritable {

  private static final Logger LOGGER = LoggerFactory.getLogger(OverallSummary.class);

  /**
   * Sort files based on the last update.
   */
  private static final Comparator<File> FILE_AGE = (File a, File b) -> {
    long diff = a.lastModified() - b.lastModified();
    return diff > 0 ? 1 : diff < 0 ? -1 : 0;
  };

  /**
   * Looks in directory for summary files.
   */
  private static final FilenameFilter SUMMARY_FILTER = (File f, String s) -> s.startsWith("summary") && s.endsWith(".xml");

  /**
   * The directory to build the overall summary from (must contain the log files and the daily summaries).
   */
  private final File directory;

  /**
   * The base log file name.
   */
  private final String logFileName;

  /**
   * The group to use to filter events for the summary.
   */
  private @Nullable Long group = null;

  /**
   * The summary of today's activity to be merged with all the daily summaries.
   */
  private @Nullable DailySummary today = null;

  /**
   * Only the directory and base log file name are taken from the adaptor; the group stays null,
   * meaning every group is included, until setGroup() is called.
   */
  public OverallSummary(XLoggerAdaptor xlogger) {
    this.directory = xlogger.getDirectory();
    this.logFileName =  xlogger.getLogFileName();
  }

  public void setGroup(Long group) {
    this.group = group;
  }

  public @Nullable Long getGroup() {
    return this.group;
  }

  /**
   * Generate the overall summary.
   *
   * @throws XLogException
   */
  public void build() throws XLogException {
    XLoggerAdaptor.ensureRollover();
    List<String> dates = new ArrayList<>();
    String today = ISO8601.today();
    final String[] logFiles = this.directory.list();
    // File.list() returns null when the directory cannot be read or is not a directory; that is
    // treated as fatal rather than as an empty directory.
    if (logFiles == null) throw new IllegalStateException("Unable to list files in log directory!");
    for (String name : logFiles) {
      // A '-' at index 0 or no '-' at all excludes the file, so names without a date part are
      // never scanned.
      if (name.endsWith(".xlog") && name.indexOf('-') > 0) {
        // The date is the text between the first '-' and the first '.', so a file named
        // events-D.0.xlog yields D.
        String date = name.substring(name.indexOf('-') +1, name.indexOf('.'));
        // skip dates already listed and today's date
        if (dates.contains(date) || today.equals(date)) continue;
        dates.add(date);
      }
    }
    // scan dates and generate individual summaries
    for (String date : dates) {
      File f = DailySummary.getSummaryFile(this.directory, date);
      // An existing summary file is kept as is, so each past day is summarised only once; deleting
      // the file makes the next build regenerate it.
      if (f.exists()) continue;
      LOGGER.info("Generating daily summary for {} in {}", date, this.directory.getName());
      DailySummary daily = new DailySummary(this.directory);
      // Saved daily summaries are grouped by hour and built without a group, so they hold every
      // group and the group filter is applied later, when toXML() copies them.
      daily.setGroupBy(DailySummary.GroupBy.HOUR);
      try {
        daily.setDate(ISO8601.parseAuto(date));
        daily.build();
        daily.save();
      } catch (ParseException ex) {
        // A parse or save failure aborts the whole build, so later dates stay unsummarised until
        // the next call.
        throw new XLogException(ex);
      } catch (IOException ex) {
        throw new XLogException("Unable to save the summary for " + date, ex);
      }
    }

    // Today's summary is rebuilt on every call with the group applied and is kept only in memory,
    // not saved.
    DailySummary todays = new DailySummary(this.directory);
    todays.setGroup(this.group);
    todays.build();
    this.today = todays;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("root", true);
    File[] summaries = this.directory.listFiles(SUMMARY_FILTER);
    if (summaries == null) throw new IllegalStateException("Unable to list file in log directory!");
    // Sorting by age puts the saved summaries in the order their files were last modified, all
    // after today's summary.
    Arrays.sort(summaries, FILE_AGE);
    // One handler is reused for every file, so its date and flags carry over from one summary to
    // the next.
    GroupFilter collector = new GroupFilter(xml, this.group);
    try {
      // Today's summary is written only when build() has run and produced something.
      if (this.today != null && !this.today.isEmpty())
        this.today.toXML(xml);
      SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      SAXParser parser = factory.newSAXParser();
      for (File summary : summaries) {
        // check if there is an existing log file, if not, delete the summary
        int dash = summary.getName().indexOf('-');
        String date = summary.getName().substring(dash+1, summary.getName().indexOf('.'));
        int dot = this.logFileName.indexOf('.');
        // With logFileName events.xlog and summary file summary-D.xml, date is D and logName
        // becomes events-D.0.xlog; if logFileName has no '.', logName is the bare name and every
        // summary is checked against that one file.
        String logName = dot < 0 ? this.logFileName : this.logFileName.substring(0, dot) + "-"+date+".0." + this.logFileName.substring(dot+1);
        File xlog = new File(this.directory, logName);
        if (xlog.exists()) {
          parse(summary, parser, collector);
        } else {
          LOGGER.debug("Deleting summary log file {} as log file {} does not exist", summary.getName(), xlog.getName());
          // A failed delete is only logged; the summary is skipped now and checked again on the
          // next call.
          if (!summary.delete()) LOGGER.warn("Failed to delete summary log file {}", summary.getName());
        }
      }
    } catch (SAXException | ParserConfigurationException ex) {
      // Parser setup errors end the loop and are only logged; the root element is still closed
      // below so the output stays well formed.
      LOGGER.error("Unable to generate log summary", ex);
    }
    xml.closeElement();
  }

  /**
   * Reads the file as UTF-8 between an added <events> start and end tag, so the parser sees one
   * root around the file's content. A SAX error is logged and swallowed so one broken summary does
   * not stop the rest, while I/O errors propagate to toXML().
   */
  private static void parse(File xlog, SAXParser parser, DefaultHandler handler) throws IOException {
    try (FileInputStream in = new FileInputStream(xlog)) {
      Reader reader = new WrappingReader(new InputStreamReader(in, StandardCharsets.UTF_8), "<events>", "</events>");
      InputSource source = new InputSource(reader);
      parser.parse(source, handler);
    } catch (SAXException ex) {
      LOGGER.error("unable to generate log summary", ex);
    }
  }

  /**
   * Filter elements from xlog (by group).
   */
  private static class GroupFilter extends DefaultHandler {

    /**
     * Group ID to extract
     */
    private final @Nullable String group;

    /**
     * The XML writer to output the filtered content to.
     */
    private final XMLWriter xml;

    /**
     * The current date of the summary being parsed.
     */
    private String date;

    /**
     * Keep track of wrapper tags.
     */
    private Deque<String> elements = new ArrayDeque<>();

    /**
     * Flag to determine whether to include these events.
     */
    private boolean inSummary, include;

    /**
     * The group is held as a string so it can be compared directly with the id attribute of group
     * elements; a null group matches every group.
     */
    public GroupFilter(XMLWriter xml, Long group) {
      this.xml = xml;
      this.group = group != null? group.toString() : null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      try {
        // A summary element is never copied itself: its date is remembered, and a summary wrapper
        // is written only at the first matching group inside it, so a summary with no match
        // produces no output.
        if ("summary".equals(qName)) {
          this.date = attributes.getValue("date");
        } else if ("group".equals(qName) && (this.group == null || this.group.equals(attributes.getValue("id")))) {
          // Setting include before the copy below makes the group element itself part of the
          // output, along with everything nested in it.
          this.include = true;
          if (!this.inSummary) {
            this.xml.openElement("summary", true);
            this.xml.attribute("date", this.date);
            this.inSummary = true;
          }
        }
        if (this.include) {
          this.xml.openElement(qName, true);
          for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getQName(i);
            String value = attributes.getValue(i);
            this.xml.attribute(name, value);
          }
        }
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
      // Every element, copied or not, is pushed so that characters() can tell which element the
      // text belongs to.
      this.elements.push(qName);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // remove() takes the head of the deque, which is the element most recently pushed, so it
      // undoes the push in startElement().
      this.elements.remove();
      try {
        // The group element is closed before include is cleared, so its own end tag is written; a
        // summary end closes the wrapper only if one was opened.
        if (this.include) {
          this.xml.closeElement();
        }
        if ("group".equals(qName)) {
          this.include = false;
        } else if (inSummary && "summary".equals(qName)) {
          this.xml.closeElement();
          inSummary = false;
        }
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      String element = this.elements.peek();
      // Text directly inside a group element is dropped, while text inside its descendants is
      // copied.
      if (!this.include || "group".equals(element)) return;
      try {
        this.xml.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
    }

  }

}
