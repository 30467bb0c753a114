/*
 * Tests the organization configuration endpoints against an organization.xml written into a fresh
 * template folder, which the globalTemplate setting makes the global template. The UI
 * configuration is read with no member, with reload=true so the new file is read. The favicon
 * servlet is checked before and after an organization icon exists. The security and email
 * configurations are checked for an administrator, and a plain member gets 403. The finally block
 * removes the setting and files and reloads OrganizationManager. The second test expects an empty
 * project attribute when no global template is set.
 */
package com.obvavik.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.TestDatabase;
import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Job 28, organization: the organization configuration of the global template, read again on
 * request: its UI by anybody, its security and email configurations by an administrator only; the
 * favicon of its theme.
 */
class OrganizationJobTest {

  @Test
  void configOfTheGlobalTemplate() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    String template = "org-" + UUID.randomUUID().toString().substring(0, 8);
    Path webapp = TestServer.webapp();
    Path file = webapp.resolve("WEB-INF/config/template/" + template + "/organization/organization.xml");
    Files.createDirectories(file.getParent());
    // The text block gives the security, email and ui sections whose values the assertions below
    // read back.
    Files.writeString(file, """
        <organization>
          <security><login groups="acme-staff" projects="acme"/><members><email domain="Example.org"/></members>
            <tokens><token type="reset_password" expiration="PT2H"/></tokens></security>
          <email><dkim selector="ps"/><emails domain="acme.example.org"/><notifications><digest day="monday"/></notifications></email>
          <ui><style theme="teal"/><images icon-filename="icon.svg"/><legal><document name="terms" title="Terms" agree-on="register"/></legal></ui>
        </organization>""");
    // resolveSibling places the icon at organization/style/icon.svg, next to organization.xml,
    // matching icon-filename="icon.svg" in the ui section.
    Path icon = file.resolveSibling("style/icon.svg");
    Settings.set(SettingsFile.GLOBAL, "globalTemplate", template);
    try {
      // Without reload=true the server could answer from the configuration it loaded before this
      // template was set.
      HttpResponse<String> res = TestServer.behindLicence("/api/get-ui-config?reload=true", "application/xml", null);
      assertEquals(200, res.statusCode(), res.body());
      Element ui = TestServer.xml(res.body());
      assertEquals("teal", ((Element) ui.getElementsByTagName("style").item(0)).getAttribute("theme"));
      assertEquals("register", ((Element) ui.getElementsByTagName("document").item(0)).getAttribute("agree-on"));

      // The favicon of the theme while the organization's own is missing, then its own over the
      // colour of the theme
      String favicon = "/ps/servlet/com.obvavik.organization.OrganizationFaviconServlet";
      // Cache-Control: no-cache is sent on both favicon requests so the second reflects the icon
      // written between them.
      res = TestServer.behindLicence(favicon, "image/svg+xml", null, "Cache-Control", "no-cache");
      assertEquals(200, res.statusCode(), res.body());
      // With no organization icon yet, the reply must be byte for byte the teal theme's own
      // favicon file.
      assertEquals(Files.readString(webapp.resolve("weborganic/ui/favicons/teal/favicon.svg")), res.body());
      Files.createDirectories(icon.getParent());
      Files.writeString(icon, "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 8 8\"><circle r=\"4\"/></svg>");
      Element svg = TestServer.xml(TestServer.behindLicence(favicon, "image/svg+xml", null, "Cache-Control", "no-cache").body());
      // With its own icon, the organization's shapes are drawn over a rect filled with the colour
      // expected for the teal theme, and they come last in the SVG.
      assertEquals("hsl(180, 50%, 32%)", ((Element) svg.getElementsByTagName("rect").item(0)).getAttribute("fill"));
      assertEquals("circle", svg.getLastChild().getNodeName());

      res = TestServer.behindLicence("/api/get-security-config", "application/xml", fixture.adminId);
      assertEquals(200, res.statusCode(), res.body());
      Element security = TestServer.xml(res.body());
      assertEquals("acme-staff", ((Element) security.getElementsByTagName("login").item(0)).getAttribute("groups"));
      // The domain was configured as Example.org and is expected back in lower case.
      assertEquals("example.org", ((Element) security.getElementsByTagName("email").item(0)).getAttribute("domain"));
      assertEquals(403, TestServer.behindLicence("/api/get-security-config", "application/xml", fixture.memberId).statusCode());

      // The project has no template of its own: the global template's email configuration
      res = TestServer.behindLicence("/api/get-email-config?group=acme", "application/xml", fixture.adminId);
      assertEquals(200, res.statusCode(), res.body());
      Element email = TestServer.xml(res.body());
      // The project attribute names the template whose email configuration was used.
      assertEquals(template, email.getAttribute("project"));
      assertEquals("ps", ((Element) email.getElementsByTagName("dkim").item(0)).getAttribute("selector"));
      assertEquals("acme.example.org", ((Element) email.getElementsByTagName("emails").item(0)).getAttribute("domain"));
      assertEquals(1, email.getElementsByTagName("digest").getLength(), res.body());
      // The reply holds more than one token element, in document order, and the configured PT2H
      // expiration is expected at the second.
      assertEquals("PT2H", ((Element) email.getElementsByTagName("token").item(1)).getAttribute("expiration"), res.body());
      assertEquals(403, TestServer.behindLicence("/api/get-email-config?group=acme", "application/xml", fixture.memberId).statusCode());
    } finally {
      Settings.remove(SettingsFile.GLOBAL, "globalTemplate");
      // deleteIfExists is used for the icon and its folder because an earlier failure may have
      // stopped them being written. Deletion goes innermost first, since Files.delete fails on a
      // non-empty folder.
      Files.deleteIfExists(icon);
      Files.deleteIfExists(icon.getParent());
      Files.delete(file);
      Files.delete(file.getParent());
      Files.delete(file.getParent().getParent());
      // Reloaded after the setting and files are gone so later tests see no trace of this
      // template.
      OrganizationManager.instance().load();
    }
  }

  @Test
  void emailConfigWithoutTemplate() throws Exception {
    // Neither the project nor a global template: no project named
    HttpResponse<String> res = TestServer.behindLicence("/api/get-email-config?group=acme", "application/xml", TestDatabase.get().adminId);
    assertEquals(200, res.statusCode(), res.body());
    // getAttribute returns an empty string both for an empty attribute and for a missing one, so
    // either passes.
    assertEquals("", TestServer.xml(res.body()).getAttribute("project"));
  }
}
