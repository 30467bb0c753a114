package com.obvavik.base.changes;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands on the changes made in the program (members, groups, URIs, comments...) to the registered
 * {@link ChangesListener}s, in the order they are reported.
 *
 * <p>Callers report changes once saved. Changes made together go in a {@link ChangesBatch} that the
 * caller starts and completes; a change reported without a batch reaches listeners with a
 * <code>null</code> batch.
 */
public final class ChangesManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ChangesManager.class);

  /**
   * This is created eagerly with the class. Its methods all use the static listener list, so every
   * caller shares the same listeners.
   */
  private static final ChangesManager INSTANCE = new ChangesManager();

  /** The registered listeners. */
  private static final CopyOnWriteArrayList<ChangesListener> LISTENERS = new CopyOnWriteArrayList<>();

  private ChangesManager() {
  }

  /**
   * @return The single instance of the manager
   */
  public static ChangesManager getInstance() {
    return INSTANCE;
  }

  /**
   * Registers a listener, once: registering it again changes nothing.
   *
   * @param listener The listener to receive the changes
   */
  public static void registerListener(ChangesListener listener) {
    // addIfAbsent compares with equals, so a listener whose equals matches one already registered
    // is not added a second time.
    LISTENERS.addIfAbsent(listener);
  }

  /**
   * @param listener The listener that no longer receives the changes
   */
  public static void deregisterListener(ChangesListener listener) {
    LISTENERS.remove(listener);
  }

  /** Hands on a change to each listener; a listener failing is logged and the others still get it. */
  private static void fire(Consumer<ChangesListener> call) {
    // The copy-on-write list iterates over a snapshot. A listener that registers or deregisters
    // while a change is handed on does not change who receives this change, and it cannot cause a
    // ConcurrentModificationException. Listeners are called in the order they were registered.
    for (ChangesListener listener : LISTENERS) {
      try {
        call.accept(listener);
      } catch (RuntimeException ex) {
        // Because the exception is the last argument, SLF4J logs it with its stack trace rather
        // than as a placeholder value.
        LOGGER.error("Listener {} failed on a change", listener, ex);
      }
    }
  }

  /** Starts a batch of changes. */
  public void startBatch(Database db, ChangesBatch batch) {
    LOGGER.debug("Starting batch of changes: {}", batch);
    fire(l -> l.startBatch(db, batch));
  }

  /** Completes a batch of changes. */
  public void completeBatch(Database db, ChangesBatch batch) {
    LOGGER.debug("Completed batch of changes: {}", batch);
    fire(l -> l.completeBatch(db, batch));
  }

  /** Reports a member created. */
  public void createMember(Database db, Member member) {
    // Members are always reported outside a batch, so listeners get a null batch here.
    fire(l -> l.createMember(db, null, member));
  }

  /** Reports a member deleted, with its username and email (may be <code>null</code>). */
  public void deleteMember(Database db, Long memberid, String username, String email) {
    fire(l -> l.deleteMember(db, null, memberid, username, email));
  }

  /** Reports a membership created. */
  public void createMembership(Database db, ChangesBatch batch, MemberForGroup membership) {
    fire(l -> l.createMembership(db, batch, membership));
  }

  /** Reports a membership modified. */
  public void modifyMembership(Database db, MemberForGroup membership) {
    fire(l -> l.modifyMembership(db, null, membership));
  }

  /** Reports a membership (by its id) of the group deleted. */
  public void deleteMembership(Database db, Long membershipid, Group group) {
    fire(l -> l.deleteMembership(db, null, membershipid, group));
  }

  /** Reports a group created. */
  public void createGroup(Database db, Group group) {
    // Without a batch, the change reaches listeners with a null batch.
    createGroup(db, null, group);
  }

  /** Reports a group created in a batch. */
  public void createGroup(Database db, ChangesBatch batch, Group group) {
    fire(l -> l.createGroup(db, batch, group));
  }

  /** Reports a project created in a batch. */
  public void createProject(Database db, ChangesBatch batch, Group project) {
    // Listeners get createProject, which by default hands on to createGroup. Reporting createGroup
    // as well for the same project would reach a default listener twice.
    fire(l -> l.createProject(db, batch, project));
  }

  /** Reports a group's settings modified. */
  public void modifyGroup(Database db, Group group) {
    fire(l -> l.modifyGroup(db, null, group));
  }

  /** Reports a project's settings modified. */
  public void modifyProject(Database db, Group project) {
    fire(l -> l.modifyProject(db, null, project));
  }

  /** Reports a group's properties modified. */
  public void modifyGroupProperties(Database db, Group group) {
    fire(l -> l.modifyGroupProperties(db, null, group));
  }

  /** Reports a group renamed from its original name. */
  public void renameGroup(Database db, Group group, String originalName) {
    fire(l -> l.renameGroup(db, null, group, originalName));
  }

  /** Reports a project renamed from its original name. */
  public void renameProject(Database db, Group project, String originalName) {
    fire(l -> l.renameProject(db, null, project, originalName));
  }

  /** Reports a group archived (renamed from its original name). */
  public void archiveGroup(Database db, Group group, String originalName) {
    fire(l -> l.archiveGroup(db, null, group, originalName));
  }

  /** Reports a project archived (renamed from its original name). */
  public void archiveProject(Database db, Group project, String originalName) {
    fire(l -> l.archiveProject(db, null, project, originalName));
  }

  /** Reports a group deleted. */
  public void deleteGroup(Database db, Long groupid, String name) {
    fire(l -> l.deleteGroup(db, null, groupid, name));
  }

  /** Reports a project deleted. */
  public void deleteProject(Database db, Long projectid, String name) {
    fire(l -> l.deleteProject(db, null, projectid, name));
  }

  /** Reports a URI created in the groups. */
  public void createURI(Database db, URI uri, Collection<Group> groups) {
    createURI(db, null, uri, groups);
  }

  /** Reports a URI created in the groups, in a batch. */
  public void createURI(Database db, ChangesBatch batch, URI uri, Collection<Group> groups) {
    fire(l -> l.createURI(db, batch, uri, groups));
  }

  /** Reports a URI of the group modified, in a batch. */
  public void modifyURI(Database db, ChangesBatch batch, URI uri, Group group) {
    // List.of fails on a null group and gives an unmodifiable list, so listeners must not change
    // the groups.
    modifyURI(db, batch, uri, List.of(group));
  }

  /** Reports a URI in the groups modified, in a batch. */
  public void modifyURI(Database db, ChangesBatch batch, URI uri, Collection<Group> groups) {
    fire(l -> l.modifyURI(db, batch, uri, groups));
  }

  /** Reports a URI archived (removed from the groups). */
  public void archiveURI(Database db, URI uri, Collection<Group> groups) {
    archiveURI(db, null, uri, groups);
  }

  /** Reports a URI archived (removed from the groups), in a batch. */
  public void archiveURI(Database db, ChangesBatch batch, URI uri, Collection<Group> groups) {
    fire(l -> l.archiveURI(db, batch, uri, groups));
  }

  /** Reports a comment created in the groups. */
  public void createComment(Database db, XLink comment, Collection<Group> groups) {
    fire(l -> l.createComment(db, null, comment, groups));
  }

  /** Reports a comment in the groups modified. */
  public void modifyComment(Database db, XLink comment, Collection<Group> groups) {
    modifyComment(db, null, comment, groups);
  }

  /** Reports a comment in the groups modified, in a batch. */
  public void modifyComment(Database db, ChangesBatch batch, XLink comment, Collection<Group> groups) {
    fire(l -> l.modifyComment(db, batch, comment, groups));
  }

  /** Reports a comment in the groups unarchived. */
  public void unarchiveComment(Database db, XLink comment, Collection<Group> groups) {
    fire(l -> l.unarchiveComment(db, null, comment, groups));
  }

  /** Reports a comment (by its id) in the groups deleted. */
  public void deleteComment(Database db, Long xlinkid, Collection<Group> groups) {
    fire(l -> l.deleteComment(db, null, xlinkid, groups));
  }

  /** Reports a workflow created in the groups, in a batch. */
  public void createWorkflow(Database db, ChangesBatch batch, XLink workflow, Collection<Group> groups) {
    fire(l -> l.createWorkflow(db, batch, workflow, groups));
  }

  /** Reports a task (its thread's root comment) in the groups updated. */
  public void taskUpdated(Database db, ChangesBatch batch, XLink task, Collection<Group> groups) {
    // Listeners receive only the id, so the task must not be null here.
    taskUpdated(db, batch, task.getId(), groups);
  }

  /** Reports a task (by the id of its thread's root comment) in the groups updated. */
  public void taskUpdated(Database db, ChangesBatch batch, Long xlinkid, Collection<Group> groups) {
    fire(l -> l.taskUpdated(db, batch, xlinkid, groups));
  }

}
