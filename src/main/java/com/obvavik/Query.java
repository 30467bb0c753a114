package com.obvavik;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.permission.AdminDatabaseCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Executes SQL SELECT commands on ObvaVik database.
 */
public final class Query extends HttpServlet {

  private static final long serialVersionUID = 8275191374805828628L;

  /**
   * Handles GET requests.
   *
   * This method is used to generate the HTML form to enter SQL queries.
   *
   * @param req form data in the HTTP request
   * @param res the generated HTTP response
   * @throws IOException if there is a problem generating the response
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {

    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // Load up the database classes
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      // Check Permissions
      Permissions perm = new Permissions();
      if (! PermissionManager.check(req, res, db, perm, new AdminDatabaseCheck(req))) {
        tr.abort();
        return;
      }

      // Data Format
      res.setContentType("text/html");
      PrintWriter out = res.getWriter();
      out.println("<HTML><HEAD>");
      out.println("<TITLE>SQL Query");
      out.println("</TITLE></HEAD><BODY>");

      // Form
      out.println("<H1>SQL Query</H1>");
      out.println("<P><B>Enter your SQL SELECT commands below and click on submit.</B></P>");
      out.println("<P><B>NOTE: On Linux MySQL table names are case sensitive</B></P>");
      // The form sends no "mode" field, so queries submitted from it always take the raw JDBC path
      // in doPost.
      out.println("<form method=\"POST\" action=\"" + GlobalSettings.get("servletPrefix") + "/com.obvavik.Query\">");
      out.println("  <p><textarea rows=\"9\" name=\"sql\" cols=\"62\"></textarea></p>");
      // getSession(false) does not create a session. doPost checks this token before running
      // anything.
      out.println("  <input type=\"hidden\" name=\"anti-csrf-token\" value=\"" + CSRF.getAntiCSRFToken(req.getSession(false)) + "\">");
      out.println("  <p><input type=\"submit\" value=\"Submit\" name=\"B1\"></p>");
      out.println("</form>");

      out.println("</BODY></HTML>");
      out.close();
      tr.commit();
    } catch (StartTransactionException ex) {
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to start the transaction: "+ex.getMessage());
    } catch (Exception ex) {
      tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: "+ex.getMessage());
    } finally {
      // The database is closed on every path, including a failed permission check.
      db.close();
    }
  }

  /**
   * Handles POST requests.
   *
   * This method is used to execute the SQL query specified in the form
   * and display the results to the client.
   *
   * @param req form data in the HTTP request
   * @param res the generated HTTP response
   * @throws IOException if there is a problem generating the response
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {

    // Set the start time
    long start = System.currentTimeMillis();

    // The encoding has to be set before the first getParameter call, or parameters are decoded
    // with the container default.
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // Load up the database classes
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    // Query mode
    boolean isJDOQuery = "jdo".equals(req.getParameter("mode"));
    // SQL to execute
    String sqlParameter = req.getParameter("sql");
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      // Check Permissions
      Permissions perm = new Permissions();
      if (! PermissionManager.check(req, res, db, perm, new AdminDatabaseCheck(req))) {
        tr.abort();
        return;
      }

      // Check CSRF
      if (!CSRF.validateAntiCSRFToken(req)) {
        // 419 is not a standard HTTP status. The permission check runs first, so this is reached
        // only by a permitted user.
        res.sendError(419, "Missing correct CSRF token");
        tr.abort();
        return;
      }

      // Data Format
      res.setContentType("text/plain");
      PrintWriter out = res.getWriter();

      // Execute query
      if (isJDOQuery) {
        // Only text that starts with "select" in any case, and does not contain " into " with a
        // space on each side, is passed on.
        if (sqlParameter.toLowerCase().startsWith("select") && !sqlParameter.toLowerCase().contains(" into ")) {
          DatabaseQuery.executeSQLQuery(db, sqlParameter, out);
        } else {
          out.println("Only SELECT queries are allowed");
        }
      }

      // Commit database changes
      tr.commit();

      // Log the access
      WebUtilities.logAccess(req, 200, "query", start, AccessEvent.Permission.ADMINISTRATOR);

    } catch (DatabaseException ex) {
      tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to communicate with Database: "+ex.getMessage());

      // Log the access as error
      WebUtilities.logAccess(req, 500, "query", start, AccessEvent.Permission.ADMINISTRATOR);
      return;

    } finally {
      db.close();
    }

    // Otherwise run the raw SQL directly over JDBC
    if (!isJDOQuery) {
      try {
        PrintWriter out = res.getWriter();
        execRawQuery(sqlParameter, out);
        out.flush();
        out.close();
      } catch (IOException | SQLException ex) {
        req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
        req.setAttribute("javax.servlet.error.servlet_name", getServletName());
        req.setAttribute("javax.servlet.error.exception", ex);
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: "+ex.getMessage());

        // Log the access as error
        WebUtilities.logAccess(req, 500, "query", start, AccessEvent.Permission.ADMINISTRATOR);
      }
    }
  }

  /**
   * Returns a short textual description of this servlet.
   */
  @Override
  public String getServletInfo() {
    return "Executes SQL SELECT commands on ObvaVik database.";
  }

