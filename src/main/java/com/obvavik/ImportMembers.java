/*
 * Admin-only endpoint for bulk member import that returns XML. GET only reports the name and flags
 * of the group named by the "group" parameter. POST also requires a CSRF token, validates the
 * target group and role, passes the raw "data" parameter with the options to
 * Members.importMembers, and lists the created, failed and existing members. Both methods work
 * inside one transaction that commits only after the XML is flushed, is aborted on rejected
 * requests and errors, and close the database in a finally block.
 */
package com.obvavik;

import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Role;
import com.obvavik.member.Members;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PublicAPI(PublicAPI.Support.SUPPORTED)
public final class ImportMembers extends HttpServlet {

  /**
   * As per Serializable interface.
   */
  private static final long serialVersionUID = -1398130869312462848L;

  private static final Logger LOGGER = LoggerFactory.getLogger(ImportMembers.class);

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // UTF-8 input format
    if (req.getCharacterEncoding() == null) {
      // This must be set before any parameter is read, otherwise the parameters are decoded with
      // the container's default encoding.
      req.setCharacterEncoding("UTF-8");
    }
    // This is a deprecated servlet
    if (WebUtilities.deprecatedError(req, res, "")) return;
    WebRequest wr = new WebRequest(req, res);
    // get a database
    Database db = wr.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);

    try {
      tr.begin();

      Permissions perm = new Permissions();
      // If the administrator check fails, the transaction is aborted and nothing more is written
      // by this method.
      if (!PermissionManager.check(req, res, db, perm,
          new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }

      String groupname = wr.getParameter("group", "");
      // An empty or unknown group name leaves group null, which produces an empty root element
      // rather than an error.
      Group group = "".equals(groupname) ? null : DatabaseQuery.getGroupByName(db, groupname);
      // output the group.
      res.setContentType("application/xml");
      res.setCharacterEncoding("UTF-8");
      XMLWriter xml = new XMLWriterImpl(res.getWriter());
      xml.openElement("root", true);

      if (group != null) {
        xml.openElement("group", true);
        xml.element("name", group.getName());
        xml.element("flags", group.getFlags());
        xml.closeElement();
      }

      xml.closeElement();
      xml.flush();
      tr.commit();

    } catch (StartTransactionException ex) {
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to start transaction: " + ex.getMessage());
      return;
    } catch (DatabaseException ex) {
      tr.abort();
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: " + ex.getMessage());
      return;
    } finally {
      db.close();
      db = null;
    }
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {

    // UTF-8 input format
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // This is a deprecated servlet
    if (WebUtilities.deprecatedError(req, res, "")) return;

    // Use helper class
    WebRequest wreq = new WebRequest(req, res);

    String data = req.getParameter("data");
    String group_name = wreq.getParameter("group", "");
    // Unknown notification values fall back to IMMEDIATE further down, so "immediate" is only the
    // value used when the parameter is absent.
    String notification = wreq.getParameter("notification", "immediate");
    String role = wreq.getParameter("role");
    boolean listed = wreq.getBooleanParameter("listed", false);
    boolean createPersonalGroup = wreq.getBooleanParameter("createpersonal", false);

    Database db = wreq.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);

    try {

      tr.begin();

      Permissions perm = new Permissions();
      if (!PermissionManager.check(req, res, db, perm,
          new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }

      // Check for correct parameter (for CSRF protection)
      if (!CSRF.validateAntiCSRFToken(req)) {
        // 419 is a non-standard status, used here for a failed CSRF check.
        wreq.sendError(419, "Missing correct CSRF token");
        tr.abort();
        return;
      }

      Group group = null;
      // An empty group name is allowed and imports without a group; a named group must exist and
      // must not be admin or public, otherwise the request fails with 400.
      if (!"".equals(group_name)) {
        group = DatabaseQuery.getGroupByName(db, group_name);
        // Ensure that group is valid (not admin or public)
        if (group == null || "admin".equals(group_name) || "public".equals(group_name)) {
          wreq.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid group name ");
          tr.abort();
          return;
        }
      }

      // If we can't work out the role by name, then work it out
      // based on the group flags
      Role psrole = Role.forAttribute(role);
      // The role is looked up first as an attribute value and then as a title.
      if (psrole == null) {
        psrole = Role.forTitle(role);
      }
      // With no recognisable role, a group with flag 't' makes members contributors and any other
      // group makes them reviewers; with no group the role stays null and is passed on as null.
      // For example, role "x" with group flags containing 't' gives CONTRIBUTOR.
      if (psrole == null && group != null) {
        if (group.hasFlag('t')) {
          psrole = Role.CONTRIBUTOR;
        } else {
          psrole = Role.REVIEWER;
        }
      } else if (psrole == Role.MODERATOR || psrole == Role.MODERATOR_AND_APPROVER) {
        // Moderator roles can only come from the request parameter, because the fallback yields
        // only contributor or reviewer; they are rejected with 400.
        wreq.sendError(HttpServletResponse.SC_BAD_REQUEST, "Role not supported");
        tr.abort();
        return;
      }

      Notification notify = Notification.forType(notification);
      if (notify == null) notify = Notification.IMMEDIATE;

      List<Members.MemberDetails> created = new ArrayList<>();
      List<Members.MemberDetails> existing = new ArrayList<>();
      List<Members.MemberDetails> failed = new ArrayList<>();
      // The three lists are filled by the import and the return value is the number of records
      // read; the transaction is passed so the import runs inside this same transaction.
      int totalread = Members.importMembers(db, tr, data, createPersonalGroup, group, psrole, notify, listed, created, existing, failed);

      res.setContentType("application/xml");
      res.setCharacterEncoding("UTF-8");
      XMLWriter xml = new XMLWriterImpl(res.getWriter());
      xml.openElement("root", true);

      if (group != null) {
        xml.openElement("group", true);
        xml.element("name", group.getName());
        xml.element("flags", group.getFlags());
        xml.closeElement();
      }
      xml.element("totalread", Integer.toString(totalread));
      xml.openElement("created");
      for (Members.MemberDetails md : created) {
        // Created members are written as "member" elements, while failed and existing ones use
        // "memberdetails".
        md.toXML(xml, "member");
      }
      xml.closeElement();

      xml.openElement("failed");
      for (Members.MemberDetails md : failed) {
        md.toXML(xml, "memberdetails");
      }
      xml.closeElement();

      xml.openElement("existing");
      for (Members.MemberDetails md : existing) {
        md.toXML(xml, "memberdetails");
      }
      xml.closeElement();

      xml.closeElement();
      xml.flush();
      // The commit comes only after the whole XML has been flushed, so an exception while writing
      // aborts the import.
      tr.commit();

    } catch (StartTransactionException ex) {
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to start transaction: " + ex.getMessage());
      return;
    } catch (Exception ex) {
      // Any failure, including one inside the import, aborts the transaction so no partial import
      // is committed.
      tr.abort();
      LOGGER.error("Unknown error: " + ex.getMessage(), ex);
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: " + ex.getMessage());
      return;
    } finally {
      db.close();
      db = null;
    }
  }

  @Override
  public String getServletInfo() {
    return "Imports members from comma separated data.";
  }

}
