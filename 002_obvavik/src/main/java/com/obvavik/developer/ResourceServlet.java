/*
 * Serves files from the web application folder for GET and HEAD, with both routed into getResource
 * and HEAD skipping the body. The location comes from a parameter, or for the /publish/session
 * path from the path info under /WEB-INF/state. Parent-folder segments are rejected, and any other
 * location must belong to a template or be a config file. Within one transaction, group or
 * developer rights are checked and DevUtils.allowViewing is applied, before headers and content go
 * out. Compressible content is gzipped when the client accepts it, and text is re-encoded as
 * UTF-8. The webapp root is set in init and cleared in destroy.
 */
package com.obvavik.developer;

import com.obvavik.base.logback.AccessEvent;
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * A servlet for serving up resources directly.
 *
 */
public final class ResourceServlet extends HttpServlet {

  /** As per requirement */
  private static final long serialVersionUID = 4005269787730968910L;

  /**
   * Response buffer size in bytes, applied before any content is written.
   */
  private static final int WRITE_BUFFER = 2048;

  /**
   * The folder with the web application files.
   */
  private File webapp = null;

  // servlet methods
  // ---------------------------------------------------------------------------------------------

  @Override
  public void destroy() {
    // Cleared on shutdown; only init sets it again.
    this.webapp = null;
  }

