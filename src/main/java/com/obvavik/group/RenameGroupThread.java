/*
 * Renames, archives or unarchives a group or project as a background process thread, keeping the
 * database records and the folders on disk in step inside one transaction. process() first scans
 * the URIs under the group's default group URI path and notes outside URIs that cross-reference
 * them. It then renames the group record, moves the document folder and template folder, rewrites
 * stored paths and, when allgroups is set, renames child groups. Every folder moved on disk goes
 * into a map so that revert can move it back if a later step fails or the thread is cancelled.
 * After the commit it writes change records and calls reindex. total and current drive the
 * progress that writeThreadElements prints.
 */
package com.obvavik.group;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.Thumbnails;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessStage.Status;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Flags;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.URIs;
import com.obvavik.search.GroupIndexingThread;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSRequester;
import com.obvavik.search.utils.IndexingThreadBase.INDEXTYPE;
import com.obvavik.uri.URILocker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.obvavik.flint.indexing.IndexBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a {@link ProcessThread} that renames a group or project related folders
 */
public final class RenameGroupThread extends ProcessThread {

  /**
   * Logger
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(RenameGroupThread.class);
  /**
   * Selects the flag change and side effects: ARCHIVE adds the 'd' flag, deletes thumbnails and
   * removes the group's search index. UNARCHIVE removes 'd'. Only RENAME recomputes the owner
   * directory of every renamed group.
   */
  public static enum RenameType {
    RENAME,
    ARCHIVE,
    UNARCHIVE;
  }
  /**
   * The new group name
   */
  private final String newGroupName;
  /**
   * The kind of rename (rename, archive or unarchive)
   */
  private final RenameType type;
  /**
   * True if we want to reindex after the rename
   */
  private final boolean reindex;
  /**
   * true if we want to unarchive all groups for a project
   */
  private final boolean allgroups;

  /**
   * Progress total, where -1 means there is nothing to report. The scan sets it to twice the URI
   * count, since the scan and the move each advance current once per URI, then adds the number of
   * outside xrefs. For 500 URIs and 20 xrefs it becomes 1020. It is reset to -1 after the moves.
   */
  private int total = -1;

  private int current = -1;

  /**
   * allgroups is true, so a project's child groups are renamed along with it.
   */
  public static RenameGroupThread rename(String username, Group gp, String newname, boolean reindex) {
    return new RenameGroupThread(username, gp, newname, RenameType.RENAME, reindex, true);
  }

  /**
   * Archiving never starts a re-index; reindex only drops the group from the search index.
   */
  public static RenameGroupThread archive(String username, Group gp, String newname) {
    return new RenameGroupThread(username, gp, newname, RenameType.ARCHIVE, false, true);
  }

  /**
   * Only one leading "archive-" is removed, so "archive-proj-docs" becomes "proj-docs". A name
   * without the prefix stays unchanged, and process then fails because a group with that name
   * already exists.
   */
  public static RenameGroupThread unarchive(String username, Group gp, boolean reindex, boolean allgroups) {
    return new RenameGroupThread(username, gp, gp.getName().replaceFirst("^archive-", ""), RenameType.UNARCHIVE, reindex, allgroups);
  }


  /**
   * Creates a new rename group thread
   */
  private RenameGroupThread(String username, Group group, String newname, RenameType t, boolean reindex, boolean allgroups) {
    // The group passed here is what getGroupID and getGroup return later in process.
    super(username, "Renaming group " + group.getName() + " to " + newname, group);
    this.newGroupName = newname;
    this.type = t;
    this.reindex = reindex;
    this.allgroups = allgroups;
  }

