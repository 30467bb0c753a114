package com.obvavik.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.service.ProgramLogs;
import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.w3c.dom.Element;

/**
 * Job 31, background processes: a thread of jsmith's in acme, its progress read by him, cancelled
 * by an administrator, then its log read back by its ticket.
 */
@ExtendWith(ProgramLogs.class)
class ThreadsJobTest {

  private static final String XML = "application/xml";

  /** Works until cancelled. */
  private static final class Worker extends ProcessThread {
    Worker(com.obvavik.db.model.Group group) {
      super("jsmith", "Job test", group);
    }

    @Override
    public void process() {
      updateStatus(ProcessStage.Status.INPROGRESS, "Step one");
      while (!wasCancelled()) LockSupport.parkNanos(1_000_000);
      complete("Stopped");
    }
  }

  @Test
  void progressCancelAndTicketLog() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    Worker worker;
    try (Database db = Database.open()) {
      worker = new Worker(DatabaseQuery.getGroupById(db, fixture.projectId));
    }
    ProcessManager.getInstance().start(worker);
    String id = worker.getThreadID();
    for (int i = 0; i < 5000 && !"Step one".equals(worker.getCurrentStatus().getMessage()); i++) LockSupport.parkNanos(1_000_000);

    Element thread = TestServer.xml(TestServer.behindLicence("/api/get-thread-progress?threadid=" + id, XML, fixture.memberId).body());
    assertEquals(id, thread.getAttribute("id"));
    assertEquals("inprogress", thread.getAttribute("status"));
    assertEquals("Step one", thread.getElementsByTagName("message").item(0).getTextContent());
    assertEquals(403, TestServer.postBehindLicence("/api/cancel-thread?threadid=" + id + "&group=acme", XML, fixture.memberId).statusCode());
    HttpResponse<String> cancel = TestServer.postBehindLicence("/api/cancel-thread?threadid=" + id + "&group=acme", XML, fixture.adminId);
    assertEquals(200, cancel.statusCode(), cancel.body());
    worker.join(5000);

    thread = TestServer.xml(TestServer.behindLicence("/api/get-thread-progress?threadid=" + id, XML, fixture.memberId).body());
    assertEquals("completed", thread.getAttribute("status"));
    assertEquals("true", thread.getAttribute("cancelled"));
    // Once its final state is read, it is forgotten
    assertEquals(404, TestServer.behindLicence("/api/get-thread-progress?threadid=" + id, XML, fixture.memberId).statusCode());
    HttpResponse<String> log = TestServer.behindLicence("/api/thread/get-ticket-log?ticket=" + id + "&group=acme", XML, fixture.adminId);
    assertEquals(200, log.statusCode(), log.body());
    assertTrue(log.body().contains("Step one") && log.body().contains("Cancel requested") && log.body().contains("Stopped"), log.body());
  }
}
