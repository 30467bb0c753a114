// Small replacement of an outside library (flint), written from its callers.
package org.obvavik.flint.lucene.query;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.QueryBuilder;

/**
 * A query written as a Lucene predicate: clauses <code>[+|-][field:]value</code> separated by
 * spaces, where the value is a term, a term ending with '*' (a prefix) or a "quoted phrase", and
 * '\' escapes the next character. '+' requires a clause, '-' excludes it, and of the other
 * clauses at least one must match. A value is split into terms by the analyzer of its field.
 */
public final class PredicateSearchQuery implements SearchQuery {

  /** The field searched by a clause without a field. */
  public static final String DEFAULT_FIELD = "pscontent";

  private final String predicate;

  /**
   * @param predicate The predicate, for example "+pstype:document +pslabel:draft".
   */
  public PredicateSearchQuery(String predicate) {
    this.predicate = predicate;
  }

  @Override
  public Query toQuery(Analyzer analyzer) {
    QueryBuilder builder = new QueryBuilder(analyzer);
    BooleanQuery.Builder query = new BooleanQuery.Builder();
    boolean positive = false;
    String p = this.predicate;
    int i = 0;
    int n = p.length();
    while (i < n) {
      if (Character.isWhitespace(p.charAt(i))) {
        i++;
        continue;
      }
      Occur occur = p.charAt(i) == '+' ? Occur.MUST : p.charAt(i) == '-' ? Occur.MUST_NOT : Occur.SHOULD;
      if (occur != Occur.SHOULD) i++;
      String field = null;
      StringBuilder value = new StringBuilder();
      boolean quoted = false;
      boolean prefix = false;
      while (i < n && !Character.isWhitespace(p.charAt(i))) {
        char c = p.charAt(i++);
        if (c == '\\' && i < n) {
          value.append(p.charAt(i++));
        } else if (c == ':' && field == null && !quoted) {
          field = value.toString();
          value.setLength(0);
        } else if (c == '"') {
          quoted = true;
          while (i < n && p.charAt(i) != '"') {
            if (p.charAt(i) == '\\' && i + 1 < n) i++;
            value.append(p.charAt(i++));
          }
          i++;
        } else if (c == '*' && (i == n || Character.isWhitespace(p.charAt(i)))) {
          prefix = true;
        } else {
          value.append(c);
        }
      }
      String f = field == null || field.isEmpty() ? DEFAULT_FIELD : field;
      String v = value.toString();
      Query clause = prefix ? new PrefixQuery(new Term(f, v))
          : quoted ? builder.createPhraseQuery(f, v) : builder.createBooleanQuery(f, v, Occur.MUST);
      if (clause == null) continue;
      query.add(clause, occur);
      positive |= occur != Occur.MUST_NOT;
    }
    // Only exclusions: they exclude from all the documents
    if (!positive) query.add(new MatchAllDocsQuery(), Occur.MUST);
    return query.build();
  }

  @Override
  public String toString() {
    return this.predicate;
  }

}
