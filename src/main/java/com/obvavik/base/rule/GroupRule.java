package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Moderator;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Flags;
import com.obvavik.db.util.GroupURIs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Rules about groups and projects.
 *
 * <p>A project is a group whose name has no '-'; a group's name is its project's name, '-' and
 * its short name ("acme-docs"), and its documents are in the folder of its name with '/' for '-'
 * under the site prefix ("/ps/acme/docs"). "admin" is the group of the administrators; "public"
 * the group everybody is in. A group is seen by its members, by the members of its control group,
 * and by everybody when that is "public"; a private group is its own control group. Its template
 * (owner directory) is the project whose configuration it uses.
 *
 * <p>The flags of a group are letters:
 * <ul>
 *   <li><code>d</code> archived;</li>
 *   <li><code>t</code> new members are contributors (default role), otherwise reviewers;</li>
 *   <li><code>f</code> the group's URI is that of its folder (for publishing);</li>
 *   <li><code>p</code> anybody may comment, <code>c</code> only contributors, otherwise members (commenting);</li>
 *   <li><code>m</code> the emails of contributors are moderated too (moderation);</li>
 *   <li><code>r</code> registrations are moderated;</li>
 *   <li><code>a</code> its documents are open to the public (access);</li>
 *   <li><code>n</code> a group common to the projects;</li>
 *   <li><code>e</code> its members may edit external URLs.</li>
 * </ul>
 *
 * <p>Each member has a personal project "member-[id]" in the members' project "member", holding
 * the member's personal group "member-[id]-personal".
 */
public final class GroupRule {

  /** The name of the group of administrators. */
  public static final String ADMIN = UserDetails.ADMIN_GROUP;

  /** The name of the group of everybody, also the control group of public groups. */
  public static final String PUBLIC = "public";

  /** Commenting by members (the default), also the default role of groups. */
  static final String REVIEWER = "reviewer";

  /** Commenting by contributors only, also the default role of projects. */
  static final String CONTRIBUTOR = "contributor";

  /** The project of the members' personal projects. */
  private static final String MEMBER_PROJECT = "member";

  /** The short name of personal groups. */
  private static final String PERSONAL = "personal";

  /** The folder of a template holding the documents a new group starts with. */
  private static final String DEFAULT_DOCUMENTS = "/group/";

  /** Lower case letters, digits and '_', with single '-' between parts. */
  private static final Pattern NAME = Pattern.compile("[a-z0-9_]+(-[a-z0-9_]+)*");

  private GroupRule() {
  }

  // Names --------------------------------------------------------------------------------------

  /**
   * @param name A group name.
   * @return Whether it is a valid name: lower case letters, digits and '_', parts joined by '-'.
   */
  public static boolean isValidGroupName(String name) {
    // "acme-docs" and "a_1" match. "Acme", "-acme", "acme-" and "acme--docs" do not.
    return name != null && NAME.matcher(name).matches();
  }

  /**
   * @param group A group.
   * @return Whether the group is a project (no '-' in its name).
   */
  public static boolean isProject(Group group) {
    return group != null && isProjectName(group.getName());
  }

  /** @return Whether a group name is that of a project. */
  static boolean isProjectName(String name) {
    // The name must not be null.
    return name.indexOf('-') < 0;
  }

  /**
   * @param name The name of a group.
   * @return The name of its project (up to the first '-'), <code>null</code> for a project.
   */
  public static String getParentProjectName(String name) {
    int dash = name.indexOf('-');
    // For example, "archive-acme-docs" gives "archive".
    return dash < 0 ? null : name.substring(0, dash);
  }

  /**
   * @param name A group name.
   * @return Whether it is the group of the administrators.
   */
  public static boolean isAdminGroup(String name) {
    return ADMIN.equals(name);
  }

  /**
   * @param name A group name, or a control group name.
   * @return Whether it is "public".
   */
  public static boolean isPublicGroup(String name) {
    return PUBLIC.equals(name);
  }

  // Settings -----------------------------------------------------------------------------------

  /**
   * @param group A group.
   * @return Whether it is archived.
   */
  public static boolean isArchived(Group group) {
    return group.hasFlag('d');
  }

  /**
   * @param group A group.
   * @return Whether emails from its contributors need the moderator too.
   */
  public static boolean emailModerationRequired(Group group) {
    return group.hasFlag('m');
  }

