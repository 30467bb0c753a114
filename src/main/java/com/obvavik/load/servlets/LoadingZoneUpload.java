/*
 * Deprecated servlet for uploading files to the loading zone. PUT and POST first go through
 * WebUtilities.checkDeprecatedServlet and are then delegated to a shared UploadHandler. Its public
 * static methods and the nested RequestDetails class only forward to UploadHandler and
 * UploadHandler.RequestDetails, which keeps this public API available while the logic lives in the
 * handler.
 */
package com.obvavik.load.servlets;

import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.load.IncomingFile;
import com.obvavik.load.LoadingZone;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;

/**
 * Servlet that adds a file to the loading zone.
 *
 * @deprecated
 */
@Deprecated(since="6.3000")
@PublicAPI(PublicAPI.Support.SUPPORTED)
public final class LoadingZoneUpload extends HttpServlet {

  /**
   * As per Java Serializable interface.
   */
  private static final long serialVersionUID = -5105806261737039910L;

  public static final long DEFAULT_MAX_UPLOAD_SIZE = 100000000L;

  /**
   * A single handler per servlet instance serves every request, including concurrent ones.
   */
  private final UploadHandler handler = new UploadHandler();

  /**
   * Uploads the attached file to the loading zone.
   *
   * @param req  The request.
   * @param res The response.
   *
   * @throws ServletException Servlet error.
   * @throws IOException      There was an error when reading or writing the file.
   */
  @Override
  protected void doPut(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    // Deprecated; replace with new API
    if (WebUtilities.checkDeprecatedServlet(req, res, "/api/upload"))
      return;
    // When checkDeprecatedServlet returns true, the method returns without reaching the handler.
    this.handler.handlePut(req, res);
  }

  /**
   * Uploads the file attached to from a browser in a multipart request.
   *
   * @param req  The request.
   * @param res The response.
   *
   * @throws ServletException Servlet error.
   * @throws IOException      There was an error when reading or writing the file.
   */
  @Override
  public void doPost(final HttpServletRequest req, final HttpServletResponse res)
      throws ServletException, IOException {
    // Deprecated; replace with new API
    if (WebUtilities.checkDeprecatedServlet(req, res, "/api/upload"))
      return;
    // The same deprecation check as doPut runs before a multipart POST reaches the handler.
    this.handler.handlePost(req, res);
  }

  @Override
  public String getServletInfo() {
    return "Uploads one or more files.";
  }

  // Static methods

  public static boolean tooManyFiles(LoadingZone zone) {
    // Each static method here passes its arguments straight to the UploadHandler method of the
    // same name and returns that result, so any behavior change belongs in UploadHandler.
    return UploadHandler.tooManyFiles(zone);
  }

  /**
   * This forwards the response as well, so UploadHandler.updateZoneForAutoload may write to it;
   * the IOException passes through unchanged.
   */
  public static boolean updateZoneForAutoload(LoadingZone zone, Map<String, String> parameters, HttpServletResponse res) throws IOException {
    return UploadHandler.updateZoneForAutoload(zone, parameters, res);
  }

  public static String generateUploadID() {
    return UploadHandler.generateUploadID();
  }

  public static void printURIXML(Long id, UniversalPrinter out) {
    UploadHandler.printURIXML(id, out);
  }

  public static Map<String, String> getParameters(HttpServletRequest req) {
    return UploadHandler.getParameters(req);
  }

  /**
   * Exceptions from the handler, such as UploadException, reach the caller unchanged.
   */
  public static List<IncomingFile> createFromMultipart(LoadingZone zone, Collection<FileItem> items, Map<String, String> folders, boolean overwrite, boolean inComment, boolean admin) throws UploadException {
    return UploadHandler.createFromMultipart(zone, items, folders, overwrite, inComment, admin);
  }

  public static String validateGroup(String nameOrId, Database db, HttpServletResponse res) throws IOException, QueryFailedException {
    return UploadHandler.validateGroup(nameOrId, db, res);
  }

  public static boolean checkPutPreconditions(HttpServletRequest req, HttpServletResponse res) throws IOException {
    return UploadHandler.checkPutPreconditions(req, res);
  }

  public static List<FileItem> parseRequest(FileItemFactory factory, HttpServletRequest req) throws FileUploadException {
    return UploadHandler.parseRequest(factory, req);
  }

  public static boolean isInvalidZip(File zipFile) {
    return UploadHandler.isInvalidZip(zipFile);
  }

  public static long getMaxUploadSize() {
    return UploadHandler.getMaxUploadSize();
  }

  public static String lengthExceededMessage() {
    return UploadHandler.lengthExceededMessage();
  }

  /**
   * Wraps UploadHandler.RequestDetails, and each accessor returns the wrapped object's value of
   * the same name.
   */
  @Deprecated
  public static final class RequestDetails {

    private final UploadHandler.RequestDetails delegate;

    public RequestDetails(String name,
                          Long memberId,
                          boolean contrib,
                          URL url,
                          Long groupId, String groupName, String owner,
                          boolean overwrite,
                          boolean overwriteProperties, LoadingZone zone) {
      // The arguments are passed to the wrapped constructor in the same order they were received.
      this.delegate = new UploadHandler.RequestDetails(name, memberId, contrib, url, groupId, groupName, owner, overwrite, overwriteProperties, zone);
    }

    public LoadingZone zone() {
      return delegate.zone();
    }

    public URL url() {
      return delegate.url();
    }

    public Long groupid() {
      return delegate.groupid();
    }

    public String groupname() {
      return delegate.groupname();
    }

    public String groupowner() {
      return delegate.groupowner();
    }

    public String username() {
      return delegate.username();
    }

    public Long memberid() {
      return delegate.memberid();
    }

    public boolean contributor() {
      return delegate.contributor();
    }

    public boolean overwrite() {
      return delegate.overwrite();
    }

    public boolean overwriteProperties() {
      return delegate.overwriteProperties();
    }
  }
}
