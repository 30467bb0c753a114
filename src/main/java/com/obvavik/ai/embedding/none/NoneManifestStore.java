/*
 * Implements every ManifestStore operation as a no-op: the mark and clear calls ignore their
 * arguments, list calls return empty immutable lists, lookups return null, counts return zero and
 * facet calls return empty maps. No state is held, so one instance can be shared freely and calls
 * may come in any order.
 */
package com.obvavik.ai.embedding.none;

import com.obvavik.ai.embedding.Embeddable;
import com.obvavik.ai.embedding.store.ManifestEntry;
import com.obvavik.ai.embedding.store.ManifestFilter;
import com.obvavik.ai.embedding.store.ManifestStore;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class NoneManifestStore implements ManifestStore {
    @Override
    public void markPending(Embeddable embeddable) {
    }

    @Override
    public void markPending(List<? extends Embeddable> embeddables) {
    }

    @Override
    public void markReady(Embeddable embeddable) {
    }

    @Override
    public void markDeleted(Embeddable embeddable) {
    }

    @Override
    public void markError(Embeddable embeddable, @Nullable String message) {
    }

    @Override
    public List<ManifestEntry> listAllEntries() {
        return List.of();
    }

    @Override
    public List<Embeddable> listAllEmbeddables() {
        return List.of();
    }

    @Override
    public @Nullable ManifestEntry findEntry(String key) {
        // Returns null for any key, so callers always take their not-found path.
        return null;
    }

    @Override
    public Map<State, Long> facetsByStatus() {
        // Each call builds a new, empty, mutable EnumMap, so callers may add counts to it without
        // affecting other callers.
        return new EnumMap<>(State.class);
    }

    @Override
    public Map<State, Long> facetsByStatus(ManifestFilter filter) {
        return new EnumMap<>(State.class);
    }

    @Override
    public Map<Long, Long> facetsByGroup() {
        // Unlike the status facets, Map.of() is immutable, so a caller that writes to it gets
        // UnsupportedOperationException.
        return Map.of();
    }

    @Override
    public Map<Long, Long> facetsByGroup(ManifestFilter filter) {
        return Map.of();
    }

    @Override
    public List<ManifestEntry> listHelpEntries() {
        return List.of();
    }

    @Override
    public List<ManifestEntry> listEntriesByStatus(@Nullable State status, boolean include) {
        return List.of();
    }

    @Override
    public List<ManifestEntry> listEntries(@Nullable State status, @Nullable Long groupId, int offset, int limit) {
        return List.of();
    }

    @Override
    public List<ManifestEntry> listEntries(ManifestFilter filter, int offset, int limit) {
        return List.of();
    }

    @Override
    public long countEntries(ManifestFilter filter) {
        // Zero agrees with the empty lists from listEntries, so a caller paging by offset and
        // limit stops after the first page.
        return 0;
    }

    @Override
    public void clear() {
    }

    @Override
    public List<Embeddable> listEmbeddablesByStatus(@Nullable State status, boolean include) {
        return List.of();
    }

    @Override
    public List<Embeddable> listEmbeddablesByStatus(@Nullable State status, boolean include, int limit) {
        return List.of();
    }
}
