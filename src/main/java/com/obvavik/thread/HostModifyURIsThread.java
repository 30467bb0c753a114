/*
 * Rewrites, in one transaction, the scheme and/or port of every group URI and URI of a host, then
 * records each changed URI in a changes batch once that transaction is committed. Callers set the
 * new scheme or port through the setters before process runs; with neither set the run fails at
 * once. total and current stay at -1 until the URIs are loaded, and writeThreadElements reports
 * them as progress while the loop advances current.
 */
package com.obvavik.thread;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * Changes the scheme and/or port of all the URIs and group folders of a host.
 */
public final class HostModifyURIsThread extends ProcessThread {

  private final String host;

  /**
   * null means the current scheme is kept; setNewScheme turns an empty string into null as well.
   */
  private String scheme = null;

  /**
   * Boxed so that null can mean no port was given; once setNewPort is called, any int, 0 included,
   * becomes the new port.
   */
  private Integer port = null;

  /**
   * Both stay -1 until process has loaded the URIs of the host, and only URIs, not group folders,
   * count toward them.
   */
  private int total = -1, current = -1;

  /**
   * @param username The member making the change
   * @param host     The name of the host
   */
  public HostModifyURIsThread(String username, String host) {
    super(username, "Modify URIs of host " + host, null);
    this.host = host;
  }

  /** @param scheme The new scheme, <code>null</code> or empty to keep it */
  public void setNewScheme(String scheme) {
    this.scheme = scheme == null || scheme.isEmpty() ? null : scheme;
  }

  /** @param port The new port */
  public void setNewPort(int port) {
    this.port = port;
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.total);
    out.field("current", this.current);
    out.endObject();
  }

  @Override
  public void process() {
    if (this.scheme == null && this.port == null) {
      fail("No new scheme or port given");
      return;
    }
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      fail("Failed to open database");
      return;
    }
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      // The host is resolved inside the transaction; for an unknown host the still-empty
      // transaction is aborted before failing.
      Host h = HostRule.resolveHost(db, this.host);
      if (h == null) {
        tr.abort();
        fail("Unknown host " + this.host);
        return;
      }
      PersistenceManager pm = db.getPersistenceManager();
      Query<GroupURI> gq = pm.newQuery(GroupURI.class, "host == :h");
      gq.setNamedParameters(Map.of("h", h));
      // Group folders are rewritten without progress updates or cancel checks.
      for (GroupURI guri : gq.executeList()) {
        if (this.scheme != null) guri.setScheme(this.scheme);
        if (this.port != null) guri.setPort(this.port);
      }
      Query<URI> q = pm.newQuery(URI.class, "host == :h");
      q.setNamedParameters(Map.of("h", h));
      List<URI> uris = q.executeList();
      this.total = uris.size();
      this.current = 0;
      // One timestamp for the whole run, so every URI changed gets the same last-modified date.
      Date now = new Date();
      for (URI uri : uris) {
        // Checked before each URI; aborting rolls back the group folder and URI changes made so
        // far.
        if (wasCancelled()) {
          tr.abort();
          complete("Cancelled");
          return;
        }
        if (this.scheme != null) uri.setScheme(this.scheme);
        if (this.port != null) uri.setPort(this.port);
        uri.setLastModified(now);
        this.current++;
      }
      // The changes batch is recorded only after the commit, each URI with the groups it belongs
      // to.
      tr.commit();
      ChangesManager changes = ChangesManager.getInstance();
      ChangesBatch batch = new ChangesBatch("Modifying " + this.total + " URIs of host " + this.host);
      changes.startBatch(db, batch);
      for (URI uri : uris) changes.modifyURI(db, batch, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
      changes.completeBatch(db, batch);
      // With total 1 this reads "Modified 1 URI of host ...", with 3 "Modified 3 URIs of host
      // ...".
      complete("Modified " + this.total + " URI" + (this.total == 1 ? "" : "s") + " of host " + this.host);
    } catch (DatabaseException ex) {
      fail("Failed to modify URIs: " + ex.getMessage());
    } finally {
      // Reached on every path once the database is open, including the early returns for an
      // unknown host or a cancel.
      db.close();
    }
  }

}
