package com.obvavik.resource;

import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.Resource;
import com.obvavik.common.io.ResourceCompressor;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves static files from the web application folder, maps woconfig template URLs onto WEB-INF
 * template styles, and gzips compressible content when the client accepts it.
 */
public final class StaticServlet extends HttpServlet {

  // class variables
  // ......................................................................................

  private static final long serialVersionUID = 4005269787730968910L;

  private static final Logger LOGGER = LoggerFactory.getLogger(StaticServlet.class);

  // The size of read and write buffers, in bytes
  private static final int READ_BUFFER = 2048;
  private static final int WRITE_BUFFER = 2048;

  // time to cache, in seconds
  private static final int AGE_DAY = 24 * 60 * 60;
  private static final int AGE_MONTH = 30 * 24 * 60 * 60;

  /**
   * The characters added below stay unencoded, so "/" keeps path separators in rewritten URLs.
   */
  private static final URLEncoder URL_ENCODER = new URLEncoder();
  static {
    URL_ENCODER.addSafeCharacter('-');
    URL_ENCODER.addSafeCharacter('_');
    URL_ENCODER.addSafeCharacter('.');
    URL_ENCODER.addSafeCharacter('*');
    URL_ENCODER.addSafeCharacter('/');
  }

  /**
   * Matches woas style path for document
   *
   * Group 1 will contain the template
   * Group 2 will contain the document
   * Group 3 will contain the path of the resource
   */
  private static final Pattern DOCUMENT_STYLE_PATH = Pattern.compile("\\/woconfig\\/([^\\/]+)\\/psml\\/([^\\/]+)\\/(.+)");

  /**
   * Matches woas style path for organization
   *
   * Group 1 will contain the template
   * Group 2 will contain the path of the resource
   */
  private static final Pattern ORGANIZATION_STYLE_PATH = Pattern.compile("\\/woconfig\\/([^\\/]+)\\/organization\\/(.+)");

  /**
   * Matches woas style path for project
   *
   * Group 1 will contain the template
   * Group 2 will contain the path of the resource
   */
  private static final Pattern PROJECT_STYLE_PATH = Pattern.compile("\\/woconfig\\/([^\\/]+)\\/(.+)");

  // instance variables
  // ......................................................................................

  private ResourceManager resources = null;

  // servlet methods
  // ......................................................................................

  @Override
  public void destroy() {
    this.resources = null;
  }

  /**
   * A missing context folder makes the servlet unavailable instead of failing on every request.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    if (config != null) {
      ServletContext context = config.getServletContext();
      File contextPath = new File(context.getRealPath("/"));
      if (!contextPath.exists())
        throw new UnavailableException("Cannot create resource manager for '"+contextPath+"': does not exist.");

      this.resources = new ResourceManager(contextPath);
    }
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    serveResource(request, response, true);
  }

  @Override
  public void doHead(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    serveResource(request, response, false);
  }

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // serves the resource just like a GET request
    doGet(request, response);
  }

  // methods
  // ......................................................................................

  /**
   * Returns the absolute servlet path that points to a file within a web application.
   * <p>
   * This method returns <tt>null</tt> if the path contains "..".
   * <p>
   * Subclasses can override this to add more security (such as restricting access based
   * on a user's permissions). It's called every time an resource is requests and such
   * allows subclasses to control access at quite a high granularity but depending on the
   * implementation it might have quite an impact on performance.
   *
   * @param request     The HTTP request.
   *
   * @return the path to the resource
   */
  protected String getRelativePath(HttpServletRequest request) {
    // getPathInfo returns null when the servlet is mapped by extension, in which case the servlet
    // path alone is used.
    String pathInfo = request.getPathInfo();
    String path = pathInfo == null ? request.getServletPath() : request.getServletPath()+pathInfo;

    // avoid file system traversal
    if (path.contains(".."))
      return null;

    // path allowed
    return path;
  }

