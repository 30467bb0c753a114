package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.logback.MailEvent;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig.TokenType;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.common.net.URLs;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.XLinks;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.UnsupportedEncodingException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * The emails ObvaVik sends: to members (welcome, password), to the members of groups (comments,
 * workflows, uploads, digests, reminders), to senders of incoming mail, and to administrators.
 *
 * <p>They are plain text (with the HTML of a comment as an alternative when it has some), sent
 * through the SMTP server of the global settings (<code>smtpServerAddress</code>,
 * <code>smtpServerPort</code>, <code>smtpServerUsername</code>, <code>smtpServerPassword</code>,
 * <code>smtpServerSSL</code>, <code>smtpServerSTARTTLS</code>) from a "noreply" address of the email
 * domain; their links point at the website (<code>webSiteScheme</code>, <code>webSiteAddress</code>,
 * <code>webSitePort</code>). Replies to a comment notification go to the comment's address, which
 * the incoming mail server reads. Every email sent, or that failed, is logged to the mail log.
 */
public final class Emails {

  private Emails() {
  }

  /**
   * Why a member is asked to choose a new password.
   */
  public enum ResetReason {

    /** The member asked. */
    MEMBER,

    /** An administrator asked for the member. */
    ADMIN,

    /** An administrator requires the member to change their password. */
    FORCED
  }

  /**
   * A task to remind a member of.
   *
   * @param xlinkId The ID of the workflow
   * @param groupId The ID of the group that sends the reminder
   */
  public record ReminderTask(long xlinkId, long groupId) {
  }

  /**
   * @return Whether outgoing emails are disabled: no SMTP server is set
   */
  public static boolean areDisabled() {
    // An unset or whitespace-only server address disables sending.
    return GlobalSettings.getString("smtpServerAddress", "").isBlank();
  }

  /**
   * @param address A text
   * @return Whether it is a plain email address, such as "jsmith@example.org"
   */
  public static boolean isAddress(String address) {
    // Rejects a missing or leading '@' before parsing. The equality test then rejects any text
    // that is more than the bare address, such as one with a personal name.
    if (address == null || address.indexOf('@') < 1) return false;
    try {
      return address.equals(new InternetAddress(address, true).getAddress());
    } catch (AddressException ex) {
      return false;
    }
  }

  /**
   * @param req A request
   * @return Whether the request asks for its emails to be sent in the background
   *         (<code>notify-async=true</code>), so that their failures are only logged
   */
  public static boolean getNotifyAsyncParameter(GeneratorRequest req) {
    return req.getParameter("notify-async", false);
  }

  // Members -------------------------------------------------------------------------------------

  /** @return How long a token of that type is valid, as the organization's security configuration says */
  private static Duration expiration(TokenType type) {
    return OrganizationManager.instance().getSecurityConfig().getTokenExpirations().get(type);
  }

  /** @return How long a token of that type is valid, in words: "24 hours", "7 days" */
  private static String within(TokenType type) {
    Duration d = expiration(type);
    // Under 48 hours it is stated in hours, otherwise in whole days, truncated. 36 h gives "36
    // hours", 60 h gives "2 days" and 72 h gives "3 days".
    return d.toHours() < 48 ? d.toHours() + " hours" : d.toDays() + " days";
  }

  /**
   * Welcomes a new member, with a link to activate the account or, if activated, to choose a
   * password.
   *
   * @param db     The database, to store the token of the link
   * @param member The new member
   * @param group  The group the member was added to, may be <code>null</code>
   * @param from   The member who created the account, <code>null</code> if they registered
   * @param async  Whether to send in the background
   * @throws EmailException    If the email cannot be sent
   * @throws DatabaseException If the token cannot be stored
   */
  public static void sendNewMember(Database db, Member member, Group group, Member from, boolean async)
      throws EmailException, DatabaseException {
    // The address is checked first, so a member without one fails before any token is stored.
    List<String> to = addressOf(member);
    // A member not yet activated gets an activation token and the getstarted page. Others get a
    // reset-password token and the password page.
    boolean activate = !MemberRule.isMemberActivated(member);
    PersistentToken token = PersistentToken.issue(db, null, member,
        activate ? PersistentToken.Purpose.activate_member : PersistentToken.Purpose.reset_password, null,
        expiration(activate ? TokenType.ACTIVATE_MEMBER : TokenType.RESET_PASSWORD).toMillis());
    String link = link("/ui/m/" + member.getId() + (activate ? "/getstarted.html" : "/password.html") + "?token=" + token.getActualToken());
    String text = "Hello " + name(member) + ",\n\n"
        + (from == null ? "Your account has been created" : name(from) + " has created an account for you") + " on " + link("/")
        + (group == null ? "" : ", in the group " + title(group)) + ". Your username is " + member.getUsername() + ".\n\n"
        + "To " + (activate ? "activate your account" : "choose your password") + ", follow this link within "
        + within(activate ? TokenType.ACTIVATE_MEMBER : TokenType.RESET_PASSWORD) + ":\n" + link + "\n";
    send(null, group, null, to, subject(group, "Welcome to ObvaVik"), text, null, async);
  }

