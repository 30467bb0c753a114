/*
 * Serves files from the web application directory for GET and HEAD requests, once the location and
 * the caller's permission have been checked. handle takes the location from the "location"
 * parameter, or builds it from the path info for the publish session servlet path, and refuses any
 * parent-directory segment. For files other than session files, it runs a permission check inside
 * a database transaction. It then resolves the file under the webapp root and sets the media type,
 * length, last-modified and cache headers. Only GET requests for non-empty files reach
 * writeContent, which gzips the body through loadCompressed or re-encodes text as UTF-8.
 */
package com.obvavik.developer;

import com.obvavik.base.logback.AccessEvent.Permission;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.ResourceCompressor;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.group.GroupErrorID;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.Nullable;

/**
 * Holds only the final webapp root, so one instance can serve many requests; all per-request state
 * lives in handle's locals.
 */
final class GetResourceHandler {
  /**
   * Response buffer size in bytes, applied only to text media types.
   */
  private static final int WRITE_BUFFER = 2048;

  /**
   * Root directory; every location is resolved beneath it by Files.descendantFile.
   */
  private final File webapp;

  GetResourceHandler(File webapp) {
    this.webapp = webapp;
  }

  /**
   * isGET is false for HEAD, so headers are set but no body is written.
   */
  void handle(HttpServletRequest req, HttpServletResponse res, boolean isGET) {
    // Wrap request and response
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();
    long start = System.currentTimeMillis();
    // Starts as isGET and is cleared later when the file is empty.
    boolean includeContent = isGET;
    boolean isPublishSessionFile = false;
    boolean isConfigFile = false;
    String groupNameOrId = req.getParameter("group");
    String location = wr.getParameter("location");
    // Permission level passed to every logAccess call: PROJECT_MANAGER when a group is given,
    // ADMINISTRATOR otherwise, and MEMBER for session files.
    Permission accessPermission = groupNameOrId != null ? Permission.PROJECT_MANAGER : Permission.ADMINISTRATOR;


    // Find content location
    if (location == null) {
      // check for publishing files
      String servlet = req.getServletPath();
      // For example, path info "/abc/x.xml" gives "/WEB-INF/state/publish/session/abc/x.xml"; such
      // files skip the template lookup and the database check.
      if ("/publish/session".equals(servlet)) {
        location = "/WEB-INF/state" + servlet + req.getPathInfo();
        isPublishSessionFile = true; // publishing session files
        accessPermission = Permission.MEMBER;
      } else {
        location = wr.getParameter("location", true);
      }
    } else {
      // Config
      isConfigFile = groupNameOrId == null && (location.startsWith("/WEB-INF/sysconfig/") || location.startsWith("/WEB-INF/config/"));
    }

    // Stops if the WebRequest recorded an error while reading parameters.
    if (wr.hasError()) return;

    // Location must not contain parent directory
    if (location != null && (location.contains("../") || location.contains("..\\"))) {
      // Both slash styles are checked, so "/WEB-INF/../x" or "a\..\b" gets a 400 and cannot climb
      // out of the webapp root.
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "location is invalid");
      WebUtilities.logAccess(req, HttpServletResponse.SC_BAD_REQUEST, "resource", start, accessPermission);
      return;
    }

    // A null template means the location matches no known template; the next check refuses it
    // unless it is a config file.
    Template template = isPublishSessionFile ? null : TemplateFactory.forLocation(location);

    // Only session files, config files and locations with a template pass; anything else gets a
    // 403.
    if ((!isPublishSessionFile && !isConfigFile && template == null)) {
      wr.sendError(HttpServletResponse.SC_FORBIDDEN, "location is invalid");
      WebUtilities.logAccess(req, HttpServletResponse.SC_FORBIDDEN, "resource", start, accessPermission);
      return;
    }

    if (!isPublishSessionFile) {
      boolean allowed = false;

      // Query DB to check if that file can be viewed
      Database db = wr.getDatabase();
      // Returns without logging when no database is available.
      if (db == null)
        return;

      // Declared outside the try so the catch blocks can abort it.
      Transaction tr = null;
      try {
        tr = new Transaction(db);
        tr.begin();

        Permissions perm = new Permissions();

        Collection<Group> projects;
        if (groupNameOrId != null) {
          // Resolves the group by name or id; an unknown group gets a 400 with
          // INVALID_GROUP_PARAMETER.
          Group group = GroupRule.getGroup(db, groupNameOrId);
          if (group == null) {
            WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
            tr.abort();
            return;
          }
          // A group that is not itself a project is replaced by its template project, so
          // allowViewing always sees exactly one project here.
          projects = Collections.singletonList(GroupRule.isProject(group) ? group : GroupRule.getTemplateProject(db, group));
          // Each early return aborts first, so the transaction is not left open before the finally
          // block closes the database.
          if (!PermissionManager.check(req, res, db, perm, new ConfigureProjectCheck(group))) {
            tr.abort();
            return;
          }

        } else if (!PermissionManager.check(req, res, db, perm, new DevelopCheck())) {
          // Without a group parameter, the caller must pass DevelopCheck instead.
          tr.abort();
          return;

        } else
          projects = isConfigFile ? null : DatabaseQuery.getAllProjects(db);

        // Config files need only the DevelopCheck, which is why projects is null for them; other
        // locations are matched against the chosen projects.
        allowed = isConfigFile || DevUtils.allowViewing(location, projects);
        tr.commit();
      } catch (StartTransactionException ex) {
        // Here begin failed, so there is nothing to abort.
        wr.sendError(ex);
        WebUtilities.logAccess(req, res.getStatus(), "resource", start, accessPermission);
        return;
      } catch (Exception ex) {
        tr.abort();
        wr.sendError(ex);
        WebUtilities.logAccess(req, res.getStatus(), "resource", start, accessPermission);

      } finally {
        // Runs on every path through the try, including the early returns.
        db.close();
      }

      // Cannot view file
      if (!allowed) {
        // Unlike the other refusals, this one does not call logAccess.
        wr.sendError(HttpServletResponse.SC_FORBIDDEN, "location is invalid");
        return;
      }

    }

