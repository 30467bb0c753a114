package com.obvavik.base.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The organization configuration read from the templates: defaults when missing, errors when
 * invalid.
 */
class OrganizationManagerTest {

  private static void write(Path templates, String template, String xml) throws Exception {
    // Each template has its own directory holding the configuration file.
    Path file = templates.resolve(template).resolve(OrganizationManager.FILE);
    Files.createDirectories(file.getParent());
    Files.writeString(file, xml);
  }

  @Test
  void defaultsAndErrors(@TempDir Path templates) throws Exception {
    write(templates, "acme", "<organization><ui><style theme=\"pink\"/></ui></organization>");
    // An unclosed root element, so this file cannot be parsed.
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