  /**
   * Sends a member a link to choose a new password.
   *
   * @param db        The database, to store the token of the link
   * @param group     The group the request was made in, may be <code>null</code>
   * @param member    The member
   * @param reason    Why
   * @param useragent The user agent of the request, may be <code>null</code>
   * @param async     Whether to send in the background
   * @throws EmailException      If the email cannot be sent
   * @throws FoundationException If the token cannot be stored
   */
  public static void sendResetPasswordEmail(Database db, Group group, Member member, ResetReason reason,
      String useragent, boolean async) throws FoundationException {
    // The address is checked before the token is stored.
    List<String> to = addressOf(member);
    PersistentToken token;
    try {
      token = PersistentToken.issue(db, null, member, PersistentToken.Purpose.reset_password, null,
          expiration(TokenType.RESET_PASSWORD).toMillis());
    } catch (DatabaseException ex) {
      // A storage failure is wrapped, which is why this method throws FoundationException rather
      // than DatabaseException.
      throw new FoundationException("Unable to store the reset password token", ex);
    }
    // The user agent and the line about ignoring the email appear only when the member asked.
    String why = switch (reason) {
      case MEMBER -> "We received a request to reset the password of your account"
          + (Strings.isEmpty(useragent) ? "" : " (from " + useragent + ")");
      case ADMIN -> "An administrator asked to reset the password of your account";
      case FORCED -> "An administrator requires you to choose a new password for your account";
    };
    String text = "Hello " + name(member) + ",\n\n" + why + " (username " + member.getUsername() + ") on " + link("/") + ".\n\n"
        + "To choose a new password, follow this link within " + within(TokenType.RESET_PASSWORD) + ":\n"
        + link("/ui/m/" + member.getId() + "/password.html?token=" + token.getActualToken()) + "\n"
        + (reason == ResetReason.MEMBER ? "\nIf you did not ask for it, ignore this email: your password stays the same.\n" : "");
    send(null, group, null, to, subject(group, "Reset your password"), text, null, async);
  }

  /**
   * Tells a member their password has changed.
   *
   * @param db     The database
   * @param member The member
   * @param group  The group the change was made in, may be <code>null</code>
   * @param async  Whether to send in the background
   * @throws EmailException If the email cannot be sent
   */
  public static void sendPasswordChangeEmail(Database db, Member member, Group group, boolean async) throws EmailException {
    // The time given is the time of sending. The reset link carries no token.
    String text = "Hello " + name(member) + ",\n\nThe password of your account (username " + member.getUsername()
        + ") on " + link("/") + " was changed on " + ISO8601.DATETIME.format(System.currentTimeMillis()) + ".\n\n"
        + "If you did not change it, reset it now:\n" + link("/ui/m/" + member.getId() + "/password.html") + "\n";
    send(null, group, null, addressOf(member), subject(group, "Your password has changed"), text, null, async);
  }

  /**
   * Sends a member the code of a challenge to prove an authenticator (second factor).
   *
   * @param member  The member
   * @param address The address to send it to, <code>null</code> for the member's own
   * @param code    The code
   * @param minutes How many minutes the code works
   * @throws EmailException If the email cannot be sent
   */
  public static void sendVerificationCode(Member member, String address, String code, long minutes) throws EmailException {
    String text = "Hello " + name(member) + ",\n\nYour verification code for " + link("/") + " is " + code
        + ". It works for " + minutes + " minutes.\n\nIf you did not ask for it, ignore this email.\n";
    // Sent in the caller's thread, so a failure reaches the caller. An explicit address is used
    // even when the member has none. Having no group, the subject has no prefix.
    send(null, null, null, address == null ? addressOf(member) : List.of(address), "Your verification code", text, null, false);
  }

