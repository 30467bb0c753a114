package com.obvavik.db.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.obvavik.db.Database;

/**
 * A discussion: the comments of a thread (its root and the root's replies) that a reader can
 * see, with the URI they are about and the reader's draft.
 *
 * <p>A reader sees the accepted comments that are not for moderators only, unless the discussion
 * is loaded for moderation; and only the comments in one of the reader's groups (a comment in no
 * group is seen by all). Drafts (status "Draft") are only seen by their author.
 */
public final class Discussion {

  /** The content roles of the xlinks that are part of a discussion. */
  private static final Set<String> ROLES = Set.of("Comment", "File Attachment", "Workflow");

  /** The status of a comment not yet posted. */
  private static final String DRAFT = "Draft";

  private final XLink root;
  private final Collection<String> groupNames;
  private boolean forModeration;
  /**
   * This starts empty, and each load method replaces the list rather than adding to it.
   */
  private List<XLink> comments = new ArrayList<>();
  private URI uri;
  private XLink draft;

  /**
   * @param root       the root of the thread
   * @param groupNames the names of the groups of the reader
   */
  public Discussion(XLink root, Collection<String> groupNames) {
    this.root = root;
    this.groupNames = groupNames;
  }

  /** @param moderation whether unaccepted and moderator-only comments are loaded too */
  public void setForModeration(boolean moderation) { this.forModeration = moderation; }

  /** @return whether the discussion is loaded for moderation */
  public boolean isForModeration() { return this.forModeration; }

  /** @return the root of the thread */
  public XLink getRoot() { return this.root; }

  /** @return the names of the groups of the reader */
  public Collection<String> getGroupNames() { return this.groupNames; }

  /** @return the comments loaded, oldest first */
  public List<XLink> getComments() { return this.comments; }

  /** @return the URI the discussion is about, once loaded */
  public URI getURI() { return this.uri; }

  /** @return the draft of the reader, once loaded, if any */
  public XLink getDraftComment() { return this.draft; }

  /**
   * Loads the comments that are not archived, the latest ones when there are too many.
   *
   * @param db  the database
   * @param max the maximum number of comments
   */
  public void loadAllComments(Database db, int max) {
    this.comments = last(visible(false), max);
  }

  /**
   * Loads the archived comments, the latest ones when there are too many.
   *
   * @param db  the database
   * @param max the maximum number of comments
   */
  public void loadArchiveComments(Database db, int max) {
    this.comments = last(visible(true), max);
  }

  /**
   * Loads only the first comment.
   *
   * @param db the database
   */
  public void loadFirstComment(Database db) {
    List<XLink> all = visible(false);
    // This is the oldest visible comment, since thread() sorts by date ascending.
    this.comments = all.isEmpty() ? new ArrayList<>() : new ArrayList<>(all.subList(0, 1));
  }

  /**
   * Loads only the last comment.
   *
   * @param db            the database
   * @param useThreadEnd  whether to take the thread end recorded on the root when the reader can see it
   */
  public void loadLastComment(Database db, boolean useThreadEnd) {
    XLink end = this.root.getThreadEnd();
    // The recorded thread end is used only when the reader may see it; otherwise the last visible
    // comment is taken.
    if (useThreadEnd && end != null && isVisible(end, false)) {
      this.comments = new ArrayList<>(List.of(end));
    } else {
      this.comments = last(visible(false), 1);
    }
  }

  /**
   * Loads the URI the discussion is about.
   *
   * @param db  the database
   * @param uri the URI if already known, otherwise <code>null</code> to find it from the locators of the root
   */
  public void loadUri(Database db, URI uri) {
    this.uri = uri;
    if (uri != null) return;
    // The first locator linked as the source of the thread (role null or xref-source), else any
    LocatorForXLink found = null;
    for (LocatorForXLink lfx : this.root.getLocatorsForXLinkCol()) {
      // The first locator is taken, and then any later one whose role is null or starts with
      // "xref-source" replaces it. For example, with roles "a", null and "b", the second locator
      // is kept.
      if (found == null || lfx.getRole() == null || lfx.getRole().startsWith("xref-source")) found = lfx;
    }
    // The uri stays null when the root has no locator, or when the chosen one has no locator.
    if (found != null && found.getLocator() != null) this.uri = found.getLocator().getURI();
  }

  /**
   * Loads the latest draft of a member in this thread.
   *
   * @param db     the database
   * @param member the member, may be <code>null</code> (no draft)
   */
  public void loadDraftComment(Database db, Member member) {
    this.draft = null;
    if (member == null) return;
    for (XLink x : thread()) {
      // The member must already have an id. Among drafts with the same date, the one earlier in
      // thread order is kept.
      if (DRAFT.equals(x.getStatus()) && x.getMember() != null && member.getId().equals(x.getMember().getId())
          && (this.draft == null || date(x).after(date(this.draft)))) this.draft = x;
    }
  }

  private List<XLink> thread() {
    List<XLink> all = new ArrayList<>(this.root.getRepliesCol());
    // The root may or may not be among its own replies. It is added at the front only when absent,
    // so it never appears twice.
    if (!all.contains(this.root)) all.add(0, this.root);
    // Xlinks with any other content role, including a null role, are dropped.
    all.removeIf(x -> !ROLES.contains(x.getContentRole()));
    // The sort is by date, with a null date counting as the epoch, then by id, with a null id
    // last. For example, two comments with the same date and ids 7 and null give 7 first.
    all.sort(Comparator.comparing(Discussion::date).thenComparing(x -> x.getId() == null ? Long.MAX_VALUE : x.getId()));
    return all;
  }

  private List<XLink> visible(boolean archived) {
    List<XLink> all = thread();
    all.removeIf(x -> !isVisible(x, archived));
    return all;
  }

  private boolean isVisible(XLink x, boolean archived) {
    // Drafts are never counted as visible here, not even to their author, and the archived state
    // must match exactly.
    if (DRAFT.equals(x.getStatus()) || x.isArchived() != archived) return false;
    if (!this.forModeration && (!x.getAccepted() || x.getModeratorOnly())) return false;
    Collection<Group> groups = x.getGroupsCol();
    // A comment in no group, or a reader with null group names, is always visible. An empty
    // collection of names sees only comments in no group.
    if (groups.isEmpty() || this.groupNames == null) return true;
    for (Iterator<Group> i = groups.iterator(); i.hasNext();) {
      if (this.groupNames.contains(i.next().getName())) return true;
    }
    return false;
  }

  private static List<XLink> last(List<XLink> all, int max) {
    // A negative max means no limit, and max 0 gives an empty list. For example, 5 comments with
    // max 2 keep the last two, at indexes 3 and 4. When nothing is cut, the same list is returned,
    // not a copy.
    return max >= 0 && all.size() > max ? new ArrayList<>(all.subList(all.size() - max, all.size())) : all;
  }

  private static Date date(XLink x) {
    // Null dates count as the epoch, so undated comments sort before dated ones.
    return x.getDate() == null ? new Date(0) : x.getDate();
  }
}
