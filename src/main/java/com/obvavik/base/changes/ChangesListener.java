package com.obvavik.base.changes;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Collection;

/**
 * Receives the changes reported to the {@link ChangesManager} once registered with it.
 *
 * <p>Every callback does nothing by default, so a listener implements only the changes it needs.
 * A project is a group: the project callbacks hand on to the group callbacks by default.
 * The batch is <code>null</code> for a change reported outside a batch.
 */
public interface ChangesListener {

  /** A batch of changes starts. */
  default void startBatch(Database db, ChangesBatch batch) {}

  /** A batch of changes is complete. */
  default void completeBatch(Database db, ChangesBatch batch) {}

  /** A member was created. */
  default void createMember(Database db, ChangesBatch batch, Member member) {}

  /** A member was deleted (with the username and email it had, email may be <code>null</code>). */
  default void deleteMember(Database db, ChangesBatch batch, Long memberid, String username, String email) {}

  /** A member joined a group. */
  default void createMembership(Database db, ChangesBatch batch, MemberForGroup membership) {}

  /** A membership was modified. */
  default void modifyMembership(Database db, ChangesBatch batch, MemberForGroup membership) {}

  /** A membership (by its id) of the group was deleted. */
  default void deleteMembership(Database db, ChangesBatch batch, Long membershipid, Group group) {}

  /** A group was created. */
  default void createGroup(Database db, ChangesBatch batch, Group group) {}

  /** A group's settings were modified. */
  default void modifyGroup(Database db, ChangesBatch batch, Group group) {}

  /** A group's properties were modified. */
  default void modifyGroupProperties(Database db, ChangesBatch batch, Group group) {}

  /** A group was renamed from its original name. */
  default void renameGroup(Database db, ChangesBatch batch, Group group, String originalName) {}

  /** A group was archived (renamed from its original name). */
  default void archiveGroup(Database db, ChangesBatch batch, Group group, String originalName) {}

  /** A group was deleted. */
  default void deleteGroup(Database db, ChangesBatch batch, Long groupid, String originalName) {}

  /** A project was created. */
  default void createProject(Database db, ChangesBatch batch, Group project) {
    // A listener that overrides only createGroup still sees each project created, since a project
    // is a group. Overriding createProject ends this for projects, and the group callback is then
    // not called for them unless the override calls it.
    createGroup(db, batch, project);
  }

  /** A project's settings were modified. */
  default void modifyProject(Database db, ChangesBatch batch, Group project) {
    // By default a project's settings change reaches modifyGroup, so a listener that tracks groups
    // needs no project-specific code.
    modifyGroup(db, batch, project);
  }

  /** A project was renamed from its original name. */
  default void renameProject(Database db, ChangesBatch batch, Group project, String originalName) {
    // By default this reaches renameGroup with the same original name.
    renameGroup(db, batch, project, originalName);
  }

  /** A project was archived (renamed from its original name). */
  default void archiveProject(Database db, ChangesBatch batch, Group project, String originalName) {
    // By default this reaches archiveGroup. Archiving passes the original name because the project
    // is renamed as it is archived.
    archiveGroup(db, batch, project, originalName);
  }

  /** A project was deleted. */
  default void deleteProject(Database db, ChangesBatch batch, Long projectid, String originalName) {
    // By default this reaches deleteGroup. Only the id and original name are left once the project
    // is deleted.
    deleteGroup(db, batch, projectid, originalName);
  }

  /** A URI was created in the groups. */
  default void createURI(Database db, ChangesBatch batch, URI uri, Collection<Group> groups) {}

  /** A URI in the groups was modified. */
  default void modifyURI(Database db, ChangesBatch batch, URI uri, Collection<Group> groups) {}

  /** A URI was archived (removed from the groups). */
  default void archiveURI(Database db, ChangesBatch batch, URI uri, Collection<Group> groups) {}

  /** A document (URI id, document id or <code>null</code>, path) in the groups was deleted. */
  default void deleteDocument(Database db, ChangesBatch batch, Long uriid, String docid, String path, Collection<Group> groups) {}

  /** A comment was created in the groups. */
  default void createComment(Database db, ChangesBatch batch, XLink comment, Collection<Group> groups) {}

  /** A comment in the groups was modified. */
  default void modifyComment(Database db, ChangesBatch batch, XLink comment, Collection<Group> groups) {}

  /** A comment in the groups was unarchived. */
  default void unarchiveComment(Database db, ChangesBatch batch, XLink comment, Collection<Group> groups) {}

  /** A comment (by its id) in the groups was deleted. */
  default void deleteComment(Database db, ChangesBatch batch, Long xlinkid, Collection<Group> groups) {}

  /** A workflow was created in the groups. */
  default void createWorkflow(Database db, ChangesBatch batch, XLink workflow, Collection<Group> groups) {}

  /** A task (by the id of its thread's root comment) in the groups was updated. */
  default void taskUpdated(Database db, ChangesBatch batch, Long xlinkid, Collection<Group> groups) {}

}
