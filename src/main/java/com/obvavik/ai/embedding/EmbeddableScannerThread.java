/*
 * Walks help articles and/or project groups, passes each batch of found document references to the
 * shared EmbeddingScheduler, and commits the surrounding transaction after each batch so that work
 * already queued is kept if a later step fails. process opens one database connection and one
 * transaction, runs processHelp first when it is enabled, then runs processProject, which calls
 * processGroup for each eligible group. Each step returns false to stop the run once cancellation
 * is seen. The include flags and group prefixes must be set before process runs; with neither flag
 * set, the run just begins and commits a transaction.
 */
package com.obvavik.ai.embedding;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.queue.EmbeddingScheduler;
import com.obvavik.ai.util.Groups;
import com.obvavik.ai.util.Strings;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread used to scan for embeddable objects.
 *
 * @see HelpScanner
 * @see GroupPSMLScanner
 */
public final class EmbeddableScannerThread extends ProcessThread {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddableScannerThread.class);

  /**
   * Both flags default to false, so a caller must enable at least one of them for any scanning to
   * happen.
   */
  private boolean includeHelp = false;
  private boolean includeProjects = false;

  /**
   * List of project prefixes to scan for embeddings.
   */
  private List<String> groups = new ArrayList<>();

  /**
   * newServerInstance passes a null group for a server-wide run.
   */
  private EmbeddableScannerThread(String username, String name, @Nullable Group group) {
    super(username, name, group);
  }

  public static EmbeddableScannerThread newGroupInstance(String username, Group group) {
    return new EmbeddableScannerThread(username, "Create embeddings for \"" + group.getName() + "\"", group);
  }

  public static EmbeddableScannerThread newServerInstance(String username) {
    return new EmbeddableScannerThread(username, "Create embeddings for server", null);
  }

  /**
   * Replaces any earlier list; if the resulting list is empty, process scans every group through
   * the empty prefix.
   */
  public void setGroups(String prefix) {
    this.groups = Strings.asList(prefix);
  }

  /**
   * The list is stored as given, so later changes made by the caller are seen by process.
   */
  public void setGroups(List<String> groups) {
    this.groups = groups;
  }

  public void setIncludeHelp(boolean includeHelp) {
    this.includeHelp = includeHelp;
  }

  public void setIncludeProjects(boolean includeProjects) {
    this.includeProjects = includeProjects;
  }

  @Override
  public void process() {
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open database connection", ex);
      // This path returns before the try block, so neither complete nor fail is called.
      return;
    }

    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      var scheduler = EmbeddingScheduler.getInstance();

      if (this.includeHelp) {
        // A false result means the run was cancelled; the return still passes through finally,
        // which aborts the transaction and closes the database.
        if (!processHelp(scheduler, tr)) return;
      }

      // process the projects?
      if (this.includeProjects) {
        if (!this.groups.isEmpty()) {
          // Prefixes that the configured projects do not include are dropped before narrowing, so
          // an unlisted prefix yields no groups at all.
          List<String> allowed = Groups.highest(filterAllowed(this.groups));
          // Retrieve all groups for the specified prefixes...
          // Filter list so that we don't have filters unnecessarily
          // e.g. given [a, a/b, a/c/d, x/y/z], we can retrieve all groups for the prefixes
          // [a, x/y/z]
          for (String group : allowed) {
            // This local name hides the groups field and holds only the groups matching the
            // current prefix.
            Collection<Group> groups = DatabaseQuery.getGroupsByPrefix(db, group);
            if (!processProject(groups, tr, db)) return;
          }
        } else {
          // get all groups that add access to content
          Collection<Group> groups = DatabaseQuery.getGroupsByPrefix(db, "");
          if (!processProject(groups, tr, db)) return;
        }
      }

      // Commit at the end
      tr.commit();

    } catch (StartTransactionException ex) {
      // begin itself failed, so there is nothing to abort here.
      fail("Failed to open transaction: " + ex.getMessage());
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to connect to the database", ex);
      fail("Failed to connect to the database: " + ex.getMessage());
      tr.abort();
    } catch (Exception ex) {
      LOGGER.error("Failed to create embeddings for server", ex);
      fail("Failed to create embeddings for server: " + ex.getMessage());
      tr.abort();
    } finally {
      // A cancelled run aborts whatever was opened by the last commitAndStart.
      if (this.wasCancelled()) tr.abort();
      db.close();
      this.complete("Finished adding objects to the embedding queue");
    }
  }

  private boolean processHelp(EmbeddingScheduler scheduler, Transaction tr)
      throws EmbeddingException, StartTransactionException, CommitTransactionException {
    updateStatus(ProcessStage.Status.INPROGRESS, "Scanning documents to embedded in help");
    // scan the help files and add objects to the process queue
    var scanner = new HelpScanner();
    List<HelpArticleReference> refs = scanner.scan();
    scheduler.enqueueScanned(refs);
    updateStatus(ProcessStage.Status.INPROGRESS, "Found " + refs.size() + " documents to embed in help");
    // Commits the queued help work and opens a fresh transaction, so the project scanning that
    // follows is committed separately.
    tr.commitAndStart();
    return !wasCancelled();
  }

  private boolean processProject(Collection<Group> groups, Transaction tr, Database db) throws DatabaseException, EmbeddingException {
    this.updateStatus(ProcessStage.Status.INPROGRESS, "Found " + groups.size() + " groups to index");
    for (Group group : groups) {
      // Ineligible groups are skipped without a commit or a cancellation check.
      if (EmbeddingEligibility.isEmbeddable(group)) {
        if (!processGroup(group, tr, db)) return false;
        tr.commitAndStart();
        if (this.wasCancelled()) return false;
      }
    }
    return true;
  }

  private boolean processGroup(Group group, Transaction tr, Database db) throws DatabaseException, EmbeddingException {
    this.updateStatus(ProcessStage.Status.INPROGRESS, "Scanning documents to embedded in group " + group.getName());
    var scanner = new GroupPSMLScanner(db, group);
    List<PSMLDocumentReference> documents = scanner.scan();

    // Cancellation is checked after the scan but before enqueueing, so a cancelled group queues
    // nothing.
    if (this.wasCancelled()) {
      tr.abort();
      this.complete("Could not scan documents in group "+ group.getName());
      return false;
    }
    this.updateStatus(ProcessStage.Status.INPROGRESS, "Found " + documents.size() + " documents to embed in group " + group.getName());
    EmbeddingScheduler scheduler = EmbeddingScheduler.getInstance();
    scheduler.enqueueScanned(documents);
    // Commit after processing a group (making sure to start another one)
    tr.commitAndStart();
    return true;
  }

  /**
   * Keeps input order and duplicates; if no prefix matches, the list is empty and no groups are
   * scanned.
   */
  private static List<String> filterAllowed(List<String> groups) {
    var config = AIConfig.getInstance().getProjects();
    List<String> prefixes = new ArrayList<>();
    for (String pref : groups) {
      if (config.includes(pref)) {
        prefixes.add(pref);
      }
    }
    return prefixes;
  }
}
