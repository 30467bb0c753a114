/*
 * Runs an installation's setup as an HTTP endpoint: GET reports the current settings and POST
 * validates and applies new ones. GET asks for administrator rights only once a database URL is
 * configured, then reports whether a `NoCheck` permission check fails as an invalid product key.
 * POST reads parameters, checks required fields and passwords, and requires an administrator and a
 * CSRF token if a database is already configured. It then probes the SMTP server and tests,
 * creates or checks the database, saves the global and database settings files, and restarts mail.
 * Both verbs end in `writeResponse`, so both report the same fields.
 */
package com.obvavik;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Output;
import com.obvavik.base.logback.AccessEvent.Permission;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter.FieldOption;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.mail.MailHosts;
import com.obvavik.member.Members;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * use to set up the parameters for ObvaVik.
 */
@Output(types = {OutputType.JSON, OutputType.XML})
@PublicAPI
public final class Setup extends HttpServlet {

  /** As per requirement for Serializable */
  private static final long serialVersionUID = -2727009870527377816L;

  /** Our logger, we do some logging */
  private static final Logger LOGGER = LoggerFactory.getLogger(Setup.class);

  // Keys shared by `DatabaseSettings` reads and `SettingsFile.DATABASE` writes; `doPost` stores
  // under these names and `writeResponse` reads them back, so a renamed key breaks that round
  // trip.
  private static final String DB_URL_PROPERTY = "DBURL";
  private static final String DB_LOGIN_NAME_PROPERTY = "LoginName";
  private static final String DB_LOGIN_PASSWORD_PROPERTY = "LoginPassword";
  private static final String DB_TYPE_PROPERTY = "DatabaseType";
  private static final String DB_HOST_PROPERTY = "HostName";
  private static final String DB_NAME_PROPERTY = "DatabaseName";

  // With no database URL configured, no database is opened and no permission is checked, so the
  // reply is written with `productkeyinvalid` false. With a URL configured, the caller must pass
  // `AdminSystemCheck` before anything is written.
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    long start = System.currentTimeMillis();
    // Defaulted before anything reads request parameters, because a servlet container applies the
    // encoding only to parameters parsed after it is set.
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    String db_url = DatabaseSettings.get(DB_URL_PROPERTY);
    String login_name = DatabaseSettings.get(DB_LOGIN_NAME_PROPERTY);
    String login_password = DatabaseSettings.getPassword();

    // Stays false when no database is configured, since the product-key check below needs a
    // database.
    boolean product_invalid = false;

