package com.obvavik.base.serial;

import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.PersistentToken;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Prints XML or JSON with the same calls, including the objects of the model.
 *
 * <p>It hands the calls of {@link OutputPrinter} on to an XML or JSON printer and adds methods
 * printing model objects (groups, members, URIs...) and files.
 */
public final class UniversalPrinter implements OutputPrinter, AutoCloseable {

  /**
   * Prints extra fields for a file printed by {@link UniversalPrinter#writeFile}.
   */
  @FunctionalInterface
  public interface FileFields {

    /**
     * @param out      The printer, inside the object of the file.
     * @param f        The file.
     * @param location The path of the file from the root, starting with '/'.
     */
    void print(OutputPrinter out, File f, String location);

  }

  private final OutputPrinter out;

  /** Where the output goes when this printer has its own buffer. */
  private final StringWriter buffer;

  /**
   * @param out The printer to hand the calls on to.
   */
  public UniversalPrinter(OutputPrinter out) {
    // Without a buffer, toString() hands on to the underlying printer.
    this(out, null);
  }

  private UniversalPrinter(OutputPrinter out, StringWriter buffer) {
    this.out = out;
    this.buffer = buffer;
  }

  /**
   * A printer writing to its own buffer; {@link #toString()} returns what was written.
   *
   * @param type XML or JSON.
   * @return A new printer.
   */
  public static UniversalPrinter newWriter(OutputType type) {
    StringWriter buffer = new StringWriter();
    // The same buffer goes to the printer and is kept, so toString() can read what was printed.
    return new UniversalPrinter(printer(buffer, type), buffer);
  }

  /**
   * @param writer Where the output goes.
   * @param type   XML or JSON.
   * @return A new printer writing to the writer.
   */
  public static UniversalPrinter newWriter(Writer writer, OutputType type) {
    return new UniversalPrinter(printer(writer, type), null);
  }

  private static OutputPrinter printer(Writer writer, OutputType type) {
    return switch (type) {
      case JSON -> new JSONOutputPrinter(writer);
      case XML -> new XMLOutputPrinter(new XMLWriterImpl(writer));
      // Only JSON and XML have a printer; IMAGE, PNG and TEXT are rejected.
      default -> throw new IllegalArgumentException("No universal printer for " + type);
    };
  }

  // OutputPrinter
  // ----------------------------------------------------------------------------------------------

  @Override
  public void startObject(String name) {
    this.out.startObject(name);
  }

  @Override
  public void startObject(String name, ObjectOption option) {
    this.out.startObject(name, option);
  }

  @Override
  public void endObject() {
    this.out.endObject();
  }

  @Override
  public void startCollection(String name) {
    this.out.startCollection(name);
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    this.out.startCollection(name, option);
  }

  @Override
  public void endCollection() {
    this.out.endCollection();
  }

  @Override
  public void field(String name, String value) {
    this.out.field(name, value);
  }

  @Override
  public void field(String name, String value, FieldOption option) {
    this.out.field(name, value, option);
  }

  @Override
  public void field(String name, long value) {
    this.out.field(name, value);
  }

  @Override
  public void field(String name, long value, FieldOption option) {
    this.out.field(name, value, option);
  }

  @Override
  public void field(String name, double value) {
    this.out.field(name, value);
  }

  @Override
  public void field(String name, boolean value) {
    this.out.field(name, value);
  }

  @Override
  public void field(String name, boolean value, FieldOption option) {
    this.out.field(name, value, option);
  }

  @Override
  public void field(String name, String[] values) {
    this.out.field(name, values);
  }

  @Override
  public void optionalField(String name, String value) {
    this.out.optionalField(name, value);
  }

  @Override
  public void flush() {
    this.out.flush();
  }

  @Override
  public void close() {
    // For JSON the top object is ended only here, so read the buffer after close() for complete
    // output.
    this.out.close();
  }

