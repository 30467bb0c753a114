package com.obvavik.mail;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.logback.MailEvent;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.mail.MailLogger;
import com.obvavik.base.mail.MessageReceived;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.util.HTMLSanitizer;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Flags;
import com.obvavik.db.util.XLinks;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.TooMuchDataException;

/**
 * Handles incoming emails from the mail server.
 * Each instance of {@link IncomingMailHandler} may be used to process a single message.
 */
public class IncomingMailHandler implements MessageHandler {

  private String from = null;

  private final Map<String, MailDestination> recipients = new HashMap<>();

  public void from(String from) throws RejectException {
    this.from = from;
  }

  public void recipient(String recipient) throws RejectException {
    // if we ignore this recipient do not bother to compute anything
    if (IGNORE_RECIPIENT.matcher(recipient).matches()) {
      MailDestination dest = new MailDestination();
      dest.toIgnore = true;
      this.recipients.put(recipient, dest);
      return;
    }

    Database db;
    Transaction tr;
    try {
      db = Database.open();
      tr = new Transaction(db);
      tr.begin();
    } catch (OpenDatabaseException | StartTransactionException e) {
      MailLogger.logError(MailEvent.newIncoming(this.from, Collections.singleton(recipient), null, "Failed to open database", e));
      throw new RejectException("Please try again later, there was an error opening database: "+e.getMessage());
    }

    try {
      if (!MailHosts.isValid(recipient, db)) {
        // wrong address, record the bounce and reject the recipient
        tr.abort();
        MailLogger.bounce(this.from, recipient);
        throw new RejectException("Invalid recipient "+recipient);
      }

      MailDestination destination = computeDestination(recipient, db, tr);
      // check whether destination processing resulted in any error considered a rejection.
      if (destination.rejectError != null) {
        tr.abort();
        MailLogger.logError(MailEvent.newIncoming(this.from, Collections.singleton(recipient), null, destination.rejectError, null));
        throw new RejectException(destination.rejectError);
      }

      this.recipients.put(recipient, destination);

      tr.commit();

    } catch (DatabaseException ex) {
      tr.abort();
      throw new RejectException("Please try again later, there was an error opening database: "+ex.getMessage());
    } finally {
      db.close();
    }
  }

  /**
   * @param recipient The recipient
   * @return {@code true} if the recipient is a broadcast (ie. doesn't contain --silent) <br>
   * {@code false} otherwise
   */
  public boolean isBroadcast(String recipient) {
    return recipient != null && !recipient.contains("--silent@");
  }

  /**
   * @param recipient The recipient
   * @return {@code true} if the recipient is an announcement (ie. contains --announce) <br>
   * {@code false} otherwise
   */
  public boolean isAnnounce(String recipient) {
    return recipient != null && (recipient.contains("--announce@") || recipient.contains("--announce--preserve@"));
  }

  /**
   * @param recipient The recipient
   * @return {@code true} if the recipient is preserved (ie. contains --preserve) <br>
   * {@code false} otherwise
   */
  public boolean isPreserve(String recipient) {
    return recipient != null && (recipient.contains("--preserve@") || recipient.contains("--announce--preserve@"));
  }