  // Comments and workflows ----------------------------------------------------------------------

  /**
   * Notifies the members of the groups of a comment or workflow: with {@link Notify#MINIMAL} only
   * the member it is assigned to, with {@link Notify#NORMAL} also the members who get their
   * notifications at once, with {@link Notify#ANNOUNCE} every member; nobody otherwise. A reply
   * to the email replies to the comment.
   *
   * @param db         The database
   * @param xl         The comment or workflow, may be <code>null</code> (nothing is sent)
   * @param recipients The addresses (keys) of the incoming email by "to" and "cc", who already
   *                   have it and are not sent it again; may be <code>null</code>
   * @param xhtml      The HTML of the comment to send as well as its text, may be <code>null</code>
   * @param notify     Who to notify
   * @param toAuthor   Whether to notify the author too
   * @param edited     Whether the comment was edited rather than created
   * @param async      Whether to send in the background
   * @throws EmailException    If an email cannot be sent
   * @throws DatabaseException If the members cannot be loaded
   */
  public static void sendNewComment(Database db, XLink xl, Map<String, Map<String, String>> recipients, String xhtml,
      Notify notify, boolean toAuthor, boolean edited, boolean async) throws EmailException, DatabaseException {
    // A null, SILENT or UNKNOWN level sends nothing. A null comment also sends nothing.
    if (xl == null || notify == null || notify == Notify.SILENT || notify == Notify.UNKNOWN) return;
    Set<String> skip = new HashSet<>();
    // Addresses are lower-cased. addAddress lower-cases the member's address too, so the skip test
    // ignores case.
    if (recipients != null) recipients.values().forEach(m -> m.keySet().forEach(a -> skip.add(a.toLowerCase())));
    if (!toAuthor && author(xl) != null) skip.add(author(xl).toLowerCase());
    Collection<Group> groups = XLinkRule.getGroups(xl);
    Set<String> to = new LinkedHashSet<>();
    // The assigned member comes first and is added even with MINIMAL. The linked set keeps that
    // order and drops an address met again in another group.
    addAddress(to, xl.getAssignedTo(), skip);
    if (notify != Notify.MINIMAL) {
      for (Group g : groups) {
        for (MemberForGroup mfg : DatabaseQuery.getMemberForGroupsByGroupId(db, g.getId())) {
          if (!MemberForGroupRule.isDeletedMember(mfg)
              && (notify == Notify.ANNOUNCE || Notification.forType(mfg.getNotification()) == Notification.IMMEDIATE))
            addAddress(to, mfg.getMember(), skip);
        }
      }
    }
    // The main group sets the sender address, the subject prefix and the links.
    Group group = XLinkRule.getMainGroup(groups);
    // Whether it is a workflow, and which document it is on, depend on the thread root, not on
    // this comment.
    boolean workflow = XLinks.isWorkflow(XLinks.getThreadRoot(xl));
    URI uri = URIRule.getURIByXLink(XLinks.getThreadRoot(xl));
    // A given xhtml wins. Otherwise the first content whose type contains "html" is used, and
    // later ones are ignored.
    String html = xhtml;
    for (Content c : xl.getContentsCol()) {
      if (html == null && c.getType() != null && c.getType().contains("html")) html = c.getData();
    }
    StringBuilder text = new StringBuilder(authorName(xl)).append(edited ? " edited " : " wrote ")
        .append(workflow ? "a workflow step" : "a comment").append(uri == null ? "" : " on " + uri.getDisplayTitle())
        .append(group == null ? "" : " in " + title(group)).append(":\n\n").append(text(xl)).append("\n\n");
    line(text, "Status", xl.getStatus());
    line(text, "Priority", xl.getPriority());
    line(text, "Assigned to", xl.getAssignedTo() == null ? null : name(xl.getAssignedTo()));
    line(text, "Due", xl.getDueDate() == null ? null : ISO8601.CALENDAR_DATE.format(xl.getDueDate().getTime()));
    line(text, "Labels", xl.getLabels());
    // Links to the document's workflow only when it is a workflow and both the document and group
    // are known. Otherwise it links to the discussion, or to the home page with no group.
    text.append("\nView it: ").append(workflow && uri != null && group != null
        ? link("/ui/g/" + group.getName() + "/d/" + uri.getId() + ".html?workflow") : commentLink(group, xl))
        .append("\nReply to this email to reply to it.\n");
    String subject = subject(group, (workflow ? "(Workflow) " : "") + (edited ? "Edited: " : "") + title(xl));
    // The comment's address takes the replies. For example, comment 345 gives "345-reply@" plus
    // the email domain. The sender shows the author's name.
    send(authorName(xl), group, address(xl.getId() + "-reply"), to, subject, text.toString(), html, async);
  }

