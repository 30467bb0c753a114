/*
 * Serves an admin-only report that counts embeddings in one collection, grouped by a single field:
 * group name, group id, document type or media type. process checks the collection, the facet and
 * the filter parameters in that order, and stops at the first error. It then asks the store admin
 * for the counts, using a filter with the faceted dimension removed. Each count is printed through
 * the Facet that was chosen. The Facet enum links the name used in requests and output to the
 * store field that is grouped on, and it formats values for output.
 */
package com.obvavik.ai;

import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingRuntime;
import com.obvavik.ai.embedding.store.EmbeddingFilter;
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
import java.util.Map;

import org.jspecify.annotations.Nullable;

@Requires(database = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetStoreFacets implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // valueOf runs on the upper-cased value, so "documents" and "DOCUMENTS" both match; MANIFEST
    // is a valid constant but is refused here.
    EmbeddingCollection collection = collection(req.getParameter("collection", EmbeddingCollection.DOCUMENTS.name()));
    if (collection == null || collection == EmbeddingCollection.MANIFEST) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid collection parameter");
      return;
    }
    // Facet names must match exactly in lower case, unlike the collection name.
    Facet facet = facet(req.getParameter("facet", Facet.GROUP_NAME.parameterName()));
    if (facet == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid facet parameter");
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
    // The counts use facetFilter, but printFilter below echoes the unaltered filter. So group=X
    // with the group_name facet still prints group-id X while counting every group.
    Map<String, Long> facets = EmbeddingRuntime.getInstance().storeAdmin().facets(collection, facet.field(), facetFilter(facet, filter));
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("embeddings");
    out.field("collection", collection.name().toLowerCase());
    out.field("facet", facet.parameterName());
    printFilter(out, filter);
    out.startCollection("facets");
    for (Map.Entry<String, Long> entry : facets.entrySet()) {
      out.startObject("facet");
      // Keys come back from the store as strings, and printValue decides whether to print them as
      // numbers.
      facet.printValue(out, entry.getKey());
      out.field("count", entry.getValue());
      out.endObject();
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  // valueOf throws IllegalArgumentException for an unknown name, which is turned into null so
  // process can report BAD_REQUEST.
  private static @Nullable EmbeddingCollection collection(String collection) {
    try {
      return EmbeddingCollection.valueOf(collection.toUpperCase());
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  // Java evaluates the arguments left to right, so a bad group is reported before a bad uriid.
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
    // "-1" and "-help" skip the database and stand for group id -1; any other unmatched name is
    // rejected as invalid.
    if ("-1".equals(group) || "-help".equals(group)) return -1L;
    Group match = GroupRule.getGroup(req.getDatabase(), group);
    if (match == null) throw new IllegalArgumentException("Invalid group parameter");
    return match.getId();
  }

  // Long.valueOf accepts an optional sign, but text such as "12a" or a number outside the long
  // range throws, and that failure is rethrown with the caller's message.
  private static @Nullable Long longParameter(GeneratorRequest req, StandardParameters standard, String error) {
    String value = req.getParameter(standard);
    if (value == null || value.isEmpty()) return null;
    try {
      return Long.valueOf(value);
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException(error);
    }
  }

  // An empty value is treated the same as an absent one, so "documenttype=" applies no filter.
  private static @Nullable String stringParameter(GeneratorRequest req, StandardParameters standard) {
    String value = req.getParameter(standard);
    return value == null || value.isEmpty() ? null : value;
  }

  // The criterion being faceted on is cleared, so every value of that field gets a count. The uri
  // id is never cleared because no facet groups on it.
  private static EmbeddingFilter facetFilter(Facet facet, EmbeddingFilter filter) {
    return switch (facet) {
      case GROUP_NAME, GROUP_ID -> new EmbeddingFilter(null, filter.uriId(), filter.docType(), filter.mediaType());
      case DOC_TYPE -> new EmbeddingFilter(filter.groupId(), filter.uriId(), null, filter.mediaType());
      case MEDIA_TYPE -> new EmbeddingFilter(filter.groupId(), filter.uriId(), filter.docType(), null);
    };
  }

  private static void printFilter(UniversalPrinter out, EmbeddingFilter filter) {
    if (filter.groupId() != null) out.field("group-id", filter.groupId());
    if (filter.uriId() != null) out.field("uriid", filter.uriId());
    if (filter.docType() != null) out.field("doc-type", filter.docType());
    if (filter.mediaType() != null) out.field("mediatype", filter.mediaType());
  }

  // Returns null for any unlisted name, and process turns that into BAD_REQUEST.
  private static @Nullable Facet facet(String facet) {
    return switch (facet) {
      case "group_name" -> Facet.GROUP_NAME;
      case "group_id" -> Facet.GROUP_ID;
      case "documenttype" -> Facet.DOC_TYPE;
      case "mediatype" -> Facet.MEDIA_TYPE;
      default -> null;
    };
  }

  // Only DOC_TYPE has a store field ("doc_type") that differs from its parameter name
  // ("documenttype"); the other three use the same string for both.
  private enum Facet {
    GROUP_NAME("group_name", "group_name"),
    GROUP_ID("group_id", "group_id"),
    DOC_TYPE("documenttype", "doc_type"),
    MEDIA_TYPE("mediatype", "mediatype");

    private final String name;
    private final String field;

    Facet(String name, String field) {
      this.name = name;
      this.field = field;
    }

    public String field() {
      return this.field;
    }

    public String parameterName() {
      return this.name;
    }

    /**
     * Only GROUP_ID values are printed as numbers, so "12" becomes 12; a value that does not parse
     * is printed as the original string.
     */
    public void printValue(UniversalPrinter out, String value) {
      if (this == GROUP_ID) {
        try {
          out.field("value", Long.parseLong(value));
          return;
        } catch (NumberFormatException ex) {
          // Fall through to string output.
        }
      }
      out.field("value", value);
    }
  }
}
