package com.obvavik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.EmbeddingConfigurationLifecycle;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.XLink;
import com.obvavik.service.TestServer;
import com.obvavik.standin.AIProvidersStandIn;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * AI jobs on the fixture's document through the LLM providers' stand-in, started in process: an
 * answer from a prompt template (Anthropic), the prompt templates of a document, a document's and a
 * comment's metadata (Ollama, OpenAI, Anthropic, Bedrock); then a model that is not configured and AI not enabled.
 */
class AIAnswersJobTest {

  private static AIProvidersStandIn standIn;

  private static final String CLAUDE = "claude-3-5-haiku-20241022";

  private static final String BEDROCK = "anthropic.claude-3-5-haiku-20241022-v1:0";

  private static String doc;

  @BeforeAll
  static void start() throws Exception {
    // The stand-in with the models it knows when started as README says
    standIn = new AIProvidersStandIn(0, List.of(AIProvidersStandIn.DEFAULT_MODELS.split(",")));
    TestDatabase fixture = TestDatabase.get();
    Path file = TestServer.webapp().resolve(TestDatabase.DOCUMENT.substring(1));
    Files.createDirectories(file.getParent());
    Files.writeString(file, "<document type=\"default\"><section id=\"content\"><fragment id=\"1\">"
        + "<para>Grass grows in the garden. The sky above the garden is blue in summer.</para></fragment></section></document>");
    doc = "group=acme&uri=" + fixture.documentId;
    loadConfig("true");
    // GenerateAnswer's provider is the global setting
    Settings.set(SettingsFile.GLOBAL, "aiProvider", "anthropic");
    Settings.set(SettingsFile.GLOBAL, "anthropicApiKey", "key");
    Settings.set(SettingsFile.GLOBAL, "anthropicUrl", standIn.url());
  }

  @AfterAll
  static void stop() {
    standIn.close();
    for (String name : List.of("aiProvider", "anthropicApiKey", "anthropicUrl")) Settings.set(SettingsFile.GLOBAL, name, null);
    // As the start loads it
    EmbeddingConfigurationLifecycle.onLoad(AIConfig.load(Settings.getServletContext()));
  }

  /** Loads an AI configuration whose providers are the stand-in. */
  private static void loadConfig(String enabled) throws Exception {
    Path xml = Files.createTempFile("ai-", ".xml");
    Files.writeString(xml, "<ai enabled='" + enabled + "' max-retries='0'>"
        + "<provider name='openai' type='openai' url='" + standIn.url() + "/v1' api-key='k'/>"
        + "<provider name='ollama' type='ollama' url='" + standIn.url() + "'/>"
        + "<provider name='anthropic' type='anthropic' url='" + standIn.url() + "' api-key='k'/>"
        + "<provider name='bedrock' type='bedrock' url='" + standIn.url() + "' region='eu-west-1' access-key-id='a' secret-access-key='s'/>"
        + "<models default='gpt-4o-mini' default-small='llama3.2'/>"
        + "<model name='gpt-4o-mini' provider='openai'/><model name='llama3.2' provider='ollama'/>"
        + "<model name='" + CLAUDE + "' provider='anthropic'/><model name='" + BEDROCK + "' provider='bedrock'/></ai>");
    AIConfig.load(xml.toFile());
    Files.delete(xml);
  }

  private static HttpResponse<String> get(String path) throws Exception {
    return TestServer.behindLicence(path, "application/xml", TestDatabase.get().memberId);
  }

  private static Element ok(String path) throws Exception {
    HttpResponse<String> res = get(path);
    assertEquals(200, res.statusCode(), res.body());
    return TestServer.xml(res.body());
  }

  private static String text(Element e, String name) {
    return e.getElementsByTagName(name).item(0).getTextContent();
  }

  private static Element child(Element e, String name) {
    return (Element) e.getElementsByTagName(name).item(0);
  }

  @Test
  void answerFromTheDocument() throws Exception {
    String question = URLEncoder.encode("What colour is the sky?", StandardCharsets.UTF_8);
    Element ai = ok("/api/generate-answer?prompt=ask&parameter.question=" + question + "&" + doc);
    assertEquals("claude-3-7-sonnet-20250219", ai.getAttribute("model"));
    // The stand-in answers with the document's sentence that shares most words with the question
    assertEquals("The sky above the garden is blue in summer.", text(ai, "response"));
    assertEquals("<para>The sky above the garden is blue in summer.</para>", text(ai, "psml").trim());
  }