  /**
   * Notifies the members of a comment received by email at a preserving address, as it was sent.
   *
   * @param db       The database
   * @param received The email read
   * @param xl       The comment made from it
   * @throws EmailException    If an email cannot be sent
   * @throws DatabaseException If the members cannot be loaded
   */
  public static void sendPreservedIncomingMailComment(Database db, MessageReceived received, XLink xl)
      throws EmailException, DatabaseException {
    // Sent at once to everyone notified, not the author. The incoming email's announce flag picks
    // ANNOUNCE over NORMAL.
    sendNewComment(db, xl, null, received.getXHTMLMailPart(), received.isAnnounce() ? Notify.ANNOUNCE : Notify.NORMAL,
        false, false, false);
  }

  /**
   * Asks the moderator of a group to accept a comment received by email.
   *
   * @param db        The database
   * @param group     The group
   * @param xl        The comment, assigned to the moderator
   * @param moderator The moderator, <code>null</code> for the member the comment is assigned to
   * @throws EmailException If the email cannot be sent
   */
  public static void sendAcceptComment(Database db, Group group, XLink xl, Member moderator) throws EmailException {
    Member to = moderator != null ? moderator : xl.getAssignedTo();
    // Returns silently when nobody with an address can moderate.
    if (to == null || !MemberRule.hasEmail(to)) return;
    String text = "A comment by " + authorName(xl) + " to " + title(group) + " awaits your moderation:\n\n"
        + title(xl) + "\n\n" + text(xl) + "\n\nAccept or reject it: "
        + link("/ui/g/" + group.getName() + "/discussions/" + xl.getId() + "/moderate.html") + "\n";
    // The moderator's address is used directly, without the disabled and preference checks of
    // addAddress.
    send(null, group, null, List.of(to.getEmail()), subject(group, "Moderation: " + title(xl)), text, null, false);
  }

  /**
   * Sends members the comments made in a group since their last digest.
   *
   * @param db      The database
   * @param group   The group
   * @param period  "daily" or "weekly"
   * @param xls     The comments
   * @param members The members to send it to
   * @throws EmailException If an email cannot be sent
   */
  public static void sendCommentDigest(Database db, Group group, String period, Collection<XLink> xls,
      Collection<Member> members) throws EmailException {
    Set<String> to = new LinkedHashSet<>();
    // Members without an address, disabled members, and members whose preference contains 'v' are
    // dropped. If nobody is left, nothing is sent.
    members.forEach(m -> addAddress(to, m, Set.of()));
    StringBuilder text = new StringBuilder("The " + period + " digest of the comments in " + title(group) + ":\n\n");
    for (XLink xl : xls) {
      text.append("- ").append(title(xl)).append(", by ").append(authorName(xl)).append(xl.getDate() == null ? ""
          : " on " + ISO8601.CALENDAR_DATE.format(xl.getDate().getTime())).append("\n  ").append(commentLink(group, xl)).append('\n');
    }
    text.append("\nAll the discussions: ").append(link("/ui/g/" + group.getName() + "/discussions.html")).append('\n');
    // The count covers every comment given. For example, three comments in group "Team" give
    // "[Team] 3 comments (daily digest)".
    send(null, group, null, to, subject(group, xls.size() + " comments (" + period + " digest)"), text.toString(), null, false);
  }