  /**
   * Resolves the web application root once, from the servlet context's real path for "/"; with a
   * null config the field stays null.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    // Runs first so that getServletConfig, used in the transaction error path of getResource,
    // returns this config.
    super.init(config);
    if (config != null) {
      ServletContext context = config.getServletContext();
      this.webapp = new File(context.getRealPath("/"));
    }
  }

  /**
   * Passes content=true, so the file body follows the headers.
   */
  @Override
  public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
    getResource(request, response, true);
  }

  /**
   * Same checks and headers as GET, including a Content-Length equal to the file size, but
   * content=false so no body is written.
   */
  @Override
  public void doHead(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
    getResource(request, response, false);
  }

  // private helpers
  // ---------------------------------------------------------------------------------------------

  /**
   * Process a GET or HEAD request.
   *
   * @param req     The request.
   * @param res     The response.
   * @param content Whether or not the content should be included.
   *
   * @throws IOException       If thrown by the {@link PrintWriter}.
   * @throws ServletException  If thrown by the servlet API.
   */
  private void getResource(final HttpServletRequest req, final HttpServletResponse res, final boolean content) throws IOException, ServletException {

    // Start time handed to every logAccess call in this method.
    long start = System.currentTimeMillis();
    Long groupId = null;
    String groupName = null;
    boolean includeContent = content;
    // Set before any parameter is read, because the servlet container decodes parameters with the
    // request encoding on first access.
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    WebRequest webRequest = new WebRequest(req, res);
    boolean publisherSessionFile = false;
    boolean configFile = false;

    // The group is read straight from the request, while location goes through WebRequest so that
    // problems are recorded and checked by hasError below.
    String group = req.getParameter("group");
    String location = webRequest.getParameter("location", false);
    // The access log level is project manager when a group is given and administrator otherwise;
    // publisher session files switch it to member.
    AccessEvent.Permission accessPermission = group != null ? AccessEvent.Permission.PROJECT_MANAGER : AccessEvent.Permission.ADMINISTRATOR;

    if (location == null) {
      String servlet = req.getServletPath();
      // Example: servlet path /publish/session with path info /abc.xml gives
      // /WEB-INF/state/publish/session/abc.xml; such files skip the template and permission checks
      // below.
      if ("/publish/session".equals(servlet)) {
        location = "/WEB-INF/state" + servlet + req.getPathInfo();
        publisherSessionFile = true;
        accessPermission = AccessEvent.Permission.MEMBER;
      } else {
        // Second read with the flag set to true; any problem it records makes the hasError check
        // return.
        location = webRequest.getParameter("location", true);
      }
    } else { // Some config files are allowed to be access without a group
      // A config file needs no owning template and skips allowViewing, but still needs developer
      // rights further down.
      configFile = group == null && (location.startsWith("/WEB-INF/sysconfig/") || location.startsWith("/WEB-INF/config/"));
    }
    // Returns without writing an access log entry.
    if (webRequest.hasError()) return; // There was a problem reading the parameters

    // Security check for valid path
    if (location != null && (location.contains("../") || location.contains("..\\"))) {
      // Checked before the location is resolved against the webapp folder.
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "location is invalid");
      WebUtilities.logAccess(req, HttpServletResponse.SC_BAD_REQUEST, "resource", start, accessPermission);
      return;
    }
    // Find the template the location belongs to
    Template template = publisherSessionFile ? null : TemplateFactory.forLocation(location);
    // Anything that is neither a session file nor a config file must belong to a known template,
    // otherwise the response is 403.
    if (!publisherSessionFile && !configFile && template == null) {
      res.sendError(HttpServletResponse.SC_FORBIDDEN, "location is invalid");
      WebUtilities.logAccess(req, HttpServletResponse.SC_FORBIDDEN, "resource", start, accessPermission);
      return;
    }
    // Session files never touch the database.
    if (!publisherSessionFile) {
      boolean allowed = false;

      // Check the permissions on the project
      Database db = WebRequest.getDatabase(res);
      // Returns with no further output of its own when no database is available.
      if (db == null) return;
      Transaction transaction = null;
      try {
        // The group lookup and permission queries share this transaction; each early return aborts
        // it, and the finally block closes the database on every path.
        transaction = new Transaction(db);
        transaction.begin();
        Permissions perm = new Permissions();
        Collection<Group> projects;
        if (group != null) {
          Group groupObject = GroupRule.getGroup(db, group);
          if (groupObject == null) {
            // An unknown group name gives 400 with the group error ID.
            WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
            transaction.abort();
            return;
          }
          groupId = groupObject.getId();
          groupName = groupObject.getName();
          // Get the project
          projects = Collections.singletonList(GroupRule.isProject(groupObject) ? groupObject : GroupRule.getTemplateProject(db, groupObject));
          // The check receives the response; a false result aborts and returns with no further
          // output here.
          if (!PermissionManager.check(req, res, db, perm, new ConfigureProjectCheck(groupObject))) {
            transaction.abort();
            return;
          }
        } else {
          // Without a group, developer rights are required; config files then keep projects null.
          if (!PermissionManager.check(req, res, db, perm, new DevelopCheck())) {
            transaction.abort();
            return;
          }
          projects = configFile? null : DatabaseQuery.getAllProjects(db);
        }
        // Check that the file can be viewed
        allowed = configFile || DevUtils.allowViewing(location, projects);
        transaction.commit();
      } catch (StartTransactionException ex) {
        // Beginning the transaction failed, so this path sends the error without aborting the
        // transaction.
        WebRequest.sendError(req, res, ex, getServletConfig());
        WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "resource", start, accessPermission);
        return;
      } catch (Exception ex) {
        // Any other failure aborts, logs a 500 and rethrows wrapped in a ServletException.
        transaction.abort();
        WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "resource", start, accessPermission);
        throw new ServletException(ex);
      } finally {
        // Runs on every exit from the try, including the early returns, so the database is closed
        // once per request.
        db.close();
        db = null;
      }
      if (!allowed) {
        res.sendError(HttpServletResponse.SC_FORBIDDEN, "location is invalid");
        return;
      }
    }

    // Does location not point to a existing file?
    File file = Files.descendantFile(this.webapp, location);
    // descendantFile resolves the location beneath the webapp folder; a missing file gives 404.
    if (!file.exists()) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND, "location is invalid");
      WebUtilities.logAccess(req, HttpServletResponse.SC_NOT_FOUND, "resource", start, accessPermission);
      return;
    }

    // Output content
    String media = Medias.getMediaType(file);
    // The content type is set only when the media type is known.
    if (media != null) {
      res.setContentType(media);
    }

    // Range header
    if (req.getHeader("Range") != null) {
      // No support for ranges
      res.setHeader("Accept-Ranges", "none");
    }

    // Length
    long contentLength = file.length();
    // No content to send if empty
    if (contentLength == 0) {
      // An empty file still gets its headers, with a length of 0, but no stream is opened.
      includeContent = false;
    }
    // Set the content length
    HttpRequests.setContentLength(res, contentLength);

    // Specify the modification date
    res.setDateHeader("Last-Modified", file.lastModified());
    // Paired with Last-Modified so that clients revalidate on every use.
    res.setHeader("Cache-Control", "no-cache");

    // Include content if required
    if (includeContent) {
      // Add the content-disposition if a download is requested
      if ("true".equals(webRequest.getParameter("download"))) {
        // download=true sends the file as an attachment under its own name, and toSafeHeader is
        // applied to the whole header value.
        res.setHeader("Content-Disposition", HttpRequests.toSafeHeader("attachment; filename=" + file.getName()));
      }

      // encode text response in UTF-8
      res.setCharacterEncoding("utf-8");

      // Must be called before the writer or stream produces output, which the servlet API
      // requires.
      res.setBufferSize(WRITE_BUFFER);
      if (HttpRequests.isCompressible(media)) {
        // Set for every compressible type, even when this client does not accept gzip, so caches
        // keep the compressed and plain variants apart.
        res.setHeader("Vary", "Accept-Encoding");
        if (HttpRequests.acceptsGZipCompression(req)) {
          byte[] compressed = null;
          // Text is decoded with its detected charset and re-encoded as UTF-8 before compression,
          // matching the utf-8 encoding declared above; binary bytes are compressed as they are.
          if (Medias.isText(media)) {
            CharBuffer c = CharsetDetector.decode(file);
            compressed = ResourceCompressor.compress(c.toString().getBytes(StandardCharsets.UTF_8));
          } else {
            byte[] c = FileUtils.readFileToByteArray(file);
            compressed = ResourceCompressor.compress(c);
          }
          // Replaces the Content-Length taken from the file size with the compressed size.
          res.setIntHeader("Content-Length", compressed.length);
          res.setHeader("Content-Encoding", "gzip");
          try (ServletOutputStream out = res.getOutputStream()) {
            out.write(compressed);
            out.flush();
          }
          // Returns before the access log call at the end, so a gzip response writes no access
          // entry in this method.
          return;
        }
      }
      // Text is decoded with its detected charset and written through a UTF-8 writer, so the
      // Content-Length is reset to the length of the UTF-8 bytes.
      if (Medias.isText(media)) {
        // Decodes the whole file into memory.
        CharBuffer c = CharsetDetector.decode(file);
        String text = c.toString();
        res.setIntHeader("Content-Length", text.getBytes(StandardCharsets.UTF_8).length);
        // try-with-resources closes the writer, which ends the response body.
        try (PrintWriter writer = res.getWriter()) {
          writer.print(text);
          writer.flush();
        }
      } else {
        // Declared outside the try so that the finally block can close it; closeQuietly also
        // handles null when openInputStream throws.
        InputStream in = null;
        try (ServletOutputStream out = res.getOutputStream()) {
          in = new BufferedInputStream(FileUtils.openInputStream(file));
          // Streams the bytes without loading the whole file.
          IOUtils.copy(in, out);
          out.flush();
        } finally {
          IOUtils.closeQuietly(in);
        }
      }
    }

    // Record logging information (unless the layout attribute is set)
    if (req.getAttribute("com.obvavik.layout") != Boolean.TRUE)
    WebUtilities.logAccess(req, HttpServletResponse.SC_OK, "resource", start, accessPermission);
  }

}
