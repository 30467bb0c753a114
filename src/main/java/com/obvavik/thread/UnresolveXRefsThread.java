/*
 * Runs as a background process that takes a list of URI ids, expands each folder in it into the
 * URIs beneath it, marks every forward cross-reference of each URI with status
 * "Documentation-Old", and reindexes the sources and their targets through one changes batch.
 * process() opens the database and a transaction and delegates to run(), whose boolean result
 * decides between commit and abort. addURI has to be called before the process starts. The error()
 * override keeps the last error message so run() can report it through fail after computeURIs.
 */
package com.obvavik.thread;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.xref.XRef;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Marks the forward cross-references of the specified URIs as old.
 */
public final class UnresolveXRefsThread extends ProcessThread {

  /**
   * The list of URI to work on. Can be updated by computeURIs in case of folder.
   */
  private final List<Long> urisToProcess = new ArrayList<>();

  /**
   * Counts URIs whose forward cross-references were handled; URIs that are not found do not count.
   */
  private int currentProgress = 0;

  /**
   * Set only after computeURIs, so it counts the URIs after folder expansion.
   */
  private int totalUris = 0;

  /**
   * Holds the message of the latest error() call, or null if there was none.
   */
  private String lastError = null;

  private UnresolveXRefsThread(String membername, Group group) {
    super(membername, "Unresolve XRefs thread for group " + group.getName(), group);
  }

  public void addURI(Long uriid) {
    this.urisToProcess.add(uriid);
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.totalUris);
    out.field("current", this.currentProgress);
    out.endObject();
  }

  @Override
  public void process() {
    Database db;
    Transaction tr;
    try {
      db = Database.open();
      tr = new Transaction(db);
    } catch (OpenDatabaseException e) {
      // Only a FAILED status is set on this path; complete is not called.
      updateStatus(ProcessStage.Status.FAILED, "Failed to open database");
      return;
    }
    try {
      tr.begin();
      // run() has already committed once through commitAndStart, so an abort here only affects
      // work done after that commit.
      if (run(db, tr)) {
        tr.commit();
      } else {
        tr.abort();
      }
    } catch (StartTransactionException | CommitTransactionException e) {
      // DatabaseException is handled inside run(), so only transaction failures reach here.
      updateStatus(ProcessStage.Status.FAILED, "Failed to handle transaction");
    }finally {
      db.close();
    }
  }

  public boolean run(Database db, Transaction tr) {
    // Are we actually removing anything?
    if (this.urisToProcess.isEmpty()) {
      // An empty list fails before any query is made.
      fail("No URI to process!");
      complete("Failed");
      return false;
    }
    try {
      // Load the group
      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      computeURIs(db);
      // An error recorded through error(), or a cancel, stops the run before any cross-reference
      // is changed.
      if (hasError() || wasCancelled()) {
        if (this.lastError != null) {
          fail(this.lastError);
        }
        complete("Failed");
        return false;
      }
      this.totalUris = this.urisToProcess.size();
      updateStatus(ProcessStage.Status.INPROGRESS, "Found " + this.totalUris + " URIs to unresolve");
      // All good, let's start processing all URIs
      List<URI> toIndex = new ArrayList<>();
      this.totalUris = this.urisToProcess.size();
      // A URI that fails to load yields a warning and an empty list, so the loop continues with
      // the others.
      for (Long uriid : this.urisToProcess)
        toIndex.addAll(removeXrefs(uriid, group, db));

      // Save at this step
      tr.commitAndStart();
      // Update search index
      ChangesManager changes = ChangesManager.getInstance();
      // For example, 1 URI gives "Unresolving xrefs for 1 document" and 3 give "Unresolving xrefs
      // for 3 documents".
      String batchName = "Unresolving xrefs for " + this.totalUris + " document" + (this.totalUris == 1 ? "" : "s");
      ChangesBatch batch = new ChangesBatch(batchName);
      changes.startBatch(db, batch);
      for (URI uri : toIndex)
        changes.modifyURI(db, batch, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
      changes.completeBatch(db, batch);
      complete("Successfully unresolved " + this.totalUris + " document" + (this.totalUris == 1 ? "" : "s") +
          (hasWarning() ? " with some warnings, see logs" : ""));
      return true;
    } catch (DatabaseException e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to run database query: "+e.getMessage());
      return false;
    }
  }

  /**
   * Iterates a copy because the loop adds and removes entries in urisToProcess; for example, [5]
   * with folder 5 holding 7 and 8 becomes [7, 8]. Entries added here are not themselves checked
   * for being folders.
   */
  private void computeURIs(Database db) throws QueryFailedException {
    updateStatus(ProcessStage.Status.INPROGRESS, "Computing URIs to unresolve");
    List<Long> original = new ArrayList<>(this.urisToProcess);
    for (Long uriid : original) {
      // Is it a folder? if so expand the list
      URI uri = DatabaseQuery.getURIById(db, uriid);
      if (uri != null && URIRule.isFolder(uri)) {
        Collection<URI> subURIs = DatabaseQuery.getURIsBySchemeHostPortSubpath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath() + "/", false);
        this.urisToProcess.addAll(subURIs.stream().map(URI::getId).collect(Collectors.toList()));
        // uriid is a Long, so this is List.remove(Object) and removes the first equal entry, not
        // an index.
        this.urisToProcess.remove(uriid);
      }
      if (wasCancelled() || hasError())
        break;
    }
  }

  private List<URI> removeXrefs(Long uriid, Group group, Database db) {
    List<URI> toIndex = new ArrayList<>();
    // For each URI
    try {
      URI uri = DatabaseQuery.getURIById(db, uriid);
      if (uri != null) {
        Date changed = new Date();

        // The cross-references are looked up in the edit group that GroupRule picks for this URI,
        // with a null fragment.
        List<XLink> xrefs = DatabaseQuery.getXRefsForwardURIGroupFragment(
            db, uri, GroupRule.getEditGroup(db, group, uri), null);
        for (XLink xl : xrefs) {
          xl.setStatus("Documentation-Old");
          xl.setStatusChangedDate(changed);
          // Update the target last modified date
          URI target = new XRef(xl).getTargetURI();
          // A cross-reference without a target URI is still marked old, but nothing extra is
          // indexed for it.
          if (target != null) {
            target.setLastModified(changed);
            toIndex.add(target);
          }
        }
        // Update the source last modified date
        uri.setLastModified(changed);
        toIndex.add(uri);
        this.currentProgress++;
      }
    } catch (DatabaseException ex) {
      // A failure on one URI is only a warning, so currentProgress stays behind totalUris.
      updateStatus(ProcessStage.Status.WARNING, "Failed to load forward xrefs URI "+uriid);
    }
    return toIndex;
  }

  @Override
  public void error(String message) {
    // Records the message for run() before the usual ERROR status is written.
    this.lastError = message;
    super.updateStatus(ProcessStage.Status.ERROR, message);
  }

  public static UnresolveXRefsThread newInstance(String username, Group group) {
    return new UnresolveXRefsThread(username, group);
  }

}
