package com.obvavik.search.queries;

import com.obvavik.search.flint.IndexMaster;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.util.QueryBuilder;
import org.obvavik.flint.lucene.query.PredicateSearchQuery;
import org.obvavik.flint.lucene.query.SearchQuery;

/**
 * A search of the program: a question (words to find in the title or the content), a predicate
 * that results must match and that scores them, filters that results must match, and an order.
 */
public final class ObvaVikQuery implements SearchQuery {

  private final String question;

  private final PredicateSearchQuery predicate;

  private final List<PredicateSearchQuery> filters;

  private final Sort sort;

  private ObvaVikQuery(Builder builder) {
    this.question = builder.question;
    this.predicate = builder.predicate;
    // A copy, so later filter calls on the builder leave a built query unchanged.
    this.filters = List.copyOf(builder.filters);
    this.sort = builder.sort;
  }

  @Override
  public Query toQuery(Analyzer analyzer) {
    BooleanQuery.Builder query = new BooleanQuery.Builder();
    boolean any = false;
    // A null or blank question adds no clause.
    if (this.question != null && !this.question.isBlank()) {
      QueryBuilder words = new QueryBuilder(analyzer);
      BooleanQuery.Builder where = new BooleanQuery.Builder();
      for (String field : List.of(IndexMaster.TITLE, IndexMaster.CONTENT)) {
        // Every word must be in the field, and either field is enough. "red car" matches a title
        // holding both words, but not "red" in the title with "car" in the content.
        Query q = words.createBooleanQuery(field, this.question, Occur.MUST);
        // The result is null when analysis leaves no terms, for example only stop words, and that
        // field is skipped.
        if (q != null) where.add(q, Occur.SHOULD);
      }
      // If neither field gave terms, this clause is empty and the whole query matches nothing.
      query.add(where.build(), Occur.MUST);
      any = true;
    }
    if (this.predicate != null) {
      query.add(this.predicate.toQuery(analyzer), Occur.MUST);
      any = true;
    }
    // Filters narrow the results without changing their scores.
    for (PredicateSearchQuery filter : this.filters) query.add(filter.toQuery(analyzer), Occur.FILTER);
    // Without a question or a predicate, every document matches, and any filters still narrow the
    // results.
    if (!any) query.add(new MatchAllDocsQuery(), Occur.MUST);
    return query.build();
  }

  @Override
  public Sort getSort() {
    return this.sort;
  }

  @Override
  public String toString() {
    return (this.question != null ? "question: " + this.question + " " : "")
        + (this.predicate != null ? "predicate: " + this.predicate + " " : "") + "filters: " + this.filters
        + (this.sort != null ? " sort: " + this.sort : "");
  }

  /**
   * Builds a query.
   */
  public static final class Builder {

    private String question;

    private PredicateSearchQuery predicate;

    private final List<PredicateSearchQuery> filters = new ArrayList<>();

    private Sort sort;

    /**
     * @param question Words to find in the title or the content (all in one of them).
     * @return This builder.
     */
    public Builder question(String question) {
      this.question = question;
      return this;
    }

    /**
     * @param predicate A predicate results must match, which scores them.
     * @return This builder.
     */
    public Builder predicate(String predicate) {
      // A later call replaces the predicate, while filters add up.
      this.predicate = new PredicateSearchQuery(predicate);
      return this;
    }

    /**
     * @param filter A predicate results must match, such as "pstype:document".
     * @return This builder.
     */
    public Builder filter(String filter) {
      this.filters.add(new PredicateSearchQuery(filter));
      return this;
    }

    /**
     * @param field   The field to sort by.
     * @param reverse Whether the greatest values come first.
     * @return This builder.
     */
    public Builder sort(String field, boolean reverse) {
      // Values sort as text, so "10" comes before "9".
      this.sort = new Sort(new SortField(field, SortField.Type.STRING, reverse));
      return this;
    }

    /**
     * @return The query.
     */
    public ObvaVikQuery build() {
      return new ObvaVikQuery(this);
    }
  }

}
