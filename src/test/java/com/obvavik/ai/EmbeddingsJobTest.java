package com.obvavik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.EmbeddingConfigurationLifecycle;
import com.obvavik.ai.embedding.queue.EmbeddingQueueProcessor;
import com.obvavik.ai.embedding.queue.EmbeddingScheduler;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.service.TestServer;
import com.obvavik.standin.AIProvidersStandIn;
import com.obvavik.standin.QdrantStandIn;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Embeddings of a group's documents: created by the scanner and the queue, searched, and reported
 * by the manifest and the status, on the memory store and on Qdrant (its stand-in); a document
 * queued again after an edit; a group that the AI configuration leaves out.
 */
class EmbeddingsJobTest {

  private static final String GROUP = "acme-embed";

  private static AIProvidersStandIn ai;

  private static int qdrantPort;

  private static long adminId;

  private static long teamId;

  private static long fruitId;

  private static long enginesId;

  @BeforeAll
  static void start() throws Exception {
    ai = new AIProvidersStandIn(0, List.of("all-minilm"));
    qdrantPort = QdrantStandIn.start(0);
    adminId = TestDatabase.get().adminId;
    Path webapp = TestServer.webapp();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      teamId = TestDatabase.group(db, GROUP, "/ps/acme/embed/*").getId();
      fruitId = document(db, webapp, "fruit", "Apples and pears grow in the orchard. The fruit is picked in autumn and pressed into cider.");
      enginesId = document(db, webapp, "engines", "Diesel engines burn fuel under compression. Pistons and a crankshaft turn the heat into motion.");
      tr.commit();
    }
  }

  /** Stops the stand-ins and the queue; removes the group, its folder and documents; loads ai.xml again. */
  @AfterAll
  static void stop() throws Exception {
    EmbeddingScheduler.shutdownInstance();
    EmbeddingQueueProcessor.getInstance().clear();
    QdrantStandIn.stop();
    ai.close();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      for (long id : List.of(fruitId, enginesId)) {
        URI uri = DatabaseQuery.getURIById(db, id);
        for (Locator loc : new ArrayList<>(uri.getLocatorsCol())) LocatorRule.deleteLocator(db, uri, loc);
        uri.delete(db);
      }
      Group group = DatabaseQuery.getGroupByName(db, GROUP);
      GroupURIRule.getDefaultGroupURI(group).delete(db);
      group.delete(db);
      tr.commit();
    }
    FileUtils.deleteQuietly(TestServer.webapp().resolve("ps/acme/embed").toFile());
    // As the start loads it
    EmbeddingConfigurationLifecycle.onLoad(AIConfig.load(Settings.getServletContext()));
  }

  private static long document(Database db, Path webapp, String name, String text) throws Exception {
    String path = "/ps/acme/embed/" + name + ".psml";
    Path file = webapp.resolve(path.substring(1));
    Files.createDirectories(file.getParent());
    Files.writeString(file, "<document type=\"default\"><section id=\"content\"><fragment id=\"1\"><para>" + text
        + "</para></fragment></section></document>");
    URI doc = TestDatabase.document(db, path);
    doc.setDocID(name);
    return doc.getId();
  }

  /** The AI configuration of the test, loaded and enabled as the start does (the queue bound to it). */
  private static AIConfig configure(String store, String projects) throws Exception {
    Path xml = Files.createTempFile("ai-", ".xml");
    Files.writeString(xml, "<ai timeout=\"60\"><provider name='ollama' type='ollama' url='" + ai.url() + "'/>"
        + "<embedding modality='text' provider='ollama' model='all-minilm' dimension='384'/>" + store + projects + "</ai>");
    AIConfig config = AIConfig.load(xml.toFile());
    Files.delete(xml);
    EmbeddingScheduler.shutdownInstance();
    EmbeddingQueueProcessor.getInstance().clear();
    EmbeddingConfigurationLifecycle.onLoad(config);
    return config;
  }

  private static Element get(String path) throws Exception {
    HttpResponse<String> res = TestServer.behindLicence(path, "application/xml", adminId);
    assertEquals(200, res.statusCode(), res.body());
    return TestServer.xml(res.body());
  }

  /** Creates the group's embeddings and waits until both documents are ready in the manifest. */
  private static void embedGroup() throws Exception {
    HttpResponse<String> res = TestServer.postBehindLicence("/api/create-group-embeddings?group=" + GROUP, "application/xml", adminId);
    assertEquals(202, res.statusCode(), res.body());
    for (int i = 0; i < 120 && !states().equals("ready=2"); i++) Thread.sleep(500);
    assertEquals("ready=2", states());
  }

  /** The number of documents in each state of the manifest, e.g. "pending=1 ready=1". */
  private static String states() throws Exception {
    var states = get("/api/get-manifest-info?fields=state").getElementsByTagName("state");
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < states.getLength(); i++) {
      Element state = (Element) states.item(i);
      out.append(i > 0 ? " " : "").append(state.getAttribute("value")).append('=').append(state.getAttribute("count"));
    }
    return out.toString();
  }

  /** The path of the document closest to the question, first of the search results. */
  private static String closest(String question) throws Exception {
    Element search = get("/api/search-embeddings?group=" + GROUP + "&question=" + question.replace(' ', '+'));
    Element first = (Element) search.getElementsByTagName("embedding").item(0);
    return first.getAttribute("path");
  }

  @Test
  void embedsSearchesAndReportsOnTheMemoryStore() throws Exception {
    configure("<store type='memory' test='search'/>", "<project name='acme'/>");
    embedGroup();
    assertEquals("/ps/acme/embed/fruit.psml", closest("which fruit is picked in the orchard"));
    assertEquals("/ps/acme/embed/engines.psml", closest("how does a diesel engine work"));
    Element entries = get("/api/list-manifest-entries?status=ready");
    assertEquals("2", entries.getAttribute("total"));
    Element status = get("/api/get-embedding-status");
    assertEquals("all-minilm", ((Element) status.getElementsByTagName("text").item(0)).getAttribute("name"));
    assertEquals("0", ((Element) status.getElementsByTagName("queue").item(0)).getAttribute("total"));
  }

  @Test
  void embedsAndSearchesOnQdrant() throws Exception {
    configure("<store type='qdrant' host='localhost:" + qdrantPort + "'/>", "<project name='acme'/>");
    embedGroup();
    assertEquals("/ps/acme/embed/fruit.psml", closest("apples and pears"));
    Element facet = (Element) get("/api/get-store-facets?facet=group_name").getElementsByTagName("facet").item(0);
    assertEquals("2", facet.getAttribute("count"));
    Element listed = get("/api/list-embeddings?group=" + GROUP);
    assertEquals(2, listed.getElementsByTagName("embedding").getLength());
  }

  @Test
  void anEditedDocumentIsQueuedAgain() throws Exception {
    configure("<store type='memory' test='edit'/>", "<project name='acme'/>");
    embedGroup();
    try (Database db = Database.open()) {
      URI uri = DatabaseQuery.getURIById(db, fruitId);
      ChangesManager.getInstance().modifyURI(db, new ChangesBatch("Edit"), uri, DatabaseQuery.getGroupsByURIIdCol(db, fruitId));
    }
    String fruit = "doc-key=\"" + teamId + ":" + fruitId + "\"";
    String pending = "";
    for (int i = 0; i < 20 && !pending.contains(fruit); i++) {
      Thread.sleep(250);
      pending = TestServer.behindLicence("/api/list-manifest-entries?status=pending", "application/xml", adminId).body();
    }
    assertTrue(pending.contains(fruit), pending);
    String ready = TestServer.behindLicence("/api/list-manifest-entries?status=ready", "application/xml", adminId).body();
    assertTrue(ready.contains("uriid=\"" + enginesId + "\""), "the other document stays ready: " + ready);
  }

  @Test
  void aGroupTheConfigurationLeavesOut() throws Exception {
    configure("<store type='memory'/>", "<project name='other'/>");
    HttpResponse<String> res = TestServer.postBehindLicence("/api/create-group-embeddings?group=" + GROUP, "application/xml", adminId);
    assertEquals(400, res.statusCode(), res.body());
    assertTrue(res.body().contains("Embeddings are not supported for this group"), res.body());
  }
}
