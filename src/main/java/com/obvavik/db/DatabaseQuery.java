package com.obvavik.db;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.jdo.Query;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.XLinks;

/**
 * The queries of ObvaVik on its database, in JDOQL (SQL where noted), values as parameters.
 *
 * <p>Each query takes the database first and throws a {@link QueryFailedException} when it fails.
 * List queries take a page (from 1) and a page size (-1 for all); those with a final
 * <code>plusOne</code> flag return one more row than the page size when more rows exist.
 */
public final class DatabaseQuery {

  /** Time in milliseconds above which a query is reported as slow. */
  public static final long profiling = 1000;

  /** The content roles of comments (including tasks and attachments). */
  private static final List<String> COMMENT_ROLES = List.of("Comment", "File Attachment", "Workflow");

  /** The content role of tasks. */
  private static final String WORKFLOW = "Workflow";

  /** The content role of member data. */
  private static final String MEMBER_DATA = "member-data";

  /** The status of drafts. */
  private static final String DRAFT = "Documentation-Draft";

  /** The status of comment drafts. */
  private static final String COMMENT_DRAFT = "Draft";

  /** The prefix of the locator role at the source end of an xref. */
  private static final String XREF_SOURCE = "xref-source";

  /** A group not archived: flag 'd' marks archived groups. */
  private static final String GROUP_ACTIVE = "(flags == null || flags.indexOf('d') < 0)";

  /** A URI not archived. */
  private static final String URI_ACTIVE = "(archived == null || archived == false)";

  /** An xlink not archived. */
  private static final String XLINK_ACTIVE = "(archived == null || archived == false)";

  /**
   * Static queries only; no instances.
   */
  private DatabaseQuery() {
  }

  // Running queries ----------------------------------------------------------------------------

  /**
   * A JDOQL query with its parameters, given as name then value.
   */
  private static <T> Query<T> query(Database db, Class<T> type, String filter, Object... params) {
    Query<T> q = db.getPersistenceManager().newQuery(type);
    if (filter != null) q.setFilter(filter);
    Map<String, Object> map = new HashMap<>();
    // Parameters come in name-then-value pairs, and each name must be a String. The \b stops 'p'
    // from matching ':pp'. Values for clauses left out of the filter, such as null ones, are
    // dropped.
    for (int i = 0; i < params.length; i += 2) {
      // Only the parameters the filter names are given
      if (filter != null && Pattern.compile(":" + params[i] + "\\b").matcher(filter).find()) map.put((String) params[i], params[i + 1]);
    }
    q.setNamedParameters(map);
    return q;
  }

  /**
   * Restricts a query to a page; one more row if <code>plusOne</code>.
   */
  private static <T> Query<T> page(Query<T> q, int page, int pagesize, boolean plusOne) {
    // A page size of 0 or less leaves the query unbounded: all rows.
    if (pagesize > 0) {
      // Pages count from 1, and 0 or less reads as 1. The long cast avoids int overflow. Example:
      // page 3 of size 50 gives rows 100 to 150 (151 with plusOne), end exclusive.
      long from = (long) (Math.max(page, 1) - 1) * pagesize;
      q.setRange(from, from + pagesize + (plusOne ? 1 : 0));
    }
    return q;
  }

  private static <T> List<T> list(Query<T> q) throws QueryFailedException {
    try {
      // Copied into an ArrayList so callers can change it, as removeIf does below.
      return new ArrayList<>(q.executeList());
    } catch (RuntimeException ex) {
      throw new QueryFailedException("Query failed: " + ex.getMessage(), ex);
    }
  }

  @SuppressWarnings("unchecked")
  private static <R> List<R> results(Query<?> q, String result) throws QueryFailedException {
    // The result clause decides what each element is. R is not checked, so a wrong R only fails
    // when an element is used.
    q.setResult(result);
    try {
      return new ArrayList<>((List<R>) q.executeResultList());
    } catch (RuntimeException ex) {
      throw new QueryFailedException("Query failed: " + ex.getMessage(), ex);
    }
  }

  private static <T> T first(Query<T> q) throws QueryFailedException {
    // Only one row is fetched. Without an ordering, any matching row may come back.
    q.setRange(0, 1);
    List<T> l = list(q);
    return l.isEmpty() ? null : l.get(0);
  }

  private static long count(Query<?> q) throws QueryFailedException {
    q.setResult("count(this)");
    try {
      // The count's numeric type depends on the store, so it is read through Number.
      return ((Number) q.executeResultUnique()).longValue();
    } catch (RuntimeException ex) {
      throw new QueryFailedException("Query failed: " + ex.getMessage(), ex);
    }
  }

  /** A page of a list already in memory. */
  private static <T> List<T> page(List<T> all, int page, int pagesize, boolean plusOne) {
    if (pagesize <= 0) return all;
    // Clamped to the list size, so a page past the end is empty rather than an error. Example: 23
    // items, page 3 of size 10 gives items 20 to 22.
    int from = (int) Math.min(all.size(), (long) (Math.max(page, 1) - 1) * pagesize);
    int to = (int) Math.min(all.size(), (long) from + pagesize + (plusOne ? 1 : 0));
    // A copy, not a view of the full list.
    return new ArrayList<>(all.subList(from, to));
  }

  /** The filter matching the host by name, through the "host" field. */
  private static final String AT = "scheme == :scheme && host.name == :host && port == :port";

  // SQL ----------------------------------------------------------------------------------------

  /**
   * Runs a SQL select through JDO and prints each row, values separated by commas.
   *
   * @param sql the SQL select
   * @param out where the rows go
   */
  public static void executeSQLQuery(Database db, String sql, PrintWriter out) throws QueryFailedException {
    Query<?> q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
    try {
      for (Object row : q.executeList()) {
        // A row of one column comes back as the value itself, not as an array, so it is wrapped.
        Object[] values = row instanceof Object[] a ? a : new Object[] {row};
        for (int i = 0; i < values.length; i++) {
          if (i > 0) out.print(",");
          // Values are printed unquoted; null prints as "null".
          out.print(values[i]);
        }
        out.println();
      }
    } catch (RuntimeException ex) {
      throw new QueryFailedException("Query failed: " + ex.getMessage(), ex);
    }
  }