  /**
   * @param group A group.
   * @return The name of the project whose template it uses, <code>null</code> if not set.
   */
  public static String getTemplate(Group group) {
    return group.getOwnerDirectory();
  }

  /** @return Who may comment in the group: {@link #PUBLIC}, {@link #CONTRIBUTOR} or {@link #REVIEWER}. */
  static String getCommenting(Group group) {
    // If both flags are set, 'p' wins.
    return group.hasFlag('p') ? PUBLIC : group.hasFlag('c') ? CONTRIBUTOR : REVIEWER;
  }

  /**
   * @param flags      Group flags.
   * @param commenting "public", "reviewer" or "contributor".
   * @return The flags with that commenting.
   * @throws FoundationException If the commenting is none of those.
   */
  static String withCommenting(String flags, String commenting) throws FoundationException {
    if (!PUBLIC.equals(commenting) && !REVIEWER.equals(commenting) && !CONTRIBUTOR.equals(commenting))
      throw new FoundationException("The commenting must be 'public', 'reviewer' or 'contributor'");
    // "public" sets 'p' and clears 'c'. "contributor" clears 'p' and sets 'c'. "reviewer" clears
    // both.
    return flag(flag(flags, 'p', PUBLIC.equals(commenting)), 'c', CONTRIBUTOR.equals(commenting));
  }

  /** @return The flags with the flag set or cleared. */
  static String flag(String flags, char flag, boolean on) {
    String f = on ? Flags.add(flags, flag) : Flags.remove(flags, flag);
    // A group with no flags has null flags, never an empty string.
    return f == null || f.isEmpty() ? null : f;
  }

  // Access -------------------------------------------------------------------------------------

  /**
   * @param group   A group.
   * @param details The details of a member, <code>null</code> for nobody.
   * @return Whether the member may see the group: administrators, members of the group or of its
   *         control group, everybody for a public group.
   */
  public static boolean userHasAccess(Group group, UserDetails details) {
    String control = group.getControlGroupName();
    // A public control group is checked first, so even null details get access.
    if (isPublicGroup(control)) return true;
    // Flags for a group name in the details mean the member belongs to that group.
    return details != null && (details.isAdministrator() || details.getFlags(group.getName()) != null
        || (control != null && details.getFlags(control) != null));
  }

  /**
   * @param groups Groups.
   * @return The groups without the group of administrators, in the same order.
   */
  public static List<Group> removeAdminGroup(Collection<Group> groups) {
    return groups.stream().filter(g -> !isAdminGroup(g.getName())).toList();
  }

  // Finding groups -----------------------------------------------------------------------------

  /**
   * @param db       The database.
   * @param nameOrId The name of a group, or its id.
   * @return The group, <code>null</code> if none.
   * @throws QueryFailedException If the database fails.
   */
  public static Group getGroup(Database db, String nameOrId) throws QueryFailedException {
    if (nameOrId == null || nameOrId.isEmpty()) return null;
    Group group = DatabaseQuery.getGroupByName(db, nameOrId);
    // The name is looked up first, so a group named with digits wins over the id. At most 18
    // digits always fits in a long, so Long.valueOf cannot overflow.
    if (group == null && nameOrId.length() < 19 && nameOrId.chars().allMatch(Character::isDigit))
      group = DatabaseQuery.getGroupById(db, Long.valueOf(nameOrId));
    return group;
  }

  /**
   * @param db    The database.
   * @param names Group names.
   * @return The groups of those names that exist, in the same order.
   * @throws QueryFailedException If the database fails.
   */
  public static List<Group> getGroupsByNames(Database db, Collection<String> names) throws QueryFailedException {
    List<Group> groups = new ArrayList<>();
    for (String name : names) {
      Group group = DatabaseQuery.getGroupByName(db, name);
      if (group != null) groups.add(group);
    }
    return groups;
  }

  /**
   * @param db    The database.
   * @param group A group.
   * @return The project whose template the group uses (its own project if none is set),
   *         <code>null</code> if there is no such project.
   * @throws QueryFailedException If the database fails.
   */
  public static Group getTemplateProject(Database db, Group group) throws QueryFailedException {
    String template = getTemplate(group);
    // With no template set, a project uses its own name and a group its project's name. For
    // example, "acme-docs" uses "acme".
    if (template == null) template = isProject(group) ? group.getName() : getParentProjectName(group.getName());
    return DatabaseQuery.getGroupByName(db, template);
  }

