package com.obvavik.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.label.LabelConfigManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.service.TestServer;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Job 16, labels: an administrator saves the document labels of the project's template, which a
 * member then reads, and reverts them to the default.
 */
class LabelsJobTest {

  private static NodeList labels(HttpResponse<String> res) throws Exception {
    assertEquals(200, res.statusCode(), res.body());
    return TestServer.xml(res.body()).getElementsByTagName("label");
  }

  /** Sets the template of acme; returns the file of its label config. */
  private static File owner(String template) throws Exception {
    TestDatabase.get().template(template);
    try (Database db = Database.open()) {
      return LabelConfigManager.getConfigFile(DatabaseQuery.getGroupById(db, TestDatabase.get().projectId));
    }
  }

  @Test
  void saveThenReadLabels() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    String save = "/api/save-label-config?group=acme&document-label=final:Approved%5C,signed:green,draft";
    assertEquals(403, TestServer.postBehindLicence(save, "application/xml", fixture.memberId).statusCode());
    File file = owner("acme");
    try {
      assertEquals(2, labels(TestServer.postBehindLicence(save, "application/xml", fixture.adminId)).getLength());
      assertTrue(file.isFile());
      NodeList read = labels(TestServer.behindLicence("/api/get-label-config?group=acme&types=document", "application/xml", fixture.memberId));
      assertEquals(2, read.getLength());
      Element first = (Element) read.item(0);
      assertEquals("final", first.getAttribute("name"));
      assertEquals("Approved,signed", first.getAttribute("description"));
      assertEquals("green", first.getAttribute("color"));
      assertEquals("draft", ((Element) read.item(1)).getAttribute("name"));
      assertEquals(0, labels(TestServer.postBehindLicence("/api/save-label-config?group=acme&use-default=true", "application/xml", fixture.adminId)).getLength());
      assertFalse(file.exists());
    } finally {
      file.delete();
      owner(null);
    }
  }
}
