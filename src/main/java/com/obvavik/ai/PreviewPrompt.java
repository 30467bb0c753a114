/*
 * Assembles the prompt an AI request would use and prints it instead of sending it. AIRequest
 * loads the template, and optional conversation history comes from the ConversationStore, falling
 * back to ChatHistoryStorage. For a retrieval mode other than NONE, the question goes through a
 * ContentRetriever, and the hits are ranked into documents, trimmed, and used to build the
 * retrieval prompt. Otherwise a handpicked prompt is built from the template. The output echoes
 * the retrieval mode, the history turns, any retrieved documents and the prompt.
 */
package com.obvavik.ai;

import com.obvavik.ai.chat.ChatHistoryStorage;
import com.obvavik.ai.chat.ConversationHistory;
import com.obvavik.ai.chat.ConversationStore;
import com.obvavik.ai.chat.ConversationTurn;
import com.obvavik.ai.core.AIRequest;
import com.obvavik.ai.prompt.Prompt;
import com.obvavik.ai.prompt.PromptTemplate;
import com.obvavik.ai.prompt.RetrievalMode;
import com.obvavik.ai.search.DocumentRanker;
import com.obvavik.ai.search.EmbeddingHit;
import com.obvavik.ai.search.RankConfig;
import com.obvavik.ai.search.RankedDocument;
import com.obvavik.ai.search.RankingMode;
import com.obvavik.ai.util.Requests;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.content.retriever.ContentRetriever;
import dev.langchain4j.rag.query.Query;

import java.io.IOException;
import java.util.List;

/**
 * Builds and returns a prompt without sending it to an AI model.
 *
 * <p>Returns a {@code <preview>} element describing the prompt that would be sent,
 * with the conversation history if any. For retrieval modes the {@code <documents>}
 * collection lists the documents retrieved for the question.
 */
@Requires(member = true)
public final class PreviewPrompt implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Member member = req.getMember();
    Group group = req.getGroup();
    assert member != null;
    URI uri = req.getURI();
    if (uri != null && group != null) return new ViewMemberCheck(member, new ViewURICheck(group, uri));
    if (group == null) return new AuthenticatedInternalCheck();
    return new ViewMemberCheck(member, new ViewGroupCheck(group));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    AIRequest ai = new AIRequest(req);

    PromptTemplate baseTemplate = ai.loadTemplate();
    if (baseTemplate == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "No matching template for specified prompt ID");
      return;
    }

    // Optional: load conversation history if a conversation ID is provided
    String conversationParam = req.getParameter("conversation");
    ConversationHistory history = ConversationHistory.empty();
    if (conversationParam != null) {
      Member member = ai.getMember();
      assert member != null;
      ConversationStore store = ConversationStore.getInstance();
      // History is first looked up under ChatWithAssistant's cache key for this member and
      // conversation. Persisted storage is tried only when that is empty, and any failure there
      // keeps the empty history.
      history = store.get(ChatWithAssistant.cacheKey(member, conversationParam));
      if (history.isEmpty()) {
        try {
          ConversationHistory restored = ChatHistoryStorage.load(member.getId(), conversationParam);
          if (restored != null) history = restored;
        } catch (Exception ignore) { /* no persisted history, start fresh */ }
      }
    }
    String question = ai.getQuestion();

    // The retrieval mode defaults to the template's own, and a requested mode the template does
    // not offer is rejected.
    RetrievalMode retrieval = Requests.getRetrievalParameter(req, baseTemplate.getRetrieval());
    if (!baseTemplate.hasRetrievalOption(retrieval)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Retrieval mode is not available for this template");
      return;
    }

    List<RankedDocument> docs = null;
    Prompt prompt;

    if (retrieval != RetrievalMode.NONE) {
      // A question is required only on the retrieval path; the NONE path builds a prompt without
      // one.
      if (question.isEmpty()) {
        res.setError(GeneratorStatus.BAD_REQUEST, "A 'question' is required for retrieval mode");
        return;
      }
      int maxChunks = Requests.getMaxChunksParameter(req, baseTemplate.getMaxChunks());
      int maxDocs = Requests.getMaxDocsParameter(req, baseTemplate.getMaxDocs());
      RankingMode rank = Requests.getRankParameter(req, RankingMode.DOC_MAX_CHUNK);

      ContentRetriever retriever = ai.getContentRetriever(retrieval, maxChunks);
      // A null retriever is reported as a missing group context.
      if (retriever == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "A group context is required for 'group' retrieval mode");
        return;
      }

      // Retrieved contents become hits, which are ranked with default settings for the chosen
      // ranking mode. The ranked list is then cut to maxDocs; for example, 12 ranked documents
      // with maxDocs 5 keep the first 5.
      List<Content> contents = retriever.retrieve(new Query(question));
      List<EmbeddingHit> hits = contents.stream().map(EmbeddingHit::fromContent).toList();
      docs = DocumentRanker.rank(hits, RankConfig.defaults(rank));
      docs = docs.subList(0, Math.min(docs.size(), maxDocs));

      prompt = ai.buildRetrievalPrompt(baseTemplate, docs, maxDocs, question).prompt().toPrompt(ai.getParameters());
    } else {
      PromptTemplate fullTemplate = ai.buildHandpickedPrompt(baseTemplate, res);
      // When buildHandpickedPrompt returns null, process writes nothing further to the response.
      if (fullTemplate == null) return;
      prompt = fullTemplate.toPrompt(ai.getParameters());
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("preview");
    out.field("retrieval", retrieval.value());
    // History is printed only when it has turns. Documents are printed only on the retrieval path,
    // the only place docs is set.
    if (!history.isEmpty()) {
      out.startCollection("history");
      for (ConversationTurn turn : history.turns()) {
        out.startObject("turn");
        out.field("role", turn.role());
        out.field("text", turn.text());
        out.endObject();
      }
      out.endCollection();
    }
    if (docs != null) {
      out.startCollection("documents");
      for (RankedDocument doc : docs) {
        doc.print(out);
      }
      out.endCollection();
    }
    prompt.print(out);
    out.endObject();
    out.flush();
  }

}
