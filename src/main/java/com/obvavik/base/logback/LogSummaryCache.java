package com.obvavik.base.logback;

import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the summaries of past days of the security log, which no longer change.
 */
public final class LogSummaryCache {

  /** The number of days kept. */
  private static final int MAX_DAYS = 31;

  private static final Map<LocalDate, SecurityLogSummary> SUMMARIES = new ConcurrentHashMap<>();

  private LogSummaryCache() {
  }

  /**
   * @param date The day.
   * @return Its summary, <code>null</code> if not kept.
   */
  static SecurityLogSummary get(LocalDate date) {
    return SUMMARIES.get(date);
  }

  /**
   * Keeps the summary of a past day, forgetting the days older than a month.
   *
   * @param date    The day.
   * @param summary Its summary.
   */
  static void put(LocalDate date, SecurityLogSummary summary) {
    LocalDate oldest = LocalDate.now().minusDays(MAX_DAYS);
    SUMMARIES.keySet().removeIf(d -> d.isBefore(oldest));
    SUMMARIES.put(date, summary);
  }

}
