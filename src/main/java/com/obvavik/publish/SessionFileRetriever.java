package com.obvavik.publish;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * This class is used to retrieve files created by the publish engine and display them to the end user in
 * a way that will not affect the URL they see.
 */
public final class SessionFileRetriever extends HttpServlet {

  /**
   * As requested by Java.
   */
  private static final long serialVersionUID = 8306946270968114664L;

  /**
   * Transfer a requested file to the output stream.
   *
   * @param req The servlet request.
   * @param res The servlet response.
   *
   * @throws IOException All errors.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {

    long start = System.currentTimeMillis();

    // need to do this to make sure the parameters are read using the right encoding
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    WebRequest wreq = new WebRequest(req, res);

    // Read the path from the parameters, or from the path info otherwise
    String path = wreq.getParameter("path");
    if (path == null)
      path = req.getPathInfo();
    // A leading slash is removed so path info such as "/session/x" passes the "session/" check the
    // same way as a parameter value.
    if (path != null && path.startsWith("/"))
      path = path.substring(1);

    // Check path is specified.
    if (path == null) {
      wreq.sendError(HttpServletResponse.SC_BAD_REQUEST, "Request PathInfo or parameter path required");
      WebUtilities.logAccess(req, HttpServletResponse.SC_BAD_REQUEST, "publish-file", start, AccessEvent.Permission.MEMBER);
      return;
    }

    // Is this a path in the session directory
    if (!path.startsWith("session/")) {
      wreq.sendError(HttpServletResponse.SC_BAD_REQUEST, "Request PathInfo or parameter path must start with session/");
      WebUtilities.logAccess(req, HttpServletResponse.SC_BAD_REQUEST, "publish-file", start, AccessEvent.Permission.MEMBER);
      return;
    }

    // The path must stay within the session directory
    if (hasDotSegment(path)) {
      wreq.sendError(HttpServletResponse.SC_BAD_REQUEST, "Request PathInfo or parameter path must not contain relative segments");
      WebUtilities.logAccess(req, HttpServletResponse.SC_BAD_REQUEST, "publish-file", start, AccessEvent.Permission.MEMBER);
      return;
    }

    // Get a database connection
    Database db = wreq.getDatabase();
    if (db == null) {
      return;
    }
    // Use permission checker to determine out access rights for this Path
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Permissions perm = new Permissions();
      // A failed check returns without logging here, leaving the response to whatever the
      // permission manager has already written.
      if (!PermissionManager.check(req, res, db, perm, new AuthenticatedInternalCheck())) {
        tr.abort();
        return;
      }
      tr.commit();
    } catch (StartTransactionException ex) {
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not start transaction: " + ex.getMessage());
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "publish-file", start, AccessEvent.Permission.MEMBER);
      return;
    } catch (DatabaseException ex) {
      tr.abort();
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: " + ex.getMessage());
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "publish-file", start, AccessEvent.Permission.MEMBER);
      return;
    } finally {
      // The database is closed in every case, before the engine is contacted, so no connection is
      // held while the file is copied.
      db.close();
      db = null;
    }

    // Create the connection to the session file
    String publishFilepath = GlobalSettings.get("publishEngineUrl");
    if (publishFilepath == null) {
      publishFilepath = "http://localhost:" + GlobalSettings.getString("apiPort", GlobalSettings.get("webSitePort")) + GlobalSettings.getSitePrefix() + "/publish";
    } else {
      // A configured engine URL points at the publisher servlet; swapping that segment for
      // "/publish" gives the file root on the same engine.
      publishFilepath = publishFilepath.replaceAll("/servlet/publisher", "/publish");
    }
    // The whole path is encoded, then '/' is restored and '+' becomes "%20", so "session/a b.pdf"
    // becomes "session/a%20b.pdf".
    publishFilepath += "/" + URLCoder.encode(path.replaceAll("^/", "")).replaceAll("%2F","/").replaceAll("\\+","%20");
    URL url = new URL(publishFilepath);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setDoOutput(true);
    conn.connect();
    int status = conn.getResponseCode();
    if (status != HttpURLConnection.HTTP_OK) {
      res.setContentType("application/xml;charset=utf-8");
      // The error status is sent before the XML body is written, so whether that body reaches the
      // client depends on the container.
      res.sendError(status, "Failed to retrieve file");
      XMLWriter xml = new XMLWriterImpl(res.getWriter());
      xml.openElement("root", true);
      xml.element("status", "error");
      xml.element("title", "Failed to retrieve file");
      xml.element("message", "Connecting to the URL " + publishFilepath + " failed: " + conn.getResponseMessage());
      xml.closeElement();
      WebUtilities.logAccess(req, status, "publish-file", start, AccessEvent.Permission.MEMBER);
      return;
    }

    // Copy the resource
    res.setContentType(conn.getContentType());
    // A length of -1 from the engine, meaning unknown, is passed through as-is.
    res.setContentLength(conn.getContentLength());
    InputStream in = conn.getInputStream();
    OutputStream out = res.getOutputStream();
    try {
      IOUtils.copy(in, out);
    } finally {
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out);
    }

    // Don't log again if we are in the template
    if (req.getAttribute("com.obvavik.layout") != Boolean.TRUE) {
      WebUtilities.logAccess(req, HttpServletResponse.SC_OK, "publish-file", start, AccessEvent.Permission.MEMBER);
    }
  }

  /**
   * Indicates whether the path contains a "." or ".." segment.
   *
   * @param path The path to check.
   *
   * @return <code>true</code> if any segment of the path is "." or "..".
   */
  private static boolean hasDotSegment(String path) {
    for (String segment : path.split("[/\\\\]")) {
      if (".".equals(segment) || "..".equals(segment)) return true;
    }
    return false;
  }
}