  @Test
  void answerWithTwoWordsRedactedAlike() throws Exception {
    Path rules = Path.of(Settings.getContextPath(), "WEB-INF/template/default/ai/redaction.properties");
    Files.writeString(rules, "Grass=Plant\ngrass=Plant\n");
    try {
      String question = URLEncoder.encode("What colour is the sky?", StandardCharsets.UTF_8);
      Element ai = ok("/api/generate-answer?prompt=ask&parameter.question=" + question + "&" + doc);
      assertEquals("The sky above the garden is blue in summer.", text(ai, "response"));
    } finally {
      Files.delete(rules);
    }
  }

  @Test
  void promptTemplatesOfTheDocument() throws Exception {
    NodeList templates = ok("/api/list-prompt-templates?" + doc).getElementsByTagName("prompt-template");
    List<String> ids = new ArrayList<>();
    for (int i = 0; i < templates.getLength(); i++) ids.add(((Element) templates.item(i)).getAttribute("id"));
    assertTrue(ids.containsAll(List.of("ask", "default", "help")), ids.toString());
  }

  @Test
  void documentAndCommentMetadata() throws Exception {
    // The default small model (Ollama), then a model of each other provider type
    for (String model : List.of("", "&model=gpt-4o-mini", "&model=" + CLAUDE, "&model=" + BEDROCK)) {
      Element metadata = ok("/api/generate-document-metadata?action=title&" + doc + model);
      assertEquals("title", metadata.getAttribute("action"));
      assertEquals(model.isEmpty() ? "llama3.2" : model.substring(7), child(metadata, "ai-response").getAttribute("model"));
    }
    // The prompt is made from the document's text: five words more, five tokens more
    Path file = TestServer.webapp().resolve(TestDatabase.DOCUMENT.substring(1));
    String psml = Files.readString(file);
    String title = "/api/generate-document-metadata?action=title&" + doc;
    int before = Integer.parseInt(child(ok(title), "usage").getAttribute("input-tokens"));
    try {
      Files.writeString(file, psml.replace("</para>", " Roses grow along the wall.</para>"));
      assertEquals(before + 5, Integer.parseInt(child(ok(title), "usage").getAttribute("input-tokens")));
    } finally {
      Files.writeString(file, psml);
    }
    TestDatabase fixture = TestDatabase.get();
    long id;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      XLink x = fixture.comment(db, "Watering", 0);
      XLinkRule.addXLink(db, x, DatabaseQuery.getURIById(db, fixture.documentId), null, null);
      tr.commit();
      id = x.getId();
    }
    try {
      Element comment = ok("/api/generate-comment-metadata?action=title&model=gpt-4o-mini&group=acme&id=" + id);
      assertEquals(String.valueOf(id), comment.getAttribute("xlinkid"));
      assertEquals("gpt-4o-mini", child(comment, "ai-response").getAttribute("model"));
      // The usage counts the words of the prompt, the comment's among them
      assertTrue(Integer.parseInt(child(comment, "usage").getAttribute("input-tokens")) > 20);
    } finally {
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        XLink x = DatabaseQuery.getXLinkById(db, id);
        Locator loc = x.getLocatorsForXLinkCol().iterator().next().getLocator();
        XLinkRule.deleteXLink(db, tr, x, loc);
        tr.commit();
      }
    }
  }

  @Test
  void unknownModelAndAINotEnabled() throws Exception {
    HttpResponse<String> res = get("/api/generate-document-metadata?action=title&model=mistral&" + doc);
    assertEquals(400, res.statusCode(), res.body());
    assertTrue(res.body().contains("The model is not supported."), res.body());
    try {
      loadConfig("false");
      res = get("/api/generate-document-metadata?action=title&" + doc);
      assertEquals(501, res.statusCode(), res.body());
      assertTrue(res.body().contains("AI not enabled"), res.body());
    } finally {
      loadConfig("true");
    }
  }

}
