package com.obvavik.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.TestDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * A publish event of the project's schedule, run when due: its publish request reaches the
 * publish engine (a local stand-in), whose answer ends the job and gives the event its status.
 */
class PublishSchedulerTest {

  @Test
  void dueEventIsPublished() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    List<String> requests = new CopyOnWriteArrayList<>();
    HttpServer engine = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    engine.createContext("/publisher", exchange -> {
      String body = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
      requests.add(body);
      String job = body.replaceAll("(?s).*ps-processId=([^&]*).*", "$1");
      byte[] answer = ("<response><publish><type>complete</type><jobid>" + job + "</jobid><group>acme</group>"
          + "<message>Exported <b>2</b> files</message></publish></response>").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    engine.start();
    Path webinf = Files.createTempDirectory("webinf");
    long start = System.currentTimeMillis() + 60_000L;
    Files.createDirectories(webinf.resolve("config/template/acme"));
    Files.writeString(webinf.resolve("config/template/acme/" + PublishScheduler.FILE),
        "<publish-schedule><event description=\"Export\" target=\"export\" username=\"admin\" start=\""
        + ISO8601.DATETIME.format(start) + "\"><param name=\"type\" value=\"export\"/>"
        + "<param name=\"ps-param-lang\" value=\"en\"/><param name=\"uri\" value=\"" + fixture.documentId + "\"/>"
        + "</event></publish-schedule>");
    Settings.set(SettingsFile.GLOBAL, "publishEngineUrl", "http://127.0.0.1:" + engine.getAddress().getPort() + "/publisher");
    try {
      PublishScheduler.reloadAllEvents(webinf.toFile());
      PublishScheduler scheduler = PublishScheduler.getInstance();
      assertEquals(1, scheduler.getEvents().size());
      PublishEvent event = scheduler.getEvents().iterator().next();
      String job = event.getProcessID();
      // Not due before its time
      scheduler.getThread().runDueEvents(start - 1000L);
      assertTrue(requests.isEmpty());

      scheduler.getThread().runDueEvents(start + 1000L);
      for (int i = 0; i < 100 && (requests.isEmpty() || event.isCurrentlyRunning()); i++) Thread.sleep(100);
      assertFalse(event.isCurrentlyRunning());
      assertEquals(1, requests.size());
      String request = requests.get(0);
      for (String p : List.of("action=publish", "target=export", "source-actiontype=export", "ps-param-lang=en",
          "ps-groupName=acme", "ps-username=admin", "ps-processId=" + job, "ps-uriHost=localhost", "ps-groupHost=localhost")) {
        assertTrue(request.contains(p), p + " in " + request);
      }
      assertEquals("complete", event.getLastStatus());
      // A one-off event: done, not due again
      assertTrue(event.isExpired());
      assertTrue(scheduler.getDueEvents(start + 120_000L).isEmpty());
      assertNull(PublishJobs.getJob(job));
    } finally {
      Settings.remove(SettingsFile.GLOBAL, "publishEngineUrl");
      PublishScheduler.reloadAllEvents(webinf.resolve("none").toFile());
      engine.stop(0);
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
