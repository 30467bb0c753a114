package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Role;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;
import java.util.Properties;

/**
 * Creates or edits a group or project from the settings given, checking them.
 *
 * <p>Settings left <code>null</code> are not changed (or take their default on creation). The
 * settings kept as flags are described by {@link GroupRule}. Only administrators and project
 * managers may choose the template or the owner.
 */
public final class GroupMediator {

  private final Database db;
  private final String projectname;
  private final String shortname;
  private final String host;
  private final Member member;
  private boolean project;
  private String description;
  private String title;
  private String owner;
  private String visibility;
  private String template;
  private String detailstype;
  private String relatedurl;
  private String message;
  private String access;
  private String commenting;
  private String moderation;
  private String registration;
  private String defaultrole;
  private String defaultnotify;
  private Boolean common;
  private Boolean editurls;
  private final Properties properties = new Properties();

  /**
   * To edit a group.
   *
   * @param db The database.
   */
  public GroupMediator(Database db) {
    this(db, null, null, null, null, null);
  }

  /**
   * To create a group or project.
   *
   * @param db          The database.
   * @param projectname The project of the group (not used for a project).
   * @param shortname   The name of a project, or the short name of a group in its project.
   * @param description The description.
   * @param host        The host of the group's folder, <code>null</code> for the website's.
   * @param member      The member to make its manager, <code>null</code> for none.
   */
  public GroupMediator(Database db, String projectname, String shortname, String description, String host, Member member) {
    this.db = db;
    this.projectname = projectname;
    this.shortname = shortname;
    this.description = description;
    this.host = host;
    this.member = member;
  }

  /** @param project Whether to create a project rather than a group. */
  public void setProject(boolean project) { this.project = project; }

  /** @param description The description. */
  public void setDescription(String description) { this.description = description; }

  /** @param title The title, empty for none. */
  public void setTitle(String title) { this.title = title; }

  /** @param owner The owner, empty for none. */
  public void setOwner(String owner) { this.owner = owner; }

  /** @param visibility "public" (seen by everybody) or "private" (by its members). */
  public void setVisibility(String visibility) { this.visibility = visibility; }

  /** @param template The project whose template to use. */
  public void setTemplate(String template) { this.template = template; }

  /** @param detailstype The type of member details asked for, empty for none. */
  public void setDetailstype(String detailstype) { this.detailstype = detailstype; }

  /** @param relatedurl A URL about the group, empty for none. */
  public void setRelatedurl(String relatedurl) { this.relatedurl = relatedurl; }

  /** @param message The message added to notifications, empty for none. */
  public void setMessage(String message) { this.message = message; }

  /** @param access "member" or "public" (documents open to the public). */
  public void setAccess(String access) { this.access = access; }

  /** @param commenting "reviewer" (members), "contributor" or "public" (anybody). */
  public void setCommenting(String commenting) { this.commenting = commenting; }

  /** @param moderation "reviewer" (emails of non contributors moderated) or "contributor" (all). */
  public void setModeration(String moderation) { this.moderation = moderation; }

  /** @param registration "normal" or "moderated". */
  public void setRegistration(String registration) { this.registration = registration; }

  /** @param defaultrole The role of new members: "reviewer" or "contributor". */
  public void setDefaultrole(String defaultrole) { this.defaultrole = defaultrole; }

  /** @param defaultnotify The notification of new members, such as "immediate". */
  public void setDefaultnotify(String defaultnotify) { this.defaultnotify = defaultnotify; }

  /** @param common Whether the group is common to the projects. */
  public void setCommon(boolean common) { this.common = common; }

  /** @param editurls Whether members may edit external URLs. */
  public void setEditURLs(boolean editurls) { this.editurls = editurls; }

  /**
   * @param name  The name of a group property.
   * @param value Its value for the group.
   */
  public void setProperty(String name, String value) { this.properties.setProperty(name, value); }

