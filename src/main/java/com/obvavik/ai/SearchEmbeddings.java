/*
 * Answers a semantic-search request by retrieving stored chunks that match the question parameter
 * and printing them as XML or JSON. The group on the request drives both the permission check and
 * the choice of retriever: with a group, its own retriever is used and the member must be able to
 * view that group; without one, the help retriever is used. The rank mode decides the output.
 * Ranked results are printed under "results", and unranked hits are printed under "embeddings".
 */
package com.obvavik.ai;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.ai.embedding.EmbeddingRuntime;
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
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;

import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.content.retriever.ContentRetriever;
import dev.langchain4j.rag.query.Query;

import java.io.IOException;
import java.util.List;

/**
 * Performs a semantic search against the embeddings stored in a group's embedding
 * store, or if no group is supplied, in the help store.
 *
 * <p>If a {@code rank} parameter is specified, returns a ranked list of {@link RankedDocument}
 * objects. Otherwise, returns a flat list of raw {@link EmbeddingHit} objects.
 */
@Requires(database = true, parameters = { "question" })
@Output(types = { OutputType.XML, OutputType.JSON })
public class SearchEmbeddings implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    // With no group the search runs against the help store, so there is no group to check and only
    // an authenticated internal check applies.
    if (group == null) return new AuthenticatedInternalCheck();
    return new ViewMemberCheck(req.getAuthenticatedMember(), new ViewGroupCheck(group));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    Group group = req.getGroup();
    String question = req.getParameter(StandardParameters.question);
    // 100 is the default passed to the helper, and the resulting count limits how many chunks the
    // retriever returns.
    int maxChunks = Requests.getMaxChunksParameter(req, 100);
    RankingMode rank = Requests.getRankParameter(req, RankingMode.NONE);

    AIConfig config = AIConfig.getInstance();
    // This is checked before any retriever is obtained, so a disabled configuration writes an
    // error and prints nothing.
    if (!config.isEnabled()) {
      res.setError(GeneratorStatus.NOT_IMPLEMENTED, "AI not enabled");
      return;
    }

    EmbeddingManager manager = EmbeddingRuntime.getInstance().manager();
    ContentRetriever retriever;
    if (group != null)
      retriever = manager.getRetriever(group, maxChunks);
    else
      retriever = manager.getHelpRetriever(maxChunks);

    // Use LangChain4J api to retrieve the content matching the question
    Query query = new Query(question);
    List<Content> contents = retriever.retrieve(query);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("semantic-search");

    if (rank != RankingMode.NONE) {
      // The ranker works on hits, not raw contents, so every retrieved content is converted before
      // ranking with the default settings for the chosen mode.
      List<EmbeddingHit> hits = contents.stream().map(EmbeddingHit::fromContent).toList();
      List<RankedDocument> docs = DocumentRanker.rank(hits, RankConfig.defaults(rank));
      // The mode is written out so that clients can tell the ranked "results" shape from the
      // unranked "embeddings" shape.
      out.field("rank", rank.value());
      out.startCollection("results");
      for (RankedDocument doc : docs) doc.print(out);
      out.endCollection();
    } else {
      out.startCollection("embeddings");
      for (Content content : contents) {
        EmbeddingHit hit = EmbeddingHit.fromContent(content);
        hit.print(out);
      }
      out.endCollection();
    }

    out.endObject();
    // Flushing after closing the outer object writes the complete document at once.
    out.flush();

  }

}
