// Small replacement of an outside library (flint), written from its callers.
package org.obvavik.flint.lucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.query.SearchResults;

/**
 * Runs queries on several indexes at once.
 */
public final class LuceneIndexQueries {

  private LuceneIndexQueries() {
  }

  /**
   * @param indexes The indexes, searched together.
   * @param query   The query, analysed as the first index analyses its text.
   * @param paging  The page of results to return.
   * @return The results, to {@link SearchResults#terminate() terminate} once read.
   * @throws IndexException If an index cannot be read.
   */
  public static SearchResults query(List<Index> indexes, SearchQuery query, SearchPaging paging) throws IndexException {
    Searcher s = new Searcher(indexes);
    try {
      Query q = query.toQuery(s.analyzer);
      Sort sort = query.getSort();
      int end = paging.getPage() * paging.getHitsPerPage();
      TopDocs top = sort == null ? s.searcher.search(q, end) : s.searcher.search(q, end, sort);
      int start = Math.min(top.scoreDocs.length, end - paging.getHitsPerPage());
      ScoreDoc[] page = Arrays.copyOfRange(top.scoreDocs, start, top.scoreDocs.length);
      return new SearchResults(query, s.searcher, page, s.searcher.count(q), paging, s::release);
    } catch (IOException | RuntimeException ex) {
      s.release();
      throw new IndexException("Unable to run query " + query, ex);
    }
  }

  /**
   * Counts the values of fields in the documents matching a query.
   *
   * @param indexes The indexes, searched together.
   * @param query   The query.
   * @param fields  The fields whose stored values are counted.
   * @param max     The number of values to return for each field at most.
   * @return For each field, its values and how many documents have each, most used first.
   * @throws IndexException If an index cannot be read.
   */
  public static Map<String, LinkedHashMap<String, Integer>> countValues(List<Index> indexes, SearchQuery query,
      Collection<String> fields, int max) throws IndexException {
    Searcher s = new Searcher(indexes);
    try {
      IndexSearcher searcher = s.searcher;
      TopDocs all = searcher.search(query.toQuery(s.analyzer), Math.max(1, searcher.getIndexReader().maxDoc()));
      StoredFields stored = searcher.storedFields();
      Map<String, Map<String, Integer>> counts = new HashMap<>();
      for (ScoreDoc hit : all.scoreDocs) {
        var doc = stored.document(hit.doc, Set.copyOf(fields));
        for (String field : fields) {
          for (String value : doc.getValues(field)) counts.computeIfAbsent(field, f -> new HashMap<>()).merge(value, 1, Integer::sum);
        }
      }
      Map<String, LinkedHashMap<String, Integer>> result = new LinkedHashMap<>();
      for (String field : fields) {
        LinkedHashMap<String, Integer> values = new LinkedHashMap<>();
        counts.getOrDefault(field, Map.of()).entrySet().stream()
            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
            .limit(max).forEach(e -> values.put(e.getKey(), e.getValue()));
        result.put(field, values);
      }
      return result;
    } catch (IOException | RuntimeException ex) {
      throw new IndexException("Unable to count values for query " + query, ex);
    } finally {
      s.release();
    }
  }

  /**
   * A searcher over the indexes together, holding their readers until released.
   */
  private static final class Searcher {

    private final List<Index> indexes;

    private final List<IndexSearcher> acquired = new ArrayList<>();

    private final IndexSearcher searcher;

    private final Analyzer analyzer;

    private MultiReader reader;

    Searcher(List<Index> indexes) throws IndexException {
      this.indexes = indexes;
      try {
        for (Index index : indexes) this.acquired.add(index.acquire());
        this.reader = new MultiReader(this.acquired.stream().map(IndexSearcher::getIndexReader).toArray(IndexReader[]::new), false);
      } catch (IOException | IndexException ex) {
        release();
        throw ex instanceof IndexException ie ? ie : new IndexException("Unable to open the indexes", ex);
      }
      this.searcher = new IndexSearcher(this.reader);
      this.analyzer = indexes.isEmpty() ? new StandardAnalyzer() : indexes.get(0).getAnalyzer();
    }

    synchronized void release() {
      try {
        if (this.reader != null) this.reader.close();
      } catch (IOException ex) {
        throw new IllegalStateException("Unable to close the readers", ex);
      } finally {
        this.reader = null;
        for (int i = 0; i < this.acquired.size(); i++) this.indexes.get(i).release(this.acquired.get(i));
        this.acquired.clear();
      }
    }
  }

}
