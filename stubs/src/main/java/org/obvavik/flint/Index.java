// Small replacement of an outside library (flint), written from its callers.
package org.obvavik.flint;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.FSDirectory;

/**
 * A Lucene index in a folder: one writer, opened when first needed, and searchers that see its
 * latest changes, committed or not.
 */
public final class Index {

  private final String id;

  private final Path folder;

  private final Analyzer analyzer;

  private IndexWriter writer;

  private SearcherManager searchers;

  /**
   * @param id       The ID of the index.
   * @param folder   The folder of the index (made when the index is first written).
   * @param analyzer The analyzer of its text, for indexing and for queries.
   */
  public Index(String id, Path folder, Analyzer analyzer) {
    this.id = id;
    this.folder = folder;
    this.analyzer = analyzer;
  }

  /**
   * @return The ID of the index.
   */
  public String getId() {
    return this.id;
  }

  /**
   * @return The analyzer of the index.
   */
  public Analyzer getAnalyzer() {
    return this.analyzer;
  }

  /**
   * @return The writer of the index, opened (and the index made) if needed.
   * @throws IndexException If the index cannot be opened.
   */
  public synchronized IndexWriter getWriter() throws IndexException {
    if (this.writer == null || !this.writer.isOpen()) {
      try {
        Files.createDirectories(this.folder);
        IndexWriterConfig config = new IndexWriterConfig(this.analyzer).setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        this.writer = new IndexWriter(FSDirectory.open(this.folder), config);
        this.searchers = new SearcherManager(this.writer, null);
      } catch (IOException ex) {
        throw new IndexException("Unable to open index " + this.id, ex);
      }
    }
    return this.writer;
  }

  /**
   * @return A searcher seeing the latest changes, to give back with {@link #release(IndexSearcher)}.
   * @throws IndexException If the index cannot be read.
   */
  public IndexSearcher acquire() throws IndexException {
    SearcherManager manager;
    synchronized (this) {
      getWriter();
      manager = this.searchers;
    }
    try {
      manager.maybeRefreshBlocking();
      return manager.acquire();
    } catch (IOException ex) {
      throw new IndexException("Unable to read index " + this.id, ex);
    }
  }

  /**
   * @param searcher A searcher of {@link #acquire()}, no longer used.
   */
  public void release(IndexSearcher searcher) {
    try {
      searcher.getIndexReader().decRef();
    } catch (IOException ex) {
      throw new IllegalStateException("Unable to release a searcher of index " + this.id, ex);
    }
  }

  /**
   * @return The version of the content seen by searchers: it changes with every change.
   * @throws IndexException If the index cannot be read.
   */
  public long getVersion() throws IndexException {
    IndexSearcher searcher = acquire();
    try {
      return ((DirectoryReader) searcher.getIndexReader()).getVersion();
    } finally {
      release(searcher);
    }
  }

  /**
   * @return The data stored with the last commit.
   * @throws IndexException If the index cannot be opened.
   */
  public Map<String, String> getCommitData() throws IndexException {
    Map<String, String> data = new HashMap<>();
    Iterable<Map.Entry<String, String>> live = getWriter().getLiveCommitData();
    if (live != null) live.forEach(e -> data.put(e.getKey(), e.getValue()));
    return data;
  }

  /**
   * Commits the changes so that they last.
   *
   * @param data Data stored with the commit, <code>null</code> to keep the last.
   * @throws IndexException If the changes cannot be written.
   */
  public void commit(Map<String, String> data) throws IndexException {
    IndexWriter w = getWriter();
    try {
      if (data != null) w.setLiveCommitData(data.entrySet());
      w.commit();
    } catch (IOException ex) {
      throw new IndexException("Unable to commit index " + this.id, ex);
    }
  }

  /**
   * Commits and closes the writer; the index opens again when used.
   */
  public synchronized void close() {
    if (this.writer == null) return;
    try {
      this.searchers.close();
      this.writer.close();
    } catch (IOException ex) {
      throw new IllegalStateException("Unable to close index " + this.id, ex);
    } finally {
      this.writer = null;
      this.searchers = null;
    }
  }

  /**
   * Closes the index and deletes its folder.
   *
   * @throws IndexException If the folder cannot be deleted.
   */
  public synchronized void delete() throws IndexException {
    close();
    if (!Files.exists(this.folder)) return;
    try (Stream<Path> files = Files.walk(this.folder)) {
      for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
    } catch (IOException ex) {
      throw new IndexException("Unable to delete index " + this.id, ex);
    }
  }

}
