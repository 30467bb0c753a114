/*
 * An EmbeddingStore that keeps nothing: adds discard their input, removals do nothing, search
 * always returns an empty result, and size and isEmpty report an empty store. Adds that return ids
 * hand back fresh random UUIDs, so callers still get identifiers, but those ids never match
 * anything later.
 */
package com.obvavik.ai.embedding.none;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.internal.Utils;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingSearchResult;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.filter.Filter;

import java.util.Collection;
import java.util.List;

public final class NoneStore <T> implements EmbeddingStore<T> {
    @Override
    public String add(Embedding embedding) {
        return Utils.randomUUID();
    }

    @Override
    public void add(String id, Embedding embedding) {
    }

    @Override
    public String add(Embedding embedding, T embedded) {
        return Utils.randomUUID();
    }

    @Override
    public List<String> addAll(List<Embedding> embeddings) {
        // One random id per embedding, so the output has the same length as the input: for
        // example, three embeddings yield three distinct ids.
        return embeddings.stream().map(e -> Utils.randomUUID()).toList();
    }

    @Override
    public void addAll(List<String> ids, List<Embedding> embeddings, List<T> embedded) {
    }

    @Override
    public void removeAll(Collection<String> ids) {

    }

    @Override
    public void removeAll(Filter filter) {
    }

    @Override
    public void removeAll() {
    }

    @Override
    public EmbeddingSearchResult<T> search(EmbeddingSearchRequest embeddingSearchRequest) {
        return new EmbeddingSearchResult<T>(List.of());
    }

    /**
     * JsonIgnore tells Jackson to leave these methods out when it serializes a store.
     */
    @JsonIgnore
    public int size() {
        return 0;
    }

    @JsonIgnore
    public boolean isEmpty() {
        return true;
    }
}
