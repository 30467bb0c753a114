package com.obvavik.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.TestDatabase;
import com.obvavik.service.TestServer;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Job 19, publishing: the publish jobs running for a project, as its editors check them, while a
 * job runs and after it completes; a job started, checked and cancelled through the publish engine
 * (a local stand-in).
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

  @Test
  void startCheckAndCancelThroughTheEngine() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    TestServer.webapp();
    // The engine answers each action with a message about the job named in the request
    List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    HttpServer engine = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    engine.createContext("/publisher", exchange -> {
      Map<String, String> p = new HashMap<>();
      for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
        String[] nv = pair.split("=", 2);
        p.put(nv[0], nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
      }
      requests.add(p);
      String type = switch (p.get("action")) { case "publish" -> "start"; case "check" -> "in-progress"; default -> "cancel"; };
      byte[] answer = ("<response><publish><type>" + type + "</type><jobid>" + p.get("ps-processId") + "</jobid>"
          + (p.containsKey("ps-username") ? "<username>" + p.get("ps-username") + "</username><group>" + p.get("ps-groupName") + "</group>" : "")
          + "<message>Job " + type + "</message></publish></response>").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    engine.start();
    Settings.set(SettingsFile.GLOBAL, "publishEngineUrl", "http://localhost:" + engine.getAddress().getPort() + "/publisher");
    String id = null;
    try {
      // A member of the project starts an export of it
      HttpResponse<String> res = TestServer.postBehindLicence("/api/start?group=acme&project=acme&type=export&target=export&ps-param-lang=en",
          "application/xml", fixture.memberId);
      assertEquals(200, res.statusCode(), res.body());
      Element msg = (Element) TestServer.xml(res.body()).getElementsByTagName("publish").item(0);
      assertEquals("start", msg.getElementsByTagName("type").item(0).getTextContent());
      id = msg.getElementsByTagName("jobid").item(0).getTextContent();
      Map<String, String> sent = requests.get(0);
      for (String p : List.of("action=publish", "target=export", "source-actiontype=export", "source-projectname=acme",
          "source-type=group", "ps-groupName=acme", "ps-username=jsmith", "ps-param-lang=en")) {
        String[] nv = p.split("=");
        assertEquals(nv[1], sent.get(nv[0]), p);
      }
      assertEquals("start", PublishJobs.getJob(id).getStatus());

      // Its owner checks it, nobody else
      res = TestServer.behindLicence("/api/check?jobid=" + id, "application/xml", fixture.memberId);
      assertEquals(200, res.statusCode(), res.body());
      assertEquals("check", requests.get(1).get("action"));
      assertEquals(id, requests.get(1).get("ps-processId"));
      assertEquals("in-progress", PublishJobs.getJob(id).getStatus());
      assertEquals(403, TestServer.behindLicence("/api/check?jobid=" + id, "application/xml", fixture.adminId).statusCode());

      // An editor of the project cancels it: the job is over
      res = TestServer.postBehindLicence("/api/cancel?jobid=" + id, "application/xml", fixture.adminId);
      assertEquals(200, res.statusCode(), res.body());
      assertTrue(res.body().contains("<type>warning</type>"), res.body());
      assertEquals("cancel", requests.get(2).get("action"));
      assertNull(PublishJobs.getJob(id));
      assertEquals(404, TestServer.behindLicence("/api/check?jobid=" + id, "application/xml", fixture.memberId).statusCode());
    } finally {
      Settings.remove(SettingsFile.GLOBAL, "publishEngineUrl");
      PublishJobs.removeJob(id);
      engine.stop(0);
    }
  }
}
