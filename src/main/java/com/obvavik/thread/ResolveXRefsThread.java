/*
 * Runs as a background process that walks every document under one group folder, optionally
 * narrowed to a subfolder, asks an XRefMediator to create cross-references from each document's
 * PSML content, and then reindexes the changed documents through one changes batch. process()
 * fills the total and current counters, and writeThreadElements reports them as progress.
 * setSubPath has to be called before the process runs for the folder filter to apply. Failures on
 * a single document become warnings; only a cancel or a database failure aborts the open
 * transaction.
 */
package com.obvavik.thread;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.psml.PSML;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A process to resolve Xrefs from all the documents in a group folder.
 *
 * @see XRefMediator
 */
public final class ResolveXRefsThread extends ProcessThread {

  /**
   * Total number of files to parse
   */
  private long total = 0;

  /**
   * Number of parsed files
   */
  private int current = 0;

  /**
   * The subfolder to resolve
   */
  private String subpath = null;

  /**
   * The group folder id
   */
  private final Long guriid;

  /**
   * Private so that instances come from newInstance; guid is the group folder id that process()
   * loads.
   */
  private ResolveXRefsThread(String username, Group group, Long guid) {
    super(username, "Resolving XRefs for group "+group.getName(), group);
    this.guriid = guid;
  }

  /**
   * A null path keeps the name set in the constructor and is passed unchanged to the document
   * query in process().
   */
  public void setSubPath(String path) {
    this.subpath = path;
    if (path != null)
      setName("Resolving XRefs in folder "+path);
  }