  /**
   * Reminds a member of the workflows assigned to them.
   *
   * @param db      The database
   * @param project The project sending the reminder, may be <code>null</code>
   * @param tasks   The tasks
   * @param member  The member
   * @throws EmailException    If the email cannot be sent
   * @throws DatabaseException If the tasks cannot be loaded
   */
  public static void sendReminderDigest(Database db, Group project, List<ReminderTask> tasks, Member member)
      throws EmailException, DatabaseException {
    StringBuilder text = new StringBuilder("Hello " + name(member) + ",\n\nThese tasks are assigned to you:\n\n");
    for (ReminderTask task : tasks) {
      XLink xl = DatabaseQuery.getXLinkById(db, task.xlinkId());
      Group g = DatabaseQuery.getGroupById(db, task.groupId());
      // Tasks whose workflow or group is not found are left out. The reminder is still sent when
      // none remain.
      if (xl == null || g == null) continue;
      URI uri = URIRule.getURIByXLink(XLinks.getThreadRoot(xl));
      text.append("- ").append(title(xl)).append(" (").append(Strings.isEmpty(xl.getStatus()) ? "no status" : xl.getStatus())
          .append(xl.getDueDate() == null ? "" : ", due " + ISO8601.CALENDAR_DATE.format(xl.getDueDate().getTime()))
          .append(") in ").append(title(g)).append("\n  ")
          .append(uri == null ? commentLink(g, xl) : link("/ui/g/" + g.getName() + "/d/" + uri.getId() + ".html?workflow")).append('\n');
    }
    text.append("\nAll your tasks: ").append(link("/ui/account/tasks.html")).append('\n');
    Set<String> to = new LinkedHashSet<>();
    addAddress(to, member, Set.of());
    send(null, project, null, to, subject(project, "Reminder: tasks assigned to you"), text.toString(), null, false);
  }

  /**
   * Tells the members of a group about documents uploaded.
   *
   * @param db          The database
   * @param member      The member who uploaded them
   * @param subject     The subject
   * @param message     The message
   * @param role        What was done, such as "File Upload"
   * @param labels      The labels of the notification, may be <code>null</code>
   * @param attachments The documents uploaded, to link to
   * @param group       The group
   * @param announce    Whether to tell every member, not only those who get notifications at once
   * @param async       Whether to send in the background
   * @throws EmailException    If an email cannot be sent
   * @throws DatabaseException If the members cannot be loaded
   */
  public static void sendNewURI(Database db, Member member, String subject, String message, String role, String[] labels,
      Collection<URI> attachments, Group group, boolean announce, boolean async) throws EmailException, DatabaseException {
    Set<String> to = new LinkedHashSet<>();
    // The uploader's own address is skipped, ignoring case.
    Set<String> skip = member != null && MemberRule.hasEmail(member) ? Set.of(member.getEmail().toLowerCase()) : Set.of();
    for (MemberForGroup mfg : DatabaseQuery.getMemberForGroupsByGroupId(db, group.getId())) {
      if (!MemberForGroupRule.isDeletedMember(mfg)
          && (announce || Notification.forType(mfg.getNotification()) == Notification.IMMEDIATE)) addAddress(to, mfg.getMember(), skip);
    }
    StringBuilder text = new StringBuilder(role + " by " + (member == null ? "an unknown member" : name(member))
        + " in " + title(group) + ":\n\n" + message + "\n");
    if (labels != null && labels.length > 0) text.append("\nLabels: ").append(String.join(", ", labels)).append('\n');
    // The heading is only written when there is at least one document.
    if (!attachments.isEmpty()) text.append("\nDocuments:\n");
    for (URI uri : attachments) {
      text.append("- ").append(uri.getDisplayTitle()).append(": ")
          .append(link("/ui/g/" + group.getName() + "/d/" + uri.getId() + ".html")).append('\n');
    }
    send(member == null ? null : name(member), group, null, to, subject(group, subject), text.toString(), null, async);
  }

  // Incoming mail -------------------------------------------------------------------------------

  /**
   * Forwards an incoming email, whole, to an address.
   *
   * @param mail    The incoming email
   * @param address The address to forward it to
   * @param prefix  The prefix of the subject, such as "RETURNED: "
   * @param note    The note sent with it
   * @throws EmailException If it cannot be sent
   */
  public static void sendIncomingMail(MimeMessage mail, String address, String prefix, String note) throws EmailException {
    String subject;
    try {
      // A missing subject leaves only the prefix, such as "RETURNED: ".
      subject = prefix + Objects.toString(mail.getSubject(), "");
    } catch (MessagingException ex) {
      throw new EmailException("Unable to read the incoming email", ex);
    }
    // The whole incoming message is attached.
    send(null, null, null, List.of(address), subject, note, mail, false);
  }