  // private helpers ============================================================================

  private static void execRawQuery(String sqlParameter, PrintWriter out) throws SQLException {
    // The driver class is loaded so it registers with DriverManager before the connection is
    // opened. A failure is printed into the response and no statement runs.
    try {
      Class.forName(DatabaseSettings.get("DBDriver")).newInstance();
    } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
      ex.printStackTrace(out);
      return;
    }

    try (final Connection con = createConnection()) {
      // loop through each line
      try (final BufferedReader in = new BufferedReader(new StringReader(sqlParameter))) {
        String line;
        // Statements are separated by blank lines, and the lines of one statement are joined with
        // no separator, so "select *" and "from t" become "select *from t". A line holding only
        // spaces is not empty and stays part of the current statement.
        while ((line = in.readLine()) != null) {
          StringBuilder sql = new StringBuilder();
          // read until an empty line which is the end of the query or the input
          while (line != null && !line.isEmpty()) {
            sql.append(line);
            line = in.readLine();
          }
          // if there was SQL, then handle it
          if (sql.length() > 0) {
            handleStatement(con, sql.toString(), out);
          }
        }
      } catch (IOException ex) {
        // Reading from a StringReader is wrapped as unchecked so that this method declares only
        // SQLException.
        throw new UncheckedIOException(ex);
      }
    }
  }

  private static Connection createConnection() throws SQLException {
    String url = DatabaseSettings.get("DBURL");
    String username = DatabaseSettings.get("LoginName");
    String password = DatabaseSettings.getPassword();
    return DriverManager.getConnection(url, username, password);
  }

  private static void handleStatement(Connection con, String sql, PrintWriter out) throws SQLException {
    try (final Statement s = con.createStatement()) {
      // This is the same rule as the JDO path, applied to each statement on its own. A rejected
      // statement prints a message and the loop moves on to the next one.
      if (sql.toLowerCase().startsWith("select") && !sql.toLowerCase().contains(" into ")) {
        ResultSet rs = s.executeQuery(sql);
        ResultSetMetaData metaData = rs.getMetaData();
        int numCols = metaData.getColumnCount();
        // Output Column Headers
        for (int i = 1; i <= numCols; i++) {
          // Add ,'s between columns
          if (i > 1) {
            out.print(",");
          }
          // The label is the column alias when the query gives one, otherwise the column name.
          out.print(metaData.getColumnLabel(i));
        }
        // Finish the line
        out.println("");

        // Output data
        for (boolean more = rs.next(); more; more = rs.next()) {
          printRow(rs, numCols, out);
        }
      } else {
        out.println("Only SELECT queries are allowed");
      }
    }
  }

  private static void printRow(ResultSet rs, int numCols, PrintWriter out) throws SQLException {
    for (int i = 1; i <= numCols; i++) {
      // Add ,'s between columns
      if (i > 1) {
        out.print(",");
      }
      // A SQL NULL prints as "null". Values are written unquoted.
      String value = rs.getString(i);
      out.print(value);
    }
    out.println("");
  }


}