  /**
   * @return What was written when this printer has its own buffer, otherwise what the underlying
   *         printer gives.
   */
  @Override
  public String toString() {
    // Before close() or flush(), the JSON printer may still hold output in its own buffer.
    return this.buffer != null ? this.buffer.toString() : this.out.toString();
  }

  // Printable objects and files
  // ----------------------------------------------------------------------------------------------

  /**
   * @param printable The object to print.
   */
  public void write(UniversallyPrintable printable) {
    printable.print(this);
  }

  /**
   * Prints a file, its path taken from the web application folder.
   *
   * @see #writeFile(File, File, int, boolean, FileFields)
   */
  public void writeFile(File file, int depth, boolean details) {
    writeFile(file, webapp(), depth, details, null);
  }

  /**
   * Prints a file, its path taken from the web application folder.
   *
   * @see #writeFile(File, File, int, boolean, FileFields)
   */
  public void writeFile(File file, int depth, boolean details, FileFields fields) {
    writeFile(file, webapp(), depth, details, fields);
  }

  /**
   * Prints a file or folder as a "file" object: name, path from the root, type ("file" or
   * "folder"), then with details the length and the date last modified of a file, then the extra
   * fields; the files in a folder follow, sorted by name, down to the depth given.
   *
   * @param file    The file or folder.
   * @param root    The folder paths start from.
   * @param depth   How many levels of folder contents to print (0 for none).
   * @param details Whether to print the length and the date last modified of files.
   * @param fields  Extra fields for each file, may be <code>null</code>.
   */
  public void writeFile(File file, File root, int depth, boolean details, FileFields fields) {
    // For example, root /app and file /app/doc/a.txt give "/doc/a.txt", and the root itself gives
    // "/".
    String location = location(root, file);
    boolean folder = file.isDirectory();
    startObject("file");
    field("name", file.getName());
    field("path", location);
    field("type", folder ? "folder" : "file");
    // isFile() rather than !folder: a path that does not exist is neither, and it gets no length
    // or date.
    if (details && file.isFile()) {
      field("length", file.length());
      field("modified", ISO8601.DATETIME.format(file.lastModified()));
    }
    if (fields != null) fields.print(this, file, location);
    // listFiles() returns null on an I/O error. In that case, and at depth 0, no "files"
    // collection is written. An empty folder gives an empty one.
    File[] children = folder && depth > 0 ? file.listFiles() : null;
    if (children != null) {
      // File order is lexicographic on the path, and case sensitive only where the platform is.
      Arrays.sort(children);
      // In XML the child "file" elements go straight into this one.
      startCollection("files", CollectionOption.JSON_ONLY);
      for (File child : children) {
        // Depth 2 prints the folder, its children and their children, and stops there.
        writeFile(child, root, depth - 1, details, fields);
      }
      endCollection();
    }
    endObject();
  }

  // Model objects
  // ----------------------------------------------------------------------------------------------

  /**
   * Prints a group with its id and name only.
   *
   * @param group The group.
   */
  public void writeGroup(Group group) {
    writeGroup(group, false, false, false, false);
  }

  /**
   * Prints a group without its subgroups.
   *
   * @see #writeGroup(Group, boolean, boolean, boolean, boolean)
   */
  public void writeGroup(Group group, boolean details, boolean properties, boolean members) {
    writeGroup(group, details, properties, members, false);
  }

  /**
   * Prints a group, with its subgroups when a database is given.
   *
   * @see #writeGroup(Group, boolean, boolean, boolean, boolean)
   */
  public void writeGroup(Group group, boolean details, boolean properties, boolean members, Database db) {
    // The database only switches the subgroups on; it is not read.
    writeGroup(group, details, properties, members, db != null);
  }

