package com.obvavik.common.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings files: load, save and reload, the global template, the database password.
 */
class SettingsTest {

  @TempDir
  Path webapp;

  private Path file(String name) {
    return this.webapp.resolve("WEB-INF/sysconfig").resolve(name);
  }

  @Test
  void savedSettingsReloadAndUnsavedChangesDoNot() throws Exception {
    String path = this.webapp.toString();
    Settings.load(SettingsFile.GLOBAL_DEFAULT, path);
    Settings.load(SettingsFile.GLOBAL, path);
    assertNull(Settings.keySet(SettingsFile.GLOBAL), "no file, no settings");
    Settings.set(SettingsFile.GLOBAL, "webSiteAddress", "example.org");
    Settings.set(SettingsFile.GLOBAL, "mailPort", "2525");
    Settings.save(SettingsFile.GLOBAL);
    Settings.set(SettingsFile.GLOBAL, "mailPort", "25");
    Settings.remove(SettingsFile.GLOBAL, "webSiteAddress");
    Settings.load(SettingsFile.GLOBAL, path);
    assertEquals("example.org", GlobalSettings.getWebsiteAddress());
    assertEquals(2525, GlobalSettings.getInt("mailPort", 25));
    Settings.set(SettingsFile.GLOBAL, "webSitePort", null);
    assertEquals(7, GlobalSettings.getInt("webSitePort", 7));
  }

  @Test
  void globalSettingsFallBackOnDefaultsAndTakeMissingTemplateEntries() throws Exception {
    Files.createDirectories(file("x").getParent());
    Files.writeString(file("global-properties-default.xml"), xml("sitePrefix", "/docs"));
    Files.writeString(file("global-properties.xml"), xml("webSitePort", "9090"));
    Files.writeString(file("global-properties-template.xml"), xml("webSitePort", "8080", "emailDomain", "localhost"));
    for (SettingsFile f : SettingsFile.values()) Settings.load(f, this.webapp.toString());
    Settings.mergeTemplateWithGlobalSettings();
    Settings.load(SettingsFile.GLOBAL, this.webapp.toString());
    assertEquals("9090", GlobalSettings.get("webSitePort"), "the server's own value stays");
    assertEquals("localhost", GlobalSettings.get("emailDomain"), "a new entry is added");
    assertEquals("/docs", GlobalSettings.getSitePrefix());
    assertEquals(Path.of(this.webapp.toString(), "docs").toString(), Settings.getDocumentPath());
  }

  @Test
  void databasePasswordIsStoredEncryptedAndBackupsCanBeRemoved() throws Exception {
    Files.createDirectories(file("x").getParent());
    Files.writeString(file("database-properties.xml"), xml("LoginName", "ov", "LoginPassword", "s3cret!"));
    Settings.load(SettingsFile.DATABASE, this.webapp.toString());
    assertEquals("s3cret!", DatabaseSettings.getPassword());
    DatabaseSettings.setPassword(DatabaseSettings.get("LoginPassword"));
    Settings.remove(SettingsFile.DATABASE, "LoginPassword");
    Settings.save(SettingsFile.DATABASE);
    assertFalse(Files.readString(file("database-properties.xml")).contains("s3cret!"));
    assertTrue(Files.exists(file("database-properties.xml.bak")));
    Settings.removeBackupDatabaseSettings();
    assertFalse(Files.exists(file("database-properties.xml.bak")));
    Settings.load(SettingsFile.DATABASE, this.webapp.toString());
    assertEquals("s3cret!", DatabaseSettings.getPassword());
    assertEquals("ov", DatabaseSettings.getString("LoginName", ""));
  }

  private static String xml(String... entries) {
    StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n");
    for (int i = 0; i < entries.length; i += 2) {
      s.append("<entry key=\"").append(entries[i]).append("\">").append(entries[i + 1]).append("</entry>\n");
    }
    return s.append("</properties>\n").toString();
  }

}
