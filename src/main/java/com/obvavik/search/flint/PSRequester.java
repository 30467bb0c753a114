package com.obvavik.search.flint;

/**
 * Who or what asked for indexing jobs, as told in the logs of the jobs.
 */
public final class PSRequester {

  private final String description;

  /**
   * @param description What the indexing is for, for example "Deleting comment 123".
   */
  public PSRequester(String description) {
    // Kept as given, without any check, and toString returns it unchanged for the logs.
    this.description = description;
  }

  @Override
  public String toString() {
    return this.description;
  }

}