  /**
   * Prints a group as a "group" object with its id and name.
   *
   * @param group      The group.
   * @param details    Whether to add the title, description, owner, related URL and details type.
   * @param properties Whether to add the message, default notification and flags.
   * @param members    Whether to add the number of members (those who left not counted).
   * @param subgroups  Whether to add the subgroups.
   */
  public void writeGroup(Group group, boolean details, boolean properties, boolean members, boolean subgroups) {
    startObject("group");
    field("id", group.getId());
    field("name", group.getName());
    if (details) {
      optionalField("title", group.getTitle());
      optionalField("description", group.getDescription());
      optionalField("owner", group.getOwner());
      optionalField("relatedurl", group.getRelatedURL());
      optionalField("detailstype", group.getDetailsType());
    }
    if (properties) {
      optionalField("message", group.getMessage());
      optionalField("defaultnotification", group.getDefaultNotification());
      optionalField("flags", group.getFlags());
    }
    if (members) {
      // Memberships flagged 'd' are not counted. count() is a long, so the number overload is
      // used.
      field("members", group.getMembersForGroupCol().stream().filter(m -> !hasFlag(m.getEditorFlags(), 'd')).count());
    }
    if (subgroups) {
      startCollection("subgroups");
      for (GroupForGroup link : group.getMemberGroups()) writeSubgroup(link);
      endCollection();
    }
    endObject();
  }

  /**
   * Prints a subgroup link as a "subgroup" object: the subgroup and the role, notification and
   * listing its members get in the main group (left out when inherited).
   *
   * @param link The link between the main group and the subgroup.
   */
  public void writeSubgroup(GroupForGroup link) {
    writeGroupLink("subgroup", link, link.getMemberGroup());
  }

  /**
   * Prints a subgroup link as a "supergroup" object: the main group and the role, notification
   * and listing the subgroup's members get in it (left out when inherited).
   *
   * @param link The link between the main group and the subgroup.
   */
  public void writeSupergroup(GroupForGroup link) {
    writeGroupLink("supergroup", link, link.getGroup());
  }

  private void writeGroupLink(String name, GroupForGroup link, Group group) {
    startObject(name);
    field("id", group.getId());
    field("name", group.getName());
    optionalField("description", group.getDescription());
    // A null listing is inherited and left out. booleanValue() picks the boolean overload.
    if (link.getListed() != null) field("listed", link.getListed().booleanValue());
    optionalField("notification", link.getNotification());
    optionalField("role", link.getRoleFlags());
    endObject();
  }

  /**
   * Prints a member with the id, username and names only.
   *
   * @param member The member.
   */
  public void writeMember(Member member) {
    writeMember(member, false);
  }

  /**
   * Prints a member as a "member" object, without email.
   *
   * @see #writeMember(Member, boolean, boolean, String, Group, boolean)
   */
  public void writeMember(Member member, boolean details) {
    writeMember(member, details, false, "member", null, false);
  }

  /**
   * Prints a member: id, username, first name and surname.
   *
   * @param member  The member.
   * @param details Whether to add the dates created, activated and of the last password change,
   *                and the status ("activated" or "unactivated").
   * @param email   Whether to add the email address.
   * @param name    The name of the object, "member" if <code>null</code>.
   * @param group   A group whose membership details (role, notification, listed) to add, or
   *                <code>null</code>.
   * @param admin   Whether to mark the member as an administrator.
   */
  public void writeMember(Member member, boolean details, boolean email, String name, Group group, boolean admin) {
    startObject(name != null ? name : "member");
    field("id", member.getId());
    optionalField("username", member.getUsername());
    optionalField("firstname", member.getFirstName());
    optionalField("surname", member.getSurname());
    if (email) optionalField("email", member.getEmail());
    if (details) {
      field("status", member.getActivated() != null ? "activated" : "unactivated");
      date("created", member.getCreated());
      date("activated", member.getActivated());
      date("lastpasswordchange", member.getLastPasswordChange());
    }
    if (admin) field("admin", true);
    if (group != null) {
      for (MemberForGroup mfg : member.getGroupsForMemberCol()) {
        // Identity: only the same Group instance as in the member's memberships matches. Its
        // details become fields of the member object.
        if (mfg.getGroup() == group) writeMembershipDetails(mfg);
      }
    }
    endObject();
  }

