package com.obvavik.load.servlets;

import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.load.LoadingZone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that streams a single file from a group's loading zone to a member with permission to
 * edit URIs in that group.
 */
@PublicAPI(PublicAPI.Support.SUPPORTED)
public final class LoadingZoneGet extends HttpServlet {

  /**
   * General logger for this class.
   */
  private  static final Logger LOGGER = LoggerFactory.getLogger(LoadingZoneGet.class);

  /**
   * As required by Serializable.
   */
  private static final long serialVersionUID = 4396961890691991734L;

  /**
   * The size of the buffers used by the servlet.
   */
  private static final int BUFFER_SIZE = 2048;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // if no encoding specified, use UTF-8
    if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");
    // retrieve parameters
    WebRequest wreq = new WebRequest(req, res);
    // A null parameter means the request was already answered by WebRequest, so the servlet just
    // returns.
    String group = wreq.getParameter("group", true);
    if (group == null) return;
    String path  = wreq.getParameter("path", true);
    if (path == null) return;
    // open database connection
    Database db = WebRequest.getDatabase(res);
    // A null database means the response was already handled, so there is nothing to close in
    // finally.
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      // get group and check permissions for the current member to edit URIs
      Permissions perm = new Permissions();
      Group thegroup = GroupRule.getGroup(db, group);
      // The transaction is aborted before each early return so the finally block only has to close
      // the connection.
      if (thegroup == null) {
        res.sendError(404, "Group not found");
        tr.abort();
        return;
      } else if (!PermissionManager.check(req, res, db, perm, new EditURICheck(thegroup))) {
        tr.abort();
        return;
      }
      Member member = DatabaseQuery.getMemberById(db, perm.getMemberId());
      // get the uploadid
      String uploadid_param = req.getParameter("uploadid");
      String xlinkid        = req.getParameter("xlinkid");
      // get resolved uploadid
      String uploadid = LoadingZone.getUploadID(uploadid_param, xlinkid, db, member);
      // fail if an uploadid or xlinkid was given but could not be resolved
      if (uploadid == null && (uploadid_param != null || xlinkid != null)) {
        res.sendError(400, "Invalid uploadid or xlinkid");
        return;
      }
      LoadingZone zone = new LoadingZone(thegroup.getName(), thegroup.getOwnerDirectory(), member.getId(), uploadid);
      // check that the file exists
      File toget = zone.existingFile(path).getFile();
      // make sure the file is within the loading folder (prevent ../../.. hack)
      if (!toget.getCanonicalPath().startsWith(zone.baseDirectory().getCanonicalPath() + File.separator)) {
        LOGGER.error("Path is outside base folder: {}", toget.getPath());
        throw new IOException("Path is outside base folder");
      }
      // Directories are refused as well as missing paths, because only regular files can be
      // streamed.
      if (!toget.exists() || !toget.isFile()) {
        res.sendError(HttpServletResponse.SC_NOT_FOUND, "File path not found");
        tr.abort();
        return;
      }
      // serve the file
      serveFile(toget, req, res);
      tr.commit();
    } catch (StartTransactionException ex) {
      // The transaction never started, so there is nothing to abort and the error is reported
      // directly.
      WebRequest.sendError(req, res, ex, getServletConfig());
      return;
    } catch (Exception ex) {
      tr.abort();
      throw new ServletException(ex);
    } finally {
      db.close();
      db = null;
    }
  }

  /**
   * Streams the file as an attachment, or answers 304 when the client's cached copy is still
   * current.
   */
  private void serveFile(File file, HttpServletRequest req, HttpServletResponse res) throws IOException {
    // getDateHeader returns -1 when the header is absent, and lastModified returns 0 when the time
    // is unknown; either one skips the cache check.
    long modified_since = req.getDateHeader("If-Modified-Since");
    long last_modified  = file.lastModified();
    // does the browser have an up-to-date cached file?
    if (modified_since != -1L &&
        last_modified  !=  0L &&
        last_modified  <= modified_since + 1000L) {
      res.setStatus(304);
      return;
    }
    // mime type
    res.setContentType(Medias.getMediaType(URIRule.getFilename(file.getName())[1]));
    // last modified header
    if (last_modified != 0L) res.setDateHeader("Last-Modified", last_modified);
    // safe cross-browser download file name
    res.setHeader("Content-Disposition", HttpRequests.toSafeHeader("attachment; filename=\""+file.getName()+"\""));
    // write the file itself
    ServletOutputStream outs = res.getOutputStream();
    try (InputStream ins = new FileInputStream(file)) {
      // available() gives the number of bytes that can be read without blocking; for a local file
      // this is normally its full length.
      res.setContentLength(ins.available());
      byte[] buff = new byte[BUFFER_SIZE];
      int i = -1;
      do {
        i = ins.read(buff, 0, BUFFER_SIZE);
        if (i > 0) outs.write(buff, 0, i);
      } while (i == BUFFER_SIZE);
    }
  }

}