    // Look for matching file
    File file;
    try {
      // Files.descendantFile maps the location onto a file under webapp; an IOException becomes
      // the error response.
      file = Files.descendantFile(this.webapp, location);
    } catch (IOException ex) {
      wr.sendError(ex);
      return;
    }

    // Deal with file system
    if (!file.exists()) {
      wr.sendError(HttpServletResponse.SC_NOT_FOUND, "location is invalid");
      WebUtilities.logAccess(req, 404, "resource", start, accessPermission);
      return;
    }

    // Media type
    @Nullable String mediaType = Medias.getMediaType(file);
    // The content type is left unset when Medias cannot determine one.
    if (mediaType != null) {
      res.setContentType(mediaType);
    }

    // disable any partial loading if the user requests it
    if (req.getHeader("Range") != null) {
      // Range requests still receive the whole body; the header tells the client ranges are not
      // supported.
      res.setHeader("Accept-Ranges", "none");
    }

    long contentLength = file.length();
    // An empty file gets headers with length 0 but no body, even for GET.
    if (contentLength == 0L) {
      includeContent = false;
    }

    // Uses the raw file size; writeContent overrides it when it compresses or re-encodes text.
    HttpRequests.setContentLength(res, contentLength);
    res.setDateHeader("Last-Modified", file.lastModified());
    res.setHeader("Cache-Control", "no-cache");

    // Write result
    if (includeContent) {
      try {
        writeContent(req, res, file, mediaType);
      } catch (IOException ex) {
        wr.sendError(ex);
      }
    }

    // Log
    if (req.getAttribute("com.obvavik.layout") != Boolean.TRUE) {
      WebUtilities.logAccess(req, wr.getStatus(), "resource", start, accessPermission);
    }
  }

  /**
   * Takes one of three paths: gzip for compressible types when the client accepts it, decoded and
   * re-encoded text, or raw bytes.
   */
  private void writeContent(HttpServletRequest req, HttpServletResponse res, File file,
                                   @Nullable String mediaType) throws IOException {
    // download?
    if ("true".equals(req.getParameter("download"))) {
      // The file name goes through toSafeHeader before being placed in the header.
      res.setHeader("Content-Disposition", HttpRequests.toSafeHeader("attachment; filename=" + file.getName()));
    }

    // Encoding
    res.setCharacterEncoding("utf-8");
    if (Medias.isText(mediaType)) {
      res.setBufferSize(WRITE_BUFFER);
    }

    // Compressed?
    boolean compressible = HttpRequests.isCompressible(mediaType);
    // Vary is added for every compressible type, even when this client gets no gzip, so caches
    // keep compressed and plain copies apart.
    if (compressible) {
      res.setHeader("Vary", "Accept-Encoding");
      if (HttpRequests.acceptsGZipCompression(req)) {
        // The whole compressed body is built in memory so its exact length is known before any
        // byte is written.
        byte[] compressed = loadCompressed(file, mediaType);
        res.setIntHeader("Content-Length", compressed.length);
        res.setHeader("Content-Encoding", "gzip");
        try (ServletOutputStream out = res.getOutputStream()){
          out.write(compressed);
          out.flush();
        }
        return;
      }
    }

    // not compressed
    if (Medias.isText(mediaType)) {
      // Decoded with the detected charset; a null buffer becomes an empty body.
      CharBuffer c = CharsetDetector.decode(file);
      String text = Objects.toString(c, "");
      // The body is re-encoded as UTF-8, so its length replaces the file size set earlier.
      res.setIntHeader("Content-Length", text.getBytes(StandardCharsets.UTF_8).length);
      try (PrintWriter writer = res.getWriter()) {
        writer.print(text);
        writer.flush();
      }
    } else {
      // Binary bytes are copied unchanged, so the file-size Content-Length set in handle stays
      // correct.
      try (ServletOutputStream out = res.getOutputStream()) {
        Files.copy(file, out);
        out.flush();
      }
    }
  }

  /**
   * Text is decoded and re-encoded as UTF-8 before compression to match the declared utf-8
   * charset; other types are compressed from their raw bytes.
   */
  private byte[] loadCompressed(File file, @Nullable String mediaType) throws IOException {
    if (Medias.isText(mediaType)) {
      CharBuffer c = CharsetDetector.decode(file);
      return ResourceCompressor.compress(Objects.toString(c, "").getBytes(StandardCharsets.UTF_8));
    } else {
      byte[] c = FileUtils.readFileToByteArray(file);
      return ResourceCompressor.compress(c);
    }
  }
}