  public String data(InputStream data) throws RejectException, TooMuchDataException, IOException {
    // force the reject for e-mails when ObvaVik is shutting down
    if (shutdown) {
      throw new RejectException("Please try again later, ObvaVik is currently shutting down.");
    }
    Database db;
    Properties props = new Properties();
    Session session = Session.getInstance(props);
    MimeMessage mail;
    String subject;

    // build the message first and make sure that we are processing an e-mail that ObvaVik should care about
    try {

      mail = new MimeMessage(session, data);
      subject = mail.getSubject();

      if (mail.getFrom() != null && mail.getFrom().length > 0) {
        this.from = ((InternetAddress)mail.getFrom()[0]).getAddress();
      }
      if (Strings.isEmpty(this.from) && mail.getSender() != null) {
        this.from = ((InternetAddress)mail.getSender()).getAddress();
      }

      // Check if auto-submitted e-mail
      // At least one valid recipient needs to remain
      boolean valid_recipient = false;

      for (String recipient : this.recipients.keySet()) {
        MailDestination dest = this.recipients.get(recipient);
        if (dest.toIgnore) {
          String failed_recipients = extractFailedRecipients(mail);
          MailLogger.logWarn(MailEvent.newIncoming(this.from, Collections.singleton(recipient), subject,
              Strings.isEmpty(failed_recipients) ? "Ignored email" : "Unable to deliver to: " + failed_recipients, null));
          continue;
        }
        String[] autoSub = mail.getHeader("Auto-Submitted");
        if (autoSub != null) {
          for (String value : autoSub) {
            if (!"no".equalsIgnoreCase(value.trim()) && !dest.toReturn) {
              MailLogger.logWarn(MailEvent.newIncoming(this.from, this.recipients.keySet(),
                  mail.getSubject(), "Ignoring auto-submitted email", null));
              dest.toIgnore = true;
            }
          }
        }

        // If it's not ignored, should be considered valid
        // (Note : a recipient can still be rejected in handleTo)
        if (!dest.toIgnore) valid_recipient = true;
      }

      // if there is no valid recipient, then don't save the mail
      if (!valid_recipient) return null;

    } catch (Exception ex) {
      MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), null, "Failed to build mime message from incoming email", ex));
      throw new IOException("Failed to parse incoming email: "+ex.getMessage(), ex);
    }

    // from here we are processing a valid e-mail
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), subject, "Failed to open database", ex));
      throw new RejectException("Please try again later, there was an error opening database: "+ex.getMessage());
    }

    try {

      for (String recipient : this.recipients.keySet()) {
        if (!this.recipients.get(recipient).toIgnore) {
          handleTo(recipient, mail, db);
        }
      }

    } finally {
      db.close();
    }

    return null;
  }

  /**
   * Extracts the failed recipients if possible, either from the header "X-Failed-Recipients" or 
   * from the content of the mail if it's a multipart/report (Delivery Status Notification).
   * The recipients are found as "Original Recipient" values when "Action" is "failed".
   * 
   * @param message Incoming Message
   * @return   A string of the failed recipients extracted. <code>null</code> if the message is not a report
   * 
   * @throws MessagingException
   * @throws IOException
   */
  private @Nullable String extractFailedRecipients(MimeMessage message) throws MessagingException, IOException {
    // First check if there's a header
    String failed_header = message.getHeader("X-Failed-Recipients", ", ");
    if (!Strings.isEmpty(failed_header)) return failed_header;
    // check in body part
    StringBuilder failed_recipients = new StringBuilder();
    Object msg_cont = message.getContent();
    if (msg_cont == null || !(msg_cont instanceof MimeMultipart)) return null;
    MimeMultipart multi = (MimeMultipart)msg_cont;
    
    if (multi.getContentType() != null && multi.getContentType().startsWith("multipart/report")) {
      for (int i = 0; i < multi.getCount(); i++) {
        MimeBodyPart bp = (MimeBodyPart)multi.getBodyPart(i);
        if (bp.isMimeType("message/delivery-status")) {
          String text = new BufferedReader(new InputStreamReader(bp.getInputStream())).lines().parallel().collect(Collectors.joining("\n"));
          Matcher matcher = ORIGINAL_RECIPIENT.matcher(text);
          String original_recipient = matcher.find() ? matcher.group(1) : null;
          matcher = ACTION.matcher(text);
          String action = matcher.find() ? matcher.group(1) : null;
          if (!Strings.isEmpty(original_recipient) && "failed".equals(action)) {
            if (failed_recipients.length() == 0) {
              failed_recipients = new StringBuilder(original_recipient);
            } else {
              failed_recipients.append(", ").append(original_recipient);
            }
          }
        }
      }
    } else  {
      // not a delivery status report
      return null;
    }
    return failed_recipients.toString();
  }

  public void done() {
  }

  /**
   * Handles the specific recipient.
   *
   * @param recipient The e-mail address of the recipient (used to figure out all associated data)
   * @param mail      The mail to handle
   * @param db        Connection to the database
   *
   * @throws {@link RejectException} should be rethrow in case there was an issue with the email which should come back
   *         to the sender and needs to be reported.
   */
  private void handleTo(String recipient, MimeMessage mail, Database db) throws RejectException {
    MailDestination destination = this.recipients.get(recipient);
    Date today = new Date();
    Transaction tr = null;
    try {

      tr = new Transaction(db);
      tr.begin();

      Group group = destination.groupId == null ? null : DatabaseQuery.getGroupById(db, destination.groupId);
      URI uri = destination.uriId == null ? null : DatabaseQuery.getURIById(db, destination.uriId);
      if (destination.toReturn) {

        String returnedAddress;
        try {
          returnedAddress = GroupProperties.get(db, group).getProperty("mailReturnedAddress");
        } catch (IOException ex) {
          returnedAddress = null;
          MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), mail.getSubject(), "Failed to load group properties for " + (group == null ? "null" : group.getName()), ex));
        }
        if (!Strings.isEmpty(returnedAddress)) {
          try {
            Emails.sendIncomingMail(mail, returnedAddress, "RETURNED: ", "This email was returned to ObvaVik.");
          } catch (EmailException ex) {
            MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), mail.getSubject(), "Failed to send returned email to "+returnedAddress, ex));
          }
        } else
          MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), mail.getSubject(), "No mailReturnedAddress property for group " + (group == null ? "null" : group.getName()), null));

        tr.commit();
        return;

      }

      XLink reply_to = null;
      XLink threadRoot = null;
      XLink lastone = null;

      String role = "Comment";
      // inherit from thread
      String last_status = null;
      Member last_assignedto = null;
      String last_priority = null;
      Date last_duedate = null;
      boolean strip_footer = false;

      if (destination.reply_to_id != null) {
        reply_to = DatabaseQuery.getXLinkById(db, destination.reply_to_id);
        if (reply_to != null) {
          strip_footer = true;
          if ("Documentation".equals(reply_to.getContentRole())
                || "Documentation-Note".equals(reply_to.getContentRole()))
            role = "Documentation-Note";
          else if ("Workflow".equals(reply_to.getContentRole()))
            role = "Workflow";
          // load the thread root
          threadRoot = XLinks.getThreadRoot(reply_to);
          // if replying to docs versions or release, attach the note to the default fragment
          // Otherwise, load the thread end
          if ("Documentation-Release".equals(reply_to.getContentRole())
              || "Documentation-Version".equals(reply_to.getContentRole())) {
            // nothing to do here
          } else {
            // this set the status of inherit from the previous one
            lastone = threadRoot.getThreadEnd();
            if (lastone != null) {
              last_status = lastone.getStatus();
              last_assignedto = lastone.getAssignedTo();
              last_priority = lastone.getPriority();
              last_duedate = lastone.getDueDate();
            }
          }
        }
      }

      // Strip subject prefixes
      String title = stripSubjectPrefix(mail.getSubject());

      Member mem = DatabaseQuery.getMemberByEmail(db, this.from);
      String username = null;
      Long memberid = null;
      if (mem != null && !MemberRule.isMemberDisabled(mem)) {
        username = mem.getUsername();
        memberid = mem.getId();
      }
      // Build a new userdetails just to make sure it's fresh
      UserDetailsManager user_manager = new UserDetailsManager();
      UserDetails details = user_manager.get(db, memberid, false);

      // ensure users have the relevant group for the error report group (if defined)
      if (!MemberRule.isMemberDisabled(mem))
        details = checkErrorReport(mail, details);

      //get the list of groups and moderator
      Collection<Group> grpc = new ArrayList<>();
      Member moderator = loadGroupsAndModerator(uri, reply_to, db, details, grpc);

      boolean failedPermissions = false;
      // announce, preserve and silent addresses require permissions on every group
      if (isAnnounce(recipient) || isPreserve(recipient) || !isBroadcast(recipient)) {
        // CHECK that each group is applicable for the user (Manager for preserve, Contributor
        // otherwise)
        for (Group agroup : grpc) {
          boolean contrib = MemberRule.isContributorForGroup(details, agroup.getName());
          boolean manager = MemberRule.isManagerForGroup(details, agroup.getName());
          if (isPreserve(recipient) && !manager || isAnnounce(recipient) && !contrib || !isBroadcast(recipient) && !contrib) {
            failedPermissions = true;
          }
        }
      }

      // Load group from XLink by default
      Group xlGroup = group;
      if (xlGroup == null) {
        if (grpc.isEmpty() && reply_to != null) {
          xlGroup = XLinkRule.getMainGroup(XLinkRule.getGroups(reply_to));
        } else {
          xlGroup = XLinkRule.getMainGroup(grpc);
        }
      }

      if (xlGroup == null) {
        tr.abort();
        throw new RejectException("Failed to load group for xlink");
      }

      Properties groupProps;
      try {
        groupProps = GroupProperties.get(db, xlGroup);
      } catch (IOException ex) {
        groupProps = new Properties();
        MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), title, "Failed to load group properties for group " + xlGroup.getName(), ex));
      }

      // a reply keeps the title of the thread unless the group starts new threads by title
      if (reply_to != null) {
        // The title must be the same as the original
        String orig_title = reply_to.getContentTitle();
        // the original title may be empty
        if (Strings.isEmpty(orig_title) || Strings.isEmpty(orig_title.trim())) orig_title = "No title";
        if (!title.contains(orig_title) && "true".equals(groupProps.getProperty("mailNewThreadByTitle"))) {
          reply_to = null;
          destination.reply_to_id = null;
          destination.fragment = "default";
        } else {
          title = lastone != null ? lastone.getContentTitle() : orig_title;
        }
      }

      // If still null, replace by the default
      if (title == null) title = "No title";
      // Resolve issue with long subjects
      title = title.length() > 250 ? title.substring(0, 250) : title;

      // check if the auto responder limit is exceeded and whether it's about to be exceeded
      boolean autoResponderLimit;
      {
        boolean[] exceed = autoResponderLimitExceeded(today, threadRoot, uri, destination.fragment, db, from);
        if (exceed[1]) {
          tr.abort();
          return;
        }
        autoResponderLimit = exceed[0];
      }

      // FINALLY get the workflow data
      XLink xl = XLink.create(db);
      xl.setContentRole(role);
      xl.setModeratorOnly(Boolean.FALSE);
      xl.setContentTitle(title);

      // Does the "From:" email read someone in ObvaVik
      if (mem != null) {
        xl.setMember(mem);
      } else {
        // unrecognised,    save their email address
        String personal = "";
        if (mail.getFrom() != null && mail.getFrom().length > 0)
          personal = ((InternetAddress)mail.getFrom()[0]).getPersonal();
        if (Strings.isEmpty(personal) && mail.getSender() != null)
          personal = ((InternetAddress)mail.getSender()).getPersonal();
        xl.setAuthorName(Strings.isEmpty(personal) ? "Unknown" : personal);
        xl.setAuthorEmail(this.from);
      }
      xl.setDate(today);

      // inherit from thread
      xl.setStatus(last_status);
      xl.setPriority(last_priority);
      xl.setAssignedTo(last_assignedto);
      xl.setDueDate(last_duedate);

      // is there a moderator or not?
      if (moderator != null) {
        xl.setAccepted(false);
        xl.setAssignedTo(moderator);
        xl.setAssignedDate(today);
      } else {
        // no moderation so the xlink is accepted
        xl.setAccepted(true);
        if (threadRoot != null)
          threadRoot.setThreadEnd(xl);
        else
          xl.setThreadEnd(xl);
      }

      XLinkRule.addGroups(db, xl, grpc);

      // save the workflow (should now have an Id)
      xl = xl.insert(db);

      // "Out Of Office" email detection
      boolean found_out_of_office = false;
      String out_of_office_str = GlobalSettings.getString("outOfOfficeString", "out of the office,out of office");
      int out_of_office_limit = GlobalSettings.getInt("outOfOfficeLimit", 2);
      String mail_subject = mail.getSubject();
      if (out_of_office_limit != 0 && mem != null && mail_subject != null) {
        String[] to_look_for = Strings.split(out_of_office_str.toLowerCase(), ',');
        for (int i = 0; !found_out_of_office && i < to_look_for.length; i++) {
          found_out_of_office = mail_subject.toLowerCase().contains(to_look_for[i].trim());
        }
      }

      boolean rejected = grpc.isEmpty() || failedPermissions || found_out_of_office;
      MessageReceived received = parseMessage(recipient, mail, xl, strip_footer, xlGroup, groupProps, rejected, db);

      // replies to documentation releases or versions go to the default fragment
      if (reply_to != null && ("Documentation-Release".equals(reply_to.getContentRole())
          || "Documentation-Version".equals(reply_to.getContentRole()))) {
        destination.reply_to_id = null;
        destination.fragment = "default";
      }

      // associate the XLink with the Fragment
      XLinkRule.addXLink(db, xl, uri, destination.fragment, destination.reply_to_id);

      // attachments extracted from the message
      Iterator<String> iter = received.getAttachmentURIs();

      ChangesManager changes = ChangesManager.getInstance();
      ChangesBatch batch = new ChangesBatch("Attachments to email from "+username);
      changes.startBatch(db, batch);

      while (uri != null && iter.hasNext()) {
        // the path is relative to the parent to the URI
        String path = iter.next();

        // before we created the URI for the attachment we need to check
        // that the parent URIs exist!
        this.ensureParentURIsExist(uri.getScheme(), uri.getHost().getName(), uri.getPort(), path, db, tr, mem, changes);

        String usertitle = received.getAttachmentUserTitle(path);

        // ask for type detection on the server
        String extension = path.substring(path.lastIndexOf('.')+1);
        String type = Medias.getMediaType(extension);

        URI auri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, tr, uri.getScheme(), uri.getHost().getName(), uri.getPort(), path, null, null, usertitle, type, true);

        if (auri != null) {

          // insert the file size
          File f = new File(URIRule.getRealPath(Settings.getContextPath(), path));
          if (f.exists()) auri.setSize(f.length());

          // attach with XLink
          String loctitle = usertitle;
          if (usertitle == null) {
            String[] filename = URIRule.getFilename(auri);
            loctitle = filename[0] + filename[1];
          }

          // add creation info
          URIRule.addURIHistoryXLink(auri, mem, auri.getDateCreated(), "creation", null, db);

          LocatorRule.addXLinkToLocator(db, xl, auri, "default", "page-link", "file-attachment", loctitle);

          tr.commitAndStart();
          // Create the URI last, to make sure it appears in a group
          changes.createURI(db, batch, auri, DatabaseQuery.getGroupsByURIIdCol(db, auri.getId()));

        } else {
          MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), title, "Failed to create URI for attachment " + path, null));
        }
      }

      changes.completeBatch(db, batch);

      tr.commitAndStart();

      try {

        // send notification to whoever it needs to go to
        if (uri != null && (grpc.isEmpty() || failedPermissions)) {
          MailLogger.logWarn(MailEvent.newIncoming(this.from, this.recipients.keySet(), title, "Rejected email because of "+
                    (failedPermissions ? "insufficient permissions" : "forbidden group"), null));
          try {
            Group mgroup;
            if (reply_to != null) {
              mgroup = XLinkRule.getMainGroup(reply_to);
            } else {
              mgroup = URIRule.getGroupForURI(db, uri.getId());
            }
            Emails.sendRejectMessage(db, xl, mgroup);

            // Save rejected email to "mailRejectedAddress" if set
            Group reject_grp = URIRule.getGroupForURI(db, uri.getId());
            if (reject_grp != null) {
              String rejectAddress = GroupProperties.get(db, reject_grp).getProperty("mailRejectedAddress");
              if (rejectAddress != null && !"".equals(rejectAddress)) {
                Emails.sendIncomingMail(mail, rejectAddress, "REJECTED: ", "This email was rejected by ObvaVik.");
              }
            }

          } catch (Exception ex) {
            MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), title, "Rejected Comment Notification Not Sent for XLinkId "+xl.getId(), ex));
          }
          // remove the rejected comment
          XLinkRule.deleteXLink(db, tr, xl, null);

        } else if (found_out_of_office) {
          // The sender is out of office
          // sent the reply that you are out of office
          int nb_of_bounced = mem.getBounceReceived() == null ? 1 : mem.getBounceReceived().intValue()+1;
          mem.setBounceReceived(nb_of_bounced);
          try {
            if(nb_of_bounced >= out_of_office_limit) {
              mem.setSubmitPref(Flags.add(mem.getSubmitPref(), 'v'));
              Emails.sendOutOfOffice(db, xlGroup, xl, false);
            } else {
              Emails.sendOutOfOffice(db, xlGroup, xl, true);
            }
          } catch (EmailException ex) {
            MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), title, "Out of Office Warning Not Sent for XLinkId "+xl.getId(), ex));
          }
          XLinkRule.deleteXLink(db, tr, xl, null);
          MailLogger.logWarn(MailEvent.newIncoming(this.from, this.recipients.keySet(), title, "Rejected email because of Out of office detection", null));

        } else {
          // all is well, no other filtering was required
          StringBuilder message = new StringBuilder();
          if(!received.getScannedFiles().isEmpty()){
            message.append("Files scanned for malware: ");
            for(File f : received.getScannedFiles()){
              message.append(f.getName()).append(", ");
            }
            message.setLength(message.length()-2);
          }
          MailLogger.logInfo(MailEvent.newIncoming(this.from, this.recipients.keySet(), title, message.toString(), null));
          if (!rejected) {
            for (Group grp : grpc) {
              // Update the modified date for the group
              java.util.Date modified = new java.util.Date();
              GroupStateManager.singleton().setCommentsModified(grp, modified);
            }
            ChangesManager.getInstance().createComment(db, xl, grpc);
          }

          if (autoResponderLimit) {
            Emails.sendAutoResponder(db, xl);
          }
          if (moderator != null) {
            // notify the moderator
            Emails.sendAcceptComment(db, xlGroup, xl, null);
          } else if (!isBroadcast(recipient)) {
            // no one notified
          } else if (isPreserve(recipient)) {
            Emails.sendPreservedIncomingMailComment(db, received, xl);
          } else {
            // Build the TO and CC from the incoming mail
            Map<String, Map<String, String>> recipients = new HashMap<>();
            Address[] tos = mail.getRecipients(Message.RecipientType.TO);
            if (tos != null) {
              Map<String, String> map = new HashMap<>();
              for (Address to : tos) {
                InternetAddress add = (InternetAddress)to;
                // Filter out the destination address itself from the list
                if (!recipient.equals(add.getAddress())) {
                  map.put(add.getAddress(), add.getPersonal()== null ? "" : add.getPersonal());
                }
              }
              recipients.put("to", map);
            }
            Address[] ccs = mail.getRecipients(Message.RecipientType.CC);
            if (ccs != null) {
              Map<String, String> map = new HashMap<>();
              for (Address cc : ccs) {
                InternetAddress add = (InternetAddress)cc;
                // Filter out the destination address itself from the list
                if (!recipient.equals(add.getAddress())) {
                  map.put(add.getAddress(), add.getPersonal() == null ? "" : add.getPersonal());
                }
              }
              recipients.put("cc", map);
            }

            Emails.sendNewComment(db, xl, recipients, received.getXHTMLMailPart(), isAnnounce(recipient) ? Notify.ANNOUNCE : xl.getAssignedTo() != null ? Notify.MINIMAL : Notify.NORMAL, false, false, false);

          }
          // reset the bounce received counter to zero
          if (mem != null) mem.setBounceReceived(0);
        }

      } catch (EmailException ex) {
        MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), title, "Notification Not Sent for XLinkId "+xl.getId(), ex));
        tr.abort();

      } catch (Exception ex) {
        MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), title, "Notification Not Sent for XLinkId "+xl.getId() + ": Foundation Error", ex));
        tr.abort();
      }

      // commit the workflow itself
      tr.commit();

    } catch (DatabaseException ex) {
      tr.abort();
      String subject;
      try {
        subject = mail.getSubject();
      } catch (MessagingException ex2) {
        subject = null;
      }
      MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), subject, "Failed to process incoming email: database communication failure", ex));
      throw new RejectException("Failed to process incoming email: database communication failure: "+ex.getMessage());
    } catch (Throwable ex) {
      if (tr != null) tr.abort();
      String subject;
      try {
        subject = mail.getSubject();
      } catch (MessagingException ex2) {
        subject = null;
      }
      MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), subject, "Failed to process incoming email", ex));
      throw new RejectException("Failed to process incoming email: "+ex.getMessage());
    }
  }

  /**
   * To register the user to receive error reports (in some scenario where the email
   * is not managed as much in the UI)
   */
  private UserDetails checkErrorReport(MimeMessage mail, UserDetails details) throws MessagingException {
    UserDetails.Builder builder = new UserDetails.Builder(details);
    // ensure users have the relevant group for the error report group (if defined)
    String errorGroup = GlobalSettings.getString("errorReportGroup", "");
    if (!errorGroup.isEmpty()) {
      String subject = mail.getSubject();
      if (subject != null && subject.toLowerCase().startsWith("obvavik error")) {
        if (details.getFlags(errorGroup) == null) {
          builder.setFlags(errorGroup, "");
          details = builder.build();
        }
      }
    }
    return details;
  }

  private MailDestination computeDestination(String recipient, Database db, Transaction tr) throws DatabaseException {
    MailDestination destination = new MailDestination();

    String user = null;
    if (recipient != null) {
      String trimmed = recipient.trim();
      if (trimmed.matches("^\".*?\"$")) {
        trimmed = trimmed.replaceAll("(^\")|(\"$)","");
      }
      int at = trimmed.indexOf('@');
      user = at == -1? trimmed : trimmed.substring(0,at);
    }

    // we can't extract some data
    if (user == null) {
      destination.rejectError = "Failed to load user from empty recipient";
      return destination;
    }

    String xl_role = null;
    Long prefix_num = null;
    Long uri_id = null;
    String group_name = null;

    if (user.endsWith("--announce") || user.endsWith("--preserve")) {
      user = user.substring(0, user.length()-10);
    }
    if (user.endsWith("--announce") || user.endsWith("--preserve")) {
      user = user.substring(0, user.length()-10);
    }
    if (user.endsWith("--silent")) {
      user = user.substring(0, user.length()-8);
    }

    int dash = user.indexOf('-');
    if (dash != -1) {
      xl_role  = user.substring(dash+1);
      try {
        prefix_num = Long.valueOf(user.substring(0, dash));
      } catch (NumberFormatException ex) {
        // does not matter
      }
    }

    int returned = user.indexOf("//returned");
    if (returned != -1) {
      group_name = user.substring(0, returned);
    } else if (prefix_num == null) {
      group_name = user;
    } else if ("reply".equals(xl_role)) {
      try {
        destination.reply_to_id = Long.valueOf(user.substring(0, dash));
      } catch (NumberFormatException ex) {
        destination.rejectError = "Invalid Reply To XLinkId in address: "+recipient;
        return destination;
      }
    } else {
      // this is the URI id
      try {
        uri_id = Long.valueOf(user.substring(0, dash));
      } catch (NumberFormatException ex) {
        destination.rejectError = "Invalid URIId in address: "+recipient;
      }
      destination.fragment = xl_role;
    }

    // now, if there is a group, we should look for it
    if (group_name != null) {

      Group group = DatabaseQuery.getGroupByName(db, group_name);
      if (group == null) {
        destination.rejectError = "The recipient does not exist: "+group_name;
        return destination;
      }
      destination.groupId = group.getId();

      if (returned != -1) {
        destination.toReturn = true;
        return destination;
      }

      // get general discussion on the group or create it if required
      URI uri = URIRule.getURIForGeneralDiscussion(db, tr, group);
      if (uri == null) {
        destination.rejectError = "The recipient does not exist: "+group_name;
        return destination;
      }

      destination.uriId = uri.getId();
      destination.fragment = "default";

    } else if (uri_id != null) {

      // The URI MUST be loaded nonetheless
      URI uri = DatabaseQuery.getURIById(db, uri_id);
      if (uri == null) {
        destination.rejectError = "The recipient document does not exist: "+uri_id;
      } else {
        destination.uriId = uri.getId();
      }

    } else { // must be a reply
      // check that the reply ID is valid and load the uri to associate the XLink
      XLink xl = DatabaseQuery.getXLinkById(db, destination.reply_to_id);
      if (xl == null || !XLinks.isComment(xl) && !XLinks.isWorkflow(xl)) {
        destination.rejectError = "The recipient comment does not exist: "+destination.reply_to_id;
      } else {
        Locator loc = LocatorRule.getLocatorByXLink(db, xl);
        URI uri = loc == null ? null : loc.getURI();
        if (uri == null) {
          destination.rejectError = "The recipient comment context does not exist: "+destination.reply_to_id;
        } else {
          destination.uriId = uri.getId();
        }
      }
    }

    return destination;
  }

  /**
   * Strip the specified title from subject prefixes.
   *
   * <p>Prefixes currently handled are: <code>re:</code>, <code>fwd:</code>, a bracketed prefix such as
   * <code>[EMAIL]</code> and <code>(Task)</code> or <code>(Workflow)</code>.</p>
   *
   * @param title The subject to parse
   *
   * @return The title
   */
  public static String stripSubjectPrefix(final String title) {
    if (title == null || title.trim().isEmpty())
      return "No title";
    String str =title.trim();

    // remove the re: and fwd:
    while (str.toLowerCase().startsWith("re:") || str.toLowerCase().startsWith ("fwd:")) {
      str = str.substring(str.toLowerCase().startsWith("re:")? 3 : 4).trim();
    }
    str = str.trim();

    Matcher match = EMAIL_TITLE.matcher(str);
    if (match.find()) {
      str = match.group(1);
    }

    return str;
  }

  private void ensureParentURIsExist(String scheme, String host, Integer port, String path, Database db, Transaction tr, Member author, ChangesManager changes) throws DatabaseException {
    String parentPath = path.replaceFirst("/[^/]*$", "");

    URI u = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, parentPath);
    if (u != null) return;

    // Cater for wildcards (*)
    GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, scheme, host, port, parentPath + "/*");
    if (guri != null) return;

    // OK, so we have to create a new folder
    u = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, scheme, host, port, parentPath, null, null, null, "folder", true);

    if (u != null) {
      // set the creation date
      URIRule.addURIHistoryXLink(u, author, u.getDateCreated(), "creation", null, db);
      tr.commitAndStart();

      // notify
      changes.createURI(db, u, DatabaseQuery.getGroupsByURIIdCol(db, u.getId()));

      this.ensureParentURIsExist(scheme, host, port, parentPath, db, tr, author, changes); // recursively :)
    }
  }

  private boolean[] autoResponderLimitExceeded(Date today, XLink threadRoot, URI uri, String fragment, final Database db, final String from) {
    int auto_minutes = GlobalSettings.getInt("autoResponderMinutes", 90);
    int auto_warnings = GlobalSettings.getInt("autoResponderWarnings", 5);
    Calendar check_cal = new GregorianCalendar();
    check_cal.setTime(today);
    check_cal.add(Calendar.MINUTE, -auto_minutes);
    Date check_date = check_cal.getTime();

    Iterator<Locator> loci = null;

    int check_num = 0;
    if (threadRoot != null) {
      Collection<XLink> xl_col;
      try {
        xl_col = DatabaseQuery.getRepliesByAuthorEmailDateAfter(db, threadRoot, from, check_date);
      } catch (QueryFailedException ex) {
        MailLogger.logError(MailEvent.newIncoming(this.from, this.recipients.keySet(), null, "Failed to load replies to compute auto responder limit", ex));
        return new boolean[] {false, false};
      }
      check_num = xl_col.size();
      // Checked limit, notify
      int auto_reply_limit = GlobalSettings.getInt("autoResponderReplyLimit", 10);
      return new boolean[] {check_num >= auto_reply_limit, check_num >= auto_reply_limit + auto_warnings};
    } else {
      loci = uri.getLocators(Predicates.predicateLocatorFragment(db, fragment));
      while (loci.hasNext()) {
        Locator loc = loci.next();
        if (loc.getFragment() != null && loc.getFragment().equals(fragment)) {
          Collection<LocatorForXLink> lfx_col = loc.getXLinksForLocatorCol(Predicates.predicateXLinkForLocatorAuthorEmailDateAfter(db, from, check_date));
          check_num = lfx_col.size();
        }
      }
    }

    // Checked limit, notify
    int auto_limit = GlobalSettings.getInt("autoResponderLimit", 25);
    return new boolean[] {check_num >= auto_limit, check_num >= auto_limit + auto_warnings};
  }

  /**
   * Loads the groups the comment goes to and the moderator, if any.
   *
   * @param uri     The URI of the comment
   * @param replyTo The comment replied to, may be null
   * @param db      Connection to the database
   * @param details The details of the sender
   * @param groups  Receives the groups of the comment
   *
   * @throws DatabaseException
   *
   * @return The moderator
   */
  private Member loadGroupsAndModerator(URI uri, XLink replyTo, Database db, UserDetails details, Collection<Group> groups) throws DatabaseException {

    Collection<Group> grpc;

    // an xlink replies are LIMITED to the groups assigned to them
    if (replyTo != null) {
      grpc = XLinkRule.getGroups(replyTo);
      grpc = GroupRule.removeAdminGroup(grpc);
      if (grpc.size() != MemberRule.removeNonCommentGroups(grpc, details.flags()).size()) {
        return null;
      }

    } else {

      Group def_group = URIRule.getDefaultGroupForURI(uri);
      if (def_group != null && GroupRule.userHasAccess(def_group, details)) {
        grpc = new ArrayList<>();
        grpc.add(def_group);
      } else {
        grpc = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      }
      grpc = MemberRule.removeNonCommentGroups(grpc, details.flags());

    }

    // none of the groups is assigned to this user
    if (grpc.isEmpty()) {
      return null;
    }

    // load the moderator
    Member moderator = null;
    for (Group grp : grpc) {
      // controllers and contributors are exempted from moderation
      if (!MemberRule.isContributorForGroup(details, grp.getName()) || GroupRule.emailModerationRequired(grp)) {
        MemberForGroup mod = DatabaseQuery.getModeratorByGroupId(db, grp.getId());
        if (mod != null)
          moderator = mod.getMember();
      }
    }

    groups.addAll(grpc);

    return moderator;
  }

  private String getHeaders(String recipient, MimeMessage mail) throws MessagingException {
    boolean addHeaders = false;
    Enumeration<String> headerLines = mail.getMatchingHeaderLines(new String[]{"To", "CC"});
    while (!addHeaders && headerLines.hasMoreElements()) {
      String line = headerLines.nextElement();
      if (line.startsWith("To:") || line.startsWith("CC:"))
        line = line.substring(3);
      String em = line.indexOf('<') != -1 && line.indexOf('>') != -1 ? line.substring(1 + line.indexOf('<'), line.indexOf('>')).trim() : line.trim();
      // This is to avoid including To/CC when it's the same as the destination address
      if (!em.equalsIgnoreCase(recipient)) {
        addHeaders = true;
      }
    }
    StringBuilder heads = new StringBuilder();
    if (addHeaders) {
      Enumeration<String> headers = mail.getMatchingHeaderLines(new String[]{"To", "CC"});
      while (headers.hasMoreElements()) {
        String line = headers.nextElement();
        line = line.replace('<', ' ');
        line = line.replace('>', ' ');
        heads.append(line).append("\n");
      }
      heads.append("\n");
    }
    return heads.toString();
  }

  /**
   * Parses the message, stores its attachments and sets the contents of the XLink.
   *
   * @param message The incoming message
   * @return The parsed message
   * @throws MessagingException if the message could not be handled or a mail loop is detected
   */
  private MessageReceived parseMessage(String recipient, MimeMessage message, XLink xl, boolean isReply, Group group, Properties groupProps, boolean ignoreAttachments, Database db) throws DatabaseException, MessagingException {

    String attachmentGroupDir = null;
    if (group != null) {
      // set attachment group directory
      attachmentGroupDir = group.getName().replace('-', File.separatorChar) + File.separatorChar;
      // sub directory (if required)
      String subdir = GlobalSettings.getString("attachmentSubDir", "attachments");
      if (!subdir.isEmpty())
        attachmentGroupDir += subdir + File.separatorChar;
      // batch by year and month
      Calendar now = Calendar.getInstance();
      now.setTimeInMillis(System.currentTimeMillis());
      int month = now.get(Calendar.MONTH) + 1; // add 1 to get the right month
      attachmentGroupDir += now.get(Calendar.YEAR) + File.separator + (month < 10? "0" : "") + month + File.separator;
    }

    // this is the GroupURI in which we are writing
    Group grp = XLinkRule.getMainGroup(xl);
    GroupURI guri = GroupURIRule.getDefaultGroupURI(grp);
    String scheme = guri == null ? Settings.getDocumentScheme() : guri.getScheme();
    String host = guri == null ? GlobalSettings.get("webSiteAddress") : guri.getHost().getName();
    String port= String.valueOf(guri == null ? Settings.getDocumentPort() : guri.getPort().intValue());
    long maxSize = GlobalSettings.getLong("maxUploadSize", 100000000L);

    // load the max size for embedded attachments in emails
    Long ignoreSize;
    try {
      ignoreSize = Long.parseLong(groupProps.getProperty("ignoreEmbeddedAttachmentSize", "20000"));
    } catch (NumberFormatException ex) {
      ignoreSize = null;
    }

    // Get the generic email message handler
    com.obvavik.base.mail.MessageHandler handler = new com.obvavik.base.mail.MessageHandler(attachmentGroupDir, this.isPreserve(recipient), isReply, ignoreAttachments, ignoreSize, maxSize);
    handler.setFooterDetails(!"false".equals(groupProps.getProperty("stripHtmlEmailFooter")), groupProps.getProperty("emailFooterStart"));
    handler.setURIDetails(scheme, host, port == null? -1 : Integer.parseInt(port), db);

    MessageReceived received;
    try {
      received = handler.handleMessage(message, getHeaders(recipient, message));
    } catch (IOException e) {
      throw new MessagingException("Failed to handle message contents: " + e.getMessage(), e);
    }
    
    received.setPreserve(this.isPreserve(recipient));
    received.setAnnounce(this.isAnnounce(recipient));
    
    // if an attachment it should be a File Attachment
    if (received.hasAttachments()) {
      xl.setContentRole("File Attachment");
    }

    // load the contents
    String content;
    String contentType;
    String html = received.getXHTMLMailPart();
    if (!Strings.isEmpty(html)) {
      content = HTMLSanitizer.sanitizeForComments(html);
      contentType = "application/xhtml+xml";

    } else {

      Iterator<String> text_contents = received.getTextContents();
      StringBuilder text = new StringBuilder();
      while (text_contents.hasNext()) {
        text.append(text_contents.next());
        if (text_contents.hasNext()) {
          text.append("\n\n");
        }
      }
      content = text.toString();

      contentType = "text/plain";
    }

    // set the contents
    Content cont = Content.create(db);
    cont.setType(contentType);
    cont.setData(Strings.isEmpty(content) ? " " : content);
    xl.addContents(cont);

    // checks for loops!
    if (isReply) {
      Iterator<XLink> xli = XLinks.getThreadRoot(xl).getReplies();
      while (xli.hasNext()) {
        XLink xla = xli.next();
        Collection<Content> conts = xla.getContentsCol();
        if (conts.size() == 1) {
          Content xl_cont = conts.iterator().next();
          if (content.equals(xl_cont.getData())) {
            throw new MessagingException("Possible mail loop detected on: ");
          }
        }
      }
    }

    return received;
  }

  // ----------------------------------------------- Static properties ----------------------------------------------=

  private static final Pattern EMAIL_TITLE = Pattern.compile("(?:\\[[^]]*])?\\s{0,5}(?:\\((?:Task|Workflow)\\))?\\s{0,5}(.+)");

  private static final Pattern IGNORE_RECIPIENT = Pattern.compile("(pageseeder|error|email_suppressed|no_email|.+--noreply)@[^@]+$");

  private static final Pattern ORIGINAL_RECIPIENT = Pattern.compile("Original-Recipient: rfc822;(.*)");

  private static final Pattern ACTION = Pattern.compile("Action: (.*)");

  public static boolean shutdown = false;

  private static class MailDestination {

    private String rejectError = null;

    private Long reply_to_id = null;
    private Long uriId = null;
    private String fragment = null;

    private Long groupId = null;
    private boolean toReturn = false;
    private boolean toIgnore = false;
  }
}
