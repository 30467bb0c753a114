package com.obvavik.ai;

import com.obvavik.ai.chat.AIChatRequest;
import com.obvavik.ai.chat.ChatApiClient;
import com.obvavik.ai.chat.ChatHistoryStorage;
import com.obvavik.ai.chat.ChatSupport;
import com.obvavik.ai.chat.ConversationContext;
import com.obvavik.ai.chat.ConversationHistory;
import com.obvavik.ai.chat.ConversationStore;
import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.core.AIRequest;
import com.obvavik.ai.core.AIResponse;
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
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.content.retriever.ContentRetriever;
import dev.langchain4j.rag.query.Query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Generates a response from the AI assistant.
 *
 * <p>Optimised for interactive chat with the AI assistant. It allows the user to
 * pass in a user message and continue a conversation.
 *
 * <p>The {@code retrieval} parameter controls how documents are used in the prompt
 * (defaults to the retrieval mode of the template):
 * <ul>
 * <li>{@code none}: no documents are retrieved. The prompt is sent as-is.</li>
 * <li>other modes: documents are retrieved via embedding search.</li>
 * </ul>
 *
 * <p>When documents are retrieved, the following optional parameters override template defaults:
 * <ul>
 * <li>{@code max-docs} — maximum number of documents to include.</li>
 * <li>{@code max-chunks} — maximum number of content chunks to retrieve from the vector database.</li>
 * <li>{@code rank} — ranking strategy ({@code doc-aggregate}, {@code doc-max-chunk}).</li>
 * </ul>
 */
@Requires(member=true)
public final class ChatWithAssistant implements Generator, SingleCheck {