  /**
   * What {@link #writeMembership} prints of a membership.
   */
  public enum MembershipFormatOption {

    /** The membership and its group, without the member. */
    GROUP_ONLY,

    /** The membership, its group and the member. */
    FULL
  }

  /**
   * Prints a membership as a "membership" object: its id (for the member's own membership of the
   * group), role, notification and listing, the group, the subgroups through which the member
   * belongs to it, then the member unless {@link MembershipFormatOption#GROUP_ONLY}.
   *
   * @param membership The membership.
   * @param option     What to print.
   * @param member     The member to print, <code>null</code> for the membership's.
   * @param visibility Who looks: the email is printed for the member themself.
   * @param db         The database of the membership.
   */
  public void writeMembership(Membership membership, MembershipFormatOption option, Member member,
      MemberDetailsConfig.Visibility visibility, Database db) {
    startObject("membership");
    // Only a direct membership has an id; one held only through subgroups has none.
    if (membership.getMemberForGroupID() != null) field("id", membership.getMemberForGroupID());
    writeMembershipDetails(membership.getMemberForGroup());
    writeGroup(membership.getGroup());
    if (!membership.getSubgroups().isEmpty()) {
      startCollection("subgroups");
      for (GroupForGroup link : membership.getSubgroups()) writeSubgroup(link);
      endCollection();
    }
    if (option != MembershipFormatOption.GROUP_ONLY) {
      // The email is printed only when the member looks at their own membership.
      writeMember(member != null ? member : membership.getMember(), false,
          visibility == MemberDetailsConfig.Visibility.MEMBER, "member", null, false);
    }
    endObject();
  }

  private void writeMembershipDetails(MemberForGroup mfg) {
    field("role", role(mfg).attribute());
    optionalField("notification", mfg.getNotification());
    if (mfg.getListed() != null) field("listed", mfg.getListed().booleanValue());
    if (hasFlag(mfg.getEditorFlags(), 'd')) field("deleted", true);
  }

  /** @return The role of a membership from its editor switch, flags and moderator. */
  private static Role role(MemberForGroup mfg) {
    // Checked in order: without the editor switch (null counts as off), flags are ignored. An
    // approver is never a manager. For example, editor on, flags "am" and no moderator give
    // APPROVER.
    boolean moderator = mfg.getModerator() != null;
    boolean approver = hasFlag(mfg.getEditorFlags(), 'a');
    if (!Boolean.TRUE.equals(mfg.getEditor())) return moderator ? Role.MODERATOR : Role.REVIEWER;
    if (approver) return moderator ? Role.MODERATOR_AND_APPROVER : Role.APPROVER;
    return hasFlag(mfg.getEditorFlags(), 'm') ? Role.MANAGER : Role.CONTRIBUTOR;
  }

  /**
   * Prints a URI as a "uri" object.
   *
   * @param uri The URI.
   */
  public void writeURI(URI uri) {
    startObject("uri");
    writeURIFields(uri);
    endObject();
  }

  /**
   * Prints an external URI as an "externaluri" object.
   *
   * @param uri The external URI.
   */
  public void writeExternalURI(URI uri) {
    writeExternalURI(uri, true, null);
  }

  /**
   * Prints an external URI; left open, the object can get more fields and objects.
   *
   * @param uri   The external URI.
   * @param close Whether to end the object.
   * @param name  The name of the object, "externaluri" if <code>null</code>.
   */
  public void writeExternalURI(URI uri, boolean close, String name) {
    startObject(name != null ? name : "externaluri");
    writeURIFields(uri);
    if (close) endObject();
  }

