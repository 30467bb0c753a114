package com.obvavik.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Where template files resolve, and the paths that may not leave their folder.
 */
class TemplateFilesTest {

  @TempDir
  Path tmp;

  private File write(String location, String content) throws IOException {
    File f = new File(this.tmp.toFile(), location);
    f.getParentFile().mkdirs();
    java.nio.file.Files.writeString(f.toPath(), content);
    return f;
  }

  @Test
  void pathsMayNotLeaveTheirFolder() throws IOException {
    File base = this.tmp.toFile();
    assertEquals(new File(base, "a/b.xml"), Files.descendantFile(base, "/a/./b.xml"));
    assertThrows(IOException.class, () -> Files.descendantFile(base, "a/../../x"));
    assertThrows(IOException.class, () -> Files.descendantFile(new File(base, "a"), "../ab/x"));
    assertTrue(Files.isDescendantOf(base, new File(base, "a/b")));
    assertFalse(Files.isDescendantOf(base, base));
    assertFalse(Files.isDescendantOf(new File(base, "a"), new File(base, "ab")));
    assertEquals("a/b.xml", Files.path(base, new File(base, "a/b.xml")));
    TemplateFiles acme = new TemplateFiles(new Template("acme"), base);
    assertThrows(IllegalArgumentException.class, () -> acme.get(TemplateFiles.Zone.TEMPLATE, "../beta/x.xml"));
    assertNull(acme.findFile("../../sysconfig/database-properties.xml"));
  }

  @Test
  void locationsResolveToTheirTemplateAndZone() {
    Template acme = TemplateFactory.forLocation("/WEB-INF/config/template/acme/psml/default/document-config.xml");
    assertEquals("acme", acme.name());
    assertTrue(TemplateFactory.forLocation("/WEB-INF/template/default/psml/").isDefault());
    assertTrue(TemplateFactory.forLocation("/weborganic/email/x.css").isDefault());
    assertEquals("acme", TemplateFactory.forLocation("/woconfig/acme/x.css").name());
    assertNull(TemplateFactory.forLocation("/WEB-INF/config/template/acme"), "the template folder needs a trailing '/'");
    assertNull(TemplateFactory.forLocation("/WEB-INF/config/template/acme/../beta/x.xml"));
    assertNull(TemplateFactory.forLocation("/WEB-INF/config/services.xml"));
    assertEquals(TemplateFiles.Zone.TEMPLATE, TemplateFiles.getZone(acme, "/WEB-INF/config/template/acme/x.xml"));
    assertEquals(TemplateFiles.Zone.WEB, TemplateFiles.getZone(acme, "/woconfig/acme/x.css"));
    assertNull(TemplateFiles.getZone(acme, "/WEB-INF/config/template/acmes/x.xml"));
    assertEquals("/weborganic", TemplateFiles.Zone.WEB.folder(Template.DEFAULT));
  }

  @Test
  void filesAreFoundInTheTemplateThenParentProjectsThenDefault() throws IOException {
    File webapp = this.tmp.toFile();
    File own = write("WEB-INF/config/template/acme-docs/config/a.xml", "own");
    File parent = write("WEB-INF/config/template/acme/config/b.xml", "parent");
    File def = write("WEB-INF/template/default/config/c.xml", "default");
    write("WEB-INF/template/default/config/a.xml", "default");
    TemplateFiles files = new TemplateFiles(new Template("acme-docs"), webapp);
    assertEquals(own, files.findFile("config/a.xml"));
    assertEquals(parent, files.findFile("/config/b.xml"));
    assertEquals(def, files.findFile("config/c.xml"));
    assertNull(files.findFile("config/d.xml"));
    assertTrue(files.overridesDefault("/WEB-INF/config/template/acme-docs/config/a.xml"));
    assertFalse(new TemplateFiles(new Template("acme"), webapp).overridesDefault("/WEB-INF/config/template/acme/config/b.xml"));
  }

  @Test
  void historyKeepsEachVersionLatestFirst() throws Exception {
    File webapp = this.tmp.toFile();
    String location = "/WEB-INF/config/template/acme/psml/default/Document-Config.xml";
    File f = write(location, "v1");
    TemplateHistory history = new TemplateHistory(new Template("acme"), webapp);
    history.backup(location);
    Thread.sleep(5);
    java.nio.file.Files.writeString(f.toPath(), "v2");
    history.backup(TemplateFiles.Zone.TEMPLATE, "/psml/default/Document-Config.xml");
    List<File> versions = history.getHistory(location);
    assertEquals(2, versions.size());
    assertEquals("v2", java.nio.file.Files.readString(versions.get(0).toPath()));
    assertTrue(versions.get(0).getPath().contains(".history"));
    assertThrows(IOException.class, () -> history.backup("/WEB-INF/config/template/beta/x.xml"));
  }

}