  /**
   * Membership of group or view URI is required.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The member is guaranteed by @Requires(member=true), so only the group and URI decide which
    // check applies.
    Member member = req.getMember();
    Group group = req.getGroup();
    assert member != null;

    URI uri = req.getURI();
    // A URI with a group narrows the check to viewing that URI; a URI without a group falls
    // through to the authenticated-internal check below.
    if (uri != null && group != null) {
      return new ViewMemberCheck(member, new ViewURICheck(group, uri));
    } else if (group == null) {
      return new AuthenticatedInternalCheck();
    }

    return new ViewMemberCheck(req.getMember(), new ViewGroupCheck(group));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // Phase 1: Parse parameters and resolve assistant
    final Member member = req.getMember();
    assert member != null;
    // The model parameter falls back to the configured default model, so an absent parameter never
    // leaves the model unset.
    final String model = req.getParameter(StandardParameters.model, AIConfig.getInstance().getModelsConfig().defaultModel());

    final ChatApiClient client = ChatSupport.resolveClient(model, res);
    // resolveClient has already written the error to the response when it returns null.
    if (client == null) return;

    // Conversation management: generate new ID or use provided one
    final String conversationParam = req.getParameter("conversation");
    // A missing conversation parameter starts a new conversation under a fresh random ID; a
    // supplied ID is used as given.
    final String conversationId = (conversationParam != null) ? conversationParam : UUID.randomUUID().toString();

    final ConversationStore store = ConversationStore.getInstance();
    // The raw parameter is passed so that persistent storage is only consulted for conversations
    // the caller claims already exist.
    final ConversationHistory history = restoreHistory(member, conversationId, store, conversationParam);

    final AIRequest ai = new AIRequest(req);

    // Load the base template (for retrieval defaults and system/user templates)
    final PromptTemplate baseTemplate = ai.loadTemplate();
    if (baseTemplate == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "No matching template for specified prompt ID");
      return;
    }

    // Get question (optional for chat — can be empty to just continue conversation)
    final String question = ai.getQuestion();

    // Phase 2: Document retrieval
    final RetrievalMode retrieval = Requests.getRetrievalParameter(req, baseTemplate.getRetrieval());
    // Rejecting modes the template does not offer happens before any retrieval work or model call.
    if (!baseTemplate.hasRetrievalOption(retrieval)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Retrieval mode is not available for this template");
      return;
    }

    // Phase 3: Build prompt
    List<RankedDocument> docs = null;
    List<RankedDocument> includedDocs = null;
    final Prompt prompt;

    if (retrieval != RetrievalMode.NONE) {
      // Retrieval mode needs a question for similarity search
      if (question.isEmpty()) {
        res.setError(GeneratorStatus.BAD_REQUEST, "A 'question' is required for retrieval mode");
        return;
      }

      // Retrieval mode: parameters override template defaults
      final int maxChunks = Requests.getMaxChunksParameter(req, baseTemplate.getMaxChunks());
      final int maxDocs = Requests.getMaxDocsParameter(req, baseTemplate.getMaxDocs());
      // Ranking defaults to DOC_MAX_CHUNK, not to a template value.
      final RankingMode rank = Requests.getRankParameter(req, RankingMode.DOC_MAX_CHUNK);

      // Retrieve content chunks
      final ContentRetriever retriever = ai.getContentRetriever(retrieval, maxChunks);
      // A null retriever is reported as a missing group context.
      if (retriever == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "A group context is required for 'group' retrieval mode");
        return;
      }
      final List<Content> contents = retriever.retrieve(new Query(question));
      final List<EmbeddingHit> hits = contents.stream().map(EmbeddingHit::fromContent).toList();

      // Rank documents
      docs = DocumentRanker.rank(hits, RankConfig.defaults(rank));
      // Ranked documents are trimmed to maxDocs; for example 12 ranked documents with max-docs 5
      // keep the first 5.
      docs = docs.subList(0, Math.min(docs.size(), maxDocs));

      // Populate system prompt with pre-populated parameters (context, redacted, etc.)
      // then build the user prompt using retrieved docs
      final AIRequest.RetrievalResult result = ai.buildRetrievalPrompt(baseTemplate, docs, maxDocs, question);
      prompt = result.prompt().toPrompt(ai.getParameters());
      includedDocs = result.includedDocs();
    } else {
      // None mode: question is optional (can continue a conversation without a new message)
      final PromptTemplate fullTemplate = ai.buildHandpickedPrompt(baseTemplate, res);
      if (fullTemplate == null) return; // buildHandpickedPrompt already set error
      prompt = fullTemplate.toPrompt(ai.getParameters());
    }

    // Phase 4: Call AI Chat API (with prior conversation history)
    final AIChatRequest chatRequest = new AIChatRequest(model, prompt, ai.getRedaction(), history.toChatMessages());
    final AIResponse response = ChatSupport.chat(client, chatRequest, res);
    if (response == null) return;

    // Parse citations from the assistant's response and strip the citation block
    final CitationData citations = includedDocs != null ? parseCitations(response.getAssistantText(), includedDocs) : null;
    final String cleanText = citations != null ? citations.cleanText() : response.getAssistantText();

    // Determine which docs were actually cited (or all docs if citations couldn't be parsed)
    final List<RankedDocument> citedDocs = citations != null ? citations.citedDocs() : docs;

    // Save conversation history
    final ConversationHistory updated = appendAndSave(history, store, conversationId, ai, question, cleanText);
    // The exchange count comes from the updated history, which stays unchanged when nothing was
    // saved.
    final ConversationContext ctx = new ConversationContext(conversationId, updated.exchangeCount());

    final UniversalPrinter out = res.getUniversalWriter();
    out.startObject("chat");
    out.field("retrieval", retrieval.value());
    printDocuments(out, citedDocs);
    response.print(out, ai.getPromptId(), ai.getRedaction(), ctx, cleanText);
    out.endObject();
    out.flush();
  }

  private static void printDocuments(UniversalPrinter out, @Nullable List<RankedDocument> docs) {
    // Null means no retrieval was done, so the documents collection is omitted entirely rather
    // than printed empty.
    if (docs == null) return;
    out.startCollection("documents");
    for (RankedDocument doc : docs) {
      doc.print(out);
    }
    out.endCollection();
  }

  /**
   * Restores conversation history from in-memory cache, falling back to DB storage.
   *
   * @param member            the member (for DB lookup)
   * @param conversationId    the conversation ID
   * @param store             the in-memory store
   * @param conversationParam the original parameter (null if new conversation)
   * @return the restored or empty history
   */
  private static ConversationHistory restoreHistory(final Member member, final String conversationId, final ConversationStore store, @Nullable final String conversationParam) {
    ConversationHistory history = store.get(cacheKey(member, conversationId));
    // The database is only tried when the cache has nothing and the caller supplied an ID; a
    // freshly generated ID is never looked up.
    if (history.isEmpty() && conversationParam != null) {
      try {
        final ConversationHistory restored = ChatHistoryStorage.load(member.getId(), conversationId);
        if (restored != null) {
          // Caching the restored history means the next turn of the same conversation skips the
          // database.
          store.save(cacheKey(member, conversationId), restored);
          return restored;
        }
      } catch (final Exception _) {
        // Persistent restore is best-effort — start fresh on failure
      }
    }
    return history;
  }

