package com.obvavik.base.logback;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.service.ProgramLogs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * The XML logs as configured by logback-obvavik.xml, read back: the daily and overall summaries of
 * a log.
 */
public class XLogTest {

  @TempDir
  static Path webapp;

  @BeforeAll
  static void logging() {
    Settings.load(SettingsFile.GLOBAL, webapp.toString());
    XLogConfigurator.reload("logback-obvavik.xml");
  }

  @AfterAll
  static void defaultLogging() throws Exception {
    ProgramLogs.defaultLogging();
  }

  private interface Writable {
    void toXML(XMLStringWriter xml) throws IOException;
  }

  private static String xml(Writable w) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    w.toXML(xml);
    return xml.toString();
  }

  @Test
  void dailyAndOverallSummaries() throws Exception {
    XLoggerAdaptor log = new XLoggerAdaptor("Publish");
    // Yesterday's events, as rolled over by logback
    LocalDate yesterday = LocalDate.now().minusDays(1);
    long noon = yesterday.atTime(12, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    Files.createDirectories(log.getDirectory().toPath());
    Files.writeString(log.getDirectory().toPath().resolve("publish-" + yesterday + ".0.xlog"),
        "<event timestamp=\"" + noon + "\" level=\"INFO\" ticket=\"t1\" type=\"start\" groupid=\"12\" group=\"acme\"><x/></event>"
        + "<event timestamp=\"" + (noon + 1000) + "\" level=\"ERROR\" ticket=\"t1\" type=\"complete\" groupid=\"12\" group=\"acme\"><x/></event>"
        + "<event timestamp=\"" + noon + "\" level=\"INFO\" ticket=\"t2\" groupid=\"13\" group=\"other\"><x/></event>");
    // Today's event
    log.warn(new XLoggable() {
      public String getTicket() { return "t3"; }
      public TYPE getType() { return null; }
      public Long getGroupID() { return 12L; }
      public String getGroup() { return "acme"; }
      public String getUser() { return "jsmith"; }
      public String getTitle() { return "Test"; }
      public void toXMLLog(Appendable xml) throws IOException { xml.append("<x/>"); }
    });
    OverallSummary summary = new OverallSummary(log);
    summary.setGroup(12L);
    summary.build();
    assertTrue(Files.exists(DailySummary.getSummaryFile(log.getDirectory(), yesterday.toString()).toPath()));
    String out = xml(summary::toXML);
    assertTrue(out.contains("<summary date=\"" + yesterday + "\"><group id=\"12\" name=\"acme\">"
        + "<hour value=\"12\" events=\"2\" warnings=\"0\" errors=\"1\" started=\"1\" completed=\"1\"/>"), out);
    assertTrue(out.contains("<summary date=\"" + LocalDate.now() + "\"><group id=\"12\" name=\"acme\"><hour"), out);
    assertTrue(out.contains("warnings=\"1\""), out);
    assertTrue(!out.contains("other"), out);
  }

}
