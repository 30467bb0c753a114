/*
 * Checks that the Setup servlet shows an administrator an expired licence and refuses an ordinary
 * member, with the global licence expiry set to yesterday only while the test runs.
 */
package com.obvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.TestDatabase;
import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Job 2, setup: Setup shows an administrator the licence state behind its own licence step
 * (AdminSystemCheck(false)), and refuses a member who is not one.
 */
class SetupJobTest {

  private static final String SETUP = "/ps/servlet/com.obvavik.Setup";

  @Test
  void showsTheLicenceToAnAdministrator() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    TestServer.webapp();
    // Yesterday's date, so the licence reads as expired; the same string is expected back in
    // licenseexpires.
    String expires = LocalDate.now().minusDays(1).toString();
    Settings.set(SettingsFile.GLOBAL, "licenseExpires", expires);
    try {
      HttpResponse<String> res = TestServer.behindLicence(SETUP, "application/xml", fixture.adminId);
      assertEquals(200, res.statusCode(), res.body());
      Element setup = TestServer.xml(res.body());
      assertEquals("true", text(setup, "productkeyinvalid"));
      assertEquals("true", text(setup, "licenseexpired"));
      assertEquals(expires, text(setup, "licenseexpires"));
      assertEquals(403, TestServer.behindLicence(SETUP, "application/xml", fixture.memberId).statusCode());
    } finally {
      // Removed even when an assertion fails, so the expiry does not stay in the global settings
      // for the other tests.
      Settings.remove(SettingsFile.GLOBAL, "licenseExpires");
    }
  }

  private static String text(Element parent, String name) {
    // Takes the first element of that name anywhere under parent; when there is none, item(0) is
    // null and the call throws NullPointerException instead of failing an assertion.
    return parent.getElementsByTagName(name).item(0).getTextContent();
  }
}
