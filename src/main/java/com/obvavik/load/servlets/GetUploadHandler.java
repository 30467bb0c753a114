/*
 * Serves one file from a member's loading zone as a download. handle reads the group and path,
 * opens a transaction, checks edit permission on the group, resolves the upload id, and confines
 * the requested path to the zone's base directory before calling serveFile. serveFile answers
 * conditional requests with 304 or streams the file with type, date and attachment headers.
 */
package com.obvavik.load.servlets;

import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.Medias;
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

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a download request.
 */
final class GetUploadHandler {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GetUploadHandler.class);

  /** Buffer size */
  private static final int BUFFER_SIZE = 2048;

  /**
   * The transaction is aborted on every early exit after it begins, and it is committed only once
   * the file has been served. The database is closed in the finally block on every path that gets
   * this far.
   */
  void handle(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();

    // Get group ID
    String groupNameOrId = wr.getParameter("group", true);
    // A null result ends the request here, before any database work.
    if (groupNameOrId == null) {
      return;
    }
    // Get path to the file
    String path = wr.getParameter("path", true);
    if (path == null) {
      return;
    }

    // Make sure we have a database
    Database db = wr.getDatabase();
    if (db == null) {
      return;
    }

    // The transaction is begun inside the try, so a failed begin is handled by the
    // StartTransactionException catch, which does not abort.
    Transaction tr = new Transaction(db);

    try {
      tr.begin();
      Permissions perm = new Permissions();
      Group group = GroupRule.getGroup(db, groupNameOrId);
      if (group == null) {
        wr.sendError(HttpServletResponse.SC_NOT_FOUND, "Group not found");
        tr.abort();
        return;
      }
      // When the check fails, the transaction is aborted and no file is read.
      if (!PermissionManager.check(req, res, db, perm, new EditURICheck(group))) {
        tr.abort();
        return;
      }
      // A successful permission check is expected to have set the member id; the asserts only run
      // when assertions are enabled.
      Long memberId = perm.getMemberId();
      assert memberId != null;
      Member member = DatabaseQuery.getMemberById(db, memberId);
      assert member != null;
      String uploadidParam = req.getParameter("uploadid");
      String xlinkid = req.getParameter("xlinkid");
      String uploadid = LoadingZone.getUploadID(uploadidParam, xlinkid, db, member);
      // When neither uploadid nor xlinkid is given, a null upload id selects the default zone.
      // When either is given but cannot be resolved, the request gets a 400.
      if (uploadid == null && (uploadidParam != null || xlinkid != null)) {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid uploadid or xlinkid");
        tr.abort();
        return;
      } else {
        LoadingZone zone = new LoadingZone(group.getName(), group.getOwnerDirectory(), member.getId(), uploadid);
        File toget = zone.existingFile(path).getFile();
        // Canonical paths resolve ".." and links, so a path such as "../x" that ends outside the
        // zone is rejected. Adding the separator stops a sibling folder like "base2" from matching
        // "base". The thrown IOException reaches the generic catch, which aborts and sends the
        // error.
        if (!toget.getCanonicalPath().startsWith(zone.baseDirectory().getCanonicalPath() + File.separator)) {
          LOGGER.error("Path is outside base folder: {}", toget.getPath());
          throw new IOException("Path is outside base folder");
        }
        if (!toget.exists() || !toget.isFile()) {
          wr.sendError(HttpServletResponse.SC_NOT_FOUND, "File path not found");
          tr.abort();
          return;
        } else {
          serveFile(toget, req, res);
        }
        tr.commit();
      }
    } catch (StartTransactionException ex) {
      wr.sendError(ex);
      return;
    } catch (Exception ex) {
      tr.abort();
      wr.sendError(ex);
      return;
    } finally {
      db.close();
    }
  }

  /**
   * Serves the specified file.
   *
   * @param file file to be served
   * @param req  The servlet request
   * @param res  The servlet response
   *
   * @throws IOException If an I/O error occurs
   */
  private void serveFile(final File file, final HttpServletRequest req, final HttpServletResponse res) throws IOException {
    // getDateHeader returns -1 when the header is absent, which skips the 304 branch.
    final long modifiedSince = req.getDateHeader("If-Modified-Since");
    final long lastModified = file.lastModified();

    // Check if we should send it again
    if (modifiedSince != -1 && lastModified != 0 && lastModified <= modifiedSince + 1000) {
      res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return;
    }

    // Set the mime type
    res.setContentType(Medias.getMediaType(URIRule.getFilename(file.getName())[1]));

    // Set the last modified date
    if (lastModified != 0) {
      res.setDateHeader("Last-Modified", lastModified);
    }

    // OTHER HEADERS
    String filename = "attachment; filename=\""+file.getName()+"\"";
    // The file name is placed in an attachment disposition and passed through toSafeHeader before
    // it is set.
    res.setHeader("Content-Disposition", HttpRequests.toSafeHeader(filename));

    final ServletOutputStream outs = res.getOutputStream();

    // Read the file
    try (InputStream ins = new FileInputStream(file)) {
      res.setContentLength(ins.available());
      // Create some buffer
      final byte[] buff = new byte[BUFFER_SIZE];
      int i;
      // The file is copied in 2048-byte chunks until a read returns fewer bytes. A 5000-byte file
      // is read as 2048, 2048 and then 904 bytes.
      do {
        i = ins.read(buff, 0, BUFFER_SIZE);
        if (i > 0) {
          outs.write(buff, 0, i);
        }
      } while (i == BUFFER_SIZE);
    }
  }

}
