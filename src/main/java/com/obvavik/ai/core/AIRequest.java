/*
 * Wraps a GeneratorRequest for AI generation. The constructor captures the prompt id, the
 * publication id, the "parameter."-prefixed values and the question, and it picks a redaction
 * engine for the group. Prompts are then built in one of two ways. buildHandpickedPrompt attaches
 * the current document and the ids from the uris parameter to a base template.
 * buildRetrievalPrompt adds the current document, the handpicked ids and ranked search results up
 * to a document limit, then the question. Related URIs are checked for user access, and rejected
 * attachments are reported as errors on the GeneratorResponse.
 */
package com.obvavik.ai.core;

import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.ai.embedding.EmbeddingRuntime;
import com.obvavik.ai.prompt.PromptTemplate;
import com.obvavik.ai.prompt.RetrievalMode;
import com.obvavik.ai.prompt.TextTemplate;
import com.obvavik.ai.search.DocumentRetriever;
import com.obvavik.ai.search.RankedDocument;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.publication.NumberedTOC;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import dev.langchain4j.rag.content.retriever.ContentRetriever;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AIRequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(AIRequest.class);

  private final GeneratorRequest req;
  /**
   * Keys are parameter names with the "parameter." prefix removed, plus "question"; each
   * TemplateBuilder receives this map.
   */
  private final Map<String, String> parameters = new HashMap<>();
  private final String promptId;
  private final String publicationId;
  private final RedactionEngine redaction;

  public record RetrievalResult(PromptTemplate prompt, List<RankedDocument> includedDocs) {}

  /**
   * substring(10) drops the ten-character "parameter." prefix, so "parameter.lang" is stored under
   * "lang".
   */
  public AIRequest(GeneratorRequest req) {
    this.req = req;
    // The publication id defaults to an empty string, which makes loadPublicationContext skip the
    // publication lookup.
    this.promptId = req.getParameter(StandardParameters.prompt, "default");
    this.publicationId = req.getParameter(StandardParameters.publicationid, "");
    // Get parameters
    req.getParameters().keySet().stream()
      .filter(p -> p.startsWith("parameter."))
      .forEach(p -> this.parameters.put(p.substring(10),
        req.getParameter(p, "")));
    // Get question
    String question = this.req.getParameter(StandardParameters.question);
    // Written after the prefixed values, so a question parameter replaces any value that came from
    // "parameter.question".
    if (question != null)
      this.parameters.put("question", question);

    // Redaction engine for the group
    Group group = req.getGroup();
    // Requests without a group fall back to RedactionEngine.NOP; otherwise the engine is obtained
    // for that group.
    this.redaction = group != null ? RedactionEngine.getInstance(group) : RedactionEngine.NOP;
  }

  /**
   * Empty when neither a question parameter nor a "parameter.question" value was given.
   */
  public String getQuestion() {
    return this.parameters.getOrDefault("question", "");
  }

  public String getPromptId() {
    return this.promptId;
  }

  /**
   * Returns the live map, so changes made by callers are seen by later prompt building.
   */
  public Map<String, String> getParameters() {
    return this.parameters;
  }

  public RedactionEngine getRedaction() {
    return this.redaction;
  }

  public Database getDatabase() {
    return this.req.getDatabase();
  }

  public @Nullable Member getMember() {
    return this.req.getMember();
  }

  public @Nullable Group getGroup() {
    return this.req.getGroup();
  }

  public @Nullable URI getURI() {
    return this.req.getURI();
  }

  /**
   * Uses the most specific lookup the request allows: URI and group, then group only. Without a
   * group it uses the built-in templates, even when a URI is present, and any of the three may
   * return null.
   */
  public @Nullable PromptTemplate loadTemplate() {
    Group group = this.req.getGroup();
    URI uri = this.req.getURI();
    if (uri != null && group != null) {
      // Get template
      return Prompts.getPromptTemplate(this.promptId, uri, group);
    } else if (group != null) {
      // Get template
      return Prompts.getPromptTemplate(this.promptId, group);
    } else {
      return Prompts.getBuiltinTemplate(this.promptId);
    }
  }

  private record PublicationContext(
      @Nullable Publication publication,
      @Nullable Map<String, String> metadata) {}

  /**
   * With no publication id, both parts are null. When the id does not resolve in the group, both
   * are null as well. Lookup exceptions propagate to the catch in buildHandpickedPrompt.
   */
  private PublicationContext loadPublicationContext(Database db, Group group) throws Exception {
    if (this.publicationId.isEmpty()) {
      return new PublicationContext(null, null);
    }
    Publication publication =
        Publications.getPublicationByPublicationIDGroup(db, this.publicationId, group);
    Map<String, String> metadata = publication == null ? null :
      Publications.loadPublicationMetadata(db, publication, group, null);
    return new PublicationContext(publication, metadata);
  }

  /**
   * Returns true without attaching anything when the template has no "document" attachment and
   * include-document is false. It returns false only when checkAttachment rejects the URI, and in
   * that case the error is already set on res.
   */
  private boolean attachDocument(URI uri, GeneratorResponse res, PromptTemplate template,
      TemplateBuilder builder, PublicationContext ctx) {
    boolean hasDocumentAttachment = template.listAttachmentRefs().contains("document");
    boolean includeDocument = this.req.getParameter("include-document", false);
    if (!hasDocumentAttachment && !includeDocument) {
      return true;
    }
    if (!checkAttachment(uri, res)) {
      return false;
    }
    builder.addDocument(uri, ctx.publication(), ctx.metadata());
    return true;
  }

  /**
   * Returns base unchanged unless the request has both a URI and a group. Otherwise the current
   * document is attached first, then the related documents. A null return means an error was
   * already recorded on res: BAD_REQUEST from validation, or SERVER_ERROR for any exception.
   */
  public @Nullable PromptTemplate buildHandpickedPrompt(PromptTemplate base,
      GeneratorResponse res) {
    Group group = this.req.getGroup();
    URI uri = this.req.getURI();
    if (uri != null && group != null) {
      Database db = this.req.getDatabase();
      Member member = this.req.getMember();
      // The assert is only evaluated when assertions are enabled; otherwise a null member is
      // passed on to TemplateBuilder.
      assert member != null;
      TemplateBuilder builder = new TemplateBuilder(db, group, member, base, this.parameters, this.redaction);

      try {
        PublicationContext ctx = loadPublicationContext(db, group);

        if (!attachDocument(uri, res, base, builder, ctx))
          return null;

        if (!attachRelatedDocuments(db, member, uri, res, builder, ctx))
          return null;

      } catch (Exception ex) {
        // Any failure while loading the publication or attaching documents, including database
        // errors, ends here with a generic message.
        LOGGER.error("Unable to attach document to prompt", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "AI not supported");
        return null;
      }
      return builder.build();
    } else {
      return base;
    }
  }

  /**
   * Related ids come from the uris parameter. An unknown id, an unsupported type or a size over
   * 10,000,000 bytes aborts the whole prompt, while a URI the user cannot access is silently
   * skipped. Publication data is passed only when a TOC was loaded, the current URI is PSML and
   * the related id is in the publication tree.
   */
  private boolean attachRelatedDocuments(Database db, Member member, URI uri,
      GeneratorResponse res, TemplateBuilder builder, PublicationContext ctx) throws Exception {
    List<Long> relatedIds = getUris(this.req);
    if (relatedIds.isEmpty())
      return true;
    // The numbered TOC is only needed to test tree membership, so it is loaded only when a
    // publication resolved.
    NumberedTOC toc = ctx.publication() == null ? null :
      PublicationManager.singleton().getNumberedTOC(this.req.getDatabase(), ctx.publication(), true);
    UserDetails userdetails = new UserDetailsManager().get(db, member.getId(), false);
    for (Long uriid : relatedIds) {
      URI relatedUri = DatabaseQuery.getURIById(db, uriid);
      if (!checkAttachment(relatedUri, res))
        return false;
      // checkAttachment has already returned false for a null URI, so relatedUri is non-null from
      // here on.
      assert relatedUri != null;
      if (!URIRule.userHasAccess(relatedUri, userdetails, db)) {
        continue;
      }
      // The PSML test is applied to the current URI uri, while tree membership is tested for the
      // related id.
      boolean inPublication = toc != null && URIRule.isPSML(uri) &&
        toc.getPublicationTree().containsTree(uriid);
      builder.addRelated(relatedUri, inPublication ? ctx.publication() : null,
        inPublication ? ctx.metadata() : null);
    }
    return true;
  }

  /**
   * Appended directly after the base system prompt, with the leading blank lines separating the
   * two. In the groupless path the cited numbers match the "RETRIEVED DOCUMENT n" markers.
   */
  private static final String CITATION_INSTRUCTION = """


      After your answer, end your response with this line:
      CITATIONS: [numbers of retrieved documents you used, e.g. 1, 3]
      If no retrieved document was used, write: CITATIONS: none""";

  /**
   * The system prompt is the base system text plus the citation instruction; user messages hold
   * the documents and then the question. With a group, the current document and accessible
   * handpicked documents come first, then ranked documents until maxDocs paths are used.
   * includedDocs lists only the ranked documents actually added.
   */
  public RetrievalResult buildRetrievalPrompt(PromptTemplate base, List<RankedDocument> docs, int maxDocs, String question) throws DatabaseException {
    Group group = this.req.getGroup();
    Database db = this.req.getDatabase();
    Member member = this.req.getMember();
    assert member != null;
    String systemPrompt = base.getSystem().template() + CITATION_INSTRUCTION;
    PromptTemplate.Builder templateBuilder = PromptTemplate.builder().setSystem(systemPrompt);

    List<RankedDocument> includedDocs = new ArrayList<>();

    if (group != null) {
      TemplateBuilder builder = new TemplateBuilder(db, group, member, templateBuilder, this.parameters, this.redaction);

      UserDetails userdetails = new UserDetailsManager().get(db, member.getId(), false);
      // Holds the decoded paths of everything added, so a ranked document that matches the current
      // or a handpicked document is not added twice. Its size is what counts against maxDocs.
      Set<String> addedPaths = new HashSet<>(maxDocs + 2);

      URI currentUri = getCurrentUri(base);
      if (currentUri != null) {
        builder.addDocument(currentUri);
        addedPaths.add(currentUri.getDecodedPath());
      }

      // Unlike attachRelatedDocuments, this loop skips unknown or inaccessible ids without an
      // error, applies no type or size check and is not capped by maxDocs.
      for (Long uriid : getHandpickedUriIds()) {
        URI relatedUri = DatabaseQuery.getURIById(db, uriid);
        if (relatedUri == null) continue;
        if (!URIRule.userHasAccess(relatedUri, userdetails, db)) continue;
        builder.addRelated(relatedUri);
        addedPaths.add(relatedUri.getDecodedPath());
      }

      // Example: with maxDocs 5, a current document plus two handpicked ones use 3 slots, so at
      // most 2 ranked documents are added. If the handpicked documents already fill 5 slots, no
      // ranked document is added.
      int index = 0;
      while (index < docs.size() && addedPaths.size() < maxDocs) {
        RankedDocument doc = docs.get(index++);
        // Duplicates and rejected documents still advance index, so each ranked document is
        // examined once and the loop ends when docs runs out.
        if (addedPaths.contains(doc.path())) continue;
        if (addRetrievedGroupDoc(builder, db, userdetails, doc)) {
          addedPaths.add(doc.path());
          includedDocs.add(doc);
        }
      }
    } else {
      // Without a group, no access checks are made. Each article gets a 1-based number matching
      // the citation instruction; for example, the first is wrapped in BEGIN/END RETRIEVED
      // DOCUMENT 1. At most maxDocs articles are added.
      List<String> articles = DocumentRetriever.retrieveContent(docs);
      for (int count = 0; count < articles.size() && count < maxDocs; count++) {
        int n = count + 1;
        templateBuilder.addUser(new TextTemplate(
          "\n=== BEGIN RETRIEVED DOCUMENT " + n + " ===\n"
          + articles.get(count)
          + "\n=== END RETRIEVED DOCUMENT " + n + " ===\n\n"));
        includedDocs.add(docs.get(count));
      }
    }

    // The question goes last, after every document, and ends with an "Answer:" cue.
    templateBuilder.addUser(new TextTemplate("\n\nQuestion: " + question + "\n\nAnswer:"));
    return new RetrievalResult(templateBuilder.build(), List.copyOf(includedDocs));
  }

  /**
   * A document with no uriid is added as help content by its path and always counts as added. A
   * document with an id is added only when the URI exists and the user has access; otherwise it
   * returns false and uses no slot.
   */
  private static boolean addRetrievedGroupDoc(TemplateBuilder builder, Database db,
      UserDetails userdetails, RankedDocument doc) throws DatabaseException {
    Long uriid = doc.uriid();
    if (uriid == null) {
      builder.addRetrievedHelp(doc.path());
      return true;
    }
    URI relatedUri = DatabaseQuery.getURIById(db, uriid);
    if (relatedUri == null || !URIRule.userHasAccess(relatedUri, userdetails, db)) {
      return false;
    }
    builder.addRetrievedDocument(relatedUri, uriid);
    return true;
  }

  /**
   * With a group, HELP gives the group's custom help retriever and GROUP gives the group
   * retriever. HELP without a group falls back to the global help retriever, and every other
   * combination, such as GROUP without a group, returns null.
   */
  public @Nullable ContentRetriever getContentRetriever(RetrievalMode retrieval, int maxChunks) {
    Group group = this.req.getGroup();
    EmbeddingManager manager = EmbeddingRuntime.getInstance().manager();
    if (group != null) {
      if (retrieval == RetrievalMode.HELP)
        return manager.getCustomHelpRetriever(group, maxChunks);
      else if (retrieval == RetrievalMode.GROUP)
        return manager.getRetriever(group, maxChunks);
    }
    if (retrieval == RetrievalMode.HELP)
      return manager.getHelpRetriever(maxChunks);
    return null;
  }

  /**
   * Uses the same test as attachDocument. Returns null when neither condition holds, or when the
   * request has no URI.
   */
  public @Nullable URI getCurrentUri(PromptTemplate template) {
    boolean hasDocumentAttachment = template.listAttachmentRefs().contains("document");
    boolean includeDocument = this.req.getParameter("include-document", false);
    return !hasDocumentAttachment && !includeDocument ? null : this.req.getURI();
  }

  public List<Long> getHandpickedUriIds() {
    return getUris(this.req);
  }

  /**
   * Splits the uris parameter on commas, logging and dropping entries that do not parse, so
   * "12,abc,7" yields [12, 7]. A missing or empty parameter gives an immutable empty list.
   */
  private List<Long> getUris(GeneratorRequest req) {
    String uris = req.getParameter(StandardParameters.uris);
    if (uris != null && !uris.isEmpty()) {
      List<Long> uriids = new ArrayList<>();
      for (String u : Strings.split(uris, ',')) {
        try {
          uriids.add(Long.parseLong(u));
        } catch (NumberFormatException ex) {
          LOGGER.warn("Unable to parse URI: {}", u);
        }
      }
      return uriids;
    }
    return List.of();
  }

  /**
   * Sets BAD_REQUEST and returns false for a null URI, an unsupported type or a size over
   * 10,000,000 bytes. A size of exactly 10,000,000 passes, and so does an unknown (null) size.
   */
  private boolean checkAttachment(@Nullable URI uri, GeneratorResponse res) {
    if (uri == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid URI");
      return false;
    }
    if (!AttachmentManager.isSupportedType(uri)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "This type of document is not supported");
      return false;
    }
    if (uri.getSize() != null && uri.getSize() > 10*1000*1000) {
      res.setError(GeneratorStatus.BAD_REQUEST, "This document is too large");
      return false;
    }
    return true;
  }

}