  /**
   * Returns the in-memory cache key, scoped to the member so that conversations are not shared.
   */
  static String cacheKey(final Member member, final String conversationId) {
    return member.getId() + ":" + conversationId;
  }

  /**
   * Parsed result of citation extraction from an AI response.
   *
   * @param cleanText  the response text with the CITATIONS block stripped
   * @param citedDocs  the documents actually cited by the assistant
   */
  private record CitationData(String cleanText, List<RankedDocument> citedDocs) {}

  /**
   * Parses the citation line from the AI response text and extracts cited documents.
   *
   * <p>The AI is instructed to end responses with {@code CITATIONS: 1, 3} (or {@code CITATIONS: none}).
   * If the block is found, it is stripped from the text and only the referenced documents are returned.
   * If no block is found, returns null so the caller can fall back gracefully.
   *
   * @param rawText      the raw AI response text
   * @param includedDocs the documents that were included in the prompt (1-indexed)
   * @return the parsed citation data, or null if no CITATIONS block was found
   */
  private static @Nullable CitationData parseCitations(@Nullable final String rawText, final List<RankedDocument> includedDocs) {
    if (rawText == null) return null;

    // The last occurrence is used, so an earlier line starting with CITATIONS: in the body stays
    // part of the text.
    final int idx = rawText.lastIndexOf("\nCITATIONS:");
    if (idx < 0) return null;

    // Trailing whitespace before the citation line is removed so the clean text does not end in
    // blank lines.
    final String cleanText = rawText.substring(0, idx).stripTrailing();
    final String citationLine = rawText.substring(idx + "\nCITATIONS:".length()).strip();

    // An explicit "none" yields an empty cited list, which differs from null: the caller then
    // prints no documents rather than all of them.
    if (citationLine.equalsIgnoreCase("none")) {
      return new CitationData(cleanText, List.of());
    }

    // Parse comma/space-separated numbers
    final Set<Integer> citedNumbers = new HashSet<>();
    // Numbers may be separated by commas, whitespace or both; for example "1, 3 3" yields {1, 3}.
    for (final String part : citationLine.split("[,\\s]+")) {
      try {
        final int n = Integer.parseInt(part.strip());
        // Numbers are 1-based and out-of-range values are dropped, so 0 or a number above the
        // included count never selects a document.
        if (n >= 1 && n <= includedDocs.size()) {
          citedNumbers.add(n);
        }
      } catch (final NumberFormatException _) {
        // Skip malformed entries
      }
    }

    // Build the cited docs list preserving order
    final List<RankedDocument> citedDocs = new ArrayList<>();
    // The result follows prompt order, not the order the numbers were written; "3, 1" gives
    // documents 1 then 3, each at most once.
    for (int i = 0; i < includedDocs.size(); i++) {
      if (citedNumbers.contains(i + 1)) {
        citedDocs.add(includedDocs.get(i));
      }
    }

    return new CitationData(cleanText, citedDocs);
  }

  /**
   * Appends an exchange to the conversation history and persists it.
   *
   * <p>Only saves if both question and response text are present.
   *
   * @return the updated history (or the original if not saved)
   */
  private static ConversationHistory appendAndSave(final ConversationHistory history, final ConversationStore store,
      final String conversationId, final AIRequest ai, final String question,
      @Nullable final String assistantText) {
    final Member member = ai.getMember();
    assert member != null;
    // A blank question, as when continuing without a new message, or a null reply leaves the
    // history unchanged and unsaved.
    if (assistantText == null || question.isBlank()) return history;

    final ConversationHistory updated = history.append(question, assistantText);
    // The in-memory store is updated synchronously so the next request sees this exchange even
    // before the database write finishes.
    store.save(cacheKey(member, conversationId), updated);

    // Persist to database asynchronously
    final Group group = ai.getGroup();
    final URI uri = ai.getURI();
    ChatHistoryStorage.saveAsync(member.getId(), conversationId, updated,
        ai.getPromptId(), group != null ? group.getName() : null, uri != null ? uri.getId() : null);

    return updated;
  }

}
