package com.obvavik.ai.embedding.queue;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.Embeddable;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingException;
import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.ai.embedding.EmbeddingRuntime;
import com.obvavik.ai.embedding.GroupPSMLScanner;
import com.obvavik.ai.embedding.PSMLDocumentReference;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesListener;
import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for Changes when embeddable documents are created, modified, archived, deleted.
 */
public final class EmbeddingListener implements ChangesListener {

  /**
   * Every callback matches groups by name against the configured projects. Removing embeddings is
   * keyed on the old name, and rescanning on the current name.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingListener.class);

  /**
   * Called when a group is renamed.
   *
   * @param db            The database object
   * @param batch         The changes batch if there is one
   * @param group         The group renamed
   * @param originalName  The original name
   */
  @Override
  public void renameGroup(Database db, @Nullable ChangesBatch batch, Group group, String originalName) {
    // The old name decides whether embeddings exist. This covers a rename out of the project set,
    // which only deletes.
    if (isEmbeddableGroup(originalName)) {
      LOGGER.debug("Removing all embeddings for renamed group {}", group.getName());
      EmbeddingManager embeddingManager = EmbeddingRuntime.getInstance().manager();
      for (EmbeddingCollection collection : EmbeddingCollection.values()) {
        // Deletion covers every collection, including those with no configured model.
        embeddingManager.deleteGroupEmbeddings(collection, group.getId());
      }
    }
    // Embeddings are removed before rescanning, so a rename within the project set rebuilds all of
    // the group's embeddings.
    if (isEmbeddableGroup(group.getName())) {
      LOGGER.debug("Scanning all embeddings for renamed group {}", group.getName());
      GroupPSMLScanner scanner = new GroupPSMLScanner(db, group);
      try {
        List<PSMLDocumentReference> embeddable = scanner.scan();
        // A scan failure is logged and the group is left with no embeddings until its documents
        // change.
        EmbeddingScheduler.getInstance().enqueueScanned(embeddable);
      } catch (EmbeddingException ex) {
        LOGGER.error("Unable to scan documents for group {}", group.getName(), ex);
      }
    }
  }

  /**
   * Called when a group is archived.
   *
   * @param db            The database object
   * @param batch         The changes batch if there is one
   * @param group         The group archived
   * @param originalName  The original name
   */
  @Override
  public void archiveGroup(Database db, @Nullable ChangesBatch batch, Group group, String originalName) {
    // remove embeddings
    if (isEmbeddableGroup(originalName)) {
      LOGGER.debug("Removing all embeddings for archived group {}", group.getName());
      EmbeddingManager embeddingManager = EmbeddingRuntime.getInstance().manager();
      for (EmbeddingCollection collection : EmbeddingCollection.values()) {
        embeddingManager.deleteGroupEmbeddings(collection, group.getId());
      }
    }
  }

  /**
   * Called when a group is deleted.
   *
   * @param db            The database object
   * @param batch         The changes batch if there is one
   * @param groupid       The identifier of the group deleted
   * @param originalName  The name of the group (before it was deleted)
   */
  @Override
  public void deleteGroup(Database db, @Nullable ChangesBatch batch, Long groupid, String originalName) {
    // remove embeddings
    if (isEmbeddableGroup(originalName)) {
      // The group no longer exists, so only its id and original name are available.
      LOGGER.debug("Removing all embeddings for deleted group {}", originalName);
      EmbeddingManager embeddingManager = EmbeddingRuntime.getInstance().manager();
      for (EmbeddingCollection collection : EmbeddingCollection.values()) {
        embeddingManager.deleteGroupEmbeddings(collection, groupid);
      }
    }
  }

  /**
   * Called when a PSML URI is created.
   *
   * @param db     The database object
   * @param batch  The changes batch
   * @param uri    The URI created
   * @param groups The groups the URI was added to
   */
  @Override
  public void createURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    // embed URI
    if (!isEmbeddableURI(uri)) return;
    // One item is scheduled per embeddable group, because a URI in several groups is embedded
    // separately for each.
    for (Group g : groups) {
      if (isEmbeddableGroup(g.getName())) {
        LOGGER.debug("Scheduled embeddings for created URI {} on group {}", uri, g);
        Embeddable embeddable = new PSMLDocumentReference(uri.getId(), g.getId());
        EmbeddingScheduler.getInstance().scheduleUpsert(embeddable);
      }
    }
  }

  /**
   * Called when a PSML URI is modified.
   *
   * @param db     The database object
   * @param batch  The changes batch
   * @param uri    The URI modified
   * @param groups The groups the URI was in
   */
  @Override
  public void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    // embed URI
    if (!isEmbeddableURI(uri)) return;
    for (Group g : groups) {
      if (isEmbeddableGroup(g.getName())) {
        LOGGER.debug("Scheduled embeddings for modified URI {} on group {}", uri, g);
        Embeddable embeddable = new PSMLDocumentReference(uri.getId(), g.getId());
        EmbeddingScheduler.getInstance().scheduleUpsert(embeddable);
      }
    }
  }

  /**
   * Called when a PSML URI is archived.
   *
   * @param db     The database object
   * @param batch  The changes batch
   * @param uri    The URI archived
   * @param groups The groups the URI was removed
   */
  @Override
  public void archiveURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    // remove embeddings for URI
    if (!isEmbeddableURI(uri)) return;
    for (Group g : groups) {
      if (isEmbeddableGroup(g.getName())) {
        LOGGER.debug("Delete embeddings for archived URI {} on group {}", uri, g);
        Embeddable embeddable = new PSMLDocumentReference(uri.getId(), g.getId());
        // Deletes go through the enqueue path rather than the schedule path that creates and
        // modifies use.
        EmbeddingScheduler.getInstance().enqueueDelete(embeddable);
      }
    }
  }

  /**
   * Called when a PSML Document is deleted.
   *
   * @param db     The database object
   * @param batch  The changes batch
   * @param uriid  The URI's id
   * @param docid  The document's id
   * @param path   The URI's path
   * @param groups The groups the URI belongs to
   */
  @Override
  public void deleteDocument(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    // remove embeddings
    if (!isEmbeddableURI(path)) return;
    // The path suffix check is used here, presumably because no URI object is passed to this
    // callback.
    for (Group g : groups) {
      if (isEmbeddableGroup(g.getName())) {
        LOGGER.debug("Delete embeddings for deleted URI {}:{} on group {}", uriid, path, g);
        Embeddable embeddable = new PSMLDocumentReference(uriid, g.getId());
        EmbeddingScheduler.getInstance().enqueueDelete(embeddable);
      }
    }
  }

  /**
   * @param path  The URI path
   *
   * @return Whether this URI corresponds to an embeddable item.
   */
  private boolean isEmbeddableURI(String path) {
    // The match is case-sensitive, so a path ending in ".PSML" is not treated as embeddable.
    return path.endsWith(".psml");
  }

  /**
   * @param uri  The URI
   *
   * @return Whether this URI corresponds to an embeddable item.
   */
  private boolean isEmbeddableURI(URI uri) {
    return URIRule.isPSML(uri);
  }

  /**
   * @param name The group name
   *
   * @return Whether this group is an embeddable item
   */
  private boolean isEmbeddableGroup(String name) {
    // The project set is read fresh on every call, so configuration changes apply to later events.
    return AIConfig.getInstance().getProjects().includes(name);
  }

}