  private void writeURIFields(URI uri) {
    field("id", uri.getId());
    optionalField("scheme", uri.getScheme());
    // The host and port are written only when present; longValue() picks the number overload.
    if (uri.getHost() != null) field("host", uri.getHost().getName());
    if (uri.getPort() != null) field("port", uri.getPort().longValue());
    optionalField("path", uri.getPath());
    // Only external URIs get a full URL.
    if (uri.getExternal()) field("url", URIs.getURIString(uri));
    // The title is always written: as null in JSON, and left out in XML when null.
    field("title", uri.getDisplayTitle());
    optionalField("type", uri.getType());
    optionalField("behavior", uri.getBehavior());
    optionalField("docid", uri.getDocID());
    optionalField("description", uri.getDescription());
    optionalField("labels", uri.getLabels());
    if (uri.getSize() != null) field("size", uri.getSize().longValue());
    date("created", uri.getDateCreated());
    date("modified", uri.getLastModified());
    if (uri.getExternal()) field("external", true);
    if (uri.isFolder()) field("folder", true);
    if (uri.isArchived()) {
      field("archived", true);
      // The archived date is written only with the archived flag.
      date("archived-date", uri.getDateArchived());
    }
  }

  /**
   * Prints the groups a URL belongs to as a "groups" collection.
   *
   * @param uri      The external URI.
   * @param memberid The member asking: unless all groups are asked for, only the member's groups
   *                 are printed.
   * @param all      Whether to print all the groups.
   * @param db       The database of the URI.
   */
  public void writeURLUsage(URI uri, Long memberid, boolean all, Database db) {
    startCollection("groups");
    // A group reached through several folders is printed once; it is matched with Group equality.
    Set<Group> printed = new HashSet<>();
    for (GroupURI folder : uri.getGroupURIsCol()) {
      for (Group group : folder.getGroupsCol()) {
        // The membership test comes first, so groups skipped never enter the set.
        if ((all || isMember(group, memberid)) && printed.add(group)) writeGroup(group);
      }
    }
    endCollection();
  }

  private static boolean isMember(Group group, Long memberid) {
    for (MemberForGroup mfg : group.getMembersForGroupCol()) {
      // A null member id matches no one, so only "all" prints groups. Memberships flagged 'd' do
      // not count.
      if (mfg.getMember().getId().equals(memberid) && !hasFlag(mfg.getEditorFlags(), 'd')) return true;
    }
    return false;
  }

  /**
   * Prints a host as a "host" object with its aliases.
   *
   * @param host The host.
   */
  public void writeHost(Host host) {
    startObject("host");
    field("id", host.getId());
    field("name", host.getName());
    field("external", host.isExternal());
    field("virtual", host.isVirtual());
    // A host without aliases gives an empty JSON array, and no element in XML.
    startCollection("aliases", CollectionOption.JSON_ONLY);
    for (HostAlias alias : host.getHostAliasesCol()) {
      startObject("alias");
      field("id", alias.getId());
      field("name", alias.getName());
      endObject();
    }
    endCollection();
    endObject();
  }

  /**
   * Prints an authenticator as an "authenticator" object, without its secret data.
   *
   * @param authenticator The authenticator.
   */
  public void writeAuthenticator(Authenticator authenticator) {
    startObject("authenticator");
    field("id", authenticator.getId());
    optionalField("type", authenticator.getType());
    optionalField("name", authenticator.getName());
    field("verified", authenticator.isVerified());
    endObject();
  }

