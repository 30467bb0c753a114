package com.obvavik.help;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Job 20, help: a help file of the web application read by anybody, and the paths refused.
 */
class HelpJobTest {

  @Test
  void helpFileReadBack() throws Exception {
    String name = "job-test-" + UUID.randomUUID();
    Path help = TestServer.webapp().resolve("weborganic/help/" + name + ".psml");
    Files.createDirectories(help.getParent());
    Files.writeString(help, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<document level=\"portable\"><section id=\"title\"><fragment id=\"1\"><p>Über die Hilfe</p></fragment></section></document>");
    try {
      HttpResponse<String> res = TestServer.behindLicence("/api/get-help-content?path=" + name, "application/xml", null);
      assertEquals(200, res.statusCode(), res.body());
      Element file = TestServer.xml(res.body());
      assertEquals("help-file", file.getTagName());
      assertEquals(name, file.getAttribute("path"));
      Element doc = (Element) file.getElementsByTagName("document").item(0);
      assertEquals("portable", doc.getAttribute("level"));
      assertEquals("Über die Hilfe", doc.getTextContent());
      assertEquals(404, TestServer.behindLicence("/api/get-help-content?path=" + name + "-missing", "application/xml", null).statusCode());
      assertEquals(400, TestServer.behindLicence("/api/get-help-content?path=../help/" + name, "application/xml", null).statusCode());
    } finally {
      Files.delete(help);
    }
  }
}
