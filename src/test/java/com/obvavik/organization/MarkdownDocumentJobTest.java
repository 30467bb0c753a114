/*
 * Writes a Markdown file into a fresh template folder under the web application, makes that folder
 * the global template through the globalTemplate setting, and asks the markdown-document endpoint
 * for it by name with no member. The XML reply is checked element by element: a level-1 heading, a
 * list of two items, italic text, and a link's href and text. A name with no file gives 404. The
 * finally block removes the setting and the whole folder whatever the outcome.
 */
package com.obvavik.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Job 17, organization documents: a Markdown document of the global template read as PSML by
 * anybody.
 */
class MarkdownDocumentJobTest {

  @Test
  void markdownReadAsPSML() throws Exception {
    String template = "md-" + UUID.randomUUID().toString().substring(0, 8);
    Path folder = TestServer.webapp().resolve("WEB-INF/config/template/" + template);
    // createDirectories creates the template folder and its organization subfolder in one call.
    Files.createDirectories(folder.resolve("organization"));
    // Each construct maps to one checked element: "# " gives a heading of level 1, the "- " lines
    // give two list items, *kind* gives italic, and [policy](url) gives a link.
    Files.writeString(folder.resolve("organization/terms.md"), "# Terms of use\n\n- Be *kind*\n- Read the [policy](https://example.org/policy)\n");
    Settings.set(SettingsFile.GLOBAL, "globalTemplate", template);
    try {
      // The name is given without the .md extension, yet it selects terms.md.
      HttpResponse<String> res = TestServer.behindLicence("/api/markdown-document?name=terms", "application/xml", null);
      assertEquals(200, res.statusCode(), res.body());
      Element doc = TestServer.xml(res.body());
      assertEquals("document", doc.getTagName());
      Element heading = (Element) doc.getElementsByTagName("heading").item(0);
      assertEquals("1", heading.getAttribute("level"));
      assertEquals("Terms of use", heading.getTextContent());
      Element list = (Element) doc.getElementsByTagName("list").item(0);
      assertEquals(2, list.getElementsByTagName("item").getLength());
      assertEquals("kind", list.getElementsByTagName("italic").item(0).getTextContent());
      Element link = (Element) list.getElementsByTagName("link").item(0);
      assertEquals("https://example.org/policy", link.getAttribute("href"));
      assertEquals("policy", link.getTextContent());
      // No privacy.md was written, so this name is expected to be missing.
      assertEquals(404, TestServer.behindLicence("/api/markdown-document?name=privacy", "application/xml", null).statusCode());
    } finally {
      Settings.remove(SettingsFile.GLOBAL, "globalTemplate");
      // deleteQuietly removes the folder recursively and ignores errors, so cleanup never hides
      // the test's own failure.
      FileUtils.deleteQuietly(folder.toFile());
    }
  }
}
