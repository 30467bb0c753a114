package com.obvavik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.ai.chat.ChatHistoryStorage;
import com.obvavik.ai.chat.ConversationHistory;
import com.obvavik.ai.chat.ConversationStore;
import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.EmbeddingConfigurationLifecycle;
import com.obvavik.ai.embedding.queue.EmbeddingQueueProcessor;
import com.obvavik.ai.embedding.queue.EmbeddingScheduler;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.XLink;
import com.obvavik.service.TestServer;
import com.obvavik.standin.AIProvidersStandIn;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The chat assistant on the fixture project's documents, embedded in the memory store, through the
 * LLM providers' stand-in started in process: turns of a conversation that see the earlier ones,
 * from the cache and from the database, with the retrieved documents listed, and the preview of the
 * next; a retrieval without a question.
 */
class ChatJobTest {

  private static final String GROUP = "acme-chat";

  private static AIProvidersStandIn standIn;

  /** The member who chats, the administrator. */
  private static long member;

  @BeforeAll
  static void start() throws Exception {
    standIn = new AIProvidersStandIn(0, List.of("gpt-4o-mini", "all-minilm"));
    TestDatabase fixture = TestDatabase.get();
    member = fixture.adminId;
    Path file = TestServer.webapp().resolve(TestDatabase.DOCUMENT.substring(1));
    Files.createDirectories(file.getParent());
    Files.writeString(file, "<document type=\"default\"><section id=\"content\"><fragment id=\"1\">"
        + "<para>The sky above the garden is blue in summer. Roses grow along the wall.</para></fragment></section></document>");
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      // As a document loaded or edited has it, which its embedding reads
      DatabaseQuery.getURIById(db, fixture.documentId).setLastModified(new Date());
      // The project itself is not embedded, a group of it is: one over the project's folder
      TestDatabase.group(db, GROUP, TestDatabase.FOLDER + "/*");
      tr.commit();
    }
    Path xml = Files.createTempFile("ai-", ".xml");
    Files.writeString(xml, "<ai timeout='60' max-retries='0'>"
        + "<provider name='openai' type='openai' url='" + standIn.url() + "/v1' api-key='k'/>"
        + "<provider name='ollama' type='ollama' url='" + standIn.url() + "'/>"
        + "<models default='gpt-4o-mini'/><model name='gpt-4o-mini' provider='openai'/>"
        + "<embedding modality='text' provider='ollama' model='all-minilm' dimension='384'/>"
        + "<store type='memory'/><project name='acme'/></ai>");
    AIConfig config = AIConfig.load(xml.toFile());
    Files.delete(xml);
    EmbeddingScheduler.shutdownInstance();
    EmbeddingQueueProcessor.getInstance().clear();
    EmbeddingConfigurationLifecycle.onLoad(config);
    HttpResponse<String> res = TestServer.postBehindLicence("/api/create-group-embeddings?group=" + GROUP, "application/xml", member);
    assertEquals(202, res.statusCode(), res.body());
    String ready = "";
    for (int i = 0; i < 120 && !ready.contains("uriid=\"" + fixture.documentId + "\""); i++) {
      Thread.sleep(500);
      ready = TestServer.behindLicence("/api/list-manifest-entries?status=ready", "application/xml", member).body();
    }
    assertTrue(ready.contains("uriid=\"" + fixture.documentId + "\""), ready);
  }

  /** Stops the stand-in and the queue; removes the conversations, the group and its folder; loads ai.xml again. */
  @AfterAll
  static void stop() throws Exception {
    EmbeddingScheduler.shutdownInstance();
    EmbeddingQueueProcessor.getInstance().clear();
    standIn.close();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      for (XLink x : DatabaseQuery.getXLinkMemberDataList(db, member)) {
        if (!x.getType().startsWith("ai-chat-")) continue;
        for (Content c : x.getContentsCol()) c.delete(db);
        x.delete(db);
      }
      Group group = DatabaseQuery.getGroupByName(db, GROUP);
      for (GroupURI folder : group.getGroupURIsCol()) folder.delete(db);
      group.delete(db);
      tr.commit();
    }
    // As the start loads it
    EmbeddingConfigurationLifecycle.onLoad(AIConfig.load(Settings.getServletContext()));
  }

  private static HttpResponse<String> chat(String question, String more) throws Exception {
    String q = URLEncoder.encode(question, StandardCharsets.UTF_8);
    return TestServer.postBehindLicence("/api/chat-with-assistant?group=" + GROUP + "&retrieval=group&question=" + q + more,
        "application/xml", member);
  }

  /** @return The assistant's response to the question, with the conversation's id and exchanges. */
  private static Element turn(String question, String conversation) throws Exception {
    HttpResponse<String> res = chat(question, conversation == null ? "" : "&conversation=" + conversation);
    assertEquals(200, res.statusCode(), res.body());
    Element chat = TestServer.xml(res.body());
    // The retrieved documents are listed with the answer
    assertTrue(res.body().contains("path=\"" + TestDatabase.DOCUMENT + "\""), res.body());
    return (Element) chat.getElementsByTagName("ai-response").item(0);
  }

  private static void awaitSaved(String conversation, int exchanges) throws Exception {
    ConversationHistory saved = null;
    for (int i = 0; i < 40 && (saved == null || saved.exchangeCount() < exchanges); i++) {
      Thread.sleep(250);
      saved = ChatHistoryStorage.load(member, conversation);
    }
    assertEquals(exchanges, saved.exchangeCount());
  }

  private static String text(Element response) {
    return response.getElementsByTagName("response").item(0).getTextContent();
  }

  @Test
  void turnsOfAConversation() throws Exception {
    // The stand-in answers with the sentences sharing most words with the question
    Element first = turn("My cat Tibbles likes the garden. What colour is the sky in summer?", null);
    assertEquals("The sky above the garden is blue in summer.", text(first));
    String id = first.getAttribute("conversation-id");
    assertEquals("1", first.getAttribute("conversation-exchanges"));
    Element second = turn("What does my cat Tibbles like?", id);
    assertEquals("My cat Tibbles likes the garden.", text(second));
    assertEquals("2", second.getAttribute("conversation-exchanges"));
    // Saved in the background; once the cache has lost it, the conversation comes from the database
    awaitSaved(id, 2);
    ConversationStore.getInstance().delete(member + ":" + id);
    Element third = turn("Which cat likes the garden?", id);
    assertEquals("My cat Tibbles likes the garden.", text(third));
    assertEquals("3", third.getAttribute("conversation-exchanges"));
    awaitSaved(id, 3);
    // The preview of a next turn: the prompt with the history and the documents, sent to no model
    HttpResponse<String> res = TestServer.behindLicence("/api/preview-prompt?group=" + GROUP
        + "&retrieval=group&question=Roses%3F&conversation=" + id, "application/xml", member);
    assertEquals(200, res.statusCode(), res.body());
    Element preview = TestServer.xml(res.body());
    assertEquals(6, preview.getElementsByTagName("turn").getLength());
    assertTrue(res.body().contains("path=\"" + TestDatabase.DOCUMENT + "\""), res.body());
  }

  @Test
  void retrievalWithoutAQuestion() throws Exception {
    HttpResponse<String> res = chat("", "");
    assertEquals(400, res.statusCode(), res.body());
    assertTrue(res.body().contains("A 'question' is required for retrieval mode"), res.body());
  }

}