  /**
   * Tells the author of an email that it was rejected, as they may not post it to the group.
   *
   * @param db    The database
   * @param xl    The comment made from the email
   * @param group The group it was sent to
   * @throws EmailException If it cannot be sent
   */
  public static void sendRejectMessage(Database db, XLink xl, Group group) throws EmailException {
    String text = "Your email \"" + title(xl) + "\" to " + title(group) + " was rejected: you may not post to this group by email.\n";
    sendToAuthor(xl, group, "Rejected: " + title(xl), text);
  }

  /**
   * Tells a member that their out-of-office reply to an email was ignored.
   *
   * @param db      The database
   * @param group   The group of the email replied to
   * @param xl      The comment made from the reply
   * @param warning <code>true</code> to warn that emails will be suspended after more of them;
   *                <code>false</code> to say they now are
   * @throws EmailException If it cannot be sent
   */
  public static void sendOutOfOffice(Database db, Group group, XLink xl, boolean warning) throws EmailException {
    String text = "Your out-of-office reply \"" + title(xl) + "\" to " + title(group) + " was ignored.\n\n" + (warning
        ? "If more of them are received, no more emails will be sent to you."
        : "No more emails will be sent to you. To receive them again, check your options: " + link("/ui/account/personal.html"))
        + "\n";
    sendToAuthor(xl, group, "Out of office: " + title(xl), text);
  }

  /**
   * Warns the author of a comment received by email that they sent too many emails to the same
   * discussion in a short time, and that more will be ignored.
   *
   * @param db The database
   * @param xl The comment
   * @throws EmailException If it cannot be sent
   */
  public static void sendAutoResponder(Database db, XLink xl) throws EmailException {
    Group group = XLinkRule.getMainGroup(xl);
    // Read at each call, with 90 as the default.
    String text = "Your email \"" + title(xl) + "\" was posted, but you have sent many emails to the same discussion in the last "
        + GlobalSettings.getInt("autoResponderMinutes", 90) + " minutes: if it is an automatic reply, check your email "
        + "settings. More emails to the discussion will be ignored for a while.\n";
    sendToAuthor(xl, group, "Too many emails: " + title(xl), text);
  }

  // Others --------------------------------------------------------------------------------------

  /**
   * Sends an error report to the address of a group for them.
   *
   * @param db      The database
   * @param address The address
   * @param group   The group
   * @param content The report
   * @param async   Whether to send in the background
   * @throws EmailException If it cannot be sent
   */
  public static void sendErrorReport(Database db, String address, Group group, String content, boolean async) throws EmailException {
    send(null, group, null, List.of(address), subject(group, "Error report"), content, null, async);
  }

  /**
   * Sends an alert to the administrators.
   *
   * @param db    The database
   * @param alert The alert
   * @throws EmailException    If it cannot be sent
   * @throws DatabaseException If the administrators cannot be loaded
   */
  public static void sendSystemAlert(Database db, SystemAlert alert) throws EmailException, DatabaseException {
    Group admin = DatabaseQuery.getGroupByName(db, GroupRule.ADMIN);
    Set<String> to = new LinkedHashSet<>();
    // Only direct members of the admin group are alerted. With no such group nothing is sent.
    if (admin != null) DatabaseQuery.getMembersByGroupIdNoSubgroups(db, admin.getId()).forEach(m -> addAddress(to, m, Set.of()));
    send(null, null, null, to, "ObvaVik alert: " + alert.title(), alert.message() + "\n\n" + link("/") + "\n", null, false);
  }

  // Private helpers -----------------------------------------------------------------------------

  private static void sendToAuthor(XLink xl, Group group, String subject, String text) throws EmailException {
    String author = author(xl);
    // Nothing is sent when the author's address is unknown.
    if (author != null) send(null, group, null, List.of(author), subject(group, subject), text, null, false);
  }

