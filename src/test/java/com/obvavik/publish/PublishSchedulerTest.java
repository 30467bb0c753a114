package com.obvavik.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.TestDatabase;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * A publish event of the project's schedule, run when due: its publish request reaches the
 * publish engine's stand-in, checked until the job ends, which gives the event its status.
 */
class PublishSchedulerTest {

  @Test
  void dueEventIsPublished() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    Path files = Files.createTempDirectory("publish-engine");
    PublishEngine engine = PublishEngine.start(0, files);
    Path webinf = Files.createTempDirectory("webinf");
    long start = System.currentTimeMillis() + 60_000L;
    Files.createDirectories(webinf.resolve("config/template/acme"));
    Files.writeString(webinf.resolve("config/template/acme/" + PublishScheduler.FILE),
        "<publish-schedule><event description=\"Export\" target=\"export\" username=\"admin\" start=\""
        + ISO8601.DATETIME.format(start) + "\"><param name=\"type\" value=\"export\"/>"
        + "<param name=\"ps-param-lang\" value=\"en\"/><param name=\"uri\" value=\"" + fixture.documentId + "\"/>"
        + "</event></publish-schedule>");
    Settings.set(SettingsFile.GLOBAL, "publishEngineUrl", engine.url());
    try {
      PublishScheduler.reloadAllEvents(webinf.toFile());
      PublishScheduler scheduler = PublishScheduler.getInstance();
      assertEquals(1, scheduler.getEvents().size());
      PublishEvent event = scheduler.getEvents().iterator().next();
      String job = event.getProcessID();
      // Not due before its time
      scheduler.getThread().runDueEvents(start - 1000L);
      assertFalse(event.isCurrentlyRunning());

      // Checked every 5 seconds until the engine reports it complete, with its output file
      scheduler.getThread().runDueEvents(start + 1000L);
      for (int i = 0; i < 300 && event.isCurrentlyRunning(); i++) Thread.sleep(100);
      assertFalse(event.isCurrentlyRunning());
      assertEquals("complete", event.getLastStatus());
      String output = Files.readString(files.resolve("session/" + job + "/export.txt"));
      assertTrue(output.startsWith("Job " + job + ": target export of " + TestDatabase.DOCUMENT + " in group acme for admin") && output.contains("lang=en"), output);
      // A one-off event: done, not due again
      assertTrue(event.isExpired());
      assertTrue(scheduler.getDueEvents(start + 120_000L).isEmpty());
      assertNull(PublishJobs.getJob(job));
    } finally {
      Settings.remove(SettingsFile.GLOBAL, "publishEngineUrl");
      PublishScheduler.reloadAllEvents(webinf.resolve("none").toFile());
      engine.stop();
    }
  }

  @Test
  void engineMessagesFollowTheJob() throws Exception {
    PublishResponseHandler handler = PublishLogger.getInstance().createPublishResponseHandler("job-1");
    String xml = handler.parse("<?xml version=\"1.0\"?><response><publish><type>in-progress</type><username>admin</username>"
        + "<group>acme</group><uripath>/ps/acme</uripath><progress>40</progress><message>Step <i>2</i></message></publish></response>");
    assertEquals(1, handler.getMessages().size());
    PublishLogMessage msg = handler.getMessages().peek();
    assertEquals("job-1", msg.getJobid());
    assertEquals("40", msg.getProgress());
    assertEquals("Step <i>2</i>", msg.getContent());
    assertTrue(xml.startsWith("<publish-response><publish><type>in-progress</type>"), xml);
    try {
      PublishJobDetails job = PublishJobs.getJob("job-1");
      assertEquals("in-progress", job.getStatus());
      assertEquals("acme", job.getGroup());
      assertEquals("admin", job.getUsername());
      PublishLogger.getInstance().createPublishResponseHandler("job-1")
          .parse("<response><publish><type>fail</type><message>Broken</message></publish></response>");
      assertNull(PublishJobs.getJob("job-1"));
    } finally {
      PublishJobs.removeJob("job-1");
    }
  }
}
