package com.obvavik;

import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.security.LockedAccountException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.Cookies;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpRedirect;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Servlet that answers with an XML login status document. GET reports or changes the session's
 * login state for an action, and POST checks credentials and logs the member in.
 */
@PublicAPI
public final class Login extends HttpServlet {

  private static final long serialVersionUID = -7379635146812149541L;

  /** Name of the request parameter for the username */
  private final static String USERNAME_PARAM = "login-username";

  /** Name of the request parameter for the password. */
  private final static String PASSWORD_PARAM = "login-password";

  private final static String LOCATION_PARAM = "location";

  private final static String STATUS_ELEMENT = "status";

  /**
   * Initializes the servlet.
   *
   * @param config The servlet configuration object
   * @throws ServletException
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  /**
   * Handles GET requests.
   *
   * <p>This method generates an XML response describing the login status
   * for the requested action.
   *
   * @param req form data in the HTTP request
   * @param res the generated HTTP response
   * @throws IOException if there is a problem generating the response
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {

    // When this reports true, the request has been answered here and nothing else runs.
    if (WebUtilities.deprecatedError(req, res, "")) return;

    HttpSession session = req.getSession(false);
    // getSession(false) means a GET never creates a session. Without one, username stays null and
    // the action falls through to the new_login branches.
    WebTransaction wtr = (session != null) ? new WebTransaction(session, "Login", false) : null;

    String username = (wtr != null) ? (String)wtr.get(USERNAME_PARAM) : null;
    String action = req.getParameter("action");

    // Open the database
    WebRequest wr = new WebRequest(req, res);
    Database db = wr.getDatabase();
    // Return before the transaction exists so the finally block never closes a null database.
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      // StartTransactionException is caught without an abort because no transaction was begun.
      tr.begin();

      // Start writing the XML
      res.setContentType("application/xml");
      res.setCharacterEncoding("UTF-8");
      XMLWriter xml = new XMLWriterImpl(res.getWriter());
      xml.openElement("root", true);

      // servlet name
      xml.element("servletname", this.getClass().getName());

      // last username
      xml.element("lastusername", req.getParameter(USERNAME_PARAM));

      // Start a logout
      if ("logout".equals(action)) {
        // Logout of the system
        Long memberid = SecurityUtils.getAuthenticatedMemberId(req);
        if (memberid != null) {
          // Check they're a manager
          UserDetailsManager user_manager = new UserDetailsManager();
          // This is reported before SecurityUtils.logout runs, while the member id is still read
          // from the request.
          xml.element("manager", Boolean.toString(MemberRule.isManager(user_manager.get(db, memberid).flags())));
        }
        SecurityUtils.logout(db, req, res);
        xml.element(STATUS_ELEMENT, "logout");
      // No permissions
      } else if ("no_rights_final".equals(action)) {
        xml.element(STATUS_ELEMENT, "no_rights_final");
      // End processing, return to page user was on before
      } else if ("cancel".equals(action)) {
        if (wtr != null) {
          wtr.remove("resourceCheck");
          wtr.remove(LOCATION_PARAM);
        }
        xml.element(STATUS_ELEMENT, "cancel");
      // Refresh security cache
      } else if (username != null && "refresh".equals(action)) {
        SecurityUtils.updateUserDetails(req);
        xml.element("action", "refresh");
        xml.element("status", "success");
      // Already logged in, just display that status
      } else if (username != null) {
        // check if we should try and continue the redirection, otherwise remove it.
        if ("new_login".equals(action) && wtr != null) wtr.remove("location");
        xml.element(STATUS_ELEMENT, "logged_in");
        xml.element("username", username);
      // Start a new login request
      } else if ("new_login".equals(action)) {
        // check if we should try and continue the redirection, otherwise remove it.
        if (wtr != null) wtr.remove("location");
        xml.element(STATUS_ELEMENT, "new_login");
        // The XML body is still written after the 401 status.
        res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      // Create a new login
      } else if ("create_login".equals(action)) {
        xml.element(STATUS_ELEMENT, "create_login");
      // Default to new login
      } else {
        xml.element(STATUS_ELEMENT, "new_login");
        res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      }

      // Redirect back (if needed)
      if (wtr != null && wtr.get("location") != null) {
        xml.element("location", String.valueOf(wtr.get("location")));
      }

      xml.closeElement();
      xml.flush();
      tr.commit();
    } catch (StartTransactionException ex) {
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
    } catch (IOException ex) {
      wr.sendError(ex);
      tr.abort();
    } catch (DatabaseException ex) {
      tr.abort();
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
    } finally {
      db.close();
      db = null;
    }
  }

  /**
   * Handles POST requests.
   *
   * <p>This method is used to check username and password and log the user in.
   * If login is successful and a location is specified, the user is redirected
   * to that location; otherwise an XML response with the login status is returned.
   *
   * @param req form data in the HTTP request
   * @param res the generated HTTP response
   * @throws ServletException if there is a problem preparing the request
   * @throws IOException if there is a problem writing the output
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException,
      IOException {

    // This must run before the first getParameter call, because the servlet API ignores it once
    // parameters have been read.
    if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");

    // Forward to GET if the request was originally a GET
    if ("GET".equalsIgnoreCase((String) req.getAttribute("com.obvavik.http_method"))) {
      doGet(req, res);
      return;
    }

    if (WebUtilities.deprecatedError(req, res, "")) return;

    // Load the database
    WebRequest wreq = new WebRequest(req, res);

    // Check if we have a session
    HttpSession session = req.getSession(true);

    // getSession(true) always yields a session, so wtr is never null in this method.
    WebTransaction wtr = new WebTransaction(session, "Login", false);

    // see if user wants to be redirected somewhere after successful login
    String location = req.getParameter(LOCATION_PARAM);
    // Only http or https locations on the request's host are kept. Another host, another scheme or
    // a malformed value becomes null and no redirect is sent.
    if (location != null && !isLocalLocation(req, location)) {
      // just reset the location
      location = null;
    }

    // Types of response we'll be sending
    res.setContentType("application/xml");
    res.setCharacterEncoding("UTF-8");
    XMLWriter xml = new XMLWriterImpl(res.getWriter());

    // Make sure cookies are on
    if (session.isNew()) {
      try {
        xml.openElement("root", true);
        xml.element("title", "Cookies Must Be Enabled");
        xml.element("status", "error");
        xml.element("message", "To login cookies must be enabled in your browser. For details on how to do this click on Help. If cookies are already enabled in your browser try closing your browser, then open it and try logging in again.");
        xml.closeElement();
        xml.flush();
      } catch (IOException ex) {
        wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
      }
      return;
    }

    // Retrieve the parameters
    String username = req.getParameter(USERNAME_PARAM);
    // Index 0 is the username. It is used again after checkPassword to load the member and to log
    // in.
    String [] credentials = { username, req.getParameter(PASSWORD_PARAM) };

    // Initial status
    String status = "failed";

    // Open the database, the parameters and the check rules
    Database db = wreq.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      // Member whose account still needs to be activated
      Member activationMember = null;
      // Check if the username and password are valid
      boolean valid;
      try {
        valid = SecurityUtils.checkPassword(db, credentials, SecurityUtils.getRemoteIP(req));
      } catch (LockedAccountException ex) {
        try {
          xml.openElement("root", true);
          xml.element("title", "Locked account");
          xml.element("status", "locked");
          xml.element("message", "Your account has been locked due to incorrect logins, please try again later.");
          xml.closeElement();
          xml.flush();
        } catch (IOException ex2) {
          wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex2);
        }
        tr.abort();
        return;
      }
      // User has successfully logged in
      if (valid) {
        // check if the account has been activated
        Member mem = DatabaseQuery.getMemberByUsername(db, credentials[0]);
        // Activation is checked before disabled. An unactivated account reports
        // activation_required even if disabled, and its details are written below.
        if (!MemberRule.isMemberActivated(mem)) {
          status = "activation_required";
          activationMember = mem;
        // or if a member is disabled
        } else if (MemberRule.isMemberDisabled(mem)) {
          status = "member_disabled";
        } else {

          // Check access, we must have a correct origin or referer
          if (!CSRF.validateOriginReferer(req, db)) {
            wreq.sendError(HttpServletResponse.SC_FORBIDDEN, "Missing correct CSRF token");
            tr.abort();
            return;
          }

          // Log-in
          SecurityUtils.login(db, credentials[0], req, true);

          // user has now successfully logged in
          status = "success";

          // Delete old cookies
          Cookies.removeCookie(res, "pslogin.cookie1", "/");
          Cookies.removeCookie(res, "pslogin.cookie2", "/");

          // check for remember me = checkbox ticked
          if ("yes".equals(req.getParameter("remember"))) {
            SecurityUtils.setRememberMeCookie(db, req, res, mem);
          }

          // redirect if specified. commit the transaction first
          if (location != null) {
            // A successful login with a local location answers only with the redirect and no XML
            // body.
            HttpRedirect.sendRedirect(req, res, location);
            tr.commit();
            return;
          }
        }
      }

      // Start writing the XML
      try {
        xml.openElement("root", true);
        xml.element("servletname", this.getClass().getName());
        // status stays failed unless set above, which covers a wrong password or unknown username.
        xml.element("status", status);
        xml.element("lastusername", username);

        // Redirect back (if needed)
        if (wtr.get("location") != null) {
          xml.element("location", String.valueOf(wtr.get("location")));
        }

        // If activation required give details
        if (activationMember != null) {
          xml.openElement("member", true);
          xml.element("id", activationMember.getId().toString());
          xml.element("username", activationMember.getUsername());
          xml.element("firstname", activationMember.getFirstName());
          xml.element("surname", activationMember.getSurname());
          xml.closeElement();
          xml.element("email", activationMember.getEmail());
        }
        xml.closeElement();
        xml.flush();
      } catch (IOException ex) {
        wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
      }
      tr.commit();
    } catch (StartTransactionException ex) {
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
    } catch (DatabaseException ex) {
      tr.abort();
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
    } finally {
      db.close();
      db = null;
    }
  }

  /**
   * Returns a short textual description of this servlet.
   */
  @Override
  public String getServletInfo() {
    return "Displays and processes a login form.";
  }

  /**
   * Indicates whether the location resolves to an HTTP(S) URL on the same host as the request.
   */
  private static boolean isLocalLocation(HttpServletRequest req, String location) {
    try {
      URI base = URI.create(req.getRequestURL().toString());
      URI target = base.resolve(location);
      String scheme = target.getScheme();
      String host = target.getHost();
      return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
          && host != null && host.equalsIgnoreCase(base.getHost());
    } catch (IllegalArgumentException ex) {
      return false;
    }
  }
}