  /**
   * Sends an email to each recipient, through one connection to the SMTP server, from the
   * "noreply" address of a group.
   *
   * @param personal The name of the sender, <code>null</code> for "ObvaVik"
   * @param content  The HTML (String) to send as an alternative to the text, or the message
   *                 (MimeMessage) to attach, or <code>null</code>
   */
  private static void send(String personal, Group group, String replyTo, Collection<String> to, String subject,
      String text, Object content, boolean async) throws EmailException {
    // With no recipients this returns before the disabled check, so nothing is thrown or logged.
    if (to.isEmpty()) return;
    InternetAddress from;
    try {
      // The sender is built before the disabled check so the failure can be logged with it. For
      // example, group "team" gives "team--noreply@" plus the email domain. With no group it is
      // "obvavik--noreply".
      from = new InternetAddress(address((group == null ? "obvavik" : group.getName()) + "--noreply"),
          personal == null ? "ObvaVik" : personal, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException("UTF-8 is required of every Java platform", ex);
    }
    // Copied so that the background thread does not share the caller's collection.
    List<String> recipients = List.copyOf(to);
    // When SMTP is disabled, the failure is logged and thrown even for async sends.
    if (areDisabled()) {
      EmailException ex = new EmailException("Outgoing emails are disabled: the smtpServerAddress global property is not set");
      MailLogger.logError(MailEvent.newOutgoing(from.getAddress(), recipients, subject, "Not sent", ex));
      throw ex;
    }
    if (async) {
      // The caller returns before delivery. A failure is logged inside deliver and then dropped
      // here.
      Thread.startVirtualThread(() -> {
        try {
          deliver(from, replyTo, recipients, subject, text, content);
        } catch (EmailException ex) {
          // logged to the mail log
        }
      });
    } else {
      deliver(from, replyTo, recipients, subject, text, content);
    }
  }

  private static void deliver(InternetAddress from, String replyTo, List<String> to, String subject, String text,
      Object content) throws EmailException {
    try {
      Properties props = new Properties();
      props.setProperty("mail.smtp.host", GlobalSettings.getString("smtpServerAddress", ""));
      props.setProperty("mail.smtp.port", String.valueOf(GlobalSettings.getInt("smtpServerPort", 25)));
      props.setProperty("mail.smtp.ssl.enable", String.valueOf(GlobalSettings.getBoolean("smtpServerSSL", false)));
      props.setProperty("mail.smtp.starttls.enable", String.valueOf(GlobalSettings.getBoolean("smtpServerSTARTTLS", false)));
      // Both STARTTLS flags come from the same setting. When it is on, the connection fails unless
      // the server supports STARTTLS.
      props.setProperty("mail.smtp.starttls.required", String.valueOf(GlobalSettings.getBoolean("smtpServerSTARTTLS", false)));
      // Without these timeouts Jakarta Mail waits forever. Here it waits 30 s to connect and 60 s
      // per read, so a silent server cannot hold a thread.
      props.setProperty("mail.smtp.connectiontimeout", "30000");
      props.setProperty("mail.smtp.timeout", "60000");
      String user = GlobalSettings.getString("smtpServerUsername", "");
      // SMTP authentication is only attempted when a username is set. In that case connect is
      // given null user and password.
      props.setProperty("mail.smtp.auth", String.valueOf(!user.isEmpty()));
      Session session = Session.getInstance(props);
      try (Transport transport = session.getTransport("smtp")) {
        transport.connect(user.isEmpty() ? null : user, user.isEmpty() ? null : GlobalSettings.getString("smtpServerPassword", ""));
        // Each address gets its own message, so no recipient sees the others. All messages go
        // through the one connection opened above.
        for (String address : to) {
          MimeMessage msg = new MimeMessage(session);
          msg.setFrom(from);
          if (replyTo != null) msg.setReplyTo(InternetAddress.parse(replyTo));
          msg.setRecipient(Message.RecipientType.TO, new InternetAddress(address));
          msg.setSubject(subject, "UTF-8");
          msg.setSentDate(new Date());
          if (content == null) {
            msg.setText(text, "UTF-8");
          } else {
            // An HTML string makes an "alternative" part with the text first and the HTML last,
            // the preferred form. A MimeMessage makes a "mixed" part that attaches it as
            // message/rfc822.
            MimeMultipart multi = new MimeMultipart(content instanceof String ? "alternative" : "mixed");
            MimeBodyPart part = new MimeBodyPart();
            part.setText(text, "UTF-8");
            multi.addBodyPart(part);
            part = new MimeBodyPart();
            if (content instanceof String html) part.setText(html, "UTF-8", "html");
            else part.setContent(content, "message/rfc822");
            multi.addBodyPart(part);
            msg.setContent(multi);
          }
          // Transport.sendMessage, unlike Transport.send, does not call saveChanges. Without this
          // call the Content-Type and Message-ID headers are not updated for the content set
          // above.
          msg.saveChanges();
          transport.sendMessage(msg, msg.getAllRecipients());
        }
      }
      // One log event covers the whole batch and is written only after every message was sent. If
      // a message fails part way, the earlier addresses already got theirs, yet the whole list is
      // logged as "Not sent".
      MailLogger.logInfo(MailEvent.newOutgoing(from.getAddress(), to, subject, "Sent", null));
    } catch (MessagingException ex) {
      MailLogger.logError(MailEvent.newOutgoing(from.getAddress(), to, subject, "Not sent", ex));
      throw new EmailException("Unable to send email: " + ex.getMessage(), ex);
    }
  }

  private static List<String> addressOf(Member member) throws EmailException {
    if (!MemberRule.hasEmail(member)) throw new EmailException("Member " + member.getUsername() + " has no email address");
    return List.of(member.getEmail());
  }

  private static void addAddress(Set<String> to, Member m, Set<String> skip) {
    // Members with no address or who are disabled are left out, as are those whose submit
    // preference contains 'v' and addresses in skip, which must be lower case.
    if (m != null && MemberRule.hasEmail(m) && !MemberRule.isMemberDisabled(m)
        && (m.getSubmitPref() == null || m.getSubmitPref().indexOf('v') < 0) && !skip.contains(m.getEmail().toLowerCase()))
      to.add(m.getEmail());
  }

  /**
   * The address of a name in the email domain (<code>emailDomain</code>, else the website): the
   * senders' addresses end with "--noreply", which the incoming mail server ignores.
   */
  private static String address(String name) {
    String domain = GlobalSettings.getString("emailDomain", "");
    // An empty domain or "pshosts" falls back to the website address.
    return name + "@" + (domain.isEmpty() || "pshosts".equals(domain) ? GlobalSettings.getWebsiteAddress() : domain);
  }

  private static String link(String path) {
    // Scheme and port come from the server settings, the host from the global settings.
    return URLs.asString(Settings.getServerScheme(), GlobalSettings.getWebsiteAddress(), Settings.getServerPort(), path);
  }

  private static String commentLink(Group group, XLink xl) {
    return group == null ? link("/") : link("/ui/g/" + group.getName() + "/discussions/" + XLinks.getThreadRoot(xl).getId() + ".html");
  }

  private static String subject(Group group, String subject) {
    // For example, group "Team" gives "[Team] Welcome to ObvaVik".
    return group == null ? subject : "[" + title(group) + "] " + subject;
  }

  private static String title(Group group) {
    // Uses the group's title, else its name. A null group gives "ObvaVik".
    return group == null ? "ObvaVik" : Strings.isEmpty(group.getTitle()) ? group.getName() : group.getTitle();
  }

  private static String title(XLink xl) {
    return Strings.isEmpty(xl.getContentTitle()) ? "No title" : xl.getContentTitle();
  }

  private static String name(Member m) {
    String name = MemberRule.getFullName(m);
    // Falls back to the username when there is no full name.
    return name.isEmpty() ? m.getUsername() : name;
  }

  /** The address of the author of a comment, <code>null</code> if unknown. */
  private static String author(XLink xl) {
    // A known member with no address gives null, even when an author address is stored.
    return xl.getMember() != null ? (MemberRule.hasEmail(xl.getMember()) ? xl.getMember().getEmail() : null) : xl.getAuthorEmail();
  }

  private static String authorName(XLink xl) {
    return xl.getMember() != null ? name(xl.getMember()) : Strings.isEmpty(xl.getAuthorName()) ? "Unknown" : xl.getAuthorName();
  }

  /** The text of a comment, without the tags of HTML. */
  private static String text(XLink xl) {
    List<String> parts = new ArrayList<>();
    for (Content c : xl.getContentsCol()) {
      if (c.getData() == null) continue;
      // Tags are removed by pattern. Entities stay as written, so "<p>a &amp; b</p>" gives "a
      // &amp; b".
      parts.add(c.getType() != null && c.getType().contains("html") ? c.getData().replaceAll("<[^>]*>", "") : c.getData());
    }
    // Parts are separated by a blank line, and the result is stripped of outer whitespace.
    return String.join("\n\n", parts).strip();
  }

  private static void line(StringBuilder text, String name, String value) {
    // A null or empty value writes no line.
    if (!Strings.isEmpty(value)) text.append(name).append(": ").append(value).append('\n');
  }

}
