// Small replacement of an outside library (flint), written from its callers.
package org.obvavik.flint.lucene.query;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.obvavik.flint.IndexException;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A page of the results of a query, read from the indexes until {@link #terminate()}.
 */
public final class SearchResults {

  private final SearchQuery query;

  private final IndexSearcher searcher;

  private final ScoreDoc[] page;

  private final int total;

  private final SearchPaging paging;

  private Runnable release;

  /**
   * @param query    The query.
   * @param searcher The searcher the results come from.
   * @param page     The results of the page.
   * @param total    The number of results in all.
   * @param paging   The page.
   * @param release  Gives the searcher back, once.
   */
  public SearchResults(SearchQuery query, IndexSearcher searcher, ScoreDoc[] page, int total, SearchPaging paging,
      Runnable release) {
    this.query = query;
    this.searcher = searcher;
    this.page = page;
    this.total = total;
    this.paging = paging;
    this.release = release;
  }

  /**
   * @return The number of results in all pages.
   */
  public int getTotalNbOfResults() {
    return this.total;
  }

  /**
   * @return The number of pages.
   */
  public int getPageCount() {
    return (this.total + this.paging.getHitsPerPage() - 1) / this.paging.getHitsPerPage();
  }

  /**
   * @return The page.
   */
  public SearchPaging getPaging() {
    return this.paging;
  }

  /**
   * @return The results of the page, best first or in the order of the query.
   */
  public ScoreDoc[] getScoreDoc() {
    return this.page;
  }

  /**
   * @param id The document number of a result ({@link ScoreDoc#doc}).
   * @return Its stored fields.
   * @throws IndexException If the index cannot be read.
   */
  public Document getDocument(int id) throws IndexException {
    try {
      return this.searcher.storedFields().document(id);
    } catch (IOException ex) {
      throw new IndexException("Unable to read search result " + id, ex);
    }
  }

  /**
   * Gives the indexes back: no result can be read after.
   */
  public synchronized void terminate() {
    if (this.release != null) this.release.run();
    this.release = null;
  }

  /**
   * Writes the results: <code>search-results</code> with the query and the results of the page,
   * each with its stored fields.
   *
   * @param xml The XML writer.
   * @throws IOException If the XML cannot be written or the index read.
   */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("search-results", true);
    xml.element("query", this.query.toString());
    xml.openElement("results", true);
    xml.attribute("page", this.paging.getPage());
    xml.attribute("page-size", this.paging.getHitsPerPage());
    xml.attribute("total-pages", getPageCount());
    xml.attribute("total-results", this.total);
    try {
      for (ScoreDoc hit : this.page) {
        xml.openElement("result", true);
        if (!Float.isNaN(hit.score)) xml.attribute("score", Float.toString(hit.score));
        for (IndexableField field : getDocument(hit.doc)) {
          xml.openElement("field");
          xml.attribute("name", field.name());
          xml.writeText(field.stringValue());
          xml.closeElement();
        }
        xml.closeElement();
      }
    } catch (IndexException ex) {
      throw new IOException(ex);
    }
    xml.closeElement();
    xml.closeElement();
  }

}