  /**
   * The group in which a document is edited: the group whose folder it is in, otherwise the group
   * given, otherwise the first group holding it.
   *
   * @param db    The database.
   * @param group The group of the request, may be <code>null</code>.
   * @param uri   The document.
   * @return The group, <code>null</code> if none.
   * @throws QueryFailedException If the database fails.
   */
  public static Group getEditGroup(Database db, Group group, URI uri) throws QueryFailedException {
    // A document in a group's folder is always edited in that group, even when the request names
    // another group.
    if (uri == null) return group;
    Group edit = URIRule.getDefaultGroupForURI(uri);
    if (edit != null) return edit;
    return group != null ? group : URIRule.getGroupForURI(db, uri.getId());
  }

  /**
   * @param group A group whose URI is that of its folder (flag 'f').
   * @return The group folder holding the others, <code>null</code> if it has none.
   */
  public static GroupURI getFolderGroupURI(Group group) {
    // Folders without a path are skipped. The shortest path is the folder holding the others, for
    // example "/ps/acme" over "/ps/acme/docs". No folder gives null.
    return group.getGroupURIsCol().stream().filter(g -> g.getPath() != null)
        .min(Comparator.comparingInt(g -> g.getPath().length())).orElse(null);
  }

  // Personal groups ----------------------------------------------------------------------------

  /**
   * @param db The database.
   * @return The project of the members' personal projects, made if there is none.
   * @throws DatabaseException If the database fails.
   */
  public static Group getMemberProject(Database db) throws DatabaseException {
    Group project = DatabaseQuery.getGroupByName(db, MEMBER_PROJECT);
    // Made on first use, with "member" as its own template.
    return project != null ? project : newGroup(db, MEMBER_PROJECT, "The personal projects of the members", MEMBER_PROJECT);
  }

  /**
   * @param db     The database.
   * @param member A member.
   * @return The member's personal project, <code>null</code> if none.
   * @throws QueryFailedException If the database fails.
   */
  public static Group getMemberPersonalProject(Database db, Member member) throws QueryFailedException {
    return DatabaseQuery.getGroupByName(db, personalProject(member));
  }

  /**
   * @param db     The database.
   * @param member A member.
   * @return The member's personal group, <code>null</code> if none.
   * @throws QueryFailedException If the database fails.
   */
  public static Group getMemberPersonalGroup(Database db, Member member) throws QueryFailedException {
    return DatabaseQuery.getGroupByName(db, personalProject(member) + '-' + PERSONAL);
  }

  /**
   * Makes the personal project of a member, with the member as its manager, unless it exists.
   *
   * @param db            The database.
   * @param member        The member.
   * @param memberProject The project of the personal projects, whose template it uses.
   * @return The member's personal project.
   * @throws DatabaseException If the database fails.
   */
  public static Group createMemberPersonalProject(Database db, Member member, Group memberProject) throws DatabaseException {
    Group project = getMemberPersonalProject(db, member);
    if (project != null) return project;
    project = newGroup(db, personalProject(member), "Personal project of " + MemberRule.getFullName(member),
        templateOf(memberProject));
    addMember(db, project, member, Role.MANAGER);
    return project;
  }

  /**
   * Makes the personal group of a member in the member's personal project, with its folder and the
   * member as its manager, unless it exists.
   *
   * @param db         The database.
   * @param member     The member.
   * @param project    The member's personal project.
   * @param commenting Who may comment: "public", "reviewer" or "contributor"; <code>null</code> for the default.
   * @return The new group, <code>null</code> if the member already has one.
   * @throws DatabaseException If the database fails.
   * @throws IllegalArgumentException If the commenting is none of those.
   */
  public static Group createMemberPersonalGroup(Database db, Member member, Group project, String commenting)
      throws DatabaseException {
    // Returns null, not the existing group, so callers can tell whether one was made.
    if (getMemberPersonalGroup(db, member) != null) return null;
    Group group = newGroup(db, project.getName() + '-' + PERSONAL, "Personal group of " + MemberRule.getFullName(member),
        templateOf(project));
    if (commenting != null) {
      try {
        group.setFlags(withCommenting(group.getFlags(), commenting));
      } catch (FoundationException ex) {
        // This method declares only DatabaseException, so an invalid commenting is rethrown
        // unchecked.
        throw new IllegalArgumentException(ex.getMessage(), ex);
      }
    }
    addFolder(db, group, null);
    addMember(db, group, member, Role.MANAGER);
    return group;
  }

