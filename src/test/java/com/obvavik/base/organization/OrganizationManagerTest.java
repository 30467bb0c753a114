package com.obvavik.base.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvavik.base.organization.SecurityConfig.TokenType;

/**
 * The organization configuration read from the templates: security and UI from the global
 * template, email from each template, defaults when missing, errors when invalid.
 */
class OrganizationManagerTest {

  private static void write(Path templates, String template, String xml) throws Exception {
    Path file = templates.resolve(template).resolve(OrganizationManager.FILE);
    Files.createDirectories(file.getParent());
    Files.writeString(file, xml);
  }

  @Test
  void readFromTemplates(@TempDir Path templates) throws Exception {
    write(templates, "acme", """
        <organization>
          <security>
            <login groups="acme-staff, acme-admins" projects="acme"/>
            <tokens><token type="reset_password" expiration="PT2H"/></tokens>
            <members><email domain="Example.org"/><email domain="*.example.net"/></members>
          </security>
          <email><dkim selector="ps" disabled="true"/><emails domain="acme.example.org"/></email>
          <ui>
            <style theme="teal"/>
            <images icon-filename="favicon.svg"/>
            <legal><document name="terms" title="Terms" agree-on="register"/></legal>
            <account-home><link href="/help"/></account-home>
          </ui>
        </organization>""");
    write(templates, "other", "<organization><email><emails domain=\"other.org\"/></email></organization>");
    OrganizationManager manager = OrganizationManager.read(templates.toFile(), "acme");
    assertFalse(manager.isDisabled());
    assertFalse(manager.hasError());

    SecurityConfig security = manager.getSecurityConfig();
    assertEquals(List.of("acme-staff", "acme-admins"), security.getLoginGroups());
    assertEquals(List.of("example.org", "*.example.net"), security.getEmailDomains());
    assertEquals(Duration.ofHours(2), security.getTokenExpirations().get(TokenType.RESET_PASSWORD));
    assertEquals(Duration.ofDays(7), security.getTokenExpirations().get(TokenType.ACTIVATE_MEMBER));

    UIConfig ui = manager.getUIConfig();
    assertEquals(UIConfig.Theme.TEAL, ui.getTheme());
    assertEquals("favicon.svg", ui.getIcon());
    assertNull(ui.getLogo());
    assertEquals("register", ui.getLegalDocuments().get(0).getAgreeOn());
    assertEquals("<account-home><link href=\"/help\"/></account-home>", ui.getAccountHomeXML());

    assertEquals(Set.of("acme", "other"), manager.getEmailConfigTemplates());
    EmailConfig email = manager.getEmailConfig("acme");
    assertEquals("ps", email.getDKIMSelector());
    assertEquals(Boolean.TRUE, email.getDKIMDisabled());
    assertNull(email.getDKIMDomain());
    assertEquals("other.org", manager.getEmailConfig("other").getEmailDomain());
  }

  @Test
  void defaultsAndErrors(@TempDir Path templates) throws Exception {
    write(templates, "acme", "<organization><ui><style theme=\"pink\"/></ui></organization>");
    write(templates, "broken", "<organization>");
    // Without a global template: disabled, defaults; the broken file is an error
    OrganizationManager manager = OrganizationManager.read(templates.toFile(), null);
    assertTrue(manager.isDisabled());
    assertTrue(manager.hasError());
    assertTrue(manager.getSecurityConfig().getEmailDomains().isEmpty());
    assertEquals(UIConfig.Theme.ANY, manager.getUIConfig().getTheme());
    // An unknown theme in the global template is an error too, and the UI keeps its defaults
    Files.delete(templates.resolve("broken").resolve(OrganizationManager.FILE));
    manager = OrganizationManager.read(templates.toFile(), "acme");
    assertTrue(manager.hasError());
    assertEquals(UIConfig.Theme.ANY, manager.getUIConfig().getTheme());
  }
}