  /**
   * Prints an OAuth client as a "client" object, without its secrets.
   *
   * @param client The client.
   */
  public void writeClient(Client client) {
    startObject("client");
    field("id", client.getId());
    field("identifier", client.getIdentifier());
    optionalField("name", client.getName());
    optionalField("description", client.getDescription());
    optionalField("app-name", client.getAppName());
    optionalField("redirect-uri", client.getRedirectURI());
    optionalField("client-uri", client.getClientURI());
    field("grant-type", client.getGrantType().toString());
    optionalField("scope", client.getScope());
    // Both maximum ages are printed in seconds.
    field("access-token-max-age", client.getAccessTokenMaxAge(TimeUnit.SECONDS));
    field("refresh-token-max-age", client.getRefreshTokenMaxAge(TimeUnit.SECONDS));
    field("confidential", client.isConfidential());
    field("requires-consent", client.isRequiresConsent());
    date("created", client.getDateCreated());
    date("modified", client.getDateModified());
    date("last-token", client.getLastToken());
    if (client.getMember() != null) writeMember(client.getMember());
    endObject();
  }

  /**
   * Prints a persistent token without its member.
   *
   * @see #writePersistenToken(PersistentToken, boolean)
   */
  public void writePersistenToken(PersistentToken token) {
    writePersistenToken(token, false);
  }

  /**
   * Prints a persistent token as a "persistent-token" object: the token itself only when it was
   * just issued, then its purpose, scope, dates and client.
   *
   * @param token  The token.
   * @param member Whether to add the member the token was issued to.
   */
  public void writePersistenToken(PersistentToken token, boolean member) {
    startObject("persistent-token");
    field("id", token.getId());
    // Left out when null, which is the case except just after the token is issued.
    optionalField("token", token.getActualToken());
    field("purpose", token.getPurpose().name().toLowerCase());
    optionalField("scope", token.getScope());
    date("created", token.getCreated());
    date("expires", token.getExpires());
    field("expired", token.hasExpired());
    if (token.getClient() != null) {
      startObject("client");
      field("identifier", token.getClient().getIdentifier());
      optionalField("name", token.getClient().getName());
      endObject();
    }
    if (member && token.getMember() != null) writeMember(token.getMember());
    endObject();
  }

  /**
   * Prints a comment with its context and contents.
   *
   * @see #writeComment(XLink, Database, String, Collection, boolean, boolean, boolean, boolean)
   */
  public void writeComment(XLink comment) {
    writeComment(comment, null, null, null, true, true, false, false);
  }

  /**
   * Prints a comment; see the eleven-argument method.
   *
   * @see #writeComment(XLink, Database, String, Collection, boolean, boolean, boolean, boolean, Boolean, UserDetails, Collection)
   */
  public void writeComment(XLink comment, Database db, String name, Collection<Group> groups,
      boolean context, boolean contents, boolean attachments, boolean emails) {
    writeComment(comment, db, name, groups, context, contents, attachments, emails, null, null, null);
  }

