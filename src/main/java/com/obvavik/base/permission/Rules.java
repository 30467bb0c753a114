package com.obvavik.base.permission;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;

import java.util.Collection;
import java.util.Objects;

/**
 * The rules shared by the checks, from the member's roles (see {@link UserDetails}) and the
 * settings of the groups.
 *
 * <p>The rules of groups and members themselves (projects, archived groups, who sees a group, who
 * contributes or manages) are those of {@link GroupRule} and {@link MemberRule}. Administrators
 * may do everything.
 */
final class Rules {

  private Rules() {
  }

  static String roles(Permissions p, String group) {
    // Null when there are no details, no group name, or no roles for the group. isMember reads
    // null as not a member.
    return p.getUserDetails() == null || group == null ? null : p.getUserDetails().getFlags(group);
  }

  static boolean hasRole(Permissions p, Group g, char... any) {
    // The roles string holds one char per role; any one of the given chars is enough.
    String roles = g == null ? null : roles(p, g.getName());
    if (roles == null) return false;
    for (char r : any) {
      if (roles.indexOf(r) >= 0) return true;
    }
    return false;
  }

  static boolean isMember(Permissions p, Group g) {
    return g != null && roles(p, g.getName()) != null;
  }

  static boolean isContributor(Permissions p, Group g) {
    return g != null && p.getUserDetails() != null && MemberRule.isContributorForGroup(p.getUserDetails(), g.getName());
  }

  static String project(Group g) {
    // A project is its own project; a group maps to its parent project.
    return GroupRule.isProject(g) ? g.getName() : GroupRule.getParentProjectName(g.getName());
  }

  static boolean isProjectManager(Permissions p, Group g) {
    return g != null && p.getUserDetails() != null && MemberRule.isProjectManager(project(g), p.getUserDetails().flags());
  }

  /** Whether the member has a role in any group. */
  static boolean hasAnyRole(Permissions p, char... any) {
    if (p.getUserDetails() == null) return false;
    // A role in any group counts; used where no group is given.
    for (String roles : p.getUserDetails().flags().values()) {
      for (char r : any) {
        if (roles.indexOf(r) >= 0) return true;
      }
    }
    return false;
  }

  static boolean canView(Permissions p, Group g) {
    return g != null && GroupRule.userHasAccess(g, p.getUserDetails());
  }

  static boolean canEdit(Permissions p, Group g) {
    // Administrators, the group's own managers, and the managers of its project pass.
    return g != null && (p.isAdministrator() || hasRole(p, g, UserDetails.MANAGER) || isProjectManager(p, g));
  }

  /** Whether the member may edit documents in the group; recorded in the permissions. */
  static boolean canContribute(Permissions p, Group g) {
    // An archived group refuses its contributors but not the administrators.
    boolean ok = g != null && (p.isAdministrator() || (isContributor(p, g) && !GroupRule.isArchived(g)));
    // Side effect: the result is recorded in the permissions on every call, a refusal included.
    p.setAddEditXLinks(ok);
    return ok;
  }

  static Collection<Group> groupsOf(Database db, URI uri) throws DatabaseException {
    // Each call queries the database. A document in no group gives no access through groups.
    return DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
  }

  static boolean holds(Database db, Group g, URI uri) throws DatabaseException {
    for (Group group : groupsOf(db, uri)) {
      // Compared by id, so a different Group object for the same group still matches.
      if (Objects.equals(group.getId(), g.getId())) return true;
    }
    return false;
  }

  /** An external URL is seen by members logged in; a document through a group holding it. */
  static boolean canViewURI(Database db, Permissions p, Group g, URI uri) throws DatabaseException {
    // With no document, seeing the group is enough.
    if (uri == null) return canView(p, g);
    // With a group, an external URL needs only that the group be seen; a document must also be
    // held by the group.
    if (g != null) return canView(p, g) && (uri.getExternal() || holds(db, g, uri));
    // With no group, an external URL is seen by any member who is logged in.
    if (uri.getExternal()) return p.isLoggedIn();
    // Administrators pass before the groups are queried.
    if (p.isAdministrator()) return true;
    for (Group group : groupsOf(db, uri)) {
      if (canView(p, group)) return true;
    }
    return false;
  }

  /** An external URL is edited by who may edit all URLs; a document by contributors of a group holding it. */
  static boolean canEditURI(Database db, Permissions p, Group g, URI uri) throws DatabaseException {
    // With no document, contributing to the group is enough.
    if (uri == null) return canContribute(p, g);
    if (g != null) return canContribute(p, g) && (uri.getExternal() || holds(db, g, uri));
    // An external URL with no group follows canEditAllURLs, not the roles in groups.
    if (uri.getExternal()) return canEditAllURLs(p);
    // Each canContribute call overwrites the xlink flag. On a pass the flag ends true; on a
    // refusal it ends false.
    for (Group group : groupsOf(db, uri)) {
      if (canContribute(p, group)) return true;
    }
    return false;
  }

  /** Administrators and the managers of a group may edit all external URLs. */
  static boolean canEditAllURLs(Permissions p) {
    // A manager role in any one group is enough.
    return p.isAdministrator() || (p.getUserDetails() != null && MemberRule.isManager(p.getUserDetails().flags()));
  }

  /** Whether an address (such as "https://host:8080/ps/acme/a.psml") is in a folder of the group. */
  static boolean inFolders(Group g, String url) {
    java.net.URI u;
    try {
      u = new java.net.URI(url);
    } catch (java.net.URISyntaxException ex) {
      return false;
    }
    // Addresses with no scheme, host or path, such as relative ones, never match.
    if (u.getScheme() == null || u.getHost() == null || u.getRawPath() == null) return false;
    int port = u.getPort() >= 0 ? u.getPort() : "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
    // A group with no folders matches nothing.
    for (GroupURI folder : g.getGroupURIsCol()) {
      String path = GroupURIs.truncatePath(folder.getPath());
      // Scheme and host are compared ignoring case, the path exactly. A folder path "/ps/acme"
      // matches "/ps/acme" and "/ps/acme/a.psml" but not "/ps/acmex".
      if (u.getScheme().equalsIgnoreCase(folder.getScheme()) && folder.getHost() != null
          && u.getHost().equalsIgnoreCase(folder.getHost().getName())
          && folder.getPort() != null && folder.getPort() == port
          && (u.getRawPath().equals(path) || u.getRawPath().startsWith(path + "/"))) return true;
    }
    return false;
  }

  static boolean isAuthor(Permissions p, XLink xl) {
    // Nobody is never the author, and an xlink without a member has no author.
    return p.getMemberId() != null && xl.getMember() != null && p.getMemberId().equals(xl.getMember().getId());
  }

}
