package com.obvavik.search;

import com.obvavik.base.thread.ProcessStage;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.utils.IndexingThreadBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;

/**
 * Indexes a group again: for each type asked, removes the objects of that type from its index,
 * then indexes those of the group (its documents and the external URLs its comments and xrefs
 * point to; its accepted comments and tasks not archived).
 */
public final class GroupIndexingThread extends IndexingThreadBase {

  private GroupIndexingThread(String username, String name, Group group) {
    super(username, name, group);
  }

  /**
   * @param username The username of the member who asked, <code>null</code> for the system.
   * @param name     What the indexing is for.
   * @param group    The group.
   * @return A thread to start once given the types to index.
   */
  public static GroupIndexingThread newInstance(String username, String name, Group group) {
    return new GroupIndexingThread(username, name, group);
  }

  @Override
  public void process() {
    IndexMaster master = IndexMaster.getInstance();
    try (Database db = Database.open()) {
      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      // A group without an index is completed without opening or changing any index.
      if (!master.isIndexable(db, group)) {
        complete("The group is not indexed");
        return;
      }
      // The set holds each URI once, in order, even when it sits in a folder and is also an
      // external URL used by comments.
      Set<Long> uris = new LinkedHashSet<>();
      List<XLink> comments = new ArrayList<>();
      if (getTypes().contains(INDEXTYPE.DOCUMENT)) {
        for (GroupURI folder : group.getGroupURIsCol()) uris.addAll(DatabaseQuery.getURIsByGroupURIIgnoreArchiveCol(db, folder, null, true));
        uris.addAll(DatabaseQuery.getExternalURIsUsedOrCommentsInGroupByType(db, group.getId(), null));
      }
      if (getTypes().contains(INDEXTYPE.COMMENT)) comments.addAll(DatabaseQuery.getCommentsByGroupIdDateAfter(db, group.getId(), new Date(0)));
      // The total is fixed before indexing starts. Skipped URIs still advance current, so current
      // reaches total on a full run.
      this.total = uris.size() + comments.size();
      updateStatus(ProcessStage.Status.INPROGRESS, "Indexing " + this.total + " objects of group " + group.getName());
      Index index = master.getIndex(group);
      // Removal comes only after the objects are listed, so a failing query above leaves the index
      // untouched.
      if (getTypes().contains(INDEXTYPE.DOCUMENT)) master.removeTypes(index, "document", "url");
      if (getTypes().contains(INDEXTYPE.COMMENT)) master.removeTypes(index, "comment", "task");
      for (Long id : uris) {
        // Once cancelled, both loops stop and the comment loop adds nothing.
        if (wasCancelled()) break;
        URI uri = DatabaseQuery.getURIById(db, id);
        // A URI deleted or archived since it was listed is skipped but still counted.
        if (uri != null && !uri.isArchived()) master.index(index, uri);
        this.current++;
      }
      for (XLink xl : comments) {
        if (wasCancelled()) break;
        master.index(index, xl);
        this.current++;
      }
      // The commit runs even when cancelled. The index then holds the removals and only the
      // objects indexed before cancelling.
      index.commit(null);
      complete(wasCancelled() ? "Cancelled after indexing " + this.current + " objects" : "Indexed " + this.current + " objects");
    } catch (DatabaseException | IndexException ex) {
      fail("Unable to index the group: " + ex.getMessage());
    }
  }

}
