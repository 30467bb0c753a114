package com.obvavik.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

/**
 * Media types from extensions (settings first) and which of them are text.
 */
class MediasTest {

  @TempDir
  Path webapp;

  @Test
  void mediaTypesComeFromTheSettingsThenTheRuntime() throws Exception {
    Path mime = this.webapp.resolve("WEB-INF/sysconfig/mime-properties.xml");
    Files.createDirectories(mime.getParent());
    Files.writeString(mime, "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties>"
        + "<entry key=\"psml\">application/vnd.obvavik.psml+xml</entry></properties>");
    Settings.load(SettingsFile.MIME, this.webapp.toString());
    assertEquals("application/vnd.obvavik.psml+xml", Medias.getMediaType("PSML"));
    assertEquals("image/png", Medias.getMediaType(new File("a.b.png")));
    assertNull(Medias.getMediaType(new File("README")));
    assertNull(Medias.getMediaType("nosuchextension"));
    assertNull(Medias.getMediaType(this.webapp.toFile()));
  }

  @Test
  void textIsTextXmlJsonAndScripts() {
    for (String t : new String[] {"text/plain", "text/css; charset=utf-8", "application/xml", "image/svg+xml",
        "application/vnd.obvavik.psml+xml", "application/json", "application/javascript"}) {
      assertTrue(Medias.isText(t), t);
    }
    for (String t : new String[] {null, "image/png", "application/pdf", "application/octet-stream"}) {
      assertFalse(Medias.isText(t), t);
    }
  }

}
