package com.obvavik.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.model.Group;

/**
 * Group properties: defaults, then the project's own file, kept until the cache is cleared.
 */
class GroupPropertiesTest {

  @TempDir
  Path webapp;

  private static String xml(String key, String value) {
    return "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties><entry key=\""
        + key + "\">" + value + "</entry></properties>";
  }

  @Test
  void projectFileOverridesDefaultsUntilCleared() throws Exception {
    Path sysconfig = Files.createDirectories(this.webapp.resolve("WEB-INF/sysconfig"));
    Files.writeString(sysconfig.resolve("group-properties.xml"), xml("mailReturnedAddress", "returns@example.org"));
    Files.writeString(sysconfig.resolve("project-properties-default.xml"), xml("documentStatusLocked", "Locked"));
    Settings.load(SettingsFile.GROUP, this.webapp.toString());
    Settings.load(SettingsFile.PROJECT_DEFAULT, this.webapp.toString());
    Path file = Files.createDirectories(this.webapp.resolve("WEB-INF/config/template/acme/config")).resolve("project.properties");
    Files.writeString(file, "documentStatusLocked=Approved,Final\nerrorReportAddress=errors@example.org\n");
    GroupProperties.clearCache();
    Group group = new Group();
    group.setName("acme-docs");
    group.setOwnerDirectory("acme");

    Properties p = GroupProperties.get(null, group);
    assertEquals("returns@example.org", p.getProperty("mailReturnedAddress"));
    assertEquals("Approved,Final", p.get("documentStatusLocked"));
    Properties own = GroupProperties.getOverwritten(null, group);
    assertEquals(2, own.size());
    assertNull(own.getProperty("mailReturnedAddress"));

    Files.writeString(file, "documentStatusLocked=Final\n");
    assertEquals("Approved,Final", GroupProperties.get(null, group).getProperty("documentStatusLocked"));
    GroupProperties.clearCache(null, "acme");
    assertEquals("Final", GroupProperties.get(null, group).getProperty("documentStatusLocked"));
    assertNull(GroupProperties.get(null, group).getProperty("errorReportAddress"));
  }

}
