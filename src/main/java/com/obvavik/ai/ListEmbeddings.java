/*
 * Serves an admin-only listing of one page of embeddings from a collection. It uses the same
 * group, uriid, documenttype and mediatype filters as the facet report. process checks the
 * collection and the filter, works out a page window, and asks the store admin for the hits in
 * that window. It then makes a separate call for the number of matches. The output has the echoed
 * filter, the page settings, the size of this page, the overall total and each hit as printed by
 * EmbeddingHit.print.
 */
package com.obvavik.ai;

import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingRuntime;
import com.obvavik.ai.embedding.store.EmbeddingFilter;
import com.obvavik.ai.search.EmbeddingHit;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

@Requires(database = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class ListEmbeddings implements Generator, SingleCheck {

  // Pages are numbered from 1, so page 1 starts at offset 0.
  private static final int DEFAULT_PAGE = 1;
  // Page size used when pagesize is missing or below 1.
  private static final int DEFAULT_PAGE_SIZE = 1000;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    EmbeddingCollection collection = collection(req.getParameter("collection", EmbeddingCollection.DOCUMENTS.name()));
    if (collection == null || collection == EmbeddingCollection.MANIFEST) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid collection parameter");
      return;
    }
    EmbeddingFilter filter;
    try {
      filter = filter(req);
    } catch (IllegalArgumentException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, ex.getMessage());
      return;
    } catch (QueryFailedException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load group from DB");
      return;
    }
    // A page or pagesize of zero or less silently falls back to its default instead of failing the
    // request.
    int page = positiveParameter(req, StandardParameters.page, DEFAULT_PAGE);
    int pageSize = positiveParameter(req, StandardParameters.pagesize, DEFAULT_PAGE_SIZE);
    // For example, page 3 with pagesize 1000 gives offset 2000.
    int offset = offset(page, pageSize);
    List<EmbeddingHit> hits = EmbeddingRuntime.getInstance().storeAdmin().listEmbeddings(collection, filter, offset, pageSize);
    // Counted with the same filter but with no paging, so total covers every matching embedding,
    // while count below is only the size of this page.
    long total = EmbeddingRuntime.getInstance().storeAdmin().countEmbeddings(collection, filter);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("embeddings");
    out.field("collection", collection.name().toLowerCase());
    printFilter(out, filter);
    out.field("page", page);
    out.field("pagesize", pageSize);
    out.field("count", hits.size());
    out.field("total", total);
    out.startCollection("embeddings");
    for (EmbeddingHit hit : hits) {
      hit.print(out);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  private static @Nullable EmbeddingCollection collection(String collection) {
    try {
      return EmbeddingCollection.valueOf(collection.toUpperCase());
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  private static EmbeddingFilter filter(GeneratorRequest req) throws QueryFailedException {
    return new EmbeddingFilter(
        groupId(req),
        longParameter(req, StandardParameters.uriid, "Invalid uriid parameter"),
        stringParameter(req, StandardParameters.documenttype),
        stringParameter(req, StandardParameters.mediatype));
  }

  private static @Nullable Long groupId(GeneratorRequest req) throws QueryFailedException {
    String group = req.getParameter(StandardParameters.group);
    if (group == null || group.isEmpty()) return null;
    if ("-1".equals(group) || "-help".equals(group)) return -1L;
    Group match = GroupRule.getGroup(req.getDatabase(), group);
    if (match == null) throw new IllegalArgumentException("Invalid group parameter");
    return match.getId();
  }

  private static @Nullable Long longParameter(GeneratorRequest req, StandardParameters standard, String error) {
    String value = req.getParameter(standard);
    if (value == null || value.isEmpty()) return null;
    try {
      return Long.valueOf(value);
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException(error);
    }
  }

  private static @Nullable String stringParameter(GeneratorRequest req, StandardParameters name) {
    String value = req.getParameter(name);
    return value == null || value.isEmpty() ? null : value;
  }

  // Values below 1 fall back to the default, and anything above the int range is capped at
  // Integer.MAX_VALUE.
  private static int positiveParameter(GeneratorRequest req, StandardParameters name, int defaultValue) {
    long value = req.getParameter(name, defaultValue);
    if (value < 1) return defaultValue;
    return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
  }

  // The multiplication is done in long so that large values cannot wrap. Page 3000000 with
  // pagesize 1000 gives 3000000000, which is capped at Integer.MAX_VALUE. Because page is at least
  // 1, the offset is never negative.
  private static int offset(int page, int pageSize) {
    long offset = (long) (page - 1) * pageSize;
    return offset > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) offset;
  }

  // Here the group id is written under the key "group"; only criteria that were set are written.
  private static void printFilter(UniversalPrinter out, EmbeddingFilter filter) {
    if (filter.groupId() != null) out.field("group", filter.groupId());
    if (filter.uriId() != null) out.field("uriid", filter.uriId());
    if (filter.docType() != null) out.field("doc-type", filter.docType());
    if (filter.mediaType() != null) out.field("mediatype", filter.mediaType());
  }
}
