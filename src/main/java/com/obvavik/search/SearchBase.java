package com.obvavik.search;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.queries.ObvaVikQuery;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.query.PredicateSearchQuery;
import org.obvavik.flint.lucene.query.SearchPaging;

/**
 * The base of the generators that search the index of the group.
 *
 * <p>Parameters: <code>question</code> (words to find; with <code>type=predicate</code>, a
 * Lucene predicate if the generator supports them), <code>filters</code> (predicates separated
 * by commas, '\' escaping a comma, that results must match, such as "pstype:document"),
 * <code>sort</code> (a sortable field, '-' first for the greatest values first),
 * <code>facets</code> (fields separated by commas whose values are counted) and
 * <code>facetsize</code> (values counted at most for each, 20 by default).
 */
public abstract class SearchBase implements Generator, SingleCheck, Cacheable {

  /** The parameters that change the results. */
  private static final List<String> PARAMETERS = List.of("question", "type", "filters", "sort", "facets", "facetsize",
      "page", "pagesize");

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public String getETag(GeneratorRequest req) {
    StringBuilder etag = new StringBuilder();
    try {
      // Each index ID and version goes into the tag, so any commit that changes a version changes
      // the tag. If an index cannot be read, there is no tag.
      for (Index index : indexes(req)) etag.append(index.getId()).append('-').append(index.getVersion()).append(',');
    } catch (IndexException ex) {
      return null;
    }
    // Parameters go in a fixed order with "" when absent, so an absent parameter and an empty one
    // give the same tag.
    for (String name : PARAMETERS) etag.append(',').append(name).append('=').append(req.getParameter(name, ""));
    // Subclasses append their own parameters here. One that leaves out a parameter affecting
    // output would let different outputs share a tag.
    addETagValues(req, etag);
    try {
      // The digest only shortens the key to 32 hex characters. The Java platform must provide MD5,
      // so the exception below is not expected.
      byte[] digest = MessageDigest.getInstance("MD5").digest(etag.toString().getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(digest);
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public final void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    List<Group> groups = List.of(req.getGroup());
    List<Index> indexes = indexes(req);
    // An empty list means the group is not indexed, and each subclass decides what to answer.
    if (indexes.isEmpty()) {
      finishNoIndexes(req, res);
      return;
    }
    Catalog catalog;
    boolean urls;
    try {
      catalog = Catalog.of(indexes);
      // This is a one-hit query whose only purpose is to learn whether any object of type url
      // exists. Results are released right after.
      var found = LuceneIndexQueries.query(indexes, new PredicateSearchQuery("+pstype:url"), new SearchPaging(1, 1));
      urls = found.getTotalNbOfResults() > 0;
      found.terminate();
    } catch (IndexException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Unable to read the index: " + ex.getMessage());
      return;
    }
    ObvaVikQuery.Builder builder = new ObvaVikQuery.Builder();
    String question = req.getParameter(StandardParameters.question, "");
    // The question is read as a predicate only when the subclass supports it and type is exactly
    // "predicate". Otherwise it is searched as words, even with type=predicate.
    if (supportPredicate() && "predicate".equals(req.getParameter(StandardParameters.type))) builder.predicate(question);
    else builder.question(question);
    // A '\' escapes a comma inside one filter. Blank pieces are skipped, so a trailing comma or
    // empty parameter adds no filter.
    for (String filter : Strings.split(req.getParameter(StandardParameters.filters, ""), ',', '\\')) {
      if (!filter.isBlank()) builder.filter(filter);
    }
    // addSort has already set the error when it returns false, so nothing more is written.
    if (!addSort(req, res, catalog, builder)) return;
    AllFacets facets = new AllFacets(list(req.getParameter("facets", "")));
    // Unknown facet fields are not rejected. They are reported in the warning and still passed on
    // to be counted.
    List<String> unknown = facets.getFields().stream().filter(f -> !catalog.getFields().contains(f)).toList();
    String warning = unknown.isEmpty() ? null : "No such field in the index: " + String.join(", ", unknown);
    // facetsize is a long narrowed to int, with a default of 20.
    int facetSize = (int) req.getParameter("facetsize", 20L);
    // The analyzer comes from the first index. There is never more than one here.
    Analyzer analyser = indexes.get(0).getAnalyzer();
    finish(req, indexes, groups, builder.build(), facets, facetSize, warning, catalog, analyser, urls, res);
  }

  /**
   * @return The indexes searched: that of the group, none if it is not indexed.
   */
  private static List<Index> indexes(GeneratorRequest req) {
    IndexMaster master = IndexMaster.getInstance();
    List<Index> indexes = new ArrayList<>();
    // getIndex opens, or creates, the index of an indexable group on first use.
    if (master.isIndexable(req.getDatabase(), req.getGroup())) indexes.add(master.getIndex(req.getGroup()));
    return indexes;
  }

  private static List<String> list(String values) {
    // Splits on commas, trims and drops empty names, so " pslabel, ,pstype" gives [pslabel,
    // pstype]. Unlike filters, a '\' escapes nothing here.
    return Arrays.stream(values.split(",")).map(String::trim).filter(v -> !v.isEmpty()).toList();
  }

  /**
   * Writes the output when the group has no index.
   *
   * @param req The request.
   * @param res The response.
   * @throws IOException If the output cannot be written.
   */
  protected abstract void finishNoIndexes(GeneratorRequest req, GeneratorResponse res) throws IOException;

  /**
   * Runs the query and writes the output.
   *
   * @param req           The request.
   * @param indexes       The indexes to search.
   * @param groups        Their groups.
   * @param query         The query.
   * @param facets        The fields whose values to count.
   * @param facetSize     The number of values to count at most for each.
   * @param warning       What the request asks that cannot be done, <code>null</code> if nothing.
   * @param catalog       The fields of the indexes.
   * @param analyser      The analyzer of the indexes.
   * @param addURLsFilter Whether the indexes hold external URLs, so that they can be filtered.
   * @param res           The response.
   * @throws IOException If the output cannot be written.
   */
  protected abstract void finish(GeneratorRequest req, List<Index> indexes, List<Group> groups, ObvaVikQuery query,
      AllFacets facets, int facetSize, String warning, Catalog catalog, Analyzer analyser, boolean addURLsFilter,
      GeneratorResponse res) throws IOException;

  /**
   * @return Whether the question can be a predicate (<code>type=predicate</code>).
   */
  protected boolean supportPredicate() {
    return true;
  }

  /**
   * Adds to the entity tag the parameters of the generator's own that change its output.
   *
   * @param req  The request.
   * @param etag The entity tag so far.
   */
  protected void addETagValues(GeneratorRequest req, StringBuilder etag) {
  }

  /**
   * Sorts by the <code>sort</code> parameter, if any.
   *
   * @param req     The request.
   * @param res     The response, given the error if the field cannot sort.
   * @param catalog The fields of the indexes.
   * @param builder The query.
   * @return <code>false</code> if the field cannot sort: the error is set.
   */
  protected boolean addSort(GeneratorRequest req, GeneratorResponse res, Catalog catalog, ObvaVikQuery.Builder builder) {
    String sort = req.getParameter("sort", "");
    if (sort.isEmpty()) return true;
    // A leading '-' asks for the greatest values first. "-psmodifieddate" sorts on psmodifieddate,
    // newest first.
    boolean reverse = sort.startsWith("-");
    String field = reverse ? sort.substring(1) : sort;
    // Only fields the catalog marks sortable are accepted, and any other field is an error
    // response.
    if (!catalog.isSortable(field)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Results cannot be sorted by " + field);
      return false;
    }
    builder.sort(field, reverse);
    return true;
  }

  /**
   * The fields whose values are counted in all the results.
   */
  public static final class AllFacets {

    private final List<String> fields;

    /**
     * @param fields The fields.
     */
    public AllFacets(List<String> fields) {
      // The copy cannot be changed and rejects null elements.
      this.fields = List.copyOf(fields);
    }

    /**
     * @return The fields.
     */
    public List<String> getFields() {
      return this.fields;
    }

    /**
     * @param indexes The indexes.
     * @param query   The query.
     * @param size    The number of values to count at most for each field.
     * @return For each field, its values in the results and how many results have each, most used first.
     * @throws IndexException If an index cannot be read.
     */
    public Map<String, LinkedHashMap<String, Integer>> count(List<Index> indexes, ObvaVikQuery query, int size)
        throws IndexException {
      // With no facet fields, the index is never read.
      return this.fields.isEmpty() ? Map.of() : LuceneIndexQueries.countValues(indexes, query, this.fields, size);
    }
  }

}