  /** @return the version of the tables, from DATABASE_METADATA */
  public static String getTablesVersion(Database db) throws QueryFailedException {
    Query<?> q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "SELECT Version FROM DATABASE_METADATA");
    try {
      Object version = q.executeUnique();
      if (version == null) throw new QueryFailedException("No database version");
      return version.toString();
    } catch (RuntimeException ex) {
      throw new QueryFailedException("Query failed: " + ex.getMessage(), ex);
    }
  }

  // Members ------------------------------------------------------------------------------------

  /**
   * @param id the member id
   * @return the member, or <code>null</code>
   */
  public static Member getMemberById(Database db, Long id) throws QueryFailedException {
    // A null id returns null without running a query.
    return id == null ? null : first(query(db, Member.class, "id == :id", "id", id));
  }

  /**
   * @param username the username
   * @return the member, or <code>null</code>
   */
  public static Member getMemberByUsername(Database db, String username) throws QueryFailedException {
    return username == null ? null : first(query(db, Member.class, "username == :u", "u", username));
  }

  /**
   * @param email the email, in any case
   * @return the member, or <code>null</code>
   */
  public static Member getMemberByEmail(Database db, String email) throws QueryFailedException {
    if (email == null) return null;
    // Both sides are lowered, so the match ignores case.
    return first(query(db, Member.class, "email.toLowerCase() == :e", "e", email.toLowerCase()));
  }

  /** @return the number of members */
  public static long getNumberMembers(Database db) throws QueryFailedException {
    return count(query(db, Member.class, null));
  }

  /**
   * Members matching all the values given (empty or <code>null</code> ones are ignored): username and
   * email exactly (email in any case), first name and surname as prefixes; by username.
   *
   * @param username  the username
   * @param email     the email
   * @param firstname the start of the first name
   * @param surname   the start of the surname
   * @return the members
   */
  public static List<Member> getMembersByUsernameEmailNameList(Database db, int page, int pagesize, String username,
      String email, String firstname, String surname) throws QueryFailedException {
    List<String> filter = new ArrayList<>();
    List<Object> params = new ArrayList<>();
    if (!isEmpty(username)) { filter.add("username == :u"); params.addAll(List.of("u", username)); }
    if (!isEmpty(email)) { filter.add("email.toLowerCase() == :e"); params.addAll(List.of("e", email.toLowerCase())); }
    if (!isEmpty(firstname)) { filter.add("firstName.startsWith(:f)"); params.addAll(List.of("f", firstname)); }
    if (!isEmpty(surname)) { filter.add("surname.startsWith(:s)"); params.addAll(List.of("s", surname)); }
    // With no values given the filter is null and every member matches.
    Query<Member> q = query(db, Member.class, filter.isEmpty() ? null : String.join(" && ", filter), params.toArray());
    q.setOrdering("username ascending");
    return list(page(q, page, pagesize, false));
  }

  /**
   * @param groupId the group id
   * @return the members of the group itself, not those through subgroups
   */
  public static List<Member> getMembersByGroupIdNoSubgroups(Database db, Long groupId) throws QueryFailedException {
    // distinct gives each member once.
    return results(query(db, MemberForGroup.class, "group.id == :g", "g", groupId), "distinct member");
  }

  /**
   * @param groupId      the group id
   * @param notification the notification of the membership, for example "Daily"
   * @return the members of the group with that notification
   */
  public static List<Member> getMembersByGroupIdNotification(Database db, Long groupId, String notification)
      throws QueryFailedException {
    return results(query(db, MemberForGroup.class, "group.id == :g && notification == :n", "g", groupId,
        "n", notification), "distinct member");
  }

  // Memberships --------------------------------------------------------------------------------

  /**
   * @param id the membership id
   * @return the membership, or <code>null</code>
   */
  public static MemberForGroup getMemberForGroupById(Database db, Long id) throws QueryFailedException {
    return id == null ? null : first(query(db, MemberForGroup.class, "id == :id", "id", id));
  }

  /**
   * @param groupId  the group id
   * @param memberId the member id
   * @return the membership, or <code>null</code>
   */
  public static MemberForGroup getMemberForGroupByGroupIdMemberId(Database db, Long groupId, Long memberId)
      throws QueryFailedException {
    return first(query(db, MemberForGroup.class, "group.id == :g && member.id == :m", "g", groupId, "m", memberId));
  }

  /**
   * @param groupId the group id
   * @return the memberships of the group
   */
  public static List<MemberForGroup> getMemberForGroupsByGroupId(Database db, Long groupId) throws QueryFailedException {
    return list(query(db, MemberForGroup.class, "group.id == :g", "g", groupId));
  }

  /**
   * @param groupId  the group id
   * @return the memberships of the group, by surname, first name and username of the member
   */
  public static List<MemberForGroup> getMembersForGroupByGroupIdAlphaCol(Database db, int page, int pagesize, Long groupId)
      throws QueryFailedException {
    Query<MemberForGroup> q = query(db, MemberForGroup.class, "group.id == :g", "g", groupId);
    q.setOrdering("member.surname ascending, member.firstName ascending, member.username ascending");
    return list(page(q, page, pagesize, false));
  }

  /**
   * @param groupId the group id
   * @return the first membership of the group that is a moderator, or <code>null</code>
   */
  public static MemberForGroup getModeratorByGroupId(Database db, Long groupId) throws QueryFailedException {
    // A moderating membership has a non-null moderator. Ordering by id makes the choice the same
    // each time.
    Query<MemberForGroup> q = query(db, MemberForGroup.class, "group.id == :g && moderator != null", "g", groupId);
    q.setOrdering("id ascending");
    return first(q);
  }

  // Groups -------------------------------------------------------------------------------------

  /**
   * @param id the group id
   * @return the group, or <code>null</code>
   */
  public static Group getGroupById(Database db, Long id) throws QueryFailedException {
    return id == null ? null : first(query(db, Group.class, "id == :id", "id", id));
  }

  /**
   * @param name the group name
   * @return the group, or <code>null</code>
   */
  public static Group getGroupByName(Database db, String name) throws QueryFailedException {
    return name == null ? null : first(query(db, Group.class, "name == :n", "n", name));
  }

  /** @return the groups not archived, by name */
  public static List<Group> getAllNonArchivedGroupsCol(Database db) throws QueryFailedException {
    Query<Group> q = query(db, Group.class, GROUP_ACTIVE);
    q.setOrdering("name ascending");
    return list(q);
  }

  /** @return the projects (groups whose name has no '-'), by name */
  public static List<Group> getAllProjects(Database db) throws QueryFailedException {
    // A name without '-' is a project. Its groups carry its name, '-' and more, as
    // getGroupsByPrefix matches.
    Query<Group> q = query(db, Group.class, "name.indexOf('-') < 0");
    q.setOrdering("name ascending");
    return list(q);
  }

  /**
   * @param prefix the start of the names
   * @return the groups whose name starts with the prefix, by name
   */
  public static List<Group> getGroupsByNameStartsWith(Database db, String prefix) throws QueryFailedException {
    Query<Group> q = query(db, Group.class, "name.startsWith(:p)", "p", prefix);
    q.setOrdering("name ascending");
    return list(q);
  }

  /**
   * The groups giving access to content (with group folders), not archived, of a project or group
   * and those under it: the name is the prefix or starts with the prefix and '-'.
   *
   * @param prefix a group or project name, empty for all
   * @return the groups, by name
   */
  public static List<Group> getGroupsByPrefix(Database db, String prefix) throws QueryFailedException {
    String filter = GROUP_ACTIVE + " && !groupURIs.isEmpty()";
    // ':pp' is the prefix plus '-', so "ab" matches "ab" and "ab-x" but not "abc".
    Query<Group> q = isEmpty(prefix) ? query(db, Group.class, filter)
        : query(db, Group.class, filter + " && (name == :p || name.startsWith(:pp))", "p", prefix, "pp", prefix + "-");
    q.setOrdering("name ascending");
    return list(q);
  }

  /**
   * @param name     the name of the control group
   * @param archived whether to include archived groups
   * @return the groups that group controls, by name
   */
  public static List<Group> getGroupsByControlGroupNameCol(Database db, String name, boolean archived)
      throws QueryFailedException {
    Query<Group> q = query(db, Group.class, "controlGroupName == :n" + (archived ? "" : " && " + GROUP_ACTIVE), "n", name);
    q.setOrdering("name ascending");
    return list(q);
  }

  /**
   * The groups other than "admin" and "public" whose name starts with the name prefix or whose
   * title starts with the title prefix (in any case), as FindProjects shows them; by name.
   *
   * @param nameprefix  the start of the name, if any
   * @param titleprefix the start of the title, if any
   * @param archived    whether only archived groups (renamed "archive-...") are wanted
   * @return the groups
   */
  public static List<Group> getGroupsByNameTitleprefix(Database db, int page, int pagesize, String nameprefix,
      String titleprefix, boolean archived, boolean plusOne) throws QueryFailedException {
    String filter = "name != 'admin' && name != 'public'" + (archived ? " && name.startsWith('archive-')" : "");
    String byName = "name.startsWith(:n)";
    String byTitle = "title.toLowerCase().startsWith(:t)";
    // With both prefixes a group matches either one. With neither, only the name and archive rules
    // apply.
    if (nameprefix != null && titleprefix != null) filter += " && (" + byName + " || " + byTitle + ")";
    else if (nameprefix != null) filter += " && " + byName;
    else if (titleprefix != null) filter += " && " + byTitle;
    // Both prefixes are lowered. The name prefix is compared with the name as stored, while the
    // title is lowered in the query. Unused values are dropped by query().
    Query<Group> q = query(db, Group.class, filter, "n", lower(nameprefix), "t", lower(titleprefix));
    q.setOrdering("name ascending");
    return list(page(q, page, pagesize, plusOne));
  }

  /**
   * @param uriId the URI id
   * @return the groups whose group folders hold the URI
   */
  public static List<Group> getGroupsByURIIdCol(Database db, Long uriId) throws QueryFailedException {
    URI uri = getURIById(db, uriId);
    Set<Group> groups = new LinkedHashSet<>();
    if (uri != null) {
      for (GroupURI guri : groupURIsAt(db, uri.getScheme(), uri.getHost().getName(), uri.getPort())) {
        // A URI belongs to a group folder when its path is the folder or lies under it. The set
        // keeps each group once, in the order found.
        if (isUnder(uri.getPath(), GroupURIs.truncatePath(guri.getPath()))) groups.addAll(guri.getGroupsCol());
      }
    }
    return new ArrayList<>(groups);
  }

  /**
   * @param main  the id of the group
   * @param sub   the id of its subgroup
   * @return the link between them, or <code>null</code>
   */
  public static GroupForGroup getGroupForGroupByMainGroupSubGroup(Database db, Long main, Long sub)
      throws QueryFailedException {
    return first(query(db, GroupForGroup.class, "group.id == :g && memberGroup.id == :s", "g", main, "s", sub));
  }

  /**
   * @param sub the id of a group
   * @return the links to the groups it is a subgroup of
   */
  public static List<GroupForGroup> getGroupForGroupsBySubGroup(Database db, Long sub) throws QueryFailedException {
    Query<GroupForGroup> q = query(db, GroupForGroup.class, "memberGroup.id == :s", "s", sub);
    q.setOrdering("group.name ascending");
    return list(q);
  }

  // Hosts --------------------------------------------------------------------------------------

  /**
   * @param name the host name
   * @return the host, or <code>null</code>
   */
  public static Host getHostByName(Database db, String name) throws QueryFailedException {
    return name == null ? null : first(query(db, Host.class, "name == :n", "n", name));
  }

  /**
   * @param name the alias
   * @return the host alias, or <code>null</code>
   */
  public static HostAlias getHostAliasByName(Database db, String name) throws QueryFailedException {
    return name == null ? null : first(query(db, HostAlias.class, "name == :n", "n", name));
  }

  /**
   * @param external <code>true</code> for the external hosts, otherwise the hosts of this server
   * @return the hosts, by name
   */
  public static List<Host> getAllHostsAlpha(Database db, boolean external, int page, int pagesize, boolean plusOne)
      throws QueryFailedException {
    // A null external flag counts as a host of this server.
    Query<Host> q = query(db, Host.class, external ? "external == true" : "(external == null || external == false)");
    q.setOrdering("name ascending");
    return list(page(q, page, pagesize, plusOne));
  }

  /**
   * @param host the host
   * @return whether URIs, group folders or publications use the host
   */
  public static boolean isHostReferenced(Database db, Host host) throws QueryFailedException {
    // Short-circuits: each later count runs only while the earlier ones are zero.
    return count(query(db, URI.class, "host == :h", "h", host)) > 0
        || count(query(db, GroupURI.class, "host == :h", "h", host)) > 0
        || count(query(db, Publication.class, "host == :h", "h", host)) > 0;
  }

  // Group URIs ---------------------------------------------------------------------------------

  /**
   * @param id the group folder id
   * @return the group folder, or <code>null</code>
   */
  public static GroupURI getGroupURIById(Database db, Long id) throws QueryFailedException {
    return id == null ? null : first(query(db, GroupURI.class, "id == :id", "id", id));
  }

  /**
   * @param scheme the scheme
   * @param host   the host name
   * @param port   the port
   * @param path   the path (of a group folder, ending with "/*")
   * @return the group folder, or <code>null</code>
   */
  public static GroupURI getGroupURIBySchemeHostPortPath(Database db, String scheme, String host, Integer port, String path)
      throws QueryFailedException {
    return first(query(db, GroupURI.class, AT + " && path == :path", "scheme", scheme, "host", host, "port", port, "path", path));
  }

  /**
   * @param scheme  the scheme
   * @param host    the host name
   * @param port    the port
   * @param subpath the start of the paths
   * @return the group folders whose path starts with the subpath, by path
   */
  public static List<GroupURI> getGroupURIsBySchemeHostPortSubpathCol(Database db, String scheme, String host,
      Integer port, String subpath) throws QueryFailedException {
    Query<GroupURI> q = query(db, GroupURI.class, AT + " && path.startsWith(:p)", "scheme", scheme, "host", host,
        "port", port, "p", subpath);
    q.setOrdering("path ascending");
    return list(q);
  }

  /**
   * @param scheme the scheme
   * @param host   the host name
   * @param port   the port
   * @param path   the path of a folder
   * @param above  whether to include the group folders holding the folder
   * @param below  whether to include the group folders at or inside the folder
   * @return the group folders
   */
  public static List<GroupURI> getGroupURIsBySchemeHostPortSuperSubpathCol(Database db, String scheme, String host,
      Integer port, String path, boolean above, boolean below) throws QueryFailedException {
    List<GroupURI> found = new ArrayList<>();
    for (GroupURI guri : groupURIsAt(db, scheme, host, port)) {
      String folder = GroupURIs.truncatePath(guri.getPath());
      // above takes only folders strictly containing the path. below takes the folder equal to the
      // path and those inside it.
      if ((above && isUnder(path, folder) && !folder.equals(path)) || (below && isUnder(folder, path))) found.add(guri);
    }
    return found;
  }

  /** The group folders at a scheme, host and port. */
  private static List<GroupURI> groupURIsAt(Database db, String scheme, String host, Integer port)
      throws QueryFailedException {
    return list(query(db, GroupURI.class, AT, "scheme", scheme, "host", host, "port", port));
  }

  /** Whether a path is a folder or inside it. */
  private static boolean isUnder(String path, String folder) {
    // Testing the folder plus '/' keeps "/a/bc" out of folder "/a/b". A null path is never under a
    // folder.
    return path != null && (path.equals(folder) || path.startsWith(folder + "/"));
  }

  // URIs ---------------------------------------------------------------------------------------

  /**
   * @param id the URI id
   * @return the URI, or <code>null</code>
   */
  public static URI getURIById(Database db, Long id) throws QueryFailedException {
    return id == null ? null : first(query(db, URI.class, "id == :id", "id", id));
  }

  /**
   * @param scheme the scheme
   * @param host   the host name
   * @param port   the port
   * @param path   the path, URL-encoded
   * @return the URI, or <code>null</code>
   */
  public static URI getURIBySchemeHostPortPath(Database db, String scheme, String host, Integer port, String path)
      throws QueryFailedException {
    return first(query(db, URI.class, AT + " && path == :path", "scheme", scheme, "host", host, "port", port, "path", path));
  }

  /**
   * @param scheme the scheme
   * @param port   the port
   * @param path   the path, URL-encoded
   * @return the URI on any host of this server, or <code>null</code>
   */
  public static URI getURIBySchemePortPath(Database db, String scheme, int port, String path) throws QueryFailedException {
    // Several hosts of this server can hold the same path; the lowest id is returned.
    Query<URI> q = query(db, URI.class, "scheme == :scheme && port == :port && path == :path && (external == null || external == false)",
        "scheme", scheme, "port", Integer.valueOf(port), "path", path);
    q.setOrdering("id ascending");
    return first(q);
  }

  /**
   * @param scheme   the scheme
   * @param host     the host name
   * @param port     the port
   * @param pathLike the path, in SQL LIKE form ('%' for any text)
   * @param behavior the start of the behavior, for example "psml-default-"
   * @return the number of URIs matching
   */
  public static int getURICountBySchemeHostPortPathLike(Database db, String scheme, String host, Integer port,
      String pathLike, String behavior) throws QueryFailedException {
    // The order matters. '.' is escaped first, so the '.' made from '_' stays a wildcard. '%'
    // becomes ".*". Example: "a_%.psml" becomes "a..*\.psml". Other regex characters pass through
    // unescaped.
    String regex = pathLike.replace(".", "\\.").replace("%", ".*").replace("_", ".");
    return (int) count(query(db, URI.class, AT + " && path.matches(:p) && behavior.startsWith(:b)", "scheme", scheme,
        "host", host, "port", port, "p", regex, "b", behavior));
  }

  /**
   * @param docid   the document ID
   * @param host    the host name
   * @return the URI with that document ID on the host, not archived nor in an archive folder, or <code>null</code>
   */
  public static URI getUriByHostDocumentID(Database db, String host, String docid) throws QueryFailedException {
    // A path containing "/archive/" counts as archived even when the URI flag is not set.
    return first(query(db, URI.class, "host.name == :h && docID == :d && " + URI_ACTIVE
        + " && (path == null || path.indexOf('/archive/') < 0)", "h", host, "d", docid));
  }

  /**
   * @param scheme   the scheme
   * @param host     the host name
   * @param port     the port
   * @param subpath  the start of the paths, usually a folder path and '/'
   * @param archived whether to include archived URIs
   * @return the URIs under the subpath, by path
   */
  public static List<URI> getURIsBySchemeHostPortSubpath(Database db, String scheme, String host, Integer port,
      String subpath, boolean archived) throws QueryFailedException {
    Query<URI> q = query(db, URI.class, AT + " && path.startsWith(:p)" + (archived ? "" : " && " + URI_ACTIVE),
        "scheme", scheme, "host", host, "port", port, "p", subpath);
    q.setOrdering("path ascending");
    return list(q);
  }

  /**
   * @param scheme  the scheme
   * @param host    the host name
   * @param port    the port
   * @param subpath the start of the paths
   * @return the URIs under the subpath, archived ones included, by path
   */
  public static List<URI> getURIsBySchemeHostPortSubpathCol(Database db, String scheme, String host, Integer port,
      String subpath) throws QueryFailedException {
    return getURIsBySchemeHostPortSubpath(db, scheme, host, port, subpath, true);
  }

  /**
   * @param scheme       the scheme
   * @param host         the host name
   * @param port         the port
   * @param folder       the path of a folder
   * @param mediatype    the media type, if any
   * @param documenttype the PSML document type, if any
   * @return the URIs not archived inside the folder and its subfolders with that media type and document type
   */
  public static List<URI> getURIsBySchemeHostPortSubpathMediaDocumentType(Database db, String scheme, String host,
      Integer port, String folder, String mediatype, String documenttype) throws QueryFailedException {
    // The trailing '/' keeps a sibling such as "docs2" out of folder "docs".
    String sub = folder.endsWith("/") ? folder : folder + "/";
    return list(typed(db, AT + " && path.startsWith(:p) && " + URI_ACTIVE, mediatype, documenttype,
        "scheme", scheme, "host", host, "port", port, "p", sub));
  }

  /**
   * @param scheme       the scheme
   * @param host         the host name
   * @param port         the port
   * @param folder       the path of a folder
   * @param mediatype    the media type, if any
   * @param documenttype the PSML document type, if any
   * @param archived     whether to include archived URIs
   * @return the URIs directly in the folder with that media type and document type
   */
  public static List<URI> getURIsBySchemeHostPortDirectoryMediaDocumentType(Database db, String scheme, String host,
      Integer port, String folder, String mediatype, String documenttype, boolean archived) throws QueryFailedException {
    String sub = folder.endsWith("/") ? folder : folder + "/";
    List<URI> uris = list(typed(db, AT + " && path.startsWith(:p)" + (archived ? "" : " && " + URI_ACTIVE), mediatype,
        documenttype, "scheme", scheme, "host", host, "port", port, "p", sub));
    // Paths with a further '/' after the folder are dropped, leaving direct children only. Under
    // "/a/", "/a/b.psml" stays and "/a/c/d.psml" goes.
    uris.removeIf(u -> u.getPath().indexOf('/', sub.length()) >= 0);
    return uris;
  }

  /** URIs by path, with a media type and a document type (in the behavior) when given. */
  private static Query<URI> typed(Database db, String filter, String mediatype, String documenttype, Object... params) {
    List<Object> all = new ArrayList<>(Arrays.asList(params));
    if (!isEmpty(mediatype)) { filter += " && type == :mt"; all.addAll(List.of("mt", mediatype)); }
    // The document type is held in the behavior as "psml-<type>-" and matched as a prefix.
    if (!isEmpty(documenttype)) { filter += " && behavior.startsWith(:dt)"; all.addAll(List.of("dt", "psml-" + documenttype + "-")); }
    Query<URI> q = query(db, URI.class, filter, all.toArray());
    q.setOrdering("path ascending");
    return q;
  }

  /**
   * @param guri      the group folder
   * @param subpath   the start of the paths (a folder path and '/'), or <code>null</code> for the group folder
   * @param noArchive whether to leave out archived URIs
   * @return the ids of the documents (not folders) in the group folder or under the subpath
   */
  public static List<Long> getURIsByGroupURIIgnoreArchiveCol(Database db, GroupURI guri, String subpath, boolean noArchive)
      throws QueryFailedException {
    Query<URI> q = inGroupURI(db, guri, subpath, noArchive);
    q.setOrdering("path ascending");
    return results(q, "id");
  }

  /**
   * @param guri      the group folder
   * @param subpath   the start of the paths, or <code>null</code> for the group folder
   * @param noArchive whether to leave out archived URIs
   * @return the number of documents (not folders) in the group folder or under the subpath
   */
  public static Long getNumberURIsByGroupURIIgnoreArchiveCol(Database db, GroupURI guri, String subpath, boolean noArchive)
      throws QueryFailedException {
    return Long.valueOf(count(inGroupURI(db, guri, subpath, noArchive)));
  }

  private static Query<URI> inGroupURI(Database db, GroupURI guri, String subpath, boolean noArchive) {
    // Without a subpath the whole group folder is searched. The '/' is added so sibling folders do
    // not match.
    String sub = subpath != null ? subpath : GroupURIs.truncatePath(guri.getPath()) + "/";
    // Folders are left out. A URI with no type counts as a document.
    return query(db, URI.class, "scheme == :scheme && host == :host && port == :port && path.startsWith(:p)"
        + " && (type == null || type != 'folder')" + (noArchive ? " && " + URI_ACTIVE : ""),
        "scheme", guri.getScheme(), "host", guri.getHost(), "port", guri.getPort(), "p", sub);
  }

  /**
   * @param host        the host name
   * @param archived    <code>true</code> for the archived URLs only, otherwise those not archived
   * @return the external URLs on the host, by path
   */
  public static List<URI> getExternalURIsByHost(Database db, String host, boolean archived, int page, int pagesize,
      boolean plusOne) throws QueryFailedException {
    // For archived only archived == true qualifies. Otherwise a null flag counts as not archived.
    Query<URI> q = query(db, URI.class, "external == true && host.name == :h && " + (archived ? "archived == true" : URI_ACTIVE),
        "h", host);
    q.setOrdering("path ascending");
    return list(page(q, page, pagesize, plusOne));
  }

  /**
   * @param type the URL type, as in the behavior "url-[type]-"
   * @return the external URLs not archived of that type
   */
  public static List<URI> getExternalURIsByType(Database db, String type) throws QueryFailedException {
    Query<URI> q = query(db, URI.class, "external == true && " + URI_ACTIVE + " && behavior.startsWith(:b)",
        "b", "url-" + type + "-");
    q.setOrdering("id ascending");
    return list(q);
  }

  /**
   * @param domains    the domains (a host or any of its subdomains)
   * @param mediatypes the media types, empty for any
   * @return the external URLs not archived on those domains with those media types
   */
  public static List<URI> getExternalURIsByHostsMediatypes(Database db, Collection<String> domains,
      Collection<String> mediatypes) throws QueryFailedException {
    List<String> hosts = new ArrayList<>();
    List<Object> params = new ArrayList<>();
    int i = 0;
    for (String domain : domains) {
      hosts.add("host.name == :d" + i + " || host.name.endsWith(:s" + i + ")");
      params.addAll(List.of("d" + i, domain, "s" + i, "." + domain));
      i++;
    }
    // No domains gives an empty list rather than an empty "()" clause.
    if (hosts.isEmpty()) return new ArrayList<>();
    String filter = "external == true && " + URI_ACTIVE + " && (" + String.join(" || ", hosts) + ")";
    if (mediatypes != null && !mediatypes.isEmpty()) {
      filter += " && :types.contains(type)";
      params.addAll(List.of("types", mediatypes));
    }
    Query<URI> q = query(db, URI.class, filter, params.toArray());
    q.setOrdering("id ascending");
    return list(q);
  }

  /**
   * @param groupId the group id
   * @param type    the URL type, as in the behavior "url-[type]-", <code>null</code> for any
   * @return the ids of the external URLs that xrefs or comments of the group point to
   */
  public static List<Long> getExternalURIsUsedOrCommentsInGroupByType(Database db, Long groupId, String type)
      throws QueryFailedException {
    String filter = "locator.uri.external == true && xlink.groups.contains(g) && g.id == :gid";
    if (type != null) filter += " && locator.uri.behavior.startsWith(:b)";
    // With a null type the ':b' clause is absent, and query() drops its value.
    Query<LocatorForXLink> q = query(db, LocatorForXLink.class, filter, "gid", groupId, "b", "url-" + type + "-");
    // g is a variable, so the xlink must belong to some group with that id.
    q.declareVariables(Group.class.getName() + " g");
    return results(q, "distinct locator.uri.id");
  }

  // Publications -------------------------------------------------------------------------------

  /** @return all the publications, by id */
  public static List<Publication> getAllPublications(Database db) throws QueryFailedException {
    Query<Publication> q = query(db, Publication.class, null);
    q.setOrdering("id ascending");
    return list(q);
  }

  /**
   * @param id     the publication ID
   * @param hostId the id of the host of its root URI
   * @return the publication, or <code>null</code>
   */
  public static Publication getPublicationByPublicationIDHost(Database db, String id, Long hostId)
      throws QueryFailedException {
    return first(query(db, Publication.class, "id == :id && host.id == :h", "id", id, "h", hostId));
  }

  /**
   * @param id   the publication ID
   * @param host the host of its root URI
   * @return the publication, or <code>null</code>
   */
  public static Publication getPublicationByPublicationIDHost(Database db, String id, Host host)
      throws QueryFailedException {
    return host == null ? null : getPublicationByPublicationIDHost(db, id, host.getId());
  }

  /**
   * @param uri the root URI
   * @param all whether a publication inside another one counts too
   * @return the publication with that root, or <code>null</code>
   */
  public static Publication getPublicationByRootURI(Database db, URI uri, boolean all) throws QueryFailedException {
    // With several publications on one root and no ordering, any one of them may be returned.
    List<Publication> pubs = list(query(db, Publication.class, "rootURIId == :u", "u", uri.getId()));
    if (!all) pubs = topOnly(db, pubs);
    return pubs.isEmpty() ? null : pubs.get(0);
  }

  /**
   * @param groups   the group names
   * @return the publications of those groups not inside another publication, by title
   */
  public static List<Publication> getPublicationsByGroups(Database db, Collection<String> groups, int page, int pagesize)
      throws QueryFailedException {
    return getPublicationsByGroups(db, groups, false, page, pagesize);
  }

  /**
   * @param groups   the group names
   * @param all      whether publications inside another publication count too
   * @return the publications whose default group is one of those groups, by title
   */
  public static List<Publication> getPublicationsByGroups(Database db, Collection<String> groups, boolean all,
      int page, int pagesize) throws QueryFailedException {
    if (groups.isEmpty()) return new ArrayList<>();
    // Joined through g because a publication holds its default group's id, not the group.
    Query<Publication> q = query(db, Publication.class, "g.id == defaultGroupId && :names.contains(g.name)", "names", groups);
    q.declareVariables(Group.class.getName() + " g");
    q.setOrdering("title ascending, id ascending");
    if (all) return list(page(q, page, pagesize, false));
    // Nested publications are removed in memory, so the page is cut afterwards. This costs one
    // count query per publication.
    return page(topOnly(db, list(q)), page, pagesize, false);
  }

  /**
   * @param project the project name
   * @param type    the publication type
   * @return the publications of that type whose default group is the project or one of its groups
   */
  public static List<Publication> getPublicationsByProjectType(Database db, String project, String type)
      throws QueryFailedException {
    Query<Publication> q = query(db, Publication.class,
        "type == :t && g.id == defaultGroupId && (g.name == :p || g.name.startsWith(:pp))", "t", type, "p", project, "pp", project + "-");
    q.declareVariables(Group.class.getName() + " g");
    q.setOrdering("id ascending");
    return list(q);
  }

  /**
   * @param uriId  the id of the root URI
   * @param groups the group names
   * @param all    whether a publication inside another one counts too
   * @return the publications with that root whose default group is one of the groups
   */
  public static List<Publication> getPublicationsByRootURIGroups(Database db, Long uriId, Collection<String> groups,
      boolean all) throws QueryFailedException {
    if (groups.isEmpty()) return new ArrayList<>();
    Query<Publication> q = query(db, Publication.class, "rootURIId == :u && g.id == defaultGroupId && :names.contains(g.name)",
        "u", uriId, "names", groups);
    q.declareVariables(Group.class.getName() + " g");
    List<Publication> pubs = list(q);
    return all ? pubs : topOnly(db, pubs);
  }

  /**
   * @param uri    a URI
   * @param groups the names of the groups of the publications, <code>null</code> for any group
   * @return the publications whose root is the URI or whose table of contents holds a locator of it, by title
   */
  public static List<Publication> getPublicationsByURIGroups(Database db, URI uri, Collection<String> groups)
      throws QueryFailedException {
    // An empty group list gives nothing; null means any group.
    if (groups != null && groups.isEmpty()) return new ArrayList<>();
    Query<Locator> l = query(db, Locator.class, "uri == :u && publications.contains(x)", "u", uri);
    l.declareVariables(XLink.class.getName() + " x");
    List<Long> ids = results(l, "distinct x.id");
    // The extra -1 keeps the ':ids' list non-empty when no table of contents holds the URI.
    ids.add(-1L);
    String filter = "(rootURIId == :u || :ids.contains(xlinkId))";
    if (groups != null) filter += " && g.id == defaultGroupId && :names.contains(g.name)";
    // With null groups the filter has no ':names', so query() drops that value.
    Query<Publication> q = query(db, Publication.class, filter, "u", uri.getId(), "ids", ids, "names", groups);
    if (groups != null) q.declareVariables(Group.class.getName() + " g");
    q.setOrdering("title ascending, id ascending");
    return list(q);
  }

  /** The publications whose root is in no other publication. */
  private static List<Publication> topOnly(Database db, List<Publication> pubs) throws QueryFailedException {
    List<Publication> top = new ArrayList<>();
    for (Publication pub : pubs) {
      // A publication is nested when its root URI has a locator in another publication's xlink.
      // Its own xlink is excluded.
      Query<Locator> q = query(db, Locator.class, "uri.id == :u && publications.contains(x) && x.id != :xid",
          "u", pub.getRootURIId(), "xid", pub.getXLinkId());
      q.declareVariables(XLink.class.getName() + " x");
      if (count(q) == 0) top.add(pub);
    }
    return top;
  }

  /**
   * @param publication the xlink of a publication
   * @return the locators in the publication
   */
  public static List<Locator> getLocatorsForPublication(Database db, XLink publication) throws QueryFailedException {
    return list(query(db, Locator.class, "publications.contains(:x)", "x", publication));
  }

  /**
   * @param publication the xlink of a publication
   * @return the URIs in the publication, by path
   */
  public static List<URI> getURIsForPublication(Database db, XLink publication) throws QueryFailedException {
    Query<URI> q = query(db, URI.class, "locators.contains(l) && l.publications.contains(:x)", "x", publication);
    q.declareVariables(Locator.class.getName() + " l");
    q.setOrdering("path ascending");
    // distinct, because a URI with several locators in the publication would otherwise repeat.
    return results(q, "distinct this");
  }

  // XLinks -------------------------------------------------------------------------------------

  /**
   * @param id the xlink id
   * @return the xlink, or <code>null</code>
   */
  public static XLink getXLinkById(Database db, Long id) throws QueryFailedException {
    return id == null ? null : first(query(db, XLink.class, "id == :id", "id", id));
  }

  /**
   * @param roles     the content roles
   * @param prefixes  starts of content roles, in SQL LIKE form ("Documentation-%")
   * @param locatorId the locator id
   * @return the xlink on the locator with one of those roles created last, or <code>null</code>
   */
  public static XLink getXLinkByContentRoleLocatorLastChange(Database db, String[] roles, String[] prefixes,
      Long locatorId) throws QueryFailedException {
    List<String> filter = new ArrayList<>(List.of(":roles.contains(contentRole)"));
    List<Object> params = new ArrayList<>(List.of("roles", Arrays.asList(roles), "l", locatorId));
    for (int i = 0; i < prefixes.length; i++) {
      filter.add("contentRole.startsWith(:r" + i + ")");
      // Every '%' is removed, so the LIKE form "Documentation-%" becomes the prefix
      // "Documentation-".
      params.addAll(List.of("r" + i, prefixes[i].replace("%", "")));
    }
    Query<XLink> q = query(db, XLink.class, "locatorsForXLink.contains(lfx) && lfx.locator.id == :l && ("
        + String.join(" || ", filter) + ")", params.toArray());
    q.declareVariables(LocatorForXLink.class.getName() + " lfx");
    // Latest first, with ties broken by the higher id so the result is the same each time.
    q.setOrdering("created descending, id descending");
    return first(q);
  }

  /**
   * @param memberId the member id
   * @param type     the name of the data
   * @return the member data of that name, oldest first
   */
  public static List<XLink> getXLinkMemberDataByTypeList(Database db, long memberId, String type) throws QueryFailedException {
    Query<XLink> q = query(db, XLink.class, "contentRole == :r && member.id == :m && type == :t", "r", MEMBER_DATA,
        "m", Long.valueOf(memberId), "t", type);
    q.setOrdering("id ascending");
    return list(q);
  }

  /**
   * @param memberId the member id
   * @return all the data of the member, by name
   */
  public static List<XLink> getXLinkMemberDataList(Database db, long memberId) throws QueryFailedException {
    Query<XLink> q = query(db, XLink.class, "contentRole == :r && member.id == :m", "r", MEMBER_DATA, "m", Long.valueOf(memberId));
    q.setOrdering("type ascending, id ascending");
    return list(q);
  }

  /**
   * @param memberId the member id
   * @return the number of data of the member
   */
  public static Long getXLinkMemberDataCount(Database db, long memberId) throws QueryFailedException {
    return Long.valueOf(count(query(db, XLink.class, "contentRole == :r && member.id == :m", "r", MEMBER_DATA,
        "m", Long.valueOf(memberId))));
  }

  /**
   * @param memberId the member id
   * @return the xlinks the member created
   */
  public static List<XLink> getXLinksByMember(Database db, Long memberId) throws QueryFailedException {
    return list(query(db, XLink.class, "member.id == :m", "m", memberId));
  }

  /**
   * @param memberId the member id
   * @return the xlinks the member modified last
   */
  public static List<XLink> getXLinksByModifiedBy(Database db, Long memberId) throws QueryFailedException {
    return list(query(db, XLink.class, "modifiedBy.id == :m", "m", memberId));
  }

  /**
   * @param memberId the member id
   * @return the xlinks whose status the member changed last
   */
  public static List<XLink> getXLinksByStatusChangedBy(Database db, Long memberId) throws QueryFailedException {
    return list(query(db, XLink.class, "statusChangedBy.id == :m", "m", memberId));
  }

  /**
   * @param memberId the member id
   * @return the xlinks assigned to the member
   */
  public static List<XLink> getXLinksByAssignedTo(Database db, Long memberId) throws QueryFailedException {
    return list(query(db, XLink.class, "assignedTo.id == :m", "m", memberId));
  }

  /**
   * @param memberId the member id
   * @return the draft edits of the member not archived, last first
   */
  public static List<XLink> getXLinksByDraftEditMember(Database db, int page, int pagesize, Long memberId, boolean plusOne)
      throws QueryFailedException {
    Query<XLink> q = query(db, XLink.class, "status == :s && member.id == :m && " + XLINK_ACTIVE, "s", DRAFT, "m", memberId);
    q.setOrdering("created descending, id descending");
    return list(page(q, page, pagesize, plusOne));
  }

  /**
   * @param groupId   the group id
   * @param locatorId the locator id
   * @param memberId  the member id, <code>null</code> for any member
   * @param archived  whether to include archived drafts
   * @return the draft edits of the group on the locator, oldest first
   */
  public static Iterator<XLink> getXLinksByDraftGroupLocatorMember(Database db, Long groupId, Long locatorId, Long memberId,
      boolean archived) throws QueryFailedException {
    String filter = "status == :s && groups.contains(g) && g.id == :gid && locatorsForXLink.contains(lfx) && lfx.locator.id == :l"
        + (memberId != null ? " && member.id == :m" : "") + (archived ? "" : " && " + XLINK_ACTIVE);
    // With a null memberId the ':m' clause is absent and its value is dropped.
    Query<XLink> q = query(db, XLink.class, filter, "s", DRAFT, "gid", groupId, "l", locatorId, "m", memberId);
    q.declareVariables(Group.class.getName() + " g; " + LocatorForXLink.class.getName() + " lfx");
    q.setOrdering("created ascending, id ascending");
    // The iterator runs over a copied list.
    return list(q).iterator();
  }

  /**
   * @param uri      the URI
   * @param group    the group
   * @param fragment the fragment
   * @param drafts   whether to include draft edits
   * @return the edits (content roles "Documentation...") of the group on the fragment, not archived, oldest first
   */
  public static List<XLink> getXLinksByURIGroupEditsFragment(Database db, URI uri, Group group, String fragment,
      boolean drafts) throws QueryFailedException {
    String filter = "(contentRole == 'Documentation' || contentRole == 'Documentation-Original' || contentRole == 'Documentation-Hidden')"
        + " && groups.contains(:g) && locatorsForXLink.contains(lfx) && lfx.locator.uri == :u && lfx.locator.fragment == :f && "
        + XLINK_ACTIVE + (drafts ? "" : " && (status == null || status != :s)");
    Query<XLink> q = query(db, XLink.class, filter, "g", group, "u", uri, "f", fragment, "s", DRAFT);
    q.declareVariables(LocatorForXLink.class.getName() + " lfx");
    q.setOrdering("created ascending, id ascending");
    return list(q);
  }

  /**
   * @param xlink    the xlink
   * @param roles    the content roles of the replies
   * @param statuses the statuses of the replies, <code>null</code> for any
   * @return the replies to the xlink (not itself) with those roles, not archived, oldest first
   */
  public static List<XLink> getRepliesByContentRole(Database db, XLink xlink, String[] roles, String[] statuses)
      throws QueryFailedException {
    // p is the xlink itself, reached through its replies. 'this != :x' keeps it out even if its
    // own replies hold it.
    String filter = "p.replies.contains(this) && p == :x && this != :x && :roles.contains(contentRole) && " + XLINK_ACTIVE
        + (statuses != null ? " && :st.contains(status)" : "");
    Query<XLink> q = query(db, XLink.class, filter, "x", xlink, "roles", Arrays.asList(roles),
        "st", statuses == null ? null : Arrays.asList(statuses));
    q.declareVariables(XLink.class.getName() + " p");
    q.setOrdering("created ascending, id ascending");
    return list(q);
  }

  /**
   * @param root  the root of a thread
   * @param email the email of the author
   * @param after the date after which the replies were made
   * @return the replies in the thread by that author after that date
   */
  public static List<XLink> getRepliesByAuthorEmailDateAfter(Database db, XLink root, String email, Date after)
      throws QueryFailedException {
    // Strictly after the date. The parent is excluded as above.
    Query<XLink> q = query(db, XLink.class, "p.replies.contains(this) && p == :x && this != :x && authorEmail == :e && created > :d",
        "x", root, "e", email, "d", after);
    q.declareVariables(XLink.class.getName() + " p");
    q.setOrdering("created ascending");
    return list(q);
  }

  /**
   * @param groupId the group id
   * @param after the date after which the comments were made
   * @return the comments of the group accepted and not archived made after that date, oldest first
   */
  public static List<XLink> getCommentsByGroupIdDateAfter(Database db, Long groupId, Date after) throws QueryFailedException {
    Query<XLink> q = query(db, XLink.class, ":roles.contains(contentRole) && groups.contains(g) && g.id == :gid && created > :d"
        + " && accepted == true && " + XLINK_ACTIVE, "roles", COMMENT_ROLES, "gid", groupId, "d", after);
    q.declareVariables(Group.class.getName() + " g");
    q.setOrdering("created ascending, id ascending");
    return list(q);
  }

  /**
   * @param memberId the member id
   * @return the comment drafts of the member, last first
   */
  public static List<XLink> getCommentDraftsByMember(Database db, int page, int pagesize, Long memberId, boolean plusOne)
      throws QueryFailedException {
    Query<XLink> q = query(db, XLink.class, ":roles.contains(contentRole) && status == :s && member.id == :m && " + XLINK_ACTIVE,
        "roles", COMMENT_ROLES, "s", COMMENT_DRAFT, "m", memberId);
    q.setOrdering("created descending, id descending");
    return list(page(q, page, pagesize, plusOne));
  }

  /**
   * The comments matching a filter; values <code>null</code> or empty are ignored.
   *
   * @param groups      the names of the groups, one of which the comments are in
   * @param paths       the paths of the URIs the comment threads are on
   * @param title       the start of the title
   * @param type        the type
   * @param types       the types, one of which the comments have
   * @param author      the author
   * @param after       the date after which they were created
   * @param before      the date before which they were created
   * @param archived    <code>true</code> for archived comments only, otherwise those not archived
   * @param moderated   <code>true</code> for the comments waiting for moderation only, otherwise accepted ones
   * @param labels      labels separated by commas, one of which the comments have
   * @param firstLabel  whether that label must be the first label of the comment
   * @param statuses    the statuses, one of which the comments have
   * @param pathPrefix  whether the URI paths only start with the paths given
   * @return the comments, last first
   */
  public static List<XLink> getCommentsByFilterParams(Database db, int page, int pagesize, Collection<String> groups,
      Collection<String> paths, String title, String type, Collection<String> types, Member author, Date after, Date before,
      boolean archived, boolean moderated, String labels, boolean firstLabel, Collection<String> statuses, boolean pathPrefix)
      throws QueryFailedException {
    // The group, archive and moderation rules always apply. Other clauses apply only when their
    // value is given, and query() drops unused values.
    StringBuilder filter = new StringBuilder(":roles.contains(contentRole) && groups.contains(g) && :groups.contains(g.name)");
    filter.append(archived ? " && archived == true" : " && " + XLINK_ACTIVE);
    filter.append(moderated ? " && (accepted == null || accepted == false)" : " && accepted == true");
    if (!isEmpty(title)) filter.append(" && contentTitle.startsWith(:title)");
    if (!isEmpty(type)) filter.append(" && type == :type");
    if (types != null && !types.isEmpty()) filter.append(" && :types.contains(type)");
    if (author != null) filter.append(" && member == :author");
    if (after != null) filter.append(" && created > :after");
    if (before != null) filter.append(" && created < :before");
    if (statuses != null && !statuses.isEmpty()) filter.append(" && :statuses.contains(status)");
    Query<XLink> q = query(db, XLink.class, filter.toString(), "roles", COMMENT_ROLES, "groups", groups, "title", title,
        "type", type, "types", types, "author", author, "after", after, "before", before, "statuses", statuses);
    q.declareVariables(Group.class.getName() + " g");
    q.setOrdering("created descending, id descending");
    // Paths and labels are checked in Java, so those results are read whole, filtered, then paged.
    // Without them the store does the paging.
    boolean inMemory = (paths != null && !paths.isEmpty()) || !isEmpty(labels);
    if (!inMemory) return list(page(q, page, pagesize, false));
    List<XLink> comments = results(q, "distinct this");
    comments.removeIf(x -> !hasLabel(x, labels, firstLabel) || !isOnPaths(x, paths, pathPrefix));
    return page(comments, page, pagesize, false);
  }

  private static boolean hasLabel(XLink xlink, String labels, boolean first) {
    if (isEmpty(labels)) return true;
    String[] own = Labels.toArray(xlink.getLabels());
    for (String label : Labels.toArray(labels)) {
      // With firstLabel only the comment's first label counts; otherwise any of them. A comment
      // with no labels never matches a label given.
      if (first ? own.length > 0 && own[0].equals(label) : Arrays.asList(own).contains(label)) return true;
    }
    return false;
  }

  private static boolean isOnPaths(XLink xlink, Collection<String> paths, boolean prefix) {
    if (paths == null || paths.isEmpty()) return true;
    // Paths come from the thread root's locators, so a reply matches on the URI its thread is on.
    Iterator<LocatorForXLink> i = XLinks.getThreadRoot(xlink).getLocatorsForXLink();
    while (i.hasNext()) {
      String path = i.next().getLocator().getURI().getPath();
      for (String p : paths) {
        if (path != null && (prefix ? path.startsWith(p) : path.equals(p))) return true;
      }
    }
    return false;
  }

  /**
   * The tasks: xlinks with the content role "Workflow", not archived, that are the last of their thread.
   *
   * @param after    the date after which they are due
   * @param before   the date before which they are due
   * @param statuses the statuses, one of which the tasks have
   * @return the tasks, soonest due first
   */
  public static List<XLink> getTasksByDuedateStatus(Database db, int page, int pagesize, Date after, Date before,
      List<String> statuses, boolean plusOne) throws QueryFailedException {
    String filter = "contentRole == :r && dueDate > :after && dueDate < :before && :statuses.contains(status) && " + XLINK_ACTIVE
        + " && (p.threadEnd == this || (p == this && threadEnd == null)) && p.replies.contains(this)";
    Query<XLink> q = query(db, XLink.class, filter, "r", WORKFLOW, "after", after, "before", before, "statuses", statuses);
    q.declareVariables(XLink.class.getName() + " p");
    q.setOrdering("dueDate ascending, id ascending");
    // page() sets the range on q in place, so its return value is not needed.
    page(q, page, pagesize, plusOne);
    return results(q, "distinct this");
  }

  // Locators and xrefs -------------------------------------------------------------------------

  /**
   * @param uri the URI
   * @return the links from the locators of the URI to comment threads (comments, links without a role)
   */
  public static List<LocatorForXLink> getLocatorForXLinksByURIDiscussion(Database db, URI uri) throws QueryFailedException {
    // Comment threads hang on locator links with no role. Xref links always have one.
    return list(query(db, LocatorForXLink.class, "locator.uri == :u && role == null && :roles.contains(xlink.contentRole)",
        "u", uri, "roles", COMMENT_ROLES));
  }

  /**
   * @param uri the URI
   * @return the links from the locators of the URI to the xrefs pointing to it (the target end)
   */
  public static List<LocatorForXLink> getLocatorForXLinksByURIReverseXRef(Database db, URI uri) throws QueryFailedException {
    // A role starting "xref-source" marks the source end. Any other non-null role is a target end.
    return list(query(db, LocatorForXLink.class, "locator.uri == :u && role != null && !role.startsWith(:src)",
        "u", uri, "src", XREF_SOURCE));
  }

  /**
   * @param uriId    the id of the target URI
   * @param groups   the groups
   * @return the xrefs of those groups to the URI, by id
   */
  public static List<XLink> getReverseXRefsByURIGroups(Database db, Long uriId, Collection<Group> groups, int page,
      int pagesize, boolean plusOne) throws QueryFailedException {
    if (groups.isEmpty()) return new ArrayList<>();
    List<Long> ids = new ArrayList<>();
    for (Group g : groups) ids.add(g.getId());
    Query<XLink> q = query(db, XLink.class, REVERSE + " && groups.contains(g) && :ids.contains(g.id)", "u", uriId,
        "src", XREF_SOURCE, "ids", ids);
    q.declareVariables(LocatorForXLink.class.getName() + " lfx; " + Group.class.getName() + " g");
    q.setOrdering("id ascending");
    page(q, page, pagesize, plusOne);
    return results(q, "distinct this");
  }

  /** An xref whose target end is on a URI. */
  private static final String REVERSE = "locatorsForXLink.contains(lfx) && lfx.locator.uri.id == :u && lfx.role != null"
      + " && !lfx.role.startsWith(:src)";

  /**
   * @param uri the target URI
   * @return the number of xrefs to the URI in all groups
   */
  public static int getReverseXRefCountByURI(Database db, URI uri) throws QueryFailedException {
    Query<XLink> q = query(db, XLink.class, REVERSE, "u", uri.getId(), "src", XREF_SOURCE);
    q.declareVariables(LocatorForXLink.class.getName() + " lfx");
    // Distinct, so an xref with several target-end locators on the URI counts once.
    q.setResult("count(distinct this)");
    try {
      return ((Number) q.executeResultUnique()).intValue();
    } catch (RuntimeException ex) {
      throw new QueryFailedException("Query failed: " + ex.getMessage(), ex);
    }
  }

  /**
   * @param uri     the URI
   * @param forward <code>true</code> for the URIs the URI has xrefs to, otherwise the URIs with xrefs to it
   * @return the URIs at the other end of the xrefs, in all groups
   */
  public static List<URI> getURIsByURIXRefsAllGroups(Database db, URI uri, boolean forward) throws QueryFailedException {
    // a is the link on the given URI and b the other end of the same xlink. forward takes a at a
    // source end and b at a target end; reverse swaps them.
    String here = forward ? "a.role.startsWith(:src)" : "a.role != null && !a.role.startsWith(:src)";
    String there = forward ? "b.role != null && !b.role.startsWith(:src)" : "b.role.startsWith(:src)";
    Query<URI> q = query(db, URI.class, "a.locator.uri == :u && a.xlink == b.xlink && b.locator.uri == this && "
        + here + " && " + there, "u", uri, "src", XREF_SOURCE);
    q.declareVariables(LocatorForXLink.class.getName() + " a; " + LocatorForXLink.class.getName() + " b");
    q.setOrdering("path ascending");
    return results(q, "distinct this");
  }

  /**
   * @param uri      the source URI
   * @param group    the group
   * @param fragment the fragment of the source, <code>null</code> for all
   * @return the xrefs of the group from the URI (or its fragment), not archived
   */
  public static List<XLink> getXRefsForwardURIGroupFragment(Database db, URI uri, Group group, String fragment)
      throws QueryFailedException {
    String filter = "locatorsForXLink.contains(lfx) && lfx.locator.uri == :u && lfx.role.startsWith(:src) && groups.contains(:g) && "
        + XLINK_ACTIVE + (fragment != null ? " && lfx.locator.fragment == :f" : "");
    Query<XLink> q = query(db, XLink.class, filter, "u", uri, "src", XREF_SOURCE, "g", group, "f", fragment);
    q.declareVariables(LocatorForXLink.class.getName() + " lfx");
    q.setOrdering("id ascending");
    // distinct, since several source locators of one xref may be on the URI.
    return results(q, "distinct this");
  }

  /**
   * @param group the group
   * @return the distinct titles of the releases of the group, in order
   */
  public static List<String> getUniqueReleaseTitlesByGroup(Database db, Group group) throws QueryFailedException {
    Query<XLink> q = query(db, XLink.class, "contentRole == 'Documentation-Release' && groups.contains(:g) && contentTitle != null",
        "g", group);
    // Titles come sorted by string order, not by release date.
    q.setOrdering("contentTitle ascending");
    return results(q, "distinct contentTitle");
  }

  private static String lower(String s) {
    return s == null ? null : s.toLowerCase();
  }

  private static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }
}