  protected String rewriteURL(String path) {
    return URL_ENCODER.encode(path);
  }

  private void serveResource(HttpServletRequest request, HttpServletResponse response,
      boolean content) throws IOException {

    // identify resource
    String path = getRelativePath(request);

    if (LOGGER.isDebugEnabled()) {
      if (content)
        LOGGER.debug("Serving resource '{}' headers and data", path);
      else
        LOGGER.debug("Serving resource '{}' headers only", path);
    }

    if (path != null) {
      // Patterns are tried from most to least specific: PROJECT_STYLE_PATH would also match
      // document and organization paths, treating "psml" or "organization" as part of the resource
      // path.
      Matcher m = DOCUMENT_STYLE_PATH.matcher(path);
      if (m.matches()) {
        // WOAS
        path = "/WEB-INF/config/template/" + m.group(1) + "/psml/" + m.group(2) + "/style/" + m.group(3);
      } else {
        m = ORGANIZATION_STYLE_PATH.matcher(path);
        if (m.matches()) {
          // WOAS
          path = "/WEB-INF/config/template/" + m.group(1) + "/organization/style/" + m.group(2);
        } else {
          m = PROJECT_STYLE_PATH.matcher(path);
          if (m.matches()) {
            // WOAS
            path = "/WEB-INF/config/template/" + m.group(1) + "/style/" + m.group(2);
          }
        }
      }

      // Only the WEB-INF check limits what can be read, so the woconfig rewrites above must yield
      // paths under /WEB-INF/ for template resources to stay restricted to images and CSS.
      if (path.startsWith("/WEB-INF/")) {
        // dynamic resources only accept the following resources
        String mimeType = getMimeType(path);
        if (mimeType == null || !(mimeType.startsWith("image/") || mimeType.equals("text/css"))) {
          response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found");
          LOGGER.debug("Template resource type not allowed: {}", path);
          return;
        }
      }
    }

    // serve resource
    CacheEntry cacheEntry = this.resources.lookupCache(path);

    // A null path reaches here when getRelativePath rejected it; lookupCache then decides the
    // outcome, normally a 404.
    if (cacheEntry == null || !cacheEntry.exists()) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found");
      LOGGER.debug("Resource not found: {}", cacheEntry);
      return;
    }

