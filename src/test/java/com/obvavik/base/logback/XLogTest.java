package com.obvavik.base.logback;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.service.ProgramLogs;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.LoggerFactory;

/**
 * The XML logs as configured by logback-obvavik.xml, read back: the security log by its viewer and
 * summary, the general log and its recent errors, and the daily and overall summaries of a log.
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
  void securityEventReadBack() throws Exception {
    HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> "getRemoteAddr".equals(m.getName()) ? "10.0.0.1" : null);
    SecurityLog.setup(req);
    SecurityLog.warn(SecurityLog.EventType.DELETION, "Host {} was deleted", "example.org");
    SecurityLogViewer viewer = new SecurityLogViewer();
    viewer.build();
    String out = xml(viewer::toXML);
    assertTrue(out.contains("total=\"1\""), out);
    assertTrue(out.contains("level=\"WARN\"") && out.contains("marker=\"DELETION\""), out);
    assertTrue(out.contains("Host example.org was deleted"), out);
    assertTrue(out.contains("name=\"ip\" value=\"10.0.0.1\""), out);
    out = xml(SecurityLogSummary.get(LocalDate.now())::toXML);
    assertTrue(out.contains("events=\"1\" warnings=\"1\" errors=\"0\"><type name=\"DELETION\" count=\"1\"/>"), out);
  }

  @Test
  void generalLogAndRecentErrors() throws Exception {
    RecentLogFilter.clearAll();
    LoggerFactory.getLogger("com.obvavik.test").error("Boom {}", 42);
    assertTrue(xml(RecentLogs.newInstance()::toXML).contains("Boom 42"));
    GeneralLogViewer viewer = new GeneralLogViewer();
    viewer.build();
    assertTrue(xml(viewer::toXML).contains("level=\"ERROR\""), xml(viewer::toXML));
    assertTrue(xml(viewer::toXML).contains("<message>Boom 42</message>"), xml(viewer::toXML));
    RecentLogFilter.clearAll();
    assertTrue(xml(RecentLogs.newInstance()::toXML).contains("count=\"0\""));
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