  @Override
  public void process() {
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      // The database never opened, so the process fails and completes with an empty message, and
      // the finally block below is never reached.
      fail("Failed to open database: "+ex.getMessage());
      complete("");
      return;
    }
    int xrefsCreated = 0;
    boolean withWarnings = false;
    // One transaction spans the whole run, but it is committed in steps by commitAndStart whenever
    // a document gains cross-references.
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      Member author = DatabaseQuery.getMemberByUsername(db, getUsername());
      GroupURI guri = DatabaseQuery.getGroupURIById(db, this.guriid);
      // A missing folder returns from inside the try, so the finally block still closes the
      // database and completes with "No cross-references were created".
      if (guri == null) {
        fail("Failed to load Group Folder with ID "+this.guriid);
        tr.abort();
        return;
      }
      // Get the list of documents
      updateStatus(ProcessStage.Status.INPROGRESS, "Computing documents number");
      // Only ids are loaded here; each URI is fetched inside the loop.
      Collection<Long> uris = DatabaseQuery.getURIsByGroupURIIgnoreArchiveCol(db, guri, this.subpath, true);
      // total is set before the loop so progress reads, for example, current 3 of total 10 while
      // the loop runs.
      this.total = uris.size();
      updateStatus(ProcessStage.Status.INPROGRESS, "Found "+this.total+" documents to parse");
      // Process each document
      Collection<Long> toindex = new ArrayList<Long>();
      // Taken once before any document is mediated, and later passed to PSML.indexTargetURIs for
      // every indexed document.
      Date before = new Date();
      boolean cancelled = false;
      for (Long uid : uris) {
        // Incremented before the document is processed, so documents that fail still count toward
        // current.
        this.current++;
        URI u = DatabaseQuery.getURIById(db, uid);

        // Resolve xrefs
        Date now = new Date();
        // A fresh mediator per document; the same now is later used as the document's last
        // modified date.
        XRefMediator mediator = new XRefMediator(group, u, author, now, db);
        mediator.setCreateEdit(true);
        // With this false the mediator keeps going past an error, and its errors are read back
        // from getErrors below.
        mediator.setFailOnFirstError(false);

        DocumentContentResolver resolver = new DocumentContentResolver(u.getId(), group.getName());
        resolver.setPSMLFormat(true);
        // Either exception becomes a warning and the loop goes on, still reading the count and
        // messages from this mediator.
        try {
          mediator.mediateNewDocument(resolver.getContent(db));
        } catch (XRefException ex) {
          withWarnings = true;
          updateStatus(ProcessStage.Status.WARNING, "Failed to load XRefs for "+u.getDecodedPath()+": "+ex.getMessage()+" (URIID "+u.getId()+")");
        }
        catch (URIException ex) {
          withWarnings = true;
          updateStatus(ProcessStage.Status.WARNING, "Failed to load content for "+u.getDecodedPath()+": "+ex.getMessage()+" (URIID "+u.getId()+")");
        }

        // Read even after an exception, so cross-references created before the failure are still
        // counted.
        int nb = mediator.getNbOfXrefsCreated();
        xrefsCreated += nb;

        // Only index if links were created
        if (nb > 0) {
          // Log
          updateStatus(ProcessStage.Status.INPROGRESS, "Created "+nb+" cross-references for document "+u.getDecodedPath()+" (URIID "+u.getId()+")");
          // Modify last modified date
          u.setLastModified(now);
          // Update search index
          toindex.add(uid);
          // Save progress
          tr.commitAndStart();
        }

        // Write warnings
        List<String> warnings = mediator.getWarnings();
        if (warnings != null && !warnings.isEmpty()) {
          withWarnings = true;
          for (String err : warnings) {
            updateStatus(ProcessStage.Status.WARNING, "Warning for "+u.getDecodedPath()+": "+err);
          }
        }

        // Write errors
        List<String> errors = mediator.getErrors();
        if (errors != null && !errors.isEmpty()) {
          withWarnings = true;
          for (String err : errors) {
            updateStatus(ProcessStage.Status.WARNING, "Error for "+u.getDecodedPath()+": "+err+" (URIID "+u.getId()+")");
          }
        }
        // Checked only after a document is fully handled, so that document may already have been
        // committed when the loop stops.
        if (wasCancelled()) {
          cancelled = true;
          break;
        }
      }
      if (cancelled) {
        // The abort discards only work since the last commitAndStart; documents that gained
        // cross-references were already committed and are not reindexed.
        tr.abort();
      } else {
        // Index for search
        ChangesManager changes = ChangesManager.getInstance();
        // A single batch collects the index changes for every document in toindex.
        ChangesBatch batch = new ChangesBatch("XRefs resolve for group "+group.getName());
        changes.startBatch(db, batch);
        for (Long uid : toindex) {
          // Reload the documents to refresh the in links
          Publications.updateURI(uid);
          changes.modifyURI(db, batch, DatabaseQuery.getURIById(db, uid), group);
          // Update links in PSML files
          PSML.indexTargetURIs(db, uid, before, batch);
        }
        changes.completeBatch(db, batch);
        // A cancel during indexing still aborts, although the batch was already completed.
        if (wasCancelled())
          tr.abort();
        else
          tr.commit();
      }
    } catch (StartTransactionException ex) {
      fail("Failed to start transaction");
      tr.abort();
    } catch (DatabaseException ex) {
      fail("Failed to communicate with database: "+ex.getMessage());
      tr.abort();
    } finally {
      // Runs on every path inside the try, so complete is called exactly once after the database
      // opens.
      db.close();
      db = null;
      String warnings = withWarnings ? " and there were some errors, see process logs for more details." : "";
      // For example, 2 created with warnings gives "2 cross-references were created and there were
      // some errors, see process logs for more details.".
      if (xrefsCreated == 0)
        complete("No cross-references were created"+warnings);
      else if (xrefsCreated == 1)
        complete("1 cross-reference was created"+warnings);
      else
        complete(xrefsCreated+" cross-references were created"+warnings);
    }

  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    // Reports the counters that process() updates, so a reader sees current catch up with total.
    out.startObject("progress");
    out.field("total", this.total);
    out.field("current", this.current);
    out.endObject();
  }

  public static ResolveXRefsThread newInstance(String username, Group group, Long groupfolderid) {
    return new ResolveXRefsThread(username, group, groupfolderid);
  }
}