    if (!Strings.isEmpty(db_url)) {
      Database db;
      try {
        db = Database.open();
      } catch (OpenDatabaseException ex) {
        sendError(req, res, "Error when connecting to database", ex);
        return;
      }

      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        Permissions perm = new Permissions();
        // When the request carries the layout attribute, the check is called without the response
        // and this branch sets a bare status: 403 if the caller is logged in, 401 if not.
        // Otherwise the overload that is handed `res` is used, and this method only aborts and
        // returns.
        if (req.getAttribute("com.obvavik.layout") == Boolean.TRUE) {
          if (!PermissionManager.check(req, db, perm, new AdminSystemCheck(false))) {
            int s = perm.isLoggedIn() ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_UNAUTHORIZED;
            res.setStatus(s);
            tr.abort();
            return;
          }
        } else {
          if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(false))) {
            tr.abort();
            return;
          }
        }
        // Reuses the same `Permissions` object; a failed `NoCheck` check is what the reply reports
        // as `productkeyinvalid`.
        product_invalid = !PermissionManager.check(req, db, perm, new NoCheck());
        tr.commit();
      } catch (StartTransactionException ex) {
        sendError(req, res, "Error when connecting to database", ex);
        return;
      } catch (DatabaseException ex) {
        tr.abort();
        sendError(req, res, "Error checking permissions", ex);
        return;
      } finally {
        // Runs on every path, including the early returns after a failed permission check.
        db.close();
      }

    }
    // The access log records 200 whatever `product_invalid` turned out to be.
    writeResponse(req, res, product_invalid, false);
    WebUtilities.logAccess(req, 200, "setup", start, Permission.ADMINISTRATOR);
  }

  // Writes one `setup` object, each value as an XML element, shared by `doGet` and by a successful
  // `doPost`. Values come from the global and database settings files plus the two flags passed
  // in. The SMTP and database passwords are not among the fields written.
  private void writeResponse(HttpServletRequest req, HttpServletResponse res, boolean product_invalid, boolean login_required)
      throws IOException {
    String productkey = GlobalSettings.getString("productKey", "");

    // The printer is picked from the request; the class's `@Output` allows JSON or XML.
    UniversalPrinter out = WebUtilities.getUniversalPrinter(req, res);
    out.startObject("setup");
    out.field("licenseexpired"       , SecurityUtils.isLicenseExpired(), FieldOption.XML_ELEMENT);
    out.field("loginrequired"        , login_required                  , FieldOption.XML_ELEMENT);
    out.field("productkeyinvalid"    , product_invalid                 , FieldOption.XML_ELEMENT);

    // organizations - just want to know if is has been disabled of if it is in an error state
    out.field("organizationdisabled" , OrganizationManager.instance().isDisabled(), FieldOption.XML_ELEMENT);
    out.field("organizationerror"    , OrganizationManager.instance().hasError()  , FieldOption.XML_ELEMENT);

    // setup parameters
    out.field("smtpserveraddress"    , GlobalSettings.getString("smtpServerAddress" , ""), FieldOption.XML_ELEMENT);
    out.field("smtpserverport"       , GlobalSettings.getString("smtpServerPort"    , ""), FieldOption.XML_ELEMENT);
    out.field("smtpserverusername"   , GlobalSettings.getString("smtpServerUsername", ""), FieldOption.XML_ELEMENT);
    out.field("smtpserverssl"        , GlobalSettings.getString("smtpServerSSL"     , ""), FieldOption.XML_ELEMENT);
    out.field("smtpserverstarttls"   , GlobalSettings.getString("smtpServerSTARTTLS", ""), FieldOption.XML_ELEMENT);
    out.field("productkey"           , productkey                                        , FieldOption.XML_ELEMENT);
    // These three limits default to "unlimited", the same default `doPost` uses, so an unset limit
    // reads back the same way it would be saved.
    out.field("projects"             , GlobalSettings.getString("projects"          , "unlimited"), FieldOption.XML_ELEMENT);
    out.field("groups"               , GlobalSettings.getString("groups"            , "unlimited"), FieldOption.XML_ELEMENT);
    out.field("members"              , GlobalSettings.getString("members"           , "unlimited"), FieldOption.XML_ELEMENT);
    out.field("licenseexpires"       , GlobalSettings.getString("licenseExpires"    , ""), FieldOption.XML_ELEMENT);
    // Unlike the `getString` calls above, these have no default and may write a null value.
    out.field("websiteaddress"       , GlobalSettings.get("webSiteAddress")                      , FieldOption.XML_ELEMENT);
    out.field("websitescheme"        , GlobalSettings.get("webSiteScheme")                       , FieldOption.XML_ELEMENT);
    out.field("websiteport"          , GlobalSettings.get("webSitePort")                         , FieldOption.XML_ELEMENT);
    out.field("emaildomain"          , GlobalSettings.get("emailDomain")                         , FieldOption.XML_ELEMENT);

    String database_type = DatabaseSettings.get(DB_TYPE_PROPERTY);
    String host_name = DatabaseSettings.get(DB_HOST_PROPERTY);
    String database_name = DatabaseSettings.get(DB_NAME_PROPERTY);
    String login_name = DatabaseSettings.get(DB_LOGIN_NAME_PROPERTY);

    // The stored URL, which may be a custom one; `dburldefault` below is what `doPost` would
    // generate from type, host and name instead.
    String db_url = DatabaseSettings.getString(DB_URL_PROPERTY, "");
    String gen_db_url = generateDBURL(database_type, host_name, database_name);

    out.field("dbtype"               , database_type                                            , FieldOption.XML_ELEMENT);
    out.field("dbhostname"           , host_name                                                , FieldOption.XML_ELEMENT);
    out.field("dbname"               , database_name                                            , FieldOption.XML_ELEMENT);
    out.field("dbloginname"          , login_name                                               , FieldOption.XML_ELEMENT);
    out.field("dburldefault"         , gen_db_url                                               , FieldOption.XML_ELEMENT);
    out.field("dburl"                , db_url                                                   , FieldOption.XML_ELEMENT);

    out.endObject();
    out.flush();
  }

  // The steps run in a fixed order. First come parameter reading, required-field checks, password
  // and admin-detail checks, and a permission and CSRF check when a database exists. Then come the
  // SMTP probe, a connection test, optional database and user creation, then table creation or a
  // version check. After that the global settings are saved, then the database settings, and mail
  // is restarted. Last come admin creation, an organization reload and the response. Every failure
  // returns before the settings are saved, except those raised after `Settings.save`.
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {

    long start = System.currentTimeMillis();

    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // Each value is read under its lowercase name first and under the older camel-case name only
    // when the first is absent.
    String database_type      = getParameterLegacy(req,  "dbtype"               , DB_TYPE_PROPERTY);
    String host_name          = getParameterLegacy(req,  "dbhostname"           , DB_HOST_PROPERTY);
    String database_name      = getParameterLegacy(req,  "dbname"               , DB_NAME_PROPERTY);
    String custom_db_url      = getParameterLegacy(req,  "dburl"                , "DBURL");
    String new_login_name     = getParameterLegacy(req,  "dbloginname"          , DB_LOGIN_NAME_PROPERTY);
    String new_login_password = getParameterLegacy(req,  "dbloginpassword"      , "LoginPassword");
    String dba_login_name     = getParameterLegacy(req,  "dbaloginname"         , "DBALoginName");
    String dba_login_password = getParameterLegacy(req,  "dbaloginpassword"     , "DBALoginPassword");

    String update_database_param = getParameterLegacy(req,  "updatedatabase"    , "updateDatabase");
    // Only the exact strings "true" or "yes" switch a flag on; "TRUE", "1" or an absent parameter
    // leave it off.
    boolean update_database = "true".equals(update_database_param) || "yes".equals(update_database_param);

    String create_database_param = getParameterLegacy(req,  "createdatabase"    , "createDatabase");
    boolean create_database = "true".equals(create_database_param) || "yes".equals(create_database_param);

    String create_tables_param = getParameterLegacy(req,  "createtables"        , "createTables");
    boolean create_tables = "true".equals(create_tables_param) || "yes".equals(create_tables_param);

    String smtp_server_address    = getParameterLegacy(req, "smtpserveraddress"     , "smtpServerAddress");
    // Port, username and password have no legacy names and stay null when absent. Null affects
    // both the change test before the SMTP probe and which values get saved.
    String smtp_server_port       = req.getParameter("smtpserverport");
    String smtp_server_username   = req.getParameter("smtpserverusername");
    String smtp_server_password   = req.getParameter("smtpserverpassword");
    boolean smtp_server_ssl       = "true".equals(req.getParameter("smtpserverssl"));
    boolean smtp_server_starttls  = "true".equals(req.getParameter("smtpserverstarttls"));

    // Current values are captured before anything is saved, so later steps can tell whether the
    // web site address or email domain changed.
    String current_web_site_address = GlobalSettings.getString("webSiteAddress", "");
    String web_site_address = getParameterLegacy(req, "websiteaddress"     , "webSiteAddress");
    // Only an absent parameter falls back to the stored value; an empty one is kept and then fails
    // the required-field check.
    if (web_site_address == null) web_site_address = current_web_site_address;
    String web_site_scheme = getParameterLegacy(req, "websitescheme"     , "webSiteScheme");
    if (web_site_scheme == null) web_site_scheme = GlobalSettings.getString("webSiteScheme", "");
    String web_site_port = getParameterLegacy(req, "websiteport"     , "webSitePort");
    if (web_site_port == null) web_site_port = GlobalSettings.getString("webSitePort", "");

    String current_email_domain = GlobalSettings.getString("emailDomain", "");
    String email_domain = getParameterLegacy(req, "emaildomain"            , "emailDomain");
    if (email_domain == null) email_domain = current_email_domain;

    String product_key = getParameterLegacy(req, "productkey"             , "productKey");
    if (product_key == null) product_key = GlobalSettings.getString("productKey", "");

    String projects = req.getParameter("projects");
    if (projects == null) projects = GlobalSettings.getString("projects", "unlimited");

    String groups = req.getParameter("groups");
    if (groups == null) groups = GlobalSettings.getString("groups", "unlimited");

    String members = req.getParameter("members");
    if (members == null) members = GlobalSettings.getString("members", "unlimited");

    String licenseExpires = getParameterLegacy(req, "licenseexpires", "licenseExpires");
    if (licenseExpires == null) licenseExpires = GlobalSettings.getString("licenseExpires", "");

    // Stays null unless the database type is MySQL or PostgreSQL and `update_database` is set;
    // null blocks the database-creation step.
    String create_db_url = null;
    // The currently configured URL; it decides below whether an administrator login and a CSRF
    // token are demanded.
    String db_url = DatabaseSettings.get(DB_URL_PROPERTY);
    String db_driver   = DatabaseSettings.get("DBDriver");
    String login_name = DatabaseSettings.get(DB_LOGIN_NAME_PROPERTY);
    String login_password = DatabaseSettings.getPassword();

    String admin_first    = getParameterLegacy(req, "adminfirstname", "AdminFirstName");
    String admin_surname  = getParameterLegacy(req, "adminsurname", "AdminSurname");
    String admin_username = getParameterLegacy(req, "adminusername", "AdminUsername");
    String admin_email    = getParameterLegacy(req, "adminemail", "AdminEmail");
    String admin_password = getParameterLegacy(req, "adminpassword", "AdminPassword");

    // Always required: web site address, product key, projects, groups and members. With
    // `update_database`, the type and login name are required, plus either a custom URL or both
    // host and database name. With `create_database`, host and name are required even when a
    // custom URL is given. For example, an update with type, login and `dburl` but no host passes,
    // while adding `createdatabase=yes` fails and reaches the 400 at the end.
    if (!Strings.isEmpty(web_site_address) &&
        !Strings.isEmpty(product_key) &&
        !Strings.isEmpty(projects) &&
        !Strings.isEmpty(groups) &&
        !Strings.isEmpty(members) &&
        !(update_database &&
          (Strings.isEmpty(database_type) ||
           Strings.isEmpty(new_login_name) ||
           (Strings.isEmpty(custom_db_url) &&
            (Strings.isEmpty(host_name) || Strings.isEmpty(database_name))))) &&
        !(create_database && (Strings.isEmpty(host_name) || Strings.isEmpty(database_name)))) {

      // The new database login password must be strong only when a database and its user are being
      // created; reusing an existing user skips this check.
      if (create_database && update_database &&
          !SecurityUtils.isPasswordAtLeast(new_login_password, "STRONG")) {

        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "The DB Login password must be at least Strong.");
        return;
      }

      // Admin details are checked only when tables will be created, because only then is
      // `createAdmin` called. The first failing check decides the message. An empty username is
      // allowed, since `createAdmin` then uses the email address.
      if (create_tables && update_database) {

        // Check Admin details
        if (!Emails.isAddress(admin_email)) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid admin email address");
          return;
        } else if (admin_password == null || admin_password.length() == 0) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Admin password cannot be empty");
          return;
        } else if (!SecurityUtils.isPasswordAtLeast(admin_password, "STRONG")) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Admin password is too weak");
          return;
        } else if (admin_password.equals(admin_username)) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Admin password cannot be the same as the username");
          return;
        } else if (admin_username != null && admin_username.length() != 0 &&
                   !Members.USERNAME.matcher(admin_username).matches()) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Admin username allows letters, numbers, '.', '_', '-' (can't be all numbers)");
          return;
        } else if (Strings.isEmpty(admin_first) || Strings.isEmpty(admin_surname)) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Admin first name and admin surname are required.");
          return;
        }
      }

      // Stays false unless the database is updated; the reply reports it as `loginrequired`.
      boolean login_required = false;

      // we do not allow this unless a user is already logged in as admin
      if (!Strings.isEmpty(db_url)) {
        Database db;
        try {
          db = Database.open();
        } catch (OpenDatabaseException ex) {
          sendError(req, res, "Error when connecting to database", ex);
          return;
        }

        Transaction tr = new Transaction(db);
        try {
          tr.begin();
          Permissions perm = new Permissions();
          if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(false))) {
            tr.abort();
            return;
          }
          // Checked only after the permission check has passed; a bad token is answered with
          // status 419.
          if (!CSRF.validateAntiCSRFToken(req)) {
            res.sendError(419, "Missing correct CSRF token");
            tr.abort();
            return;
          }
          tr.commit();
        } catch (StartTransactionException ex) {
          sendError(req, res, "Error when connecting to database", ex);
          return;

        } catch (DatabaseException ex) {
          tr.abort();
          sendError(req, res, "Error when checking permissions", ex);
          return;
        } finally {
          db.close();
        }
      }

      // Assigned only after the final permission check; every other path through the try returns
      // first.
      boolean product_invalid;
      // The outer catch turns any exception from here on into a 400 that names the exception
      // class.
      try {
        /** Validate SMTP Server **/
        if (smtp_server_address != null && !smtp_server_address.isEmpty()) {
          LOGGER.info("Testing SMTP server: '{}'", smtp_server_address);

          String existingServer   = GlobalSettings.getString("smtpServerAddress", "");
          String existingPort     = GlobalSettings.getString("smtpServerPort", GlobalSettings.getString("mailPort", "25"));
          String existingUsername = GlobalSettings.getString("smtpServerUsername", "");
          String existingPassword = GlobalSettings.getString("smtpServerPassword", "");
          // The probe is skipped when server, port and username match the stored values, and the
          // password is either omitted or unchanged. The stored port falls back to `mailPort`,
          // then "25". For example, a stored port of "25" and a request port of "25" match, while
          // a request with no port gives null, which does not match, so the probe runs.
          if (existingServer.equals(smtp_server_address) &&
              existingPort.equals(smtp_server_port) &&
              existingUsername.equals(smtp_server_username) &&
              (smtp_server_password == null || existingPassword.equals(smtp_server_password))) {
            // no change - all ok
          } else {
            try {
              // An empty or missing port means 25; a non-numeric one reaches the
              // `NumberFormatException` handler and a 400.
              int port = Integer.parseInt(Strings.isEmpty(smtp_server_port) ? "25" : smtp_server_port);
              Socket mail_socket = new Socket(smtp_server_address, port);
              LOGGER.debug("SMTP server socket: '{}'", mail_socket.getLocalSocketAddress());
              PrintWriter mail_out = new PrintWriter(mail_socket.getOutputStream(), true);
              BufferedReader mail_in = new BufferedReader(new InputStreamReader(mail_socket.getInputStream()));
              // Reads the greeting, sends QUIT and reads the reply; the text of neither line is
              // checked, only that connecting and reading do not throw.
              mail_in.readLine();
              mail_out.println("QUIT");
              mail_in.readLine();
              mail_socket.close();
            } catch (NumberFormatException ex) {
              sendError(req, res, "Invalid value for SMTP server port", ex);
              return;
            } catch (IOException ex) {
              sendError(req, res, "Error when testing the Mail Server", ex);
              return;
            }
          }
        }

        /** Validate the DB **/
        if (update_database) {

          // The login name is required for an update, but an empty new password keeps the stored
          // one.
          login_name = new_login_name;
          if (new_login_password != null && !"".equals(new_login_password)) {
            login_password = new_login_password;
          }

          // Prefers the newer MySQL Connector/J driver class and falls back to the legacy name
          // when it is not on the classpath. The creation URL names only the server, so a database
          // that does not exist yet can be created over it.
          if ("MySQL".equals(database_type)) {
            db_driver = "com.mysql.cj.jdbc.Driver";
            try {
              Class.forName(db_driver);
            } catch (ClassNotFoundException ex) {
              db_driver = "com.mysql.jdbc.Driver";
            }
            db_url = generateDBURL(database_type, host_name, database_name);
            create_db_url = "jdbc:mysql://" + host_name + "?allowPublicKeyRetrieval=true";
          } else if ("PostgreSQL".equals(database_type)) {
            db_driver = "org.postgresql.Driver";
            db_url = generateDBURL(database_type, host_name, database_name);
            create_db_url = "jdbc:postgresql://" + host_name + "/";
          }

          // A custom URL replaces the generated one for every later connection, but not the
          // server-level URL used for creation. For any type other than MySQL or PostgreSQL,
          // driver and URL keep their stored values unless `dburl` is given.
          if (!Strings.isEmpty(custom_db_url)) {
            db_url = custom_db_url;
          }

          // copy the datasource into the classes folder
          renameJDOPackageFile(database_type, "/com/obvavik/db/model");
          renameJDOPackageFile(database_type, "/com/obvavik/db/oauth");

          // this will throw an exception if class not found
          Class.forName(db_driver).getDeclaredConstructor().newInstance();

          Connection con = null;
          // When creating, the test uses the DBA credentials on the server URL, because the target
          // database does not exist yet; otherwise it uses the new login on `db_url`. The
          // connection is closed at once and serves only to fail early.
          if (create_database && create_db_url != null) {
            con = DriverManager.getConnection(create_db_url, dba_login_name, dba_login_password);

          } else if (!Strings.isEmpty(db_url)) {
            con = DriverManager.getConnection(db_url, login_name, login_password);

          }

          if (con != null) con.close();

        }

        // Create Database (and associated user)
        if (create_database && update_database && create_db_url != null && login_password != null) {
          Class.forName(db_driver).getDeclaredConstructor().newInstance();
          Connection con = DriverManager.getConnection(create_db_url, dba_login_name, dba_login_password);

          try {

            if ("MySQL".equals(database_type)) {

              // Backslashes are doubled before quotes are escaped; the reverse order would double
              // the backslash just added for each quote. For example, the password a\'b becomes
              // a\\\'b.
              String escaped_password = login_password.replace("\\", "\\\\").replace("'", "\\'");

              // `quoteIdentifier` needs a non-null name; the required-field check guarantees a
              // database name whenever `create_database` is set.
              executeSQL(con, "create database " + quoteIdentifier(database_type, database_name) + " character set utf8mb4;");

              // Create the login user
              String dbUser = quoteIdentifier(database_type, new_login_name) + "@" + ("localhost".equals(host_name) ? "localhost" : "\"%\"");
              // The escaped password is passed along so that `executeSQL` masks it in the log.
              executeSQL(con, "create user " + dbUser + " identified by '" + escaped_password + "'", escaped_password);

              // Grant all permissions on this database
              executeSQL(con, "grant all on " + quoteIdentifier(database_type, database_name) + ".* to " + dbUser, escaped_password);

            } else if ("PostgreSQL".equals(database_type)) {

              // PostgreSQL string literals escape a quote by doubling it, so it's becomes it''s.
              String escaped_password = login_password.replace("'", "''");

              // Creating from `template0` is what lets PostgreSQL accept a collation and ctype
              // that may differ from the default template.
              executeSQL(con, "create database " + quoteIdentifier(database_type, database_name) + " encoding 'UTF8' lc_collate = 'en_US.UTF-8' lc_ctype = 'en_US.UTF-8' template template0;");
              executeSQL(con, "create user " + quoteIdentifier(database_type, new_login_name) + " encrypted password '" + escaped_password + "'", escaped_password);
              // Only CONNECT is granted here; schema privileges exist per database, so the CREATE
              // grant needs a connection to the new database and comes below.
              executeSQL(con, "grant connect on database " + quoteIdentifier(database_type, database_name) + " to " + quoteIdentifier(database_type, new_login_name));

            }

          } finally {
            // make sure we always close this connection!
            try {
              // Close failures are logged, not thrown, so they cannot hide an exception from the
              // statements above.
              con.close();
            } catch (SQLException ex) {
              LOGGER.error("Unable to close connection", ex);
            }
          }

          if ("PostgreSQL".equals(database_type)) {
            // Add create permission on SCHEMA public
            con = DriverManager.getConnection(db_url, dba_login_name, dba_login_password);
            try {
              executeSQL(con, "grant create on schema public to " + quoteIdentifier(database_type, new_login_name));
            } finally {
              try {
                con.close();
              } catch (SQLException ex) {
                LOGGER.error("Unable to close connection", ex);
              }
            }
          }

        }

        // The script is `<type>.sql` under the web application's WEB-INF/sql folder and is read as
        // ISO-8859-1. Statements are separated by blank lines. A block's lines are joined with no
        // separator, and a single trailing semicolon is dropped. For example, the lines "create
        // table t (" and "id int);" followed by a blank line run as "create table t (id int)".
        if (create_tables && update_database && !Strings.isEmpty(db_url)) {

          String base_path = getServletConfig().getServletContext().getRealPath("/");
          if (!base_path.endsWith(File.separator)) {
            base_path += File.separator;
          }
          base_path += "WEB-INF" + File.separator + "sql";
          File file = Files.descendantFile(new File(base_path), database_type + ".sql");

          // this will throw an exception if class not found
          Class.forName(db_driver).getDeclaredConstructor().newInstance();

          BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1));

          try (Connection con = DriverManager.getConnection(db_url, login_name, login_password);) {

            String line;
            // Each outer pass starts a block with the line just read. Extra blank lines produce an
            // empty block, which is skipped rather than executed.
            while ((line = in.readLine()) != null) {
              StringBuilder sql = new StringBuilder();
              while (line != null && !"".equals(line)) {
                sql.append(line);
                line = in.readLine();
              }

              String sql_string = sql.toString();
              if (sql_string.endsWith(";")) sql_string = sql_string.substring(0, sql_string.length() - 1);
              if (!"".equals(sql_string)) executeSQL(con, sql_string);

            }
          } finally {
            // make sure we always close this file/ connection!
            try {
              // The reader is closed here, while the connection is closed by its own
              // try-with-resources.
              in.close();
            } catch (IOException ex) {
              LOGGER.error("Unable to close file/connection", ex);
            }
          }
        } else if (update_database && !Strings.isEmpty(db_url)) {

          // this will throw an exception if class not found
          Class.forName(db_driver).getDeclaredConstructor().newInstance();

          try (Connection con = DriverManager.getConnection(db_url, login_name, login_password);
              Statement s = con.createStatement(); ) {
            LOGGER.info("Retrieving DB version");
            try (ResultSet rs = s.executeQuery("SELECT Version FROM DATABASE_METADATA")) {
              if (!rs.next()) {
                res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid database, cannot retrieve database version");
                return;
              }
              String version = rs.getString(1);
              LOGGER.info("Found version : {}", version);
              if (version == null || !version.equals("6.20")) {
                res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid database, database version " + version + " does not match current version 6.20");
                return;
              }
            }
          }
        }

        // Update global settings
        Settings.set(SettingsFile.GLOBAL, "productKey", product_key);
        Settings.set(SettingsFile.GLOBAL, "projects", projects);
        Settings.set(SettingsFile.GLOBAL, "groups", groups);
        Settings.set(SettingsFile.GLOBAL, "members", members);
        Settings.set(SettingsFile.GLOBAL, "licenseExpires", licenseExpires);

        // SMTP settings are written only when the address parameter is present, even if it is
        // empty. An omitted password keeps the stored one.
        if (smtp_server_address != null) {
          Settings.set(SettingsFile.GLOBAL, "smtpServerAddress", smtp_server_address);
          Settings.set(SettingsFile.GLOBAL, "smtpServerPort", smtp_server_port);
          Settings.set(SettingsFile.GLOBAL, "smtpServerUsername", smtp_server_username);
          if (smtp_server_password != null) Settings.set(SettingsFile.GLOBAL, "smtpServerPassword", smtp_server_password);
          Settings.set(SettingsFile.GLOBAL, "smtpServerSSL", smtp_server_ssl ? "true" : "false");
          Settings.set(SettingsFile.GLOBAL, "smtpServerSTARTTLS", smtp_server_starttls ? "true" : "false");
        }

        Settings.set(SettingsFile.GLOBAL, "webSiteAddress", web_site_address);
        Settings.set(SettingsFile.GLOBAL, "webSiteScheme", web_site_scheme);
        Settings.set(SettingsFile.GLOBAL, "webSitePort", web_site_port);
        // An empty domain removes the key instead of storing "".
        if (Strings.isEmpty(email_domain)) Settings.remove(SettingsFile.GLOBAL, "emailDomain");
        else Settings.set(SettingsFile.GLOBAL, "emailDomain", email_domain);

        Settings.save(SettingsFile.GLOBAL);

        // Update DB Settings
        if (update_database && login_password != null) {
          Database.closeAll();

          Settings.set(SettingsFile.DATABASE, "DBDriver", db_driver);
          Settings.set(SettingsFile.DATABASE, DB_URL_PROPERTY, db_url);
          Settings.set(SettingsFile.DATABASE, DB_TYPE_PROPERTY, database_type);
          Settings.set(SettingsFile.DATABASE, DB_HOST_PROPERTY, host_name);
          Settings.set(SettingsFile.DATABASE, DB_NAME_PROPERTY, database_name);
          Settings.set(SettingsFile.DATABASE, DB_LOGIN_NAME_PROPERTY, login_name);
          DatabaseSettings.setPassword(login_password);

          Settings.save(SettingsFile.DATABASE);

          Settings.load(SettingsFile.JDO, Settings.getContextPath());

          Database.reloadConfig();

        }

        // Send new details to license server
        if (!web_site_address.equals(current_web_site_address)) {
          InitializeThread.reportToLicenseServer();
        }

        // Update email domain
        if (!email_domain.equals(current_email_domain) || !web_site_address.equals(current_web_site_address)) {
          // Mail is restarted when either the email domain or the web site address changed.
          Initialize.stopMail();
          Initialize.initMail();
        }

        // Opened after `reloadConfig`, so an update makes this connection use the new settings.
        Database db;
        try {
          db = Database.open();
        } catch (OpenDatabaseException ex) {
          sendError(req, res, "Error when opening the Database", ex);
          return;
        }

        Transaction tr = new Transaction(db);
        try {
          tr.begin();

          // Create Admin User and add to ADMIN Group
          if (update_database) {
            // After a database update the caller must log in again, unless `createAdmin` created
            // an administrator and logged the request in as that user. Without new tables, webhook
            // event filters are reloaded from the now-current database.
            login_required = true;

            if (create_tables) {
              login_required = createAdmin(admin_first, admin_surname, admin_username, admin_email, admin_password, db, tr, req);
            } else {
              WebhookManager.getInstance().reloadEventFilters(db);
            }
            
            WebUtilities.logAccess(req, 200, "setup", start, Permission.ADMINISTRATOR);

            // logout the current user
            if (login_required) SecurityUtils.logout(db, req, res);
          }

          Permissions perm = new Permissions();
          // The same product-key test as in `doGet`, now run against the saved settings.
          product_invalid = !PermissionManager.check(req, db, perm, new NoCheck());

          tr.commit();
        } catch (StartTransactionException ex) {
          sendError(req, res, "Error when opening the Database", ex);
          // Each database failure here clears the URL in the database settings; no save call
          // follows in this method.
          Settings.set(SettingsFile.DATABASE, DB_URL_PROPERTY, "");
          return;

        } catch (DatabaseException ex) {
          sendError(req, res, "Database error", ex);
          Settings.set(SettingsFile.DATABASE, DB_URL_PROPERTY, "");
          return;
        } catch (IOException ex) {
          // Only this branch aborts; the IOException comes from `createAdmin`.
          tr.abort();
          sendError(req, res, "Admin creation error", ex);
          Settings.set(SettingsFile.DATABASE, DB_URL_PROPERTY, "");
          return;
        } finally {
          db.close();
        }

      } catch (Exception ex) {
        LOGGER.error("Setup Error", ex);
        res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                      "The following error occurred during setup: " +
                      (!Exception.class.getName().equals(ex.getClass().getName()) ? ex.getClass().getName() + ": " : "") +
                      ex.getMessage());

        WebUtilities.logAccess(req, 400, "setup", start, Permission.ADMINISTRATOR);
        return;
      }

      // reload organizations
      OrganizationManager.instance().load();

      // write the response
      writeResponse(req, res, product_invalid, login_required);
    } else {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "One or more parameters is missing.");
    }
  }

  // Returns "" when host or database name is empty, or when the type is neither MySQL nor
  // PostgreSQL. `writeResponse` and `doPost` both rely on this for their default URLs.
  private String generateDBURL(String database_type, String host_name, String database_name) {
    if (Strings.isEmpty(host_name) || Strings.isEmpty(database_name)) {
      return "";
    } else if ("MySQL".equals(database_type)) {
      return "jdbc:mysql://" + host_name + "/" + database_name;
    } else if ("PostgreSQL".equals(database_type)) {
      return "jdbc:postgresql://" + host_name + "/" + database_name;
    }
    return "";
  }

  // An empty, null or "MySQL" type maps to "mysql"; any other type is lowercased, so "PostgreSQL"
  // becomes "postgresql". The classpath resource package-<type>.jdo in the given folder is copied
  // over package.jdo in the matching folder under WEB-INF/classes in the web root. Failures
  // surface as IllegalArgumentException, which `doPost` answers with a 400.
  private void renameJDOPackageFile(String dbtype, String folder) {
    if (!"MySQL".equals(dbtype) && !Strings.isEmpty(dbtype)) {
      dbtype = dbtype.toLowerCase();
    } else {
      dbtype = "mysql";
    }
    InputStream pckfile = getClass().getResourceAsStream(folder + "/package-" + dbtype + ".jdo");

    try {
      // A resource that reports no bytes available is treated the same as a missing one.
      if (pckfile == null || pckfile.available() <= 0)
        throw new IllegalArgumentException("Failed to locate package file " + folder + "/package-" + dbtype + ".jdo");

      String dir = new File(getServletContext().getRealPath("/"), "WEB-INF/classes" + folder).getPath();

      File currentDir = new File(dir);
      if (!currentDir.exists() && !currentDir.mkdirs())
        throw new IllegalArgumentException("Failed to create folder " + folder);

      // look for existing package.jdo file
      File currentfile = new File(dir, "package.jdo");
      // `FileOutputStream` truncates the file, so any earlier content is fully replaced.
      if (!currentfile.exists() && !currentfile.createNewFile())
        throw new IllegalArgumentException("Failed to create new package file " + folder + "/package.jdo");

      // replace the content
      try (FileOutputStream fos = new FileOutputStream(currentfile)) {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = pckfile.read(buffer)) != -1) {
          fos.write(buffer, 0, read);
        }
      }

    } catch (IOException e) {
      // Rethrown unchecked with only the message, so the caller's generic handler reports it.
      throw new IllegalArgumentException("Could not copy " + folder + "/package.jdo file: " + e.getMessage());
    } finally {
      try {
        // Closes the resource stream on every path, including the exceptions thrown above.
        if (pckfile != null)
          pckfile.close();
      } catch (IOException ex) {
        LOGGER.error("Unable to close package file", ex);
      }
    }
  }

  // Runs a statement whose logged text needs no masking.
  private void executeSQL(Connection con, String sqlstring) throws SQLException {
    executeSQL(con, sqlstring, null);
  }

  // MySQL identifiers are wrapped in backticks, all others in double quotes, and any embedded
  // quote character is doubled. For example, my`db becomes `my``db`, and app"user becomes
  // "app""user". `name` must be non-null.
  private static String quoteIdentifier(String database_type, String name) {
    String quote = "MySQL".equals(database_type) ? "`" : "\"";
    return quote + name.replace(quote, quote + quote) + quote;
  }

  // Only the first occurrence of `password` in the statement is replaced in the log line; the
  // statement runs unchanged. For example, "create user x identified by 'pw'" with "pw" is logged
  // as "...identified by '[password removed]'". Callers pass the escaped password, since that is
  // the form that appears in the SQL. The logged row count is 0 for DDL statements.
  private void executeSQL(Connection con, String sqlstring, String password) throws SQLException {

    try (Statement s = con.createStatement(); ) {
      String logstring = sqlstring;
      if (password != null) {
        int i = logstring.indexOf(password);
        if (i != -1) {
          logstring = logstring.substring(0, i) + "[password removed]" + logstring.substring(i + password.length());
        }
      }
      LOGGER.info("Executing: {}", logstring);
      int rows = s.executeUpdate(sqlstring);
      LOGGER.info("Rows Updated: {}", rows);
    }
  }

  // Creates the "public" group, a host record for the configured web site address and the "admin"
  // group, each only if it is missing. An administrator is created only when the admin group has
  // no members. That member joins the group as a listed editor with notification "None", the
  // transaction is committed and the request is logged in as that member, which returns false.
  // With existing admins nothing is added and true is returned. Foundation and database errors
  // come back as IOException.
  public static boolean createAdmin(String adminFirstname,
                             String adminSurname,
                             String adminUsername,
                             String adminEmail,
                             String adminPassword,
                             Database db,
                             Transaction tr,
                             HttpServletRequest req) throws IOException {
    boolean login_required = true;

    try {

      // create default group
      Group pub = DatabaseQuery.getGroupByName(db, "public");
      if (pub == null) {
        pub = Group.create(db);
        pub.setName("public");
        pub.setDescription("Public access to documents");
        pub.insert(db);
      }

      // Create Host
      String host_name = HostRule.resolveAlias(db, GlobalSettings.get("webSiteAddress"));

      Host host = DatabaseQuery.getHostByName(db, host_name);

      if (host == null) {
        host = Host.create(db);
        host.setName(host_name);
        host.insert(db);

        // force refresh of Hosts for Emails
        MailHosts.clearInternalHosts();
      }

      Group grp = DatabaseQuery.getGroupByName(db, "admin");
      if (grp == null) {
        grp = Group.create(db);
        grp.setName("admin");
        grp.setDescription("ObvaVik Administrators");
        // The instance returned by `insert` is kept, because its id is used for the membership
        // lookup next.
        grp = grp.insert(db);
      }

      Collection<MemberForGroup> mfgi = DatabaseQuery.getMemberForGroupsByGroupId(db, grp.getId());

      if (mfgi.isEmpty()) {
        Member mem = Member.create(db);
        Date now = new Date();
        mem.setCreated(now);
        mem.setActivated(now);
        mem.setFirstName(adminFirstname);
        mem.setSurname(adminSurname);
        mem.setEmail(adminEmail);
        // Falls back to the email address when no username was given; login below uses the same
        // value.
        String username = adminUsername != null && adminUsername.length() != 0 ? adminUsername : adminEmail;
        mem.setUsername(username);
        mem.setPassword(SecurityUtils.encodeAndSaltPassword(adminPassword));
        mem = mem.insert(db);

        MemberForGroup mfg = MemberForGroup.create(db);
        mfg.setListed(Boolean.TRUE);
        mfg.setNotification("None");
        mfg.setMember(mem);
        mfg.setEditor(Boolean.TRUE);
        grp.addMembersForGroup(mfg);
        mfg.insert(db);

        // Commits the caller's transaction before logging in, so the new member and membership are
        // stored first.
        tr.commit();

        SecurityUtils.login(db, username, req);

        // we have just logged in as an admin
        login_required = false;
      }

    } catch (FoundationException | DatabaseException ex) {
      throw new IOException("Failed to create administrator: " + ex.getMessage(), ex);
    }
    return login_required;
  }

  // Logs the full stack trace, then answers 400 with `UNSPECIFIED` and the message joined to the
  // cause's message, e.g. "Error when connecting to database: Connection refused". `throwable`
  // must be non-null.
  private void sendError(HttpServletRequest req, HttpServletResponse res, String message, Throwable throwable)
      throws IOException {
    LOGGER.error(message, throwable);
    WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, FrameworkErrorID.UNSPECIFIED, message + ": " + throwable.getMessage());
  }

  // Falls back only when the new name is absent; an empty value under the new name wins over the
  // legacy one.
  private String getParameterLegacy(HttpServletRequest req, String name, String legacy) {
    String res = req.getParameter(name);
    if (res == null) {
      res = req.getParameter(legacy);
    }
    return res;
  }

  @Override
  public String getServletInfo() {
    return "Handles ObvaVik configuration setup.";
  }
}