  private static String personalProject(Member member) {
    // For example, member 42 gives "member-42", and the personal group is "member-42-personal".
    return MEMBER_PROJECT + '-' + member.getId();
  }

  /** @return The template a group in the project uses. */
  static String templateOf(Group project) {
    // A project with no template set uses its own name.
    return getTemplate(project) != null ? getTemplate(project) : project.getName();
  }

  // Making and deleting groups -----------------------------------------------------------------

  /**
   * Stores a new private group, with the template and owner given and immediate notifications.
   */
  static Group newGroup(Database db, String name, String description, String template) throws DatabaseException {
    Group group = Group.create(db);
    group.setName(name);
    group.setDescription(description);
    // The owner starts as the template name too. Callers such as ensureParentProjectsExist replace
    // it.
    group.setOwner(template);
    group.setOwnerDirectory(template);
    // Being its own control group makes the new group private.
    group.setControlGroupName(name);
    group.setDefaultNotification(Notification.IMMEDIATE.type());
    return group.insert(db);
  }

  /**
   * Adds a member to a group with a role, listed, with the group's default notification.
   */
  static MemberForGroup addMember(Database db, Group group, Member member, Role role) throws DatabaseException {
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setListed(Boolean.TRUE);
    // Falls back to immediate notification when the group has no default.
    mfg.setNotification(group.getDefaultNotification() != null ? group.getDefaultNotification() : Notification.IMMEDIATE.type());
    mfg.setEditor(role.isEditor());
    mfg.setEditorFlags(role.getFlags());
    mfg.setMember(member);
    group.addMembersForGroup(mfg);
    return mfg.insert(db);
  }