  /**
   * Prints a comment (or task) with its id, title, type, dates, status, labels and members.
   *
   * @param comment     The comment.
   * @param db          The database, needed for the attachments: without it none is printed.
   * @param name        The name of the object, "comment" if <code>null</code>.
   * @param groups      The groups of the comment to print, <code>null</code> for none.
   * @param context     Whether to print the URIs and fragments the comment is on.
   * @param contents    Whether to print the contents.
   * @param attachments Whether to print the attachments.
   * @param emails      Whether to print the email addresses of the members.
   * @param moderation  Whether to print the moderation details, <code>null</code> for no.
   * @param userdetails The user the comment is printed for: only the groups this user belongs to
   *                    are printed; <code>null</code> for no such limit.
   * @param replies     Replies to print after it, <code>null</code> for none.
   */
  public void writeComment(XLink comment, Database db, String name, Collection<Group> groups,
      boolean context, boolean contents, boolean attachments, boolean emails, Boolean moderation,
      UserDetails userdetails, Collection<XLink> replies) {
    startObject(name != null ? name : "comment");
    field("id", comment.getId());
    optionalField("title", comment.getContentTitle());
    optionalField("type", comment.getType());
    optionalField("role", comment.getContentRole());
    date("created", comment.getDate());
    date("modified", comment.getModifiedDate());
    optionalField("status", comment.getStatus());
    optionalField("priority", comment.getPriority());
    date("due", comment.getDueDate());
    optionalField("labels", comment.getLabels());
    if (comment.isArchived()) field("archived", true);
    if (Boolean.TRUE.equals(moderation)) {
      // A null moderation counts as false.
      field("moderated", comment.getModeratorOnly());
      field("accepted", comment.getAccepted());
    }
    // A registered member takes precedence as the author; with neither a member nor an author
    // name, no author is printed.
    if (comment.getMember() != null) {
      writeMember(comment.getMember(), false, emails, "author", null, false);
    } else if (comment.getAuthorName() != null) {
      startObject("author");
      field("name", comment.getAuthorName());
      if (emails) optionalField("email", comment.getAuthorEmail());
      endObject();
    }
    if (comment.getModifiedBy() != null) writeMember(comment.getModifiedBy(), false, emails, "modifiedby", null, false);
    if (comment.getAssignedTo() != null) writeMember(comment.getAssignedTo(), false, emails, "assignedto", null, false);
    if (groups != null) writeCommentGroups(comment, groups, userdetails);
    // Skips the locators when neither kind would be printed.
    if (context || (attachments && db != null)) {
      for (LocatorForXLink lfx : comment.getLocatorsForXLinkCol()) {
        // A role ending in "attachment" marks an attachment; a null role makes it context.
        boolean attachment = lfx.getRole() != null && lfx.getRole().endsWith("attachment");
        // Attachments need both the switch and a database; the other locators follow the context
        // switch.
        if (attachment ? attachments && db != null : context) writeLocator(attachment ? "attachment" : "context", lfx);
      }
    }
    if (contents) {
      for (Content content : comment.getContentsCol()) {
        startObject("content");
        optionalField("mediatype", content.getType());
        // Content with no text data prints only its media type.
        if (content.getData() != null) field("text", content.getData(), FieldOption.XML_TEXT);
        endObject();
      }
    }
    if (replies != null) {
      startCollection("replies", CollectionOption.JSON_ONLY);
      for (XLink reply : replies) {
        // Replies are printed without context and without their own replies: one level only.
        writeComment(reply, db, "reply", groups, false, contents, attachments, emails, moderation, userdetails, null);
      }
      endCollection();
    }
    endObject();
  }

  private void writeCommentGroups(XLink comment, Collection<Group> groups, UserDetails userdetails) {
    // A group is visible when its name is a key of the user's flags; with no user, every group
    // given is visible.
    Set<String> visible = userdetails != null ? userdetails.flags().keySet() : null;
    startCollection("groups", CollectionOption.JSON_ONLY);
    for (Group group : comment.getGroupsCol()) {
      // A group must be both in the comment's groups and in the collection given.
      if (groups.contains(group) && (visible == null || visible.contains(group.getName()))) writeGroup(group);
    }
    endCollection();
  }

  private void writeLocator(String name, LocatorForXLink lfx) {
    Locator locator = lfx.getLocator();
    startObject(name);
    optionalField("role", lfx.getRole());
    optionalField("title", lfx.getTitle());
    optionalField("fragment", locator.getFragment());
    if (locator.getURI() != null) writeURI(locator.getURI());
    endObject();
  }

  /**
   * Prints a discussion: the id and title of its thread, the URI it is about, the comments loaded
   * and the reader's draft.
   *
   * @param discussion  The discussion, loaded.
   * @param name        The name of the object, for example "discussion" or "task".
   * @param db          The database, needed for the attachments.
   * @param groups      The groups of the comments to print, <code>null</code> for none.
   * @param contents    Whether to print the contents of the comments.
   * @param attachments Whether to print the attachments of the comments.
   * @param moderation  Whether to print the moderation details of the comments.
   * @param userdetails The reader: only the groups the reader belongs to are printed.
   */
  public void writeDiscussion(Discussion discussion, String name, Database db, Collection<Group> groups,
      boolean contents, boolean attachments, boolean moderation, UserDetails userdetails) {
    XLink root = discussion.getRoot();
    startObject(name);
    field("id", root.getId());
    optionalField("title", root.getContentTitle());
    if (discussion.getURI() != null) writeURI(discussion.getURI());
    startCollection("comments", CollectionOption.JSON_ONLY);
    for (XLink comment : discussion.getComments()) {
      // Comments of a discussion are printed without context and without email addresses.
      writeComment(comment, db, "comment", groups, false, contents, attachments, false, moderation, userdetails, null);
    }
    endCollection();
    XLink draft = discussion.getDraftComment();
    if (draft != null) writeComment(draft, db, "draft", groups, false, contents, attachments, false, moderation, userdetails, null);
    endObject();
  }