  /**
   * Creates the group or project, its folder (for a group) and the member's membership.
   *
   * @param admin          Whether the member creating it is an administrator.
   * @param projectManager Whether the member creating it manages the project.
   * @return The new group.
   * @throws FoundationException If a setting is not valid or the member may not create it.
   * @throws DatabaseException   If the database fails.
   */
  public Group create(boolean admin, boolean projectManager) throws FoundationException, DatabaseException {
    // Creating a project needs an administrator. Creating a group needs an administrator or a
    // project manager.
    if (this.project ? !admin : !(admin || projectManager))
      throw new FoundationException("Only administrators" + (this.project ? "" : " and project managers") + " may create a "
          + (this.project ? "project" : "group"));
    if (this.shortname == null || this.shortname.isEmpty()) throw new FoundationException("The shortname is required");
    if (this.description == null || this.description.isEmpty()) throw new FoundationException("The description is required");
    Group parent = null;
    if (!this.project) {
      parent = DatabaseQuery.getGroupByName(this.db, this.projectname);
      // isProject is false for a missing group and for a name with '-', so both give this error.
      if (!GroupRule.isProject(parent)) throw new FoundationException("No project named " + this.projectname);
    }
    // For example, project "acme" and short name "docs" give "acme-docs". A short name "a-b" gives
    // "acme-a-b", which still passes the name check.
    String name = this.project ? this.shortname : this.projectname + '-' + this.shortname;
    // For a project, isProjectName rejects any '-', so a project name is always a single part.
    if (!GroupRule.isValidGroupName(name) || (this.project && !GroupRule.isProjectName(name)))
      throw new FoundationException("Invalid name " + name + ": lower case letters, digits and '_' only");
    if (DatabaseQuery.getGroupByName(this.db, name) != null) throw new FoundationException("The name " + name + " is taken");
    if (this.host != null && HostRule.resolveHost(this.db, this.host) == null)
      throw new FoundationException("Unknown host " + this.host);
    // Only a template given explicitly is checked. The defaults below come from existing groups.
    if (this.template != null) checkTemplate();
    // The order is: the template given, then the project's own name, then the template the parent
    // project's groups use.
    String tpl = this.template != null ? this.template : this.project ? name : GroupRule.templateOf(parent);
    Group group = GroupRule.newGroup(this.db, name, this.description, tpl);
    // A new project's members default to contributors. A group left without a default role has no
    // 't' flag, so its members are reviewers.
    if (this.defaultrole == null && this.project) this.defaultrole = GroupRule.CONTRIBUTOR;
    // Must run before addMember, which reads the group's default notification. It also runs after
    // newGroup, so "private" can use the group's name.
    apply(group);
    if (!this.project) GroupRule.addFolder(this.db, group, this.host);
    if (this.member != null) GroupRule.addMember(this.db, group, this.member, Role.MANAGER);
    // With add set to true, the properties given are merged into those the template already
    // overwrites.
    if (!this.properties.isEmpty()) saveProperties(group, true);
    return group;
  }

  /**
   * Changes the settings of a group.
   *
   * @param group          The group.
   * @param admin          Whether the member editing it is an administrator.
   * @param projectManager Whether the member editing it manages its project.
   * @param editProperties Whether to replace the group's properties with those set.
   * @return Whether a setting of the group changed (properties apart).
   * @throws FoundationException If a setting is not valid or the member may not change it.
   * @throws DatabaseException   If the database fails.
   */
  public boolean edit(Group group, boolean admin, boolean projectManager, boolean editProperties)
      throws FoundationException, DatabaseException {
    // Only the template and the owner need these rights. The other settings are not checked here.
    if ((this.template != null || this.owner != null) && !admin && !projectManager)
      throw new FoundationException("Only administrators and project managers may change the template or owner");
    if (this.template != null) checkTemplate();
    // Taken before any change and compared after, so the result ignores the properties.
    String before = state(group);
    // Only the owner directory changes here. Unlike on creation, the owner stays as it was.
    if (this.template != null) group.setOwnerDirectory(this.template);
    apply(group);
    // add is false, so the properties set replace all those overwritten. With none set, an empty
    // file is written.
    if (editProperties) saveProperties(group, false);
    return !before.equals(state(group));
  }