  /**
   * Gives a group its default group folder, on a host of this server, and makes its directory.
   *
   * @param host The host name or alias, <code>null</code> for the website's.
   */
  static GroupURI addFolder(Database db, Group group, String host) throws DatabaseException {
    GroupURI folder = GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, List.of(), group, group.getGroupURIsCol(),
        Settings.getDocumentScheme(), host != null ? host : GlobalSettings.getWebsiteAddress(), Settings.getDocumentPort(),
        GroupURIRule.defaultPath(group), true, false);
    group.addGroupURI(folder);
    return folder;
  }

  /**
   * Makes every missing project and group above a name, private, archived under "archive", using
   * the template of the group.
   *
   * @param name  The name of a group, for example "archive-acme-docs".
   * @param group The group that gets the name.
   * @param db    The database.
   * @throws DatabaseException If the database fails.
   */
  public static void ensureParentProjectsExist(String name, Group group, Database db) throws DatabaseException {
    // Covers each prefix before a '-' but not the full name. For example, "archive-acme-docs"
    // gives "archive", then "archive-acme".
    for (int dash = name.indexOf('-'); dash > 0; dash = name.indexOf('-', dash + 1)) {
      String parent = name.substring(0, dash);
      if (DatabaseQuery.getGroupByName(db, parent) != null) continue;
      Group created = newGroup(db, parent, parent, getTemplate(group));
      created.setOwner(group.getOwner());
      // Only the prefixes under "archive" are flagged as archived.
      if (parent.equals("archive") || parent.startsWith("archive-")) created.setFlags("d");
    }
  }

  /**
   * Makes the archived project that keeps the name a project had, for its archived groups left
   * under that name: the project's settings, archived.
   *
   * @param name    The name the project had, for example "archive-acme".
   * @param project The project, now under its new name.
   * @param db      The database.
   * @return The archived project.
   * @throws DatabaseException If the database fails.
   */
  public static Group createArchivedProject(String name, Group project, Database db) throws DatabaseException {
    Group archived = newGroup(db, name, project.getDescription(), getTemplate(project));
    archived.setTitle(project.getTitle());
    archived.setOwner(project.getOwner());
    archived.setDetailsType(project.getDetailsType());
    archived.setRelatedURL(project.getRelatedURL());
    archived.setMessage(project.getMessage());
    archived.setDefaultNotification(project.getDefaultNotification());
    // Otherwise the archived project stays private, with its own name as its control group.
    if (isPublicGroup(project.getControlGroupName())) archived.setControlGroupName(PUBLIC);
    archived.setFlags(Flags.add(project.getFlags(), 'd'));
    return archived;
  }

  /**
   * Deletes a group: its memberships and their moderators, its subgroup links both ways, its
   * group folders unless other groups use them, then the group. Documents stay.
   *
   * @param db    The database.
   * @param group The group.
   * @throws DatabaseException   If the database fails.
   * @throws FoundationException If a group folder cannot be deleted.
   */
  public static void deleteGroup(Database db, Group group) throws DatabaseException, FoundationException {
    for (MemberForGroup mfg : group.getMembersForGroupCol()) {
      Moderator moderator = mfg.getModerator();
      mfg.setGroup(null);
      mfg.delete(db);
      // The moderator is deleted only after the membership that refers to it.
      if (moderator != null) moderator.delete(db);
    }
    for (GroupForGroup link : group.getMemberGroups()) {
      group.removeGroupForGroup(link);
      link.delete(db);
    }
    // These are the links where this group is the subgroup, loaded from the database because the
    // group does not hold them.
    for (GroupForGroup link : DatabaseQuery.getGroupForGroupsBySubGroup(db, group.getId())) {
      link.setGroup(null);
      link.delete(db);
    }
    for (GroupURI folder : group.getGroupURIsCol()) {
      folder.getGroupsCol().remove(group);
      // A folder is deleted only when no other group uses it.
      if (folder.getGroupsCol().isEmpty()) {
        try {
          folder.delete(db);
        } catch (DatabaseException ex) {
          throw new FoundationException("Unable to delete group folder " + folder.getPath() + ": " + ex.getMessage(), ex);
        }
      }
    }
    // The group is deleted last, after everything that refers to it.
    group.delete(db);
  }

  // Documents ----------------------------------------------------------------------------------

  /**
   * Copies the documents of the group's template (the files in its "group" folder, found as
   * templates are: the project's, its parents', the default) into the group's folder, where none
   * is already, and stores them.
   *
   * @param group  The group, with its folder.
   * @param member The member creating them.
   * @param db     The database.
   * @return The documents made, empty if the template has none.
   * @throws FoundationException If a document cannot be copied or stored.
   */
  public static Collection<URI> createDefaultDocuments(Group group, Member member, Database db) throws FoundationException {
    List<URI> created = new ArrayList<>();
    try {
      GroupURI folder = GroupURIRule.getDefaultGroupURI(group);
      File source = TemplateFiles.findFile(new Template(getTemplate(group)), new File(Settings.getContextPath()), DEFAULT_DOCUMENTS);
      // Only plain files are copied, not subfolders. listFiles returns null when the source is not
      // a readable directory.
      File[] files = source == null ? null : source.listFiles(File::isFile);
      // With no folder, or no template documents, nothing is made and the empty list is returned.
      if (folder == null || files == null) return created;
      String path = GroupURIs.truncatePath(folder.getPath());
      File target = new File(URIRule.getRealPath(path));
      Files.createDirectories(target.toPath());
      for (File file : files) {
        File copy = new File(target, file.getName());
        // A file already in the folder is neither overwritten nor stored again.
        if (copy.exists()) continue;
        Files.copy(file.toPath(), copy.toPath());
        URI uri = URIRule.createURIForSchemeHostPortPathType(db, null, folder.getScheme(), folder.getHost().getName(),
            folder.getPort(), path + '/' + RuleUtils.urlEncodeFilepath(file.getName()), Medias.getMediaType(file));
        // The file stays copied even when no URI is made for it.
        if (uri == null) continue;
        uri.setSize(copy.length());
        URIRule.addURIHistoryXLink(uri, member, uri.getDateCreated(), "creation", null, db);
        created.add(uri);
      }
    } catch (IOException | DatabaseException ex) {
      throw new FoundationException("Unable to create the documents of group " + group.getName() + ": " + ex.getMessage(), ex);
    }
    return created;
  }
}
