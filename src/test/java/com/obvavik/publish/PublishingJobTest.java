package com.obvavik.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.db.TestDatabase;
import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Job 19, publishing: the publish jobs running for a project, as its editors check them, while a
 * job runs and after it completes.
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
}
