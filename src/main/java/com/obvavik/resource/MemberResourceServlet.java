package com.obvavik.resource;

import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Resource;
import com.obvavik.common.io.ResourceCompressor;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.utils.MemberTempFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows users to download any resources they have uploaded.
 * 
 * <p>Range requests are not supported.
 */
public final class MemberResourceServlet extends HttpServlet {

  /**
   * As per interface
   */
  private static final long serialVersionUID = 20160416L;

// SINGLETON
// ///////////////////////////////////////////////////////////////

  /**
   * Our application's logger instance.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MemberResourceServlet.class);

// DEFAULT SERVLET CODE
// ///////////////////////////////////////////////////////////////

  /**
   * Buffer sizes used when reading and writing resources
   */
  private static final int READ_BUFFER  = 2 * 1024;
  private static final int WRITE_BUFFER = 2 * 1024;

// CONTENT GENERATION
// ///////////////////////////////////////////////////////////////////////////////////////

  /**
   * Responds to GET requests.
   * 
   * {@inheritDoc}
   **/
  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    serveResource(request, response, true);
  }

  /**
   * Responds to HEAD requests.
   * 
   * {@inheritDoc}
   **/
  @Override
  public void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    serveResource(request, response, false);
  }

  /**
   * Responds to POST requests.
   * 
   * {@inheritDoc}
   **/
  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    doGet(request, response);
  }

  /**
   * Serves a member resource from the member's temporary folder for a group.
   * 
   * @param request The HTTP servlet request
   * @param response The HTTP servlet response
   * @param content Whether the content should be included in the response
   * 
   * @throws IOException If an error occurs while performing input/output
   * @throws ServletException If an error occurs while producing the content
   */
  private void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content) throws IOException, ServletException {

    // The path parameter takes precedence over the path info; with neither, the contains check
    // below fails on null.
    String relativePath = request.getParameter("path");
    if (relativePath == null)
      relativePath = request.getPathInfo();

    // Any '..' is rejected outright, even inside a file name, to keep the path within the member
    // folder.
    if (relativePath.contains(".."))
      throw new ServletException("Cannot load a resource containing '..' in the path");

    // Searching from index 1 skips the leading slash, so "/grp/a.txt" yields group "grp" and path
    // "a.txt".
    int secondSlash = relativePath.indexOf('/', 1);
    if (secondSlash == -1)
      throw new ServletException("Group is missing from the path (format is /[group]/[path])");

    String group = relativePath.substring(1, secondSlash);
    relativePath = relativePath.substring(secondSlash + 1);

    Database db = com.obvavik.base.web.WebRequest.getDatabase(response);
    // A null database means no connection was available, and the response is not changed here.
    if (db == null) return;

    File resource = null;
    String resourcePath = null;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Permissions perm = new Permissions();
      Group gp = GroupRule.getGroup(db, group);
      // On refusal the permission manager is expected to have already answered the client, so only
      // the transaction is closed.
      if (!PermissionManager.check(request, response, db, perm, new ViewGroupCheck(gp))) {
        // invalid user
        tr.abort();
        return;
      }
      // The member comes from the permission result, so the temp folder is always the requesting
      // member's own.
      Member mem = DatabaseQuery.getMemberById(db, perm.getMemberId());

      // get the physical location of the file
      resource = Files.descendantFile(MemberTempFiles.getTempFolder(mem, gp), relativePath);
      resourcePath = Files.path(new File(Settings.getDocumentPath()), resource);
      tr.commit();

    } catch (StartTransactionException ex) {
      WebRequest.sendError(request, response, ex, getServletConfig());
      return;
    } catch (Exception ex) {
      tr.abort();
      throw new ServletException(ex);
    } finally {
      // The database is closed in every case, including after a successful commit and before the
      // file is streamed.
      db.close();
      db = null;
    }

    // check that we have the file
    if (resource == null || !resource.exists()) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found");
      LOGGER.debug("Resource not found: {}", resourcePath);
      return;
    }

    // A path ending in a separator names a folder, which is never served.
    if (resourcePath.endsWith("/") || resourcePath.endsWith("\\")) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "Illegal path ending");
      LOGGER.debug("Illegal path ending: {}", resourcePath);
      return;
    }

    // Look up the resource in the repository
    String contentType = getMimeType(resource.getName());
    ResourceInfo info = new ResourceInfo();
    info.setContentLength(resource.length());
    info.setLastModified(resource.lastModified());
    info.setName(resource.getName());
    info.setMimeType(contentType);

    // Specify Cache-Control Header to prevent clients from using cached resources
    response.setHeader("Cache-Control", "no-cache");

    // Verify Headers
    if (!HttpRequests.checkIfHeaders(request, response, info))
      return;

    // If a partial download
    long contentLength = -1;
    // Range requests are answered in full, with Accept-Ranges none telling the client ranges are
    // not honoured.
    if (request.getHeader("Range") != null)
      response.setHeader("Accept-Ranges", "none");
    contentLength = info.getContentLength();

    // Don't attempt to get the resource content for empty resources
    boolean includeContent = content;
    // Empty files send headers only, even for GET.
    if (contentLength == 0)
      includeContent = false;

    // Setup

    ServletOutputStream ostream = null;
    PrintWriter writer = null;

    // Get the appropriate output stream or writer to the resource
    if (includeContent) {
      try {
        // If the response already handed out a writer, the output stream is unavailable; text
        // types fall back to that writer, other types rethrow.
        ostream = response.getOutputStream();
      } catch (IllegalStateException e) {

        // If it fails, we try to get a Writer instead if we're trying to serve a text file
        if (contentType == null || contentType.startsWith("text") || contentType.endsWith("xml"))
          writer = response.getWriter();
        else
          throw e;
      }
    }

    // Set the appropriate headers
    if (contentType != null)
      response.setContentType(contentType);
    // The length header is set from the file size; it is replaced below when the body is
    // gzip-compressed.
    if (resource != null && contentLength >= 0)
      HttpRequests.setContentLength(response, contentLength);

    // Only get the content of the resource if necessary
    if (includeContent) {

      // May be a redefined response
      if (!(response instanceof HttpServletResponseWrapper)) {
        try {
          // Wrapped responses may buffer differently, so the buffer size is only set on the
          // container's own response.
          response.setBufferSize(WRITE_BUFFER);
        } catch (IllegalStateException ex) {
          LOGGER.warn("Response already written to", ex);
        }
      }

      // Copy the resource input stream to our output stream

      Resource resourceObj = new Resource(resource);

      // with GZIP compression if allowed
      if (ostream != null) {

        // check if we can compress the content
        if (HttpRequests.isCompressible(contentType)) {
          // Vary is sent whenever gzip is possible, so caches keep compressed and plain copies
          // apart.
          if (HttpRequests.acceptsGZipCompression(request)) {
            response.setHeader("Vary", "Accept-Encoding");
            // check if we can compress from cache
            if (HttpRequests.acceptsGZipCompression(request) && resourceObj.getContent() != null) {

              // ok so now we have to compress the content
              resourceObj = new Resource(resource);
              // Compression needs the content in memory, and only proceeds when getContent
              // returned content just before.
              resourceObj.setContent(resourceObj.getContent());
              boolean ok = com.obvavik.common.io.ResourceCompressor.compress(resourceObj);
              if (ok) {
                // The length is reset to the compressed size, which differs from the file length
                // set earlier.
                response.setIntHeader("Content-Length", resourceObj.getContent().length);
                response.setHeader("Content-Encoding", "gzip");
                String etag = info.getETag();
                if (etag != null)
                  response.setHeader("ETag", HttpRequests.getETagForGZip(etag));
              }
             }
          }
       }
       // Without successful compression this sends the file uncompressed.
       copy(resourceObj, ostream);

      } else
        copy(resourceObj, writer);
    }

    // successful response so delete the file now - if necessary
    if (content) {
      // Files are single-use: after a GET they are deleted, while HEAD requests keep them.
      if (!resource.delete()) {
      LOGGER.warn("Failed to delete member resource {}, it should be deleted when the JVM exits", resource.getAbsolutePath());
      resource.deleteOnExit();
      }
    }

  }

  /**
   * Copies an existing resource to the specified output stream.
   * 
   * @param resource The existing resource
   * @param ostream The output stream
   * 
   * @throws IOException If an error occurred while copying
   */
  protected void copy(Resource resource, ServletOutputStream ostream) throws IOException {

    // Validate resource
    if (resource == null)
      throw new IllegalArgumentException("Cannot copy content of null resource");

    // Retrieve the cached content if any
    byte[] buffer = resource.getContent();
    // Content already in memory, such as gzip output, is written as-is instead of being reread
    // from disk.
    if (buffer != null) {
      ostream.write(buffer, 0, buffer.length);
      return;
    }

    // Retrieve the resource content
    InputStream resourceInputStream = resource.streamContent();
    // The input stream is closed after copying whether or not the copy failed, then the failure is
    // rethrown.
    InputStream istream = new BufferedInputStream(resourceInputStream, READ_BUFFER);
    IOException exception = copy(istream, ostream);
    istream.close();
    if (exception != null)
      throw exception;

  }

  /**
   * Copies an existing resource to the specified writer (text).
   * 
   * @param resource The existing resource
   * @param writer The writer
   * 
   * @throws IOException If an error occurred while copying
   */
  protected void copy(Resource resource, PrintWriter writer) throws IOException {

    // Validate resource
    if (resource == null)
      throw new IllegalArgumentException("Cannot copy content of null resource");

    // Retrieve the resource content
    InputStream resourceInputStream = resource.streamContent();
    // Text is always decoded as UTF-8, whatever charset the file really uses.
    Reader reader = new InputStreamReader(resourceInputStream, StandardCharsets.UTF_8);
    IOException exception = copy(reader, writer);
    reader.close();
    if (exception != null)
      throw exception;

  }

  /**
   * Copies an new input stream to the specified output stream.
   * 
   * @param istream The new input stream
   * @param ostream The output stream
   * 
   * @return <code>null</code> if the copy succeeded, or the IOException thrown while copying if the operation
   *         fails.
   */
  protected IOException copy(InputStream istream, ServletOutputStream ostream) {

    IOException exception = null;
    byte buffer[] = new byte[READ_BUFFER];
    int len = buffer.length;
    while (true)
      try {
        // read returns -1 only at end of stream; the first IOException stops the loop and is
        // returned, not thrown.
        len = istream.read(buffer);
        if (len == -1)
          break;
        ostream.write(buffer, 0, len);
      } catch (IOException e) {
        exception = e;
        len = -1;
        break;
      }
    return exception;
  }

  /**
   * Copies a reader to the specified writer.
   * 
   * @param reader The reader
   * @param writer The writer
   * 
   * @return <code>null</code> if the copy succeeded, or the IOException thrown while copying if the operation
   *         fails.
   */
  private IOException copy(Reader reader, PrintWriter writer) {

    IOException exception = null;
    char buffer[] = new char[READ_BUFFER];
    int len = buffer.length;
    while (true)
      try {
        // The first IOException ends the copy and is returned so the caller can close the reader
        // before rethrowing.
        len = reader.read(buffer);
        if (len == -1)
          break;
        writer.write(buffer, 0, len);
      } catch (IOException e) {
        exception = e;
        len = -1;
        break;
      }
    return exception;
  }

  /**
   * Get the MIME type for a file.
   * 
   * @param name the name of the file
   * 
   * @return The MIME type
   */
  private static String getMimeType(String name) {
    int x = name.lastIndexOf('.');
    // A name without a dot is looked up as an HTML file.
    String extension = x >= 0 ? name.substring(x + 1) : "html";
    return Settings.get(SettingsFile.MIME, extension);
  }

}
