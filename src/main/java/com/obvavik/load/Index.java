package com.obvavik.load;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a load created or changed: its documents and workflows, reported in one batch to the
 * changes manager, whose listeners index them.
 */
public final class Index {

  /** The IDs of the documents, and whether each is new. */
  private final Map<Long, Boolean> uris = new LinkedHashMap<>();

  private final List<Long> workflows = new ArrayList<>();

  /**
   * @param uriid   A document loaded
   * @param created Whether it is new, rather than overwritten
   */
  public void add(Long uriid, boolean created) {
    // A document added more than once stays new if any add said new (true then false stays true).
    // The linked map keeps the order of the first add, which is the order the batch reports them.
    this.uris.merge(uriid, created, Boolean::logicalOr);
  }

  /**
   * @param files Files loaded as new documents
   */
  public void addAll(Collection<IncomingFile> files) {
    for (IncomingFile file : files) {
      // Files that got no document have no ID and are left out.
      if (file.getUriID() != null) add(file.getUriID(), true);
    }
  }

  /**
   * @param uriid   The document
   * @param xlinkid The workflow added to it
   */
  public void addWorkflow(Long uriid, Long xlinkid) {
    this.workflows.add(xlinkid);
  }

  /**
   * Reports what the load did to the changes manager.
   *
   * @param db   The database
   * @param name The name of the batch
   * @throws QueryFailedException If the documents or workflows cannot be loaded
   */
  public void report(Database db, String name) throws QueryFailedException {
    ChangesManager changes = ChangesManager.getInstance();
    ChangesBatch batch = new ChangesBatch(name);
    // Every create, modify and workflow change goes into this one batch, and the batch is
    // completed only after all documents, then all workflows, are reported.
    changes.startBatch(db, batch);
    for (Map.Entry<Long, Boolean> entry : this.uris.entrySet()) {
      URI uri = DatabaseQuery.getURIById(db, entry.getKey());
      // A document that can no longer be found is skipped rather than failing the report.
      if (uri == null) continue;
      if (entry.getValue()) changes.createURI(db, batch, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
      else changes.modifyURI(db, batch, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
    }
    for (Long id : this.workflows) {
      XLink workflow = DatabaseQuery.getXLinkById(db, id);
      // A workflow that is gone, or has no document, is skipped, since its groups come from that
      // document.
      URI uri = workflow == null ? null : URIRule.getURIByXLink(workflow);
      if (uri != null) changes.createWorkflow(db, batch, workflow, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
    }
    changes.completeBatch(db, batch);
  }

}
