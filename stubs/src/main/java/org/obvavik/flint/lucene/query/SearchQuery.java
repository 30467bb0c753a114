// Small replacement of an outside library (flint), written from its callers.
package org.obvavik.flint.lucene.query;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

/**
 * A query run on indexes by {@link org.obvavik.flint.lucene.LuceneIndexQueries}.
 */
public interface SearchQuery {

  /**
   * @param analyzer The analyzer of the indexes, which splits the text of each field into terms.
   * @return The Lucene query.
   */
  Query toQuery(Analyzer analyzer);

  /**
   * @return The order of the results, <code>null</code> for the best matches first.
   */
  default Sort getSort() {
    return null;
  }

}