  /**
   * Prints a draft edit of a fragment as a "draft" object: id, dates, fragment, URI, author and
   * groups; left open, the object can get the content of the draft.
   *
   * @param draft   The draft.
   * @param locator The locator of the fragment edited.
   * @param groups  The groups of the draft to print, <code>null</code> for none.
   * @param close   Whether to end the object.
   */
  public void writeDraftEdit(XLink draft, Locator locator, Collection<Group> groups, boolean close) {
    // When close is false, the caller ends the object.
    startObject("draft");
    field("id", draft.getId());
    date("created", draft.getDate());
    date("modified", draft.getModifiedDate());
    optionalField("fragment", locator.getFragment());
    if (locator.getURI() != null) writeURI(locator.getURI());
    if (draft.getMember() != null) writeMember(draft.getMember(), false, false, "author", null, false);
    if (groups != null) writeCommentGroups(draft, groups, null);
    if (close) endObject();
  }

  /**
   * Prints the members who edited a fragment: the "author" and, when another member changed it
   * later, the "modifiedby".
   *
   * @param edit The edit.
   */
  public void writeEditMembers(XLink edit) {
    if (edit.getMember() != null) writeMember(edit.getMember(), false, false, "author", null, false);
    Member modifier = edit.getModifiedBy();
    // Compared by identity: when the modifier is the author instance, only "author" is printed.
    if (modifier != null && modifier != edit.getMember()) writeMember(modifier, false, false, "modifiedby", null, false);
  }

  /**
   * Prints member data as a "memberdata" object: its name, title, media type, size and dates.
   *
   * @param data The xlink holding the member data.
   */
  public void writeMemberData(XLink data) {
    startObject("memberdata");
    field("id", data.getId());
    optionalField("name", data.getType());
    optionalField("title", data.getContentTitle());
    for (Content content : data.getContentsCol()) {
      optionalField("mediatype", content.getType());
      // Text is measured in UTF-8 bytes (for example, "é" counts 2), binary data by its length,
      // and neither gives 0. Each content adds its own media type and size fields.
      long size = content.getData() != null ? content.getData().getBytes(StandardCharsets.UTF_8).length
                : content.getBinaryData() != null ? content.getBinaryData().length : 0;
      field("size", size);
    }
    date("created", data.getDate());
    date("modified", data.getModifiedDate());
    endObject();
  }

  /** Prints a date and time field unless the date is <code>null</code>. */
  private void date(String name, Date date) {
    // The date is printed from its milliseconds in ISO 8601 date and time form.
    if (date != null) field(name, ISO8601.DATETIME.format(date.getTime()));
  }

  private static boolean hasFlag(String flags, char flag) {
    // Null flags have no flag set.
    return flags != null && flags.indexOf(flag) >= 0;
  }

  /** @return The folder of the web application. */
  private static File webapp() {
    return new File(Settings.getContextPath());
  }

  /** @return The path of the file from the root with '/' separators, starting with '/'. */
  private static String location(File root, File file) {
    String path = root.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString();
    // For example, the Windows path doc\a.txt becomes "/doc/a.txt".
    return '/' + path.replace(File.separatorChar, '/');
  }

}
