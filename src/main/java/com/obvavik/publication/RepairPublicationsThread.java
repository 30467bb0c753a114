package com.obvavik.publication;

import com.obvavik.base.publication.NumberedTOC;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.search.GroupIndexingThread;
import com.obvavik.search.utils.IndexingThreadBase;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.psml.toc.PublicationTree;

/**
 * A thread that calculates the TOC for all the publications.
 *
 * <p>Most publications may already have been computed but for different reasons, this is
 * not necesarily the case and this target allows regeneration of all the publications.
 *
 */
public final class RepairPublicationsThread extends ProcessThread {

  /**
   * total number of publications to repair
   */
  private long total = 0;

  /**
   * number of publications processed so far
   */
  private int current = 0;

  /**
   * Default constructor
   * @param username The username of the user initiating this task.
   * @param group    The System or the group.
   */
  private RepairPublicationsThread(String username, Group group) {
    // A null group labels the thread as server-wide; process() then sees a group id of -1 and
    // repairs every publication.
    super(username, "Repairing publications for "+(group == null?"server":"group "+group.getName()), group);
  }

  /**
   * Regenerate the TOC for all publications.
   */
  @Override
  public void process() {
    Database db;
    try {
      // When the database cannot open, the thread is failed and completed immediately so the
      // process manager does not wait for it.
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      fail("Failed to open database: "+ex.getMessage());
      complete("");
      return;
    }
    Transaction tr = new Transaction(db);
    try {

      tr.begin();

      updateStatus(ProcessStage.Status.INPROGRESS, "Computing publications number");
      // Get the publications applying to the group
      Long groupid = getGroupID();
      Group group = null;
      List<Publication> publications;
      // A group id of -1 selects all publications on the server; any other id loads that group's
      // publications, including non-root ones.
      if (groupid.longValue() == -1L)
        publications = DatabaseQuery.getAllPublications(db);
      else {
        group = DatabaseQuery.getGroupById(db, groupid);
        // Get all publication for that group, not only root ones
        publications = DatabaseQuery.getPublicationsByGroups(db, Collections.singleton(group.getName()), true, 1, -1);
      }

      this.total = publications.size();
      updateStatus(ProcessStage.Status.INPROGRESS, "Found "+this.total+" publications to repair");

      // Get the TOC for all the publications
      PublicationManager manager = PublicationManager.singleton();

      // Regenerate TOC for each publication
      Set<Group> pub_groups = new HashSet<>();
      // Each publication is handled under its own cache lock and committed separately, so a cancel
      // or failure keeps the work already done.
      for (final Publication pub : publications) {

        // Tell user what we are doing
        updateStatus(ProcessStage.Status.INPROGRESS, "Repairing publication "+pub.getId()+" ("+(this.current+ 1)+" of "+this.total+")");

        // Get the lock to avoid conflicts
        manager.lockPublicationCache(pub);
        try {

          // Get XLink and rootURI
          XLink xlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
          URI root_uri = DatabaseQuery.getURIById(db, pub.getRootURIId());

          // Remove publication from all related locators
          Collection<Locator> locators = DatabaseQuery.getLocatorsForPublication(db, xlink);
          // Related locators are detached from the publication before the TOC is rebuilt.
          for (Locator locator : locators) {
            locator.removePublications(xlink);
          }

          // Clear current TOC
          manager.clearCachedTOC(pub);

          // Skip archive
          if (root_uri.getPath().contains("/archive/")) {

            // Archive xlink
            XLinkRule.archiveXLink(xlink);

            // One more done
            current++;
            // Archived publications only have their xlink archived; they are counted as done but
            // get no new TOC and add no groups to re-index.
            continue;
          }

          // Collect all groups that have publications applying to them
          pub_groups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, root_uri.getId()));

          // Create the PublicationTree for that publication
          Group pgroup = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
          PublicationConfig pubconfig = manager.getPublicationConfig(pgroup, pub.getType());
          PublicationTree pubtree = manager.createPublicationTree(db, pub, pgroup, pubconfig, new HashMap<String, Collection<XLink>>());

          // Stop here if cancelled
          if (wasCancelled()) {
            // A cancel aborts only the uncommitted work for this publication; the finally blocks
            // still release the lock, close the database and complete the thread.
            tr.abort();
            return;
          }
          // The TOC is built from the tree just created and cached at once, so readers never see
          // the cleared cache for long.
          NumberedTOC toc = new NumberedTOC(pubtree, new FragmentNumbering(), pub.getDefaultGroupId(), pub.getType(), true, new Date(), false);

          // Cache it right away
          manager.putCachedTOC(pub, toc);

          // Update cache for this publication
          tr.commitAndStart();

        } finally {
          // Make sure we always release the lock
          manager.unlockPublicationCache(pub);
        }

        // One more done
        this.current++;
      }

      // Now start re-indexing the groups
      if (group != null) {
        // Re-indexing runs only for group repairs, not server-wide ones, and skips admin and
        // public groups; each group is indexed in its own thread.
        for (Group grp : pub_groups) {
          if (!GroupRule.isAdminGroup(grp.getName()) && !GroupRule.isPublicGroup(grp.getName())) {
            updateStatus(ProcessStage.Status.INPROGRESS, "Starting re-indexing group "+grp.getName()+" (in another process thread)");
            GroupIndexingThread thread = GroupIndexingThread.newInstance(getUsername(), "Indexing group after repair publications "+grp.getName(), grp);
            thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.DOCUMENT);
            thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.COMMENT);
            ProcessManager.getInstance().start(thread);
          }
        }
      }

      // Commit before cleaning
      tr.commit();

    } catch (StartTransactionException e) {
      // Both failure paths abort the open transaction; completion is still reported from the
      // finally block with the count reached.
      fail("Failed to start transaction");
      tr.abort();
    } catch (DatabaseException e) {
      fail("Failed to communicate with database: "+e.getMessage());
      tr.abort();
    } finally {
      // Runs after success, cancel or failure, so the database is always closed and the thread
      // always completes.
      db.close();
      db = null;
      complete(this.current+" publications repaired.");
    }
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    // total is a long and current an int; they are read from other threads while the repair runs,
    // with no synchronization.
    out.field("total", this.total);
    out.field("current", this.current);
    out.endObject();
  }

  /**
   * The thread is only created here; the caller must pass it to the ProcessManager to start it.
   */
  public static RepairPublicationsThread newInstance(String username, Group group) {
    return new RepairPublicationsThread(username, group);
  }

}
