package com.obvavik.base.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.logback.TicketLog;
import com.obvavik.base.logback.XLogConfigurator;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.service.ProgramLogs;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Process threads run by the process manager: their stages read back by ID and from the process
 * log, and failures.
 */
public class ProcessManagerTest {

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

  /** A thread doing what it is given. */
  private static final class TestThread extends ProcessThread {
    private final Runnable work;

    TestThread(Runnable work) {
      super("jsmith", "Testing", null);
      this.work = work;
    }

    @Override
    public void process() {
      this.work.run();
    }
  }

  @Test
  void stagesReadBackByIdAndFromTheLog() throws Exception {
    ProcessManager manager = ProcessManager.getInstance();
    TestThread[] self = new TestThread[1];
    self[0] = new TestThread(() -> {
      self[0].updateStatus(ProcessStage.Status.INPROGRESS, "Step <1>");
      self[0].updateStatus(ProcessStage.Status.WARNING, "Odd document");
      self[0].complete("Done");
    });
    TestThread t = self[0];
    manager.start(t);
    t.join(5000);
    String id = t.getThreadID();
    assertSame(t, manager.getThread(id));
    assertTrue(t.isFinished());
    assertTrue(t.hasWarning());
    assertEquals(ProcessStage.Status.COMPLETED, t.getCurrentStatus().getStatus());
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    t.toXML(xml);
    assertTrue(xml.toString().startsWith("<thread id=\"" + id + "\" name=\"Testing\" username=\"jsmith\" status=\"completed\""), xml.toString());
    assertTrue(xml.toString().contains("<message>Done</message>"), xml.toString());

    // Its stages are in the process log under its ID
    TicketLog log = new TicketLog(manager.getLogger(), id, null, null);
    log.build();
    xml = new XMLStringWriter(XML.NamespaceAware.No);
    log.toXML(xml);
    String out = xml.toString();
    assertTrue(out.contains("total=\"4\""), out);
    assertTrue(out.contains("type=\"start\""), out);
    assertTrue(out.contains("<process status=\"inprogress\">Step &lt;1&gt;</process>"), out);
    assertTrue(out.contains("type=\"complete\""), out);
    log.addExcludeType("INFO");
    log.build();
    xml = new XMLStringWriter(XML.NamespaceAware.No);
    log.toXML(xml);
    assertTrue(xml.toString().contains("total=\"1\"") && xml.toString().contains("Odd document"), xml.toString());
    // Not in group 12
    log = new TicketLog(manager.getLogger(), id, 12L, "acme");
    log.build();
    xml = new XMLStringWriter(XML.NamespaceAware.No);
    log.toXML(xml);
    assertTrue(xml.toString().contains("total=\"0\""), xml.toString());
  }

  @Test
  void failure() throws Exception {
    ProcessManager manager = ProcessManager.getInstance();
    TestThread failing = new TestThread(() -> {
      throw new IllegalStateException("Broken");
    });
    manager.start(failing);
    failing.join(5000);
    assertTrue(failing.isFinished());
    assertTrue(failing.hasError());
    assertEquals(ProcessStage.Status.FAILED, failing.getCurrentStatus().getStatus());
    assertEquals("Unexpected error: Broken", failing.getFailMessage());
  }

}