  @Override
  public void process() {
    Database db;
    try {
      db = Database.open();
    } catch (DatabaseException e) {
      fail("Failed to open database: "+e.getMessage());
      complete("Fail");
      return;
    }
    // Canonical path of the document folder locked in URILocker; the finally block unlocks it when
    // non-null.
    String movingFolder = null;
    // Stays null until the commit succeeds, unless a step sets it to "fail". The catch blocks
    // revert folder moves only while it is null or "fail". Cancelled runs return with it null.
    String successMessage = null;
    Transaction tr = new Transaction(db);
    // Maps each folder's new location to its old one, for revert.
    Map<File, File> moved = new HashMap<File, File>();
    try {
      tr.begin();
      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      if (group == null) {
        fail("Missing group");
        successMessage = "fail";
        tr.abort();
        return;
      }
      // The target name must be free for any group or project.
      if (DatabaseQuery.getGroupByName(db, this.newGroupName) != null) {
        fail("There is already a group/project with this name");
        successMessage = "fail";
        tr.abort();
        return;
      }
      final boolean isProject = GroupRule.isProject(group);
      // Worked out from the names, not from type: "archive-a" to "a" counts as unarchiving.
      final boolean unarchiving = group.getName().startsWith("archive-") && !this.newGroupName.startsWith("archive-");
      final String existingName = group.getName();

      GroupURI defGuri = GroupURIRule.getDefaultGroupURI(group);
      Collection<Group> children = Collections.emptyList();
      if (isProject) {
        // Every group whose name extends the project's with a dash, e.g. "proj-docs" and
        // "proj-x-y" for "proj".
        children = DatabaseQuery.getGroupsByNameStartsWith(db, existingName+"-");
        // A project without a default group URI gets one, copying the first child's scheme, host
        // and port. Its path is the site prefix plus the name with dashes turned into slashes plus
        // "/%", e.g. prefix/proj/sub/% for "proj-sub".
        if (defGuri == null && !children.isEmpty()) {
          GroupURI dadguri = GroupURIRule.getDefaultGroupURI(children.iterator().next());
          if (dadguri != null) {
            defGuri = GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, Collections.<GroupURI>emptyList(), group,
                                                                    group.getGroupURIsCol(), dadguri.getScheme(),
                                                                    dadguri.getHost().getName(), dadguri.getPort(),
                                                                    GlobalSettings.getSitePrefix()+"/"+(group.getName().replace('-', '/'))+"/%",
                                                                    false, false);
          } else {
            RenameGroupThread.LOGGER.error("Group {} does not have a default Group URI", group.getName());
          }
        }
      }
      final String defGuriPath = defGuri == null? null : defGuri.getPath();

      List<Long> uriidsToMove = new ArrayList<Long>();
      Set<Long> uriidsToUpdate = new HashSet<Long>();
      // A project renamed without its groups skips the scan, so the move and xref lists stay
      // empty.
      if (defGuri != null && (!isProject || this.allgroups) ) {
        // The trailing slash makes the prefix match whole path segments only, so "/a/b/" does not
        // match "/a/bc". The URI path is lowercased before the comparison.
        String defpathTruncated = GroupURIs.truncatePath(defGuriPath)+"/";
        String host = defGuri.getHost().getName();

        Collection<URI> uris = DatabaseQuery.getURIsBySchemeHostPortSubpathCol(db, defGuri.getScheme(), host,
                                                                               defGuri.getPort(), defpathTruncated);
        updateStatus(Status.INPROGRESS, "Checking " + uris.size() + " folders/documents before moving");

        uriidsToMove = new ArrayList<Long>(uris.size());
        // Each URI is counted once here and once again when it is moved.
        total = uris.size() * 2;
        current = 0;
        for (URI uri : uris) {
          String path = uri.getPath();
          if (path != null && path.toLowerCase().startsWith(defpathTruncated)) {
            if (unarchiving) {
              // if there's a document ID, check if another URI on the same host already uses that document ID
              if (uri.getDocID() != null) {
                URI otherOne = DatabaseQuery.getUriByHostDocumentID(db, host, uri.getDocID());
                if (otherOne != null) {
                  throw new Exception("Cannot move URI "+uri.getId()+" because URI "+otherOne.getId()+
                                      " already has the document ID "+uri.getDocID());
                }
              }
              // check if publications with the same ID already exist on this host
              List<Publication> publications = DatabaseQuery.getPublicationsByRootURIGroups(db, uri.getId(), Collections.singletonList(this.getGroup()), false);
              if (publications != null && !publications.isEmpty()) {
                for (Publication publication : publications) {
                  Publication otherOne = DatabaseQuery.getPublicationByPublicationIDHost(db, publication.getId(), uri.getHost());
                  if (otherOne != null) {
                    throw new Exception("Cannot move URI "+uri.getId()+" because URI "+otherOne.getRootURIId()+
                                        " already has the publication "+otherOne.getId());
                  }
                }
              }
            }
            uriidsToMove.add(uri.getId());
            // check URIs xrefing this URI from another group (they'll have to be updated)
            Collection<URI> xuris =  DatabaseQuery.getURIsByURIXRefsAllGroups(db, uri, false);
            for (URI xuri : xuris) {
              String xpath = xuri.getPath();
              if (xpath != null && !xpath.toLowerCase().startsWith(defpathTruncated)) {
                uriidsToUpdate.add(xuri.getId());
              }
            }
          }
          this.current++;
          // Commits and restarts the transaction after every 1000 URIs checked.
          if ((this.current % 1000) == 0) {
            tr.commitAndStart();
          }
          // Nothing has been moved on disk yet, so cancelling only aborts.
          if (this.wasCancelled()) {
            tr.abort();
            return;
          }
        }
        tr.commitAndStart();
        this.total += uriidsToUpdate.size();
      }


      // rename object in the database
      if (this.type == RenameType.ARCHIVE) {
        // 'd' is the flag that ARCHIVE adds and UNARCHIVE removes.
        group.setFlags(Flags.add(group.getFlags(), 'd'));
      } else if (this.type == RenameType.UNARCHIVE) {
        group.setFlags(Flags.remove(group.getFlags(), 'd'));
      }
      group.setName(this.newGroupName);
      // This runs after setName, so a project owns its own new name, and a group gets the parent
      // project name derived from its new name. An unarchived project with no owner directory is
      // given its own name.
      if (this.type == RenameType.RENAME )group.setOwnerDirectory(GroupRule.isProject(group)? this.newGroupName : GroupRule.getParentProjectName(this.newGroupName));
      else if (this.type == RenameType.UNARCHIVE && isProject && group.getOwnerDirectory() == null) {
        group.setOwnerDirectory(group.getName());
      }
      // any private group will be renamed as well
      String visibility = group.getControlGroupName();
      // A non-public control group is renamed to follow the group.
      if (!GroupRule.isPublicGroup(visibility)) {
        group.setControlGroupName(this.newGroupName);
      }
      updateStatus(Status.INPROGRESS, "DB Object has been renamed");

      // A project moved without its groups only rewrites its own group URI paths in memory. No
      // folder or URI moves here.
      if (isProject && !this.allgroups) {
        // only the group URIs of this project are updated
        if (defGuri != null) {
          // E.g. "proj-docs" gives site prefix + "/proj/docs/". A path equal to old prefix +
          // "docs/%" becomes new prefix + "docs/%". This comparison is case-sensitive, unlike the
          // URI scan.
          String newpathTruncated = GlobalSettings.getSitePrefix() + "/" + this.newGroupName.replace('-', '/')+"/";
          String defpathTruncated = GroupURIs.truncatePath(defGuriPath)+"/";
          Collection<GroupURI> guris = group.getGroupURIsCol();
          updateStatus(Status.INPROGRESS, "Found " + guris.size()+" group folder"+(guris.size() == 1? "" : "s")+" to move");
          for (GroupURI guri : guris) {
            String path = guri.getPath();
            if (path != null && path.startsWith(defpathTruncated)) {
              guri.setPath(newpathTruncated + path.substring(defpathTruncated.length()));
            }
          }
        }

        if (!children.isEmpty()) {
          // assemble archived relationship if necessary
          GroupRule.createArchivedProject(existingName, group, db);
        }

      } else {

        // Move the group's document folder
        File existingDocFolder = new File(Settings.getDocumentPath(), existingName.replace('-', '/'));
        File newDocFolder = new File(Settings.getDocumentPath(), this.newGroupName.replace('-', '/'));
        movingFolder = existingDocFolder.getCanonicalPath();
        String threadid = URILocker.getLocker(movingFolder);
        // Another thread holds the lock, so the run fails before anything moves. movingFolder is
        // cleared so the finally block does not release that thread's lock.
        if (threadid != null) {
          // something already using the folder
          fail("There are documents/folders currently being moved/shared");
          movingFolder = null;
          successMessage = "fail";
          tr.abort();
          return;
        }

        // A missing document folder is not an error; only the database records change.
        if (existingDocFolder.exists()) {
          URILocker.lock(movingFolder, this.getThreadID());
          if (!newDocFolder.getParentFile().exists() && !newDocFolder.getParentFile().mkdirs()) {
            throw new IOException("Failed creating folder "+newDocFolder.getParentFile().getCanonicalPath());
          }
          // renameTo signals failure by returning false. The IOException that follows makes the
          // catch block revert earlier moves.
          if (!existingDocFolder.renameTo(newDocFolder)) {
            throw new IOException("Failed moving "+existingDocFolder.getCanonicalPath()+" to "+newDocFolder.getCanonicalPath());
          }
          // Recorded only after the rename succeeds, so revert undoes only moves that happened.
          moved.put(newDocFolder, existingDocFolder);
          updateStatus(Status.INPROGRESS, "Folder has been renamed");
        }

        // we update the group_uri record
        if (defGuri != null) {
          String newpathTruncated = GlobalSettings.getSitePrefix() + "/" + this.newGroupName.replace('-', '/')+"/";
          String defpathTruncated = GroupURIs.truncatePath(defGuriPath)+"/";
          // Group URIs of any group under the old prefix are rewritten, not just this group's.
          Collection<GroupURI> guris = DatabaseQuery.getGroupURIsBySchemeHostPortSubpathCol(db, defGuri.getScheme(),
                                                                                            defGuri.getHost().getName(), defGuri.getPort(),
                                                                                            defpathTruncated);
          updateStatus(Status.INPROGRESS, "Found " + guris.size()+" group folder"+(guris.size() == 1? "" : "s")+" to move");
          for (GroupURI guri : guris) {
            String path = guri.getPath();
            if (path != null && path.startsWith(defpathTruncated)) {
              guri.setPath(newpathTruncated + path.substring(defpathTruncated.length()));
            }
          }

          // The folder's own URI has the prefix without its trailing slash. It fails the
          // startsWith checks above, so it is renamed here.
          URI defUri = DatabaseQuery.getURIBySchemeHostPortPath(db, defGuri.getScheme(), defGuri.getHost().getName(),
                                                                defGuri.getPort(), defpathTruncated.substring(0, defpathTruncated.length()-1));
          if (defUri != null) {
            defUri.setPath(newpathTruncated.substring(0, newpathTruncated.length()-1));
          }
          updateStatus(Status.INPROGRESS, "Moving " + uriidsToMove.size()+" folders/documents");

          String host = defGuri.getHost().getName();
          Date modified = new Date();
          // Each URI is re-read and re-checked. URIs moved elsewhere since the scan are skipped
          // and do not advance current.
          for (Long uriid : uriidsToMove) {
            URI uri = DatabaseQuery.getURIById(db, uriid);
            // check again in case document has been moved during the thread creation
            String path = uri.getPath();
            if (path != null && path.toLowerCase().startsWith(defpathTruncated)) {
              uri.setPath(newpathTruncated + path.substring(defpathTruncated.length()));
              uri.setLastModified(modified);
              if (this.type == RenameType.ARCHIVE) {
                Thumbnails.deleteThumbnails(uri.getId(), uri.getType());
              }
              this.current++;
              // Cancelling here undoes the folder move as well as the transaction.
              if (this.wasCancelled()) {
                revert(moved);
                tr.abort();
                return;
              }
            }
          }
          updateStatus(Status.INPROGRESS, "Updating " + uriidsToUpdate.size()+" outside xrefs");
          for (Long xuriid : uriidsToUpdate) {
            URI xuri = DatabaseQuery.getURIById(db, xuriid);
            // Outside xrefs keep their paths; only the last-modified date changes.
            xuri.setLastModified(modified);
            this.current++;
            if (this.wasCancelled()) {
              revert(moved);
              tr.abort();
              return;
            }
          }
          // Resets progress so writeThreadElements stops reporting.
          this.total = -1;
          this.current = -1;
        }
      }

      // Maps each renamed child to its old name, for the change records after commit.
      Map<Group, String> renamed = new HashMap<Group, String>();
      List<Group> not_renamed = new ArrayList<Group>();
      if (isProject) {

        if (this.allgroups) {
          for (Group child : children) {
            // Keeps the child's suffix: "proj-docs" with new name "archive-proj" becomes
            // "archive-proj-docs".
            String newname = this.newGroupName + child.getName().substring(existingName.length());
            // A child whose new name is taken keeps its old name. It is left out of the change
            // records and re-indexing.
            if (DatabaseQuery.getGroupByName(db, newname) != null) {
              not_renamed.add(child);
              continue;
            }
            renamed.put(child, child.getName());
            child.setName(newname);
            if (this.type == RenameType.ARCHIVE) {
              child.setFlags(Flags.add(child.getFlags(), 'd'));
            } else if (this.type == RenameType.UNARCHIVE) {
              child.setFlags(Flags.remove(child.getFlags(), 'd'));
            }
            if (this.type == RenameType.RENAME) {
              child.setOwnerDirectory(GroupRule.isProject(child)? newname : GroupRule.getParentProjectName(newname));
            }
            // any private group will be renamed as well
            visibility = child.getControlGroupName();
            if (!GroupRule.isPublicGroup(visibility)) {
              child.setControlGroupName(newname);
            }
          }
          // Re-add missing parents
          for (Group g : not_renamed) {
            // Children left behind under the old name get their parent projects recreated.
            GroupRule.ensureParentProjectsExist(g.getName(), g, db);
          }
          // The count includes children that were not renamed.
          updateStatus(Status.INPROGRESS, "Renamed " + children.size() + " groups/projects");
        }

        // rename templatekit's folder
        File webapp = new File(Settings.getContextPath());
        // Only projects have a template folder renamed; the move is recorded for revert.
        Template oldKit = new Template(existingName);
        Template newKit = new Template(this.newGroupName);
        File oldtemplate = TemplateFiles.getTemplateDirectory(oldKit, webapp);
        if (oldtemplate != null && oldtemplate.exists()) {
          // Folder for template exists
          File newtemplate = TemplateFiles.getTemplateDirectory(newKit, webapp);
          if (!newtemplate.getParentFile().exists() && !newtemplate.getParentFile().mkdirs()) {
            throw new IOException("Failed creating template folder "+newtemplate.getParentFile().getCanonicalPath());
          }
          if (!oldtemplate.renameTo(newtemplate)) {
            throw new IOException("Failed moving "+oldtemplate.getCanonicalPath()+" to "+newtemplate.getCanonicalPath());
          }
          moved.put(newtemplate, oldtemplate);
        }
        updateStatus(Status.INPROGRESS, "Moved template folder");
      }

      UserDetailsManager user_manager = new UserDetailsManager();
      user_manager.removeAll();
      updateStatus(Status.INPROGRESS, "Committing changes");
      // From here successMessage is set, so a later failure in change records or reindex no longer
      // moves folders back.
      tr.commit();

      successMessage = "Successfully renamed group " + existingName + " to " + this.newGroupName;

      // UNARCHIVE and RENAME both produce rename records. For a project only the renamed children
      // are passed to reindex, not the project itself.
      if (isProject) {
        if (this.type == RenameType.ARCHIVE) {
          ChangesManager.getInstance().archiveProject(db, group, existingName);
          for (Group gp : renamed.keySet()) {
            if (GroupRule.isProject(gp))
              ChangesManager.getInstance().archiveProject(db, gp, renamed.get(gp));
            else
              ChangesManager.getInstance().archiveGroup(db, gp, renamed.get(gp));
            this.reindex(gp, db);
          }
        } else {
          ChangesManager.getInstance().renameProject(db, group, existingName);
          for (Group gp : renamed.keySet()) {
            if (GroupRule.isProject(gp))
              ChangesManager.getInstance().renameProject(db, gp, renamed.get(gp));
            else
              ChangesManager.getInstance().renameGroup(db, gp, renamed.get(gp));
            this.reindex(gp, db);
          }
        }
      } else {
        if (this.type == RenameType.ARCHIVE) {
          ChangesManager.getInstance().archiveGroup(db, group, existingName);
        } else {
          ChangesManager.getInstance().renameGroup(db, group, existingName);
        }
        this.reindex(group, db);
      }

    } catch (IOException ex) {
      LOGGER.error("Failed to move folder", ex);
      revert(moved);
      fail("Failed to move folder: "+ex.getMessage());
      successMessage = "fail";
      tr.abort();
      return;

    } catch (DatabaseException e) {
      // Folders are reverted only if the commit was not reached.
      if (successMessage == null || "fail".equals(successMessage)) {
        revert(moved);
      }
      fail("Failed to query database: "+e.getMessage());
      successMessage = "fail";
      tr.abort();
      return;

    } catch (Throwable e) {
      LOGGER.error("Failed error", e);
      if (successMessage == null || "fail".equals(successMessage)) {
        revert(moved);
      }
      fail("Failed error: "+e.getMessage());
      successMessage = "fail";
      tr.abort();
      return;

    } finally {
      // Always closes the database, releases the folder lock if held, and completes the thread
      // with successMessage.
      db.close();
      db = null;
      if (movingFolder != null)
        URILocker.unlock(movingFolder);
      complete(successMessage);
    }
  }

  /**
   * Moves each recorded folder back, new to old. A failure is logged and reported as a warning,
   * and the loop continues with the others. HashMap iteration order is unspecified.
   */
  private void revert(Map<File, File> moved) {
    for (Entry<File, File> m : moved.entrySet()) {
      File newone = m.getKey();
      File oldone = m.getValue();
      if (!newone.renameTo(oldone)) {
        LOGGER.error("Failed to move folder {} to {}",newone.getAbsolutePath(), oldone.getAbsoluteFile());
        updateStatus(Status.WARNING, "Failed to move a folder back");
      }
    }
  }

  /**
   * Queues URL indexing for the group's URIs that can be indexed as URLs. Then ARCHIVE removes the
   * group's search index, while other types start a separate GroupIndexingThread for documents and
   * comments when reindex is set.
   */
  private void reindex(Group group, Database db) throws QueryFailedException {
    String request = "Renaming group "+group.getName();
    if (this.type == RenameType.ARCHIVE)request = "Archiving group "+group.getName();

    // The batch label joins id, name and request, e.g. "12/proj/Renaming group proj".
    IndexBatch batch = new IndexBatch(group.getId()+"/"+group.getName()+"/"+request);
    PSRequester requester = new PSRequester(request);
    Collection<Long> urlids = DatabaseQuery.getExternalURIsUsedOrCommentsInGroupByType(db, group.getId(), null);

    IndexMaster master = IndexMaster.getInstance();
    Collection<Long> indexids = new ArrayList<Long>();
    for (Long urlid : urlids) {
      URI uri = DatabaseQuery.getURIById(db, urlid);
      if (uri != null) {
        if (URIs.canBeIndexedAsURL(uri))
          indexids.add(urlid);
      }
    }

    // The batch total is fixed and marked computed before any URL is queued.
    batch.increaseTotal(indexids.size());
    batch.setComputed();
    for (Long id : indexids) {
    	master.indexURL(id, false, batch, requester);
    }

    // Delete from search index
    if (this.type == RenameType.ARCHIVE) {
      master.removeIndex(group.getId());
    } else if (reindex) {
      updateStatus(Status.INPROGRESS, "Starting group re-indexing (in another process thread)");
      GroupIndexingThread thread = GroupIndexingThread.newInstance(this.getUsername(), "Indexing group after unarchive for "+group.getName(), group);
      thread.addTypeToindex(INDEXTYPE.DOCUMENT);
      thread.addTypeToindex(INDEXTYPE.COMMENT);
      ProcessManager.getInstance().start(thread);
    }
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    // Progress is printed only while total is positive, i.e. during the scan and move phases.
    if (this.total > 0) {
      out.startObject("progress");
      out.field("total", this.total);
      out.field("current", this.current);
      out.endObject();
    }
  }

}
