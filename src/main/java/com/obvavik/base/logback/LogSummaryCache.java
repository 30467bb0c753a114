package com.obvavik.base.logback;

import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.cache.CacheSpec;

import java.time.LocalDate;
import java.util.Map;

/**
 * Keeps the summaries of past days of the security log, which no longer change.
 */
public final class LogSummaryCache {

  /** The number of days kept. */
  private static final int MAX_DAYS = 31;

  /** The summaries by day. */
  public static final CacheSpec<LocalDate, SecurityLogSummary> CACHE_SPEC = CacheSpec.of("log-summaries",
      LocalDate.class, SecurityLogSummary.class, MAX_DAYS + 1L, 0L);

  /**
   * Holds MAX_DAYS + 1 = 32 entries, a month of past days plus one.
   */
  private static final Map<LocalDate, SecurityLogSummary> SUMMARIES = CacheProvider.getOrCreateCache(CACHE_SPEC).asMap();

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
    // With today 2020-03-01 the oldest day kept is 2020-01-30; only days before it are removed.
    // The given date is stored even if it is older.
    LocalDate oldest = LocalDate.now().minusDays(MAX_DAYS);
    SUMMARIES.keySet().removeIf(d -> d.isBefore(oldest));
    SUMMARIES.put(date, summary);
  }

}
