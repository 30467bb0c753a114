package com.obvavik.base.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;
import com.obvavik.base.label.LabelInfo;
import com.obvavik.base.label.LabelType;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.url.URLConfig;
import com.obvavik.base.url.URLFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * PSML content resolved from a document's file and its edits, and the label, document and URL
 * configurations of templates, in a web application of their own.
 */
public class DocumentContentTest {

  private static TestDatabase fixture;
  private static String contextPath;
  private static Path webapp;

  @BeforeAll
  static void setUp() throws Exception {
    fixture = TestDatabase.get();
    contextPath = Settings.getContextPath();
    webapp = Files.createTempDirectory("obvavik-document");
    Settings.load(SettingsFile.MIME, webapp.toString());
  }

  @AfterAll
  static void tearDown() {
    if (contextPath != null) Settings.load(SettingsFile.MIME, contextPath);
  }

  private static Path write(String location, String content) throws Exception {
    Path f = webapp.resolve(location);
    Files.createDirectories(f.getParent());
    return Files.writeString(f, content);
  }

  private static Document parse(InputStream in) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(in);
  }

  private static Element first(Document doc, String name) {
    return (Element) doc.getElementsByTagName(name).item(0);
  }

  @Nested
  class Resolver {

    @Test
    void documentWithItsEditsFragmentsAndXRefs() throws Exception {
      String psml = "<document type=\"default\"><documentinfo><uri title=\"Old\"/></documentinfo>"
          + "<metadata><properties><property name=\"cover_image\" value=\"x\"/></properties></metadata>"
          + "<section id=\"content\"><fragment id=\"1\"><para><xref uriid=\"" + fixture.documentId + "\"/>"
          + "<xref uriid=\"999999999\"/></para></fragment><fragment id=\"2\"><para>Original</para></fragment></section></document>";
      Path file = write("ps/acme/doc.psml", psml);
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        URI uri = DatabaseQuery.getURIById(db, fixture.documentId);
        Group acme = DatabaseQuery.getGroupById(db, fixture.projectId);
        XLink edit = XLink.create(db);
        edit.setContentRole("Documentation");
        edit.setDate(new Date());
        edit.setLabels("reviewed");
        Content c = Content.create(db);
        c.setType("application/vnd.obvavik.psml+xml");
        c.setData("<fragment id=\"2\"><para>Edited</para></fragment>");
        edit.addContents(c);
        edit.addGroups(acme);
        edit = edit.insert(db);
        LocatorRule.addXLinkToLocator(db, edit, uri, "2", null, null, null);

        DocumentContentResolver resolver = new DocumentContentResolver(fixture.documentId, "acme");
        resolver.setFragmentInfo(true);
        Document doc = parse(resolver.getContent(db));
        assertEquals(URIFetcherStatus.SUCCESS, resolver.getStatus());
        Element info = first(doc, "uri");
        assertEquals(fixture.documentId.toString(), info.getAttribute("id"));
        assertEquals("doc1", info.getAttribute("docid"));
        assertEquals(1, doc.getElementsByTagName("documentinfo").getLength(), "the database describes the URI");
        assertEquals("Edited", doc.getElementsByTagName("para").item(1).getTextContent());
        Element xref = first(doc, "xref");
        assertEquals(TestDatabase.DOCUMENT, xref.getAttribute("href"));
        assertEquals("default", xref.getAttribute("documenttype"));
        assertEquals("true", ((Element) doc.getElementsByTagName("xref").item(1)).getAttribute("unresolved"));
        Element locator = (Element) doc.getElementsByTagName("locator").item(2);
        assertEquals("2", locator.getAttribute("fragment"));
        assertEquals(edit.getId().toString(), locator.getAttribute("editid"));
        assertEquals("reviewed", locator.getAttribute("labels"));

        // One fragment with its locator, without it, the metadata, and a fragment not there
        resolver.setFragment("2");
        Document fragment = parse(resolver.getContent(db));
        assertEquals("document-fragment", fragment.getDocumentElement().getTagName());
        assertEquals("2", first(fragment, "locator").getAttribute("fragment"));
        assertEquals("Edited", first(fragment, "para").getTextContent());
        resolver.setFragmentInfo(false);
        resolver.setFragment("1");
        assertEquals("1", parse(resolver.getContent(db)).getDocumentElement().getAttribute("id"));
        resolver.setFragment("default");
        assertEquals("metadata", parse(resolver.getContent(db)).getDocumentElement().getTagName());
        resolver.setFragment("9");
        assertEquals(0, resolver.getContent(db).readAllBytes().length);

        // The file as it is, and the content another group sees
        resolver.setPSMLFormat(false);
        assertEquals(psml, new String(resolver.getContent(db).readAllBytes(), StandardCharsets.UTF_8));
        DocumentContentResolver admins = new DocumentContentResolver(fixture.documentId, "admin");
        admins.setFragment("2");
        assertEquals("Original", first(parse(admins.getContent(db)), "para").getTextContent());
        tr.abort();
      } finally {
        Files.delete(file);
      }
    }

    @Test
    void missingDocumentsAreNotFound() throws Exception {
      try (Database db = Database.open()) {
        DocumentContentResolver resolver = new DocumentContentResolver(fixture.documentId, "acme");
        assertThrows(URIException.class, () -> resolver.getContent(db));
        assertEquals(URIFetcherStatus.NOT_FOUND, resolver.getStatus());
        DocumentContentResolver none = new DocumentContentResolver(999999999L, "acme");
        assertThrows(URIException.class, () -> none.getContent(db));
        assertEquals(URIFetcherStatus.NOT_FOUND, none.getStatus());
      }
    }
  }

  @Nested
  class Configs {

    @Test
    void labelConfigSavedReadAndRestrictedByDocumentType() throws Exception {
      LabelConfig config = new LabelConfig("acme");
      LabelInfo draft = new LabelInfo("draft", "Not final");
      draft.setColor("#ff8800");
      config.set(LabelType.DOCUMENT, List.of(draft, new LabelInfo("final", null)));
      Group group = new Group();
      group.setOwnerDirectory("acme");
      LabelConfigManager.save(LabelConfigManager.getConfigFile(group), config);
      assertTrue(Files.isRegularFile(webapp.resolve("WEB-INF/config/template/acme/config/label-config.xml")));

      // Read back, also by a subproject, which has no file of its own
      LabelConfig read = LabelConfigManager.getLabelConfig("acme-docs");
      List<LabelInfo> labels = read.getLabelInfos(LabelType.DOCUMENT);
      assertEquals(List.of("draft", "final"), labels.stream().map(LabelInfo::name).toList());
      assertEquals("Not final", labels.get(0).description());
      assertEquals("#ff8800", labels.get(0).color());
      assertNull(read.getLabelInfos(LabelType.COMMENT));
      assertNull(LabelConfigManager.getLabelConfig(null).getLabelInfos(LabelType.DOCUMENT));

      // A document type keeps only some labels, and the configuration a reviewer sees
      write("WEB-INF/config/template/acme/psml/report/document-config.xml", "<document-config>"
          + "<labels type=\"document\">final,other</labels>"
          + "<publishing override=\"true\"><target name=\"pdf\" type=\"export\"/><target name=\"web\" type=\"publish\" roles=\"manager\"/></publishing>"
          + "<section roles=\"manager\"/></document-config>");
      LabelConfig report = PSMLFiles.findLabelingConfig("acme", "report", read);
      assertEquals(List.of("final", "other"), report.getLabelInfos(LabelType.DOCUMENT).stream().map(LabelInfo::name).toList());
      assertNull(PSMLFiles.findLabelingConfig("acme", "memo", read));
      String xml = PSMLFiles.findDocumentConfig("acme", "report", read, Role.REVIEWER);
      assertTrue(xml.contains("<label name=\"final\"/>"), xml);
      assertFalse(xml.contains("<section"), xml);
      assertTrue(PSMLFiles.findDocumentConfig("acme", "report", read, Role.MANAGER).contains("<section"));
      assertEquals(List.of("acme"), PSMLFiles.listDefinedBy("acme-docs", "psml/report"));

      // Publishing targets for a role, those of the project less those the type overrides
      DocumentConfigHandler handler = new DocumentConfigHandler(null, "report");
      String publishing = PSMLFiles.findDocumentPublishConfig("acme", "report", null, null, true, Role.REVIEWER, handler);
      assertTrue(publishing.startsWith("<publishing override=\"true\""), publishing);
      assertTrue(publishing.contains("name=\"pdf\"") && !publishing.contains("name=\"web\""), publishing);
      write("WEB-INF/config/template/acme/config/publish-config.xml",
          "<publish-config><target name=\"pdf\" type=\"export\"/><target name=\"zip\" type=\"export\" extensions=\"psml\"/></publish-config>");
      String project = PSMLFiles.findGroupPublishConfig("acme", "export", null, "psml", null, Role.REVIEWER, handler.overrideTargets());
      assertTrue(project.contains("name=\"zip\"") && !project.contains("name=\"pdf\""), project);
      assertFalse(PSMLFiles.findGroupPublishConfig("acme", "export", null, "docx", null, Role.REVIEWER, null).contains("zip"));
    }

    @Test
    void urlConfigRead() throws Exception {
      write("WEB-INF/template/default/url/news/url-config.xml", "<url-config><domain name=\"example.org\"/>"
          + "<mediatype name=\"text/html\"/><labels type=\"document\">news</labels>"
          + "<publishing><target name=\"feed\" type=\"publish\" roles=\"manager\"/></publishing></url-config>");
      URLConfig config = URLFiles.loadURLConfig("news", new LabelConfig(null));
      assertEquals("news", config.getURLType());
      assertEquals(List.of("example.org"), config.getDomains());
      assertEquals(List.of("text/html"), config.getMediatypes());
      assertTrue(URLFiles.listAvailableTypes("acme").contains("news"));
      assertNull(URLFiles.loadURLConfig("blog", null));

      XMLOutputPrinter out = new XMLOutputPrinter();
      config.print(out);
      out.flush();
      assertTrue(out.toString().contains("<label name=\"news\"/>"), out.toString());
      XMLOutputPrinter reviewer = new XMLOutputPrinter();
      config.printPublishing(new UniversalPrinter(reviewer), Role.REVIEWER);
      assertFalse(reviewer.toString().contains("feed"), reviewer.toString());
      XMLOutputPrinter manager = new XMLOutputPrinter();
      config.printPublishing(new UniversalPrinter(manager), Role.MANAGER);
      assertTrue(manager.toString().contains("name=\"feed\""), manager.toString());
    }
  }
}
