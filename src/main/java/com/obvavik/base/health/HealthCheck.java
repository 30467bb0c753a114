package com.obvavik.base.health;

/**
 * The result of a health check.
 *
 * @param id       The id of the check.
 * @param category The category, e.g. "ai".
 * @param target   What was checked, e.g. "model:gpt-4o-mini".
 * @param level    The level reached.
 * @param status   The outcome.
 * @param message  What was found.
 */
public record HealthCheck(String id, String category, String target, HealthLevel level, Status status, String message) {

  /** The outcome of a check. */
  public enum Status {
    /** It works. */
    PASS,
    /** It works, with something to look at. */
    WARN,
    /** It does not work. */
    FAIL,
    /** It could not be told. */
    UNKNOWN
  }

  /**
   * @return <code>true</code> if the check passed, with or without a warning.
   */
  public boolean isSuccessful() {
    // WARN counts as success, so checks that depend on this one still run. FAIL and UNKNOWN stop
    // them.
    return this.status == Status.PASS || this.status == Status.WARN;
  }

}
