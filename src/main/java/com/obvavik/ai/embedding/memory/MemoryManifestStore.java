/*
 * Keeps an in-memory manifest of embeddable documents and their indexing state in a concurrent map
 * keyed by each entry's docKey. Every mark call builds a fresh entry through upsert, so a later
 * mark for the same key replaces the earlier one and the latest state wins. Listing, counting and
 * faceting methods scan the current map values and filter them with either a ManifestFilter or
 * ManifestSupport's state matching. Only the paged listEntries sorts, by docKey, so the other
 * lists follow the map's iteration order. Nothing is persisted, and clear empties the map.
 */
package com.obvavik.ai.embedding.memory;

import com.obvavik.ai.embedding.Embeddable;
import com.obvavik.ai.embedding.store.ManifestEntry;
import com.obvavik.ai.embedding.store.ManifestFilter;
import com.obvavik.ai.embedding.store.ManifestStore;
import com.obvavik.ai.embedding.store.ManifestSupport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public final class MemoryManifestStore implements ManifestStore {

  /**
   * A concurrent map lets marking and scanning run from different threads; scans walk a weakly
   * consistent view instead of failing on concurrent changes.
   */
  private final Map<String, ManifestEntry> entries = new ConcurrentHashMap<>();

  @Override
  public void markPending(Embeddable embeddable) {
    upsert(embeddable, State.PENDING, null);
  }

  @Override
  public void markPending(List<? extends Embeddable> embeddables) {
    // Each element gets its own upsert, so an element whose entry shares a docKey with an earlier
    // one overwrites it.
    for (var embeddable : embeddables)
      markPending(embeddable);
  }

  @Override
  public void markReady(Embeddable embeddable) {
    upsert(embeddable, State.READY, null);
  }

  @Override
  public void markDeleted(Embeddable embeddable) {
    upsert(embeddable, State.DELETED, null);
  }

  @Override
  public void markError(Embeddable embeddable, @Nullable String message) {
    upsert(embeddable, State.ERROR, message);
  }

  @Override
  public List<ManifestEntry> listAllEntries() {
    return listEntriesByStatus(null, true);
  }

  @Override
  public List<Embeddable> listAllEmbeddables() {
    return listEmbeddablesByStatus(null, true);
  }

  @Override
  public @Nullable ManifestEntry findEntry(String key) {
    Objects.requireNonNull(key, "key");
    return entries.get(key);
  }

  @Override
  public Map<State, Long> facetsByStatus() {
    return facetsByStatus(ManifestFilter.ALL);
  }

  @Override
  public Map<State, Long> facetsByStatus(ManifestFilter filter) {
    var out = new EnumMap<State, Long>(State.class);
    // The EnumMap keeps results in State declaration order, and a state with no matching entry is
    // absent rather than mapped to zero.
    for (var entry : entries.values()) {
      if (filter.matches(entry))
        out.merge(entry.state(), 1L, Long::sum);
    }
    return out;
  }

  @Override
  public Map<Long, Long> facetsByGroup() {
    return facetsByGroup(ManifestFilter.ALL);
  }

  @Override
  public Map<Long, Long> facetsByGroup(ManifestFilter filter) {
    var out = new TreeMap<Long, Long>();
    for (var entry : entries.values()) {
      var groupId = entry.groupId();
      // Entries without a group are left out of these counts, and the TreeMap returns group ids in
      // ascending order.
      if (groupId != null && filter.matches(entry))
        out.merge(groupId, 1L, Long::sum);
    }
    return out;
  }

  @Override
  public List<ManifestEntry> listHelpEntries() {
    // Help entries are those whose uriid is null.
    return entries.values().stream()
        .filter(entry -> entry.uriid() == null)
        .toList();
  }

  @Override
  public List<ManifestEntry> listEntriesByStatus(@Nullable State status, boolean include) {
    return entries.values().stream()
        .filter(entry -> ManifestSupport.matches(entry.state(), status, include))
        .toList();
  }

  @Override
  public List<ManifestEntry> listEntries(@Nullable State status, @Nullable Long groupId, int offset, int limit) {
    return listEntries(new ManifestFilter(status, groupId, null, null), offset, limit);
  }

  @Override
  public List<ManifestEntry> listEntries(ManifestFilter filter, int offset, int limit) {
    // A limit of zero or less gives an empty list and a negative offset counts as zero, so offset
    // -5 with limit 10 returns the first ten matches in docKey order. Sorting by docKey keeps
    // pages stable across calls while the map is unchanged.
    if (limit <= 0)
      return List.of();
    var skip = Math.max(0, offset);
    return entries.values().stream()
        .filter(filter::matches)
        .sorted(Comparator.comparing(ManifestEntry::docKey))
        .skip(skip)
        .limit(limit)
        .toList();
  }

  @Override
  public long countEntries(ManifestFilter filter) {
    return entries.values().stream()
        .filter(filter::matches)
        .count();
  }

  @Override
  public void clear() {
    entries.clear();
  }

  @Override
  public List<Embeddable> listEmbeddablesByStatus(@Nullable State status, boolean include) {
    return listEmbeddablesByStatus(status, include, Integer.MAX_VALUE);
  }

  @Override
  public List<Embeddable> listEmbeddablesByStatus(@Nullable State status, boolean include, int limit) {
    // Unlike listEntries, this does not sort, so which entries a limit keeps depends on the map's
    // iteration order. The result is a mutable ArrayList.
    if (limit <= 0)
      return List.of();
    return entries.values().stream()
        .filter(entry -> ManifestSupport.matches(entry.state(), status, include))
        .limit(limit)
        .map(ManifestSupport::toEmbeddable)
        .collect(Collectors.toCollection(ArrayList::new));
  }

  private void upsert(Embeddable embeddable, State state, @Nullable String errorMessage) {
    var entry = ManifestSupport.newEntry(embeddable, state, errorMessage);
    entries.put(entry.docKey(), entry);
  }

}
