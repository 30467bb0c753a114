package com.obvavik.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.TestDatabase;
import com.obvavik.service.TestServer;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Job 19, publishing: the publish jobs running for a project, as its editors check them, while a
 * job runs and after it completes; jobs started, checked until complete (their output file read
 * through the session files servlet) and cancelled through the publish engine's stand-in.
 */
class PublishingJobTest {

  @Test
  void checkGroupShowsItsRunningJobs() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    String id = UUID.randomUUID().toString();
    PublishJobDetails job = new PublishJobDetails(id, System.currentTimeMillis(), "/ps/acme", "admin", "acme");
    job.setCurrentStatus("start");
    job.setCurrentMessage("Publishing acme");
    PublishJobs.synchroniseJob(job);
    PublishJobDetails other = new PublishJobDetails(id + "-other", System.currentTimeMillis(), "/ps/other", "admin", "other");
    PublishJobs.synchroniseJob(other);
    try {
      HttpResponse<String> res = TestServer.behindLicence("/api/check-group?group=acme", "application/xml", fixture.adminId);
      assertEquals(200, res.statusCode(), res.body());
      Element jobs = TestServer.xml(res.body());
      assertEquals("jobs", jobs.getTagName());
      NodeList list = jobs.getElementsByTagName("job");
      assertEquals(1, list.getLength(), res.body());
      Element j = (Element) list.item(0);
      assertEquals(id, j.getAttribute("id"));
      assertEquals("start", j.getAttribute("status"));
      assertEquals("Publishing acme", j.getAttribute("message"));
      // Only the editors of the project may check it
      assertEquals(403, TestServer.behindLicence("/api/check-group?group=acme", "application/xml", fixture.memberId).statusCode());

      job.setCurrentStatus("complete");
      PublishJobs.synchroniseJob(job);
      res = TestServer.behindLicence("/api/check-group?group=acme", "application/xml", fixture.adminId);
      assertEquals(0, TestServer.xml(res.body()).getElementsByTagName("job").getLength(), res.body());
    } finally {
      PublishJobs.removeJob(id);
      PublishJobs.removeJob(other.id());
    }
  }

  /** @return the messages of the engine in a response */
  private static List<Element> publish(HttpResponse<String> res) throws Exception {
    assertEquals(200, res.statusCode(), res.body());
    NodeList list = TestServer.xml(res.body()).getElementsByTagName("publish");
    List<Element> messages = new ArrayList<>();
    for (int i = 0; i < list.getLength(); i++) messages.add((Element) list.item(i));
    return messages;
  }

  private static String text(Element msg, String name) {
    return msg.getElementsByTagName(name).item(0).getTextContent();
  }

  @Test
  void startCheckAndCancelThroughTheEngine() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    TestServer.webapp();
    PublishEngine engine = PublishEngine.start(0, Files.createTempDirectory("publish-engine"));
    Settings.set(SettingsFile.GLOBAL, "publishEngineUrl", engine.url());
    String id = null;
    String other = null;
    try {
      // A member of the project starts an export of it
      String start = "/api/start?group=acme&project=acme&type=export&target=export&ps-param-lang=en";
      Element msg = publish(TestServer.postBehindLicence(start, "application/xml", fixture.memberId)).get(0);
      assertEquals("start", text(msg, "type"));
      id = text(msg, "jobid");
      assertEquals("jsmith", text(msg, "username"));
      assertEquals("/ps/acme", text(msg, "uripath"));
      assertEquals("acme", PublishJobs.getJob(id).getGroup());
      assertEquals("start", PublishJobs.getJob(id).getStatus());

      // Its owner checks it, nobody else: in progress, then complete with its output file
      String check = "/api/check?jobid=" + id;
      assertEquals("in-progress", text(publish(TestServer.behindLicence(check, "application/xml", fixture.memberId)).get(0), "type"));
      assertEquals("in-progress", PublishJobs.getJob(id).getStatus());
      assertEquals(403, TestServer.behindLicence(check, "application/xml", fixture.adminId).statusCode());
      List<Element> done = publish(TestServer.behindLicence(check, "application/xml", fixture.memberId));
      assertEquals("complete", text(done.get(1), "type"));
      assertNull(PublishJobs.getJob(id));
      String file = text(done.get(0), "message").replaceAll("</?publisherPath>", "");
      assertTrue(file.startsWith("session/") && file.endsWith("/export.txt"), file);
      // Read through the session files servlet
      HttpResponse<String> output = TestServer.servlet(HttpClient.newHttpClient(), HttpRequest.newBuilder(TestServer.uri("/ps/publish-file/" + file)),
          fixture.memberId, HttpResponse.BodyHandlers.ofString());
      assertEquals(200, output.statusCode(), output.body());
      assertTrue(output.body().contains("target export of /ps/acme in group acme for jsmith") && output.body().contains("lang=en"), output.body());
      assertEquals(404, TestServer.behindLicence(check, "application/xml", fixture.memberId).statusCode());

      // An editor of the project cancels another: the job is over
      other = text(publish(TestServer.postBehindLicence(start, "application/xml", fixture.memberId)).get(0), "jobid");
      HttpResponse<String> res = TestServer.postBehindLicence("/api/cancel?jobid=" + other, "application/xml", fixture.adminId);
      assertEquals("warning", text(publish(res).get(0), "type"));
      assertNull(PublishJobs.getJob(other));
      assertEquals(404, TestServer.behindLicence("/api/check?jobid=" + other, "application/xml", fixture.memberId).statusCode());
    } finally {
      Settings.remove(SettingsFile.GLOBAL, "publishEngineUrl");
      PublishJobs.removeJob(id);
      PublishJobs.removeJob(other);
      engine.stop();
    }
  }
}
