package com.obvavik.ai.embedding.store;

import com.obvavik.ai.embedding.Embeddable;
import com.obvavik.ai.embedding.HelpArticleReference;
import com.obvavik.ai.embedding.PSMLDocumentReference;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * Shared helpers for manifest store implementations. All timestamps are interpreted as UTC.
 */
public final class ManifestSupport {

  public static final String LAST_MODIFIED_FIELD = "lastModified";
  public static final String UPDATED_FIELD = "updated";

  /**
   * Keeps stored error text bounded: a 2000-character message is kept as its first 500 characters.
   */
  private static final int MAX_ERROR_LENGTH = 500;

  private ManifestSupport() {
    // Utility class
  }

  public static ManifestEntry newEntry(Embeddable embeddable, ManifestStore.State state, @Nullable String errorMessage) {
    return new ManifestEntry(
        embeddable.getKey(),
        embeddable.getUriid(),
        embeddable.getGroupid(),
        state,
        cleanError(errorMessage),
        embeddable.getLastModified(),
        LocalDateTime.now(ZoneOffset.UTC));
  }

  /**
   * Check if the provided value matches the (optional) expected.
   * If expected is null, we always return true.
   * If expected is not null, we return true when include is true and actual == expected, or when
   * include is false and actual != expected.
   *
   * @param actual   Actual value of the record
   * @param expected Expected value to filter - state only
   * @param include  `true` to include in results if state matches expected, `false` to exclude
   * @return true if actual matches expected
   */
  public static boolean matches(ManifestStore.State actual, ManifestStore.@Nullable State expected, boolean include) {
    if (expected == null) {
      return true;
    }
    // Example: with expected READY and include false, every state except READY matches.
    return include == (actual == expected);
  }

  public static boolean matchesGroup(@Nullable Long actual, @Nullable Long expected) {
    return expected == null || expected.equals(actual);
  }

  public static Embeddable toEmbeddable(ManifestEntry entry) {
    Long uriId = entry.uriid();
    Long groupId = entry.groupId();
    // Only entries with a uriid and a positive group id become PSML references. Everything else is
    // treated as a help article whose docKey is a path.
    if (uriId != null && groupId != null && groupId > 0) {
      return new PSMLDocumentReference(uriId, groupId, toDate(entry.lastModified()));
    }
    return new HelpArticleReference(Path.of(entry.docKey()), toEpochMillisUtc(entry.lastModified()));
  }

  public static Date toDate(LocalDateTime time) {
    return Date.from(time.toInstant(ZoneOffset.UTC));
  }

  public static long toEpochMillisUtc(LocalDateTime time) {
    return time.toInstant(ZoneOffset.UTC).toEpochMilli();
  }

  /**
   * Splits milliseconds into seconds plus nanoseconds. Example: 1500 gives 1 s and 500,000,000 ns.
   * This assumes a non-negative value, because a negative remainder would make the nanosecond
   * value invalid.
   */
  public static LocalDateTime fromEpochMillisUtc(long epochMillis) {
    return LocalDateTime.ofEpochSecond(
        epochMillis / 1000,
        (int) (epochMillis % 1000) * 1_000_000,
        ZoneOffset.UTC);
  }

  public static @Nullable String cleanError(@Nullable String errorMessage) {
    if (errorMessage == null || errorMessage.isBlank()) {
      return null;
    }
    return truncate(errorMessage, MAX_ERROR_LENGTH);
  }

  private static String truncate(String s, int maxLen) {
    if (s.length() <= maxLen) return s;
    return s.substring(0, maxLen);
  }

}
