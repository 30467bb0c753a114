// Small replacement of an outside library (flint), written from its callers.
package org.obvavik.flint.catalog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.search.IndexSearcher;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;

/**
 * The fields that indexes hold, as their content shows: which there are and which sort results.
 */
public final class Catalog {

  private final Set<String> fields = new TreeSet<>();

  private final Set<String> sortable = new TreeSet<>();

  private Catalog(IndexReader reader) {
    for (FieldInfo info : FieldInfos.getMergedFieldInfos(reader)) {
      this.fields.add(info.name);
      if (info.getDocValuesType() == DocValuesType.SORTED) this.sortable.add(info.name);
    }
  }

  /**
   * @param indexes The indexes.
   * @return The catalog of the fields of those indexes together.
   * @throws IndexException If an index cannot be read.
   */
  public static Catalog of(List<Index> indexes) throws IndexException {
    List<IndexSearcher> searchers = new ArrayList<>();
    try {
      for (Index index : indexes) searchers.add(index.acquire());
      IndexReader[] readers = searchers.stream().map(IndexSearcher::getIndexReader).toArray(IndexReader[]::new);
      try (MultiReader reader = new MultiReader(readers, false)) {
        return new Catalog(reader);
      }
    } catch (IOException ex) {
      throw new IndexException("Unable to read the fields of the indexes", ex);
    } finally {
      for (int i = 0; i < searchers.size(); i++) indexes.get(i).release(searchers.get(i));
    }
  }

  /**
   * @return The names of the fields, sorted.
   */
  public Set<String> getFields() {
    return this.fields;
  }

  /**
   * @param field The name of a field.
   * @return Whether results can be sorted by that field (it has one sortable value per document).
   */
  public boolean isSortable(String field) {
    return this.sortable.contains(field);
  }

}
