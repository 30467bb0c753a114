// Small replacement of an outside library (flint), written from its callers.
package org.obvavik.flint.lucene.query;

/**
 * Which page of results to return, and how many results a page holds.
 */
public final class SearchPaging {

  private final int page;

  private final int hitsPerPage;

  /**
   * @param page        The page, from 1.
   * @param hitsPerPage The number of results a page holds.
   */
  public SearchPaging(int page, int hitsPerPage) {
    this.page = Math.max(1, page);
    this.hitsPerPage = Math.max(1, hitsPerPage);
  }

  /**
   * @return The page, from 1.
   */
  public int getPage() {
    return this.page;
  }

  /**
   * @return The number of results a page holds.
   */
  public int getHitsPerPage() {
    return this.hitsPerPage;
  }

}
