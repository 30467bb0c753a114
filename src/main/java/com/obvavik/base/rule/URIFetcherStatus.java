package com.obvavik.base.rule;

/**
 * The state of a {@link URIFetcher} after it looked for the content of a URI.
 */
public enum URIFetcherStatus {

  /** Not looked for yet. */
  UNDEFINED,

  /** The content is there to be read. */
  SUCCESS,

  /** There is no content at the URI. */
  NOT_FOUND,

  /** The fetcher has already answered the request itself: nothing more should be sent. */
  RESPONSE_RETURNED

}