  /**
   * Writes the properties set as those the group's template overwrites (as {@link GroupProperties}
   * reads them), added to those it overwrites already or instead of them.
   */
  private void saveProperties(Group group, boolean add) throws FoundationException, DatabaseException {
    Group project = GroupRule.getTemplateProject(this.db, group);
    // The group's own template comes first, then the name of its template project.
    String template = GroupRule.getTemplate(group) != null ? GroupRule.getTemplate(group) : project != null ? project.getName() : null;
    // No file is written for a group whose template is missing or the default one.
    if (template == null || Template.isDefault(template)) throw new FoundationException("The group has no template for its properties");
    File file = new TemplateFiles(template).getFile("config/project.properties");
    try {
      Properties values = add ? GroupProperties.getOverwritten(this.db, group) : new Properties();
      values.putAll(this.properties);
      // The template's config folder may not exist yet.
      Files.createDirectories(file.getParentFile().toPath());
      try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
        // Properties.store also writes a timestamp comment line and escapes keys and values.
        values.store(out, null);
      }
    } catch (IOException ex) {
      throw new FoundationException("Unable to save the properties of " + group.getName() + ": " + ex.getMessage(), ex);
    }
    // Reached only after a successful write, so later reads see the new values.
    GroupProperties.clearCache(this.db, template);
  }

  /** Sets on the group the settings given. */
  private void apply(Group g) throws FoundationException {
    if (this.description != null) g.setDescription(this.description);
    // A null setting leaves the group unchanged. An empty one clears the value, which is stored as
    // null.
    if (this.title != null) g.setTitle(empty(this.title));
    if (this.owner != null) g.setOwner(empty(this.owner));
    if (this.detailstype != null) g.setDetailsType(empty(this.detailstype));
    if (this.message != null) g.setMessage(empty(this.message));
    // The empty check runs before the URL check, and url returns null unchanged.
    if (this.relatedurl != null) g.setRelatedURL(url(empty(this.relatedurl)));
    // "public" makes "public" the control group, so everybody sees the group. "private" makes the
    // group its own control group, so only its members see it.
    if (this.visibility != null) g.setControlGroupName(switch (this.visibility) {
      case GroupRule.PUBLIC -> GroupRule.PUBLIC;
      case "private" -> g.getName();
      default -> throw new FoundationException("The visibility must be 'public' or 'private'");
    });
    if (this.defaultnotify != null) {
      Notification n = Notification.forType(this.defaultnotify);
      if (n == null) throw new FoundationException("Invalid default notification " + this.defaultnotify);
      g.setDefaultNotification(n.type());
    }
    // The flags are built in a local string and set once. GroupRule.flag turns an empty result
    // into null.
    String f = g.getFlags();
    if (this.commenting != null) f = GroupRule.withCommenting(f, this.commenting);
    // choice returns true for the second value, so "contributor" sets 't' and "reviewer" clears
    // it.
    if (this.defaultrole != null) f = GroupRule.flag(f, 't', choice("defaultrole", this.defaultrole, GroupRule.REVIEWER, GroupRule.CONTRIBUTOR));
    if (this.moderation != null) f = GroupRule.flag(f, 'm', choice("moderation", this.moderation, GroupRule.REVIEWER, GroupRule.CONTRIBUTOR));
    if (this.registration != null) f = GroupRule.flag(f, 'r', choice("registration", this.registration, "normal", "moderated"));
    // Each setting touches only its own letter, except commenting, which sets both 'p' and 'c'. So
    // the order of these lines does not change the result.
    if (this.access != null) f = GroupRule.flag(f, 'a', choice("access", this.access, "member", GroupRule.PUBLIC));
    if (this.common != null) f = GroupRule.flag(f, 'n', this.common);
    if (this.editurls != null) f = GroupRule.flag(f, 'e', this.editurls);
    g.setFlags(f);
  }

  /** @return <code>false</code> for the first value, <code>true</code> for the second. */
  private static boolean choice(String setting, String value, String off, String on) throws FoundationException {
    // The match is exact and case sensitive. A null value fails it, though callers never pass one.
    if (!off.equals(value) && !on.equals(value))
      throw new FoundationException("The " + setting + " must be '" + off + "' or '" + on + "'");
    return on.equals(value);
  }

  /** The template must be a project. */
  private void checkTemplate() throws FoundationException, DatabaseException {
    if (!GroupRule.isProject(DatabaseQuery.getGroupByName(this.db, this.template)))
      throw new FoundationException("No project named " + this.template + " for the template");
  }

  private static String url(String url) throws FoundationException {
    try {
      // Parsing catches bad syntax. toURL then rejects a relative URI with
      // IllegalArgumentException and an unknown protocol with MalformedURLException.
      if (url != null) new URI(url).toURL();
      return url;
    } catch (MalformedURLException | IllegalArgumentException | java.net.URISyntaxException ex) {
      throw new FoundationException("Invalid related URL " + url);
    }
  }

  private static String empty(String value) {
    // Callers pass only non-null values.
    return value.isEmpty() ? null : value;
  }

  /** @return The settings of a group, to see whether they changed. */
  private static String state(Group g) {
    // Properties, name and host are left out, so changing only those reports no change.
    return String.join("\n", Objects.toString(g.getDescription()), Objects.toString(g.getTitle()),
        Objects.toString(g.getOwner()), Objects.toString(g.getOwnerDirectory()), Objects.toString(g.getControlGroupName()),
        Objects.toString(g.getDetailsType()), Objects.toString(g.getRelatedURL()), Objects.toString(g.getMessage()),
        Objects.toString(g.getDefaultNotification()), Objects.toString(g.getFlags()));
  }
}