    // unless, if it's a directory
    if (path.endsWith("/") || path.endsWith("\\")) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "Illegal path ending");
      LOGGER.debug("Illegal path ending: {}", path);
      return;
    }

    // get information about the resource
    String contentType = cacheEntry.info.getMimeType();
    // The MIME type is stored on the shared cache entry so later requests skip the settings
    // lookup.
    if (contentType == null) {
      contentType = getMimeType(cacheEntry.getName());
      cacheEntry.info.setMimeType(contentType);
    }

    // do we have to revalidate?
    String cacheControl = null;
    long expirationDate = getExpiryDate();
    response.setDateHeader("Expires", expirationDate);
    cacheControl = getCacheControl(contentType);
    response.setHeader("Cache-Control", cacheControl);

    // check if headers indicate that we can avoid sending the entity
    if (!HttpRequests.checkIfHeaders(request, response, cacheEntry.info))
      return;

    // ranges not implemented
    long contentLength = -1;
    // Ranges are ignored and the full entity is sent; the header only tells the client that ranges
    // are not supported.
    if (request.getHeader("Range") != null) {
      response.setHeader("Accept-Ranges", "none");
    }

    // etag
    String etag = cacheEntry.info.getETag();
    String lastModified = cacheEntry.info.getLastModifiedHttp();
    if (etag != null)
      response.setHeader("ETag", HttpRequests.toSafeHeader(etag));
    if (lastModified != null)
      response.setHeader("Last-Modified", HttpRequests.toSafeHeader(lastModified));
    // length
    contentLength = cacheEntry.info.getContentLength();
    // if the content is empty, don't write the content
    if (contentLength == 0)
      content = false;

    // open stream
    ServletOutputStream ostream = null;
    PrintWriter writer = null;
    if (content) {
      // getOutputStream fails when a writer was already obtained, for example by a wrapping
      // response; text and XML can still go through the writer, other types cannot.
      try {
        ostream = response.getOutputStream();
      } catch (IllegalStateException e) {
        // might be text
        if (contentType == null || contentType.startsWith("text") || contentType.endsWith("xml")) {
          writer = response.getWriter();
        } else throw e;
      }
    }

    // set content type if not set already and not default
    if (contentType != null)
      response.setContentType(contentType);

    // set content headers
    if (cacheEntry.resource != null && contentLength >= 0)
      HttpRequests.setContentLength(response, contentLength);

    // really write content!
    if (content) {

      // set buffer size if not wrapped
      if (!(response instanceof HttpServletResponseWrapper)) {
        try {
          // set buffer size to optimise performance
          response.setBufferSize(WRITE_BUFFER);
        } catch (IllegalStateException ex) {
          // already written?
          LOGGER.warn("Response already written to", ex);
        }
      }

      if (ostream != null) {

        Resource resource = cacheEntry.resource;

        // check if gzip compression is possible
        if (HttpRequests.isCompressible(contentType)
            && HttpRequests.acceptsGZipCompression(request)) {

          // Vary is set before compression is attempted, so caches key on Accept-Encoding even
          // when compression fails and plain content is sent.
          response.setHeader("Vary", "Accept-Encoding");

          if (HttpRequests.acceptsGZipCompression(request) && resource.getContent() != null) {

            File f = cacheEntry.resource.getFile();
            // Check that the resulting file does not put the resource outside
            // of the scope of the servlet.
            if (!f.getCanonicalFile().toPath().startsWith(this.resources.getRoot().getCanonicalFile().toPath())) {
              LOGGER.error("Path results in a file outside base folder: {}", path);
              throw new IOException("Path results in a file outside base folder");
            }

            // get a compressed version of the resource content
            resource = new Resource(f);
            // Compression works on a copy, so the cached entry keeps its uncompressed content for
            // clients that do not accept gzip.
            resource.setContent(cacheEntry.resource.getContent());
            boolean ok = ResourceCompressor.compress(resource);

            // if the content has been successfully compressed, send it
            if (ok) {
              // The compressed length replaces the length set earlier from the uncompressed
              // content.
              response.setIntHeader("Content-Length", resource.getContent().length);
              response.setHeader("Content-Encoding", "gzip");
              // and correct the etag
              if (etag != null)
                response.setHeader("ETag", HttpRequests.toSafeHeader(HttpRequests.getETagForGZip(etag)));
            }

          }
        }

        copy(resource, ostream);

      } else {
        // The writer path always streams the content and decodes it as UTF-8, whatever the file's
        // real encoding.
        copy(cacheEntry.resource, writer);
      }

    }

  }

  /**
   * Does the actual copying and handling of should resource content.
   *
   * @param resource      The source.
   * @param ostream       The output stream.
   *
   * @throws IOException              should an I/O error occur.
   * @throws IllegalArgumentException if the resource is <code>null</code>.
   */
  protected void copy(Resource resource, ServletOutputStream ostream)
    throws IOException {
    if (resource == null) {
      throw new IllegalArgumentException(
        "Cannot copy content of null resource");
    }

    // Cached content is written in one call; otherwise the resource is streamed through a
    // READ_BUFFER-sized buffer.
    byte[] buffer = resource.getContent();
    if (buffer != null) {
      ostream.write(buffer, 0, buffer.length);
      return;
    }

    InputStream resourceInputStream = resource.streamContent();
    InputStream istream = new BufferedInputStream(resourceInputStream,
        READ_BUFFER);
    // The stream is closed before the copy error is rethrown; an exception from close itself
    // replaces that error.
    IOException exception = copy(istream, ostream);
    istream.close();
    if (exception != null) {
      throw exception;
    }
  }

  /**
   * Does the actual copying and handling of should resource content.
   *
   * @param resource      The source.
   * @param writer        The writer.
   *
   * @throws IOException              should an I/O error occur.
   * @throws IllegalArgumentException if the resource is <code>null</code>.
   */
  protected void copy(Resource resource, PrintWriter writer)
    throws IOException {
    if (resource == null) {
      throw new IllegalArgumentException(
        "Cannot copy content of null resource");
    }

    InputStream resourceInputStream = resource.streamContent();
    Reader reader = new InputStreamReader(resourceInputStream, StandardCharsets.UTF_8);
    IOException exception = copy(reader, writer);
    reader.close();
    if (exception != null) {
      throw exception;
    }
  }

  /**
   * Resources should be copied in byte blocks
   *
   * @param istream InputStream
   * @param ostream ServletOutputStream
   *
   * @return exception thrown while copying or <code>null</code>
   */
  protected IOException copy(InputStream istream, ServletOutputStream ostream) {
    // Errors are returned instead of thrown so the caller can close its stream first.
    IOException exception = null;
    byte[] buffer = new byte[WRITE_BUFFER];
    int len = buffer.length;
    while (true) {
      try {
        len = istream.read(buffer);
        if (len == -1)
          break;
        ostream.write(buffer, 0, len);
      } catch (IOException e) {
        exception = e;
        len = -1;
        break;
      }
    }
    return exception;
  }

  /**
   * Resources should be copied in char blocks
   *
   * @param reader Reader
   * @param writer PrintWriter
   * @return exception thrown while copying or <code>null</code>
   */
  private IOException copy(Reader reader, PrintWriter writer) {
    IOException exception = null;
    char[] buffer = new char[WRITE_BUFFER];
    int len = buffer.length;
    while (true) {
      try {
        len = reader.read(buffer);
        if (len == -1)
          break;
        writer.write(buffer, 0, len);
      } catch (IOException e) {
        exception = e;
        len = -1;
        break;
      }
    }
    return exception;
  }

  // private helpers
  // ......................................................................................

  /**
   * Determines the MIME type of the resource from the extension of its name using the
   * MIME settings. Names without an extension are treated as <tt>html</tt>.
   * <p>
   * The returned value may be <tt>null</tt> if the content type could not be
   * established.
   *
   * @param name      the name of the resource
   *
   * @return the MIME type or <tt>null</tt> if could not be determined
   */
  private static String getMimeType(String name) {
    // Only the text after the last dot counts, so "a.min.css" gives "css"; a name with no dot
    // falls back to "html".
    int x = name.lastIndexOf('.');
    String extension = x >= 0 ? name.substring(x + 1) : "html";

    String mt = Settings.get(SettingsFile.MIME, extension);
    if (mt != null)
      return mt;

    return null;
  }

  /**
   * Rolling YEAR changes only the year, so a February 29 date may shift to another day in a
   * non-leap year.
   */
  private static long getExpiryDate() {
    Calendar calendar = Calendar.getInstance();
    calendar.roll(Calendar.YEAR, 1);
    return calendar.getTimeInMillis();
  }

  /**
   * Images get 2592000 seconds (30 days), CSS and JavaScript 86400 (one day), everything else,
   * including an unknown type, 3600 (one hour).
   */
  private static String getCacheControl(String contentType) {
    // scripts, images, css will stay a while
    if (contentType == null)
      return "max-age="+(AGE_DAY/24)+", must-revalidate";
    else if (contentType.startsWith("image/"))
      return "max-age="+AGE_MONTH+", must-revalidate";
    else if (contentType.endsWith("/css")
        || contentType.endsWith("/javascript"))
      return "max-age="+AGE_DAY+", must-revalidate";
    // Default for other types
    return "max-age="+(AGE_DAY/24)+", must-revalidate";
  }

}
