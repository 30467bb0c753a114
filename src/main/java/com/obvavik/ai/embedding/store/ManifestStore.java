package com.obvavik.ai.embedding.store;

import com.obvavik.ai.embedding.Embeddable;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/**
 * Store for all documents that are scanned before embeddings are generated.
 *
 * <p>The manifest store lets the crawler record discovered content and lets write operations
 * look up what has already been scheduled, processed, or deleted.</p>
 *
 * <p>{@link Embeddable#getLastModified()} is used as the manifest timestamp.</p>
 */
public interface ManifestStore {
  /**
   * Interface fields are implicitly public static final.
   */
  final String STATE_FIELD = "state";
  final String ERROR_FIELD = "error";

  /**
   * Possible lifecycle states for an embedding operation.
   */
  enum State {
    PENDING,
    READY,
    DELETED,
    ERROR;

    public static State of(String state) {
      // The legacy value "QUEUED" is read as PENDING. Any other unknown name throws
      // IllegalArgumentException from valueOf.
      if ("QUEUED".equals(state)) {
        return PENDING;
      }
      return valueOf(state);
    }
  }

  /**
   * @param embeddable document to mark as pending
   */
  void markPending(Embeddable embeddable);

  /**
   * @param embeddables documents to mark as pending
   */
  void markPending(List<? extends Embeddable> embeddables);

  /**
   * Mark as ready
   *
   * @param embeddable embeddable document to mark
   */
  void markReady(Embeddable embeddable);

  /**
   * Mark as deleted
   *
   * @param embeddable embeddable document to mark
   */
  void markDeleted(Embeddable embeddable);

  /**
   * Mark as error
   *
   * @param embeddable   document that failed
   * @param errorMessage optional detail to remember
   */
  void markError(Embeddable embeddable, @Nullable String errorMessage);

  /**
   * @return List of all {@link ManifestEntry} configured in the store
   */
  List<ManifestEntry> listAllEntries();

  /**
   * @return List of all {@link Embeddable}s configured in the store
   */
  List<Embeddable> listAllEmbeddables();

  /**
   * Find a raw manifest entry by document key.
   *
   * @param docKey document / embeddable key
   * @return the entry or null if not found
   */
  @Nullable ManifestEntry findEntry(String docKey);

  /**
   * @return total embedding entries for each status
   */
  Map<State, Long> facetsByStatus();

  /**
   * @param filter Optionally filter manifest records when counting statuses
   * @return total embedding entries for each status
   */
  default Map<State, Long> facetsByStatus(ManifestFilter filter) {
    // States with no matching entries are absent from the map rather than mapped to zero.
    EnumMap<State, Long> out = new EnumMap<>(State.class);
    for (ManifestEntry entry : listAllEntries()) {
      if (filter.matches(entry)) {
        out.merge(entry.state(), 1L, Long::sum);
      }
    }
    return out;
  }

  /**
   * @return total embedding entries for each group id
   */
  Map<Long, Long> facetsByGroup();

  /**
   * @param filter Optionally filter manifest records when counting groups
   * @return total embedding entries for each group id
   */
  default Map<Long, Long> facetsByGroup(ManifestFilter filter) {
    // Entries with a null group are never counted. The TreeMap keeps group ids in ascending order.
    Map<Long, Long> out = new TreeMap<>();
    for (ManifestEntry entry : listAllEntries()) {
      Long groupId = entry.groupId();
      if (groupId != null && filter.matches(entry)) {
        out.merge(groupId, 1L, Long::sum);
      }
    }
    return out;
  }

  /**
   * @return List of manifest entries associated with help articles
   */
  List<ManifestEntry> listHelpEntries();

  /**
   * List entries by status
   * Note this depends on the implementation
   *
   * @param state Optional status to filter
   * @param include `true` to include entries of this status, `false` to exclude them from list (assuming status supplied)
   * @return List of manifest entries associated with specific status (or not, if `include` is false)
   */
  List<ManifestEntry> listEntriesByStatus(final @Nullable State state, boolean include);

  /**
   * Paged manifest list (bounded by store implementation limits).
   *
   * @param status optional status filter
   * @param groupId optional group id filter
   * @param offset offset in result set
   * @param limit maximum number of entries
   */
  List<ManifestEntry> listEntries(@Nullable State status, @Nullable Long groupId, int offset, int limit);

  /**
   * Generic manifest listing filter.
   *
   * <p>Custom manifest store implementations may override this to push filters closer to their
   * backing storage. The default implementation filters the entries returned by
   * {@link #listAllEntries()}.</p>
   *
   * @param filter manifest filters
   * @param offset offset in result set
   * @param limit maximum number of entries
   * @return filtered manifest entries
   */
  default List<ManifestEntry> listEntries(ManifestFilter filter, int offset, int limit) {
    // Returns an empty list when the limit is zero or negative. A negative offset is treated as 0.
    if (limit <= 0) {
      return List.of();
    }
    // Sorting by docKey gives a stable order across pages. The default loads every entry on each
    // call.
    return listAllEntries().stream()
        .filter(filter::matches)
        .sorted(Comparator.comparing(ManifestEntry::docKey))
        .skip(Math.max(0, offset))
        .limit(limit)
        .toList();
  }

  /**
   * Count filtered manifest entries.
   *
   * <p>Custom manifest store implementations may override this to count in the backing storage.
   * The default implementation counts the entries returned by {@link #listAllEntries()}.</p>
   *
   * @param filter manifest filters
   * @return number of matching entries
   */
  default long countEntries(ManifestFilter filter) {
    return listAllEntries().stream().filter(filter::matches).count();
  }

  /**
   * Clear anything from the manifest store
   */
  void clear();

  List<Embeddable> listEmbeddablesByStatus(final @Nullable State state, boolean include);

  List<Embeddable> listEmbeddablesByStatus(final @Nullable State state, boolean include, final int limit);

  /**
   * Unchecked, so store failures pass through callers without a declaration.
   */
  final class ManifestStoreException extends RuntimeException {

    public ManifestStoreException(String message, Throwable cause) {
      super(message, cause);
    }

  }

}
