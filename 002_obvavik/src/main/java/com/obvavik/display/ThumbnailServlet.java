package com.obvavik.display;

import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.Thumbnails;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.ImageThumbnail;
import com.obvavik.base.util.PDFThumbnail;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.Thumbnail;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.FileEntityInfo;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the thumbnail for an image or PDF document.
 *
 * <p>If the resource is an image below the threshold, the image itself is returned.
 *
 * <p>The servlet takes a <code>uri</code> parameter.
 * This parameter must specify the system URI ID or the path of the main resource.
 *
 * <p>The following initialisation parameters can be used:
 * <ul><li>size - the maximum size of the thumbnail in pixels</li>
 *     <li>threshold - the size above which the thumbnail should be used instead of the original</li>
 * </ul>
 */
public final class ThumbnailServlet extends HttpServlet {

  /**
   * As per Serializable.
   */
  private static final long serialVersionUID = -6743554136164631004L;

  private static final Logger LOGGER = LoggerFactory.getLogger(ThumbnailServlet.class);

  /**
   * Default fixed size.
   */
  private static final int DEFAULT_SIZE = 400;

  /**
   * Time to cache the thumbnail
   */
  private static final int MAX_AGE = 3600; // 1 hour

  /**
   * The maximum size of the thumbnail in pixels.
   */
  private int size = DEFAULT_SIZE;

  /**
   * Below this file size, the original image is used.
   */
  private int threshold = 0;

  /**
   * Initialises the servlet.
   *
   * @throws ServletException if an error occurred.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // Read config
    String sizeParam = config.getInitParameter("size");
    if (sizeParam != null) this.size = Integer.parseInt(sizeParam);
    String thresholdParam = config.getInitParameter("threshold");
    if (thresholdParam != null) this.threshold = Integer.parseInt(thresholdParam);
  }

  /**
   * Returns the thumbnail for an image or a PDF document.
   *
   * <p>If the resource is an image below the threshold, the image itself is returned.
   *
   * @param req the HTTP request
   * @param res the HTTP response
   *
   * @throws ServletException If an error occurred during the processing of the request.
   * @throws IOException      If an I/O related error occurred during the processing
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {

    // Forced before any getParameter call, because the request body encoding can no longer change
    // once parameters have been parsed.
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // Check that we have the uri parameter
    String uriparam = req.getParameter("uri");
    if (uriparam == null || uriparam.isEmpty()) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "uri is required");
      return;
    }
    // Only the exact lowercase string "true" forces regeneration; any other value, or no value,
    // reuses a thumbnail that is newer than the original.
    boolean force = "true".equals(req.getParameter("force"));

    // get the ID - either as a numeric path or by searching the path param
    long uriId;
    // All-digit values are treated as a URI ID. The parse can still fail on overflow, for example
    // a 20-digit value, and that case also gets a 400.
    if (Strings.isDigits(uriparam)) {
      try {
        uriId = Long.parseLong(uriparam);
      } catch (NumberFormatException ex) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "uri parameter must be a number or a valid path");
        return;
      }

    } else if (uriparam.startsWith("/")) {
      // -1 marks "look up by path"; the real ID is filled in from the database row once it is
      // found.
      uriId = -1;
    } else {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "uri parameter must be a number or a valid path");
      return;
    }

    // retrieve the URI from the database
    URI uri;
    boolean archived = false;
    URIFetcher fetcher = null;
    // The database is closed when this block ends, so everything needed later (fetcher, archived
    // flag, uriId) is captured here first.
    try (Database db = WebRequest.getDatabase(res)) {
      if (db == null) return; // someone took care of things

      // Get the URI information
      Transaction tr = new Transaction(db);
      try {
        tr.begin();

        // An ID of 0 takes the path branch as well, which then fails the lookup unless the path
        // matches, so it ends in 404.
        if (uriId > 0) {
          uri = DatabaseQuery.getURIById(db, uriId);
        } else {
          // need to encode the path
          uri = DatabaseQuery.getURIBySchemePortPath(db, Settings.getDocumentScheme(), Settings.getDocumentPort(),
              RuleUtils.urlEncodeFilepath(uriparam));
          if (uri != null) {
            uriId = uri.getId();
          }
        }

        if (uri == null) {
          res.sendError(HttpServletResponse.SC_NOT_FOUND, "URI could not be found on this web server");
          // Each early return aborts the transaction so that nothing is left open before the
          // database is closed.
          tr.abort();
          return;
        }

        // Check permissions
        Permissions perm = new Permissions();
        if (!PermissionManager.check(req, db, perm, new ViewURICheck(uri))) {
          // Permissions error
          res.sendError(HttpServletResponse.SC_FORBIDDEN);
          tr.abort();
          return;
        }
        // External URIs get no fetcher, so they are served the "not an image" placeholder with the
        // octet-stream type.
        if (!URIs.isExternal(uri)) {
          fetcher = new InternalURIFetcher(uri, req);
        }
        archived = URIRule.isArchived(uri);
        tr.commit();

      } catch (StartTransactionException ex) {
        // The transaction never started, so there is nothing to abort here.
        res.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());
        return;
      } catch (DatabaseException ex) {
        tr.abort();
        res.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Query failed: "+ex.getMessage());
        return;
      } catch (URIException ex) {
        tr.abort();
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unexpected error"+ex.getMessage());
        return;
      }
    }

    // Default response when no file can be fetched or the media type has no thumbnail.
    File thumbnail = Thumbnails.notAnImage();
    boolean thumbnailGenerated = false;
    String mediatype = "application/octet-stream";
    if (fetcher != null && fetcher.getFile() != null) {
      try {
        mediatype = fetcher.getContentType();

        File original = fetcher.getFile();

        // Check if thumbnail exists and if it is older than the original
        File maybeThumbnail = Thumbnails.toThumbnailFile(uriId, mediatype, this.size, false);
        // Without a target file nothing can be generated or cached, so the request fails before
        // any status check.
        if (maybeThumbnail == null) {
          res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to create thumbnail file");
          return;
        }
        // The cached thumbnail is valid only if it is strictly newer than the original; equal
        // timestamps cause regeneration.
        boolean alreadyDone = maybeThumbnail.exists() && maybeThumbnail.lastModified() > fetcher.getLastModified();

        // Still need to regenerate the thumbnail?
        if (!alreadyDone || force) {
          // Make sure document has not been deleted or moved behind our back
          if (fetcher.getStatus() != URIFetcherStatus.SUCCESS) {
            // RESPONSE_RETURNED means the fetcher already wrote a response, so nothing more is
            // sent. Other failures are logged; NOT_FOUND sends a 404 and the rest a 500.
            if (fetcher.getStatus() != URIFetcherStatus.RESPONSE_RETURNED) {
              LOGGER.warn("URIFetcher Status: {} Message: {}", fetcher.getStatus(), fetcher.getStatusMessage());
              if (fetcher.getStatus() == URIFetcherStatus.NOT_FOUND) {
                res.sendError(HttpServletResponse.SC_NOT_FOUND, fetcher.getStatusMessage());
              } else {
                res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, fetcher.getStatusMessage());
              }
            }
            // Otherwise failed
            return;
          }

          if (Thumbnails.hasThumbnail(mediatype)) {
            try (InputStream ins = fetcher.getContent()) {

              long filesize = original.length();

              // SVG and WebP images, GIF and APNG images (when a threshold is set)
              // and images below the threshold are returned as they are
              if (   "image/svg+xml".equals(mediatype)
                  || "image/webp".equals(mediatype)
                  || ("image/gif".equals(mediatype) || original.getName().endsWith(".apng")) && this.threshold > 0) {
                // These types are served unchanged. GIF and APNG are kept only when a threshold is
                // set, presumably so animation is not lost; with threshold 0 they are resized like
                // other images.
                thumbnail = original; // thumbnail is original

              // Using thumbnail?
              } else if (!mediatype.startsWith("image") || filesize >= this.threshold) {

                // Using generator based on the media type
                Thumbnail generator = mediatype.startsWith("image") ? new ImageThumbnail() :
                  new PDFThumbnail();
                // Width and height are both set to size, so the thumbnail fits a size×size box,
                // for example 400×400 by default.
                generator.setHeight(this.size);
                generator.setWidth(this.size);
                if (generator instanceof PDFThumbnail) {
                  ((PDFThumbnail)generator).setFilename(original.getName());
                }
                // A generator failure is logged rather than thrown. The empty or missing file
                // check below then decides the response.
                try {
                  generator.createThumbnail(ins, maybeThumbnail);
                } catch (Exception ex) {
                  LOGGER.error("Failed to generate thumbnail for URI {}", uriId, ex);
                }
                thumbnailGenerated = maybeThumbnail.exists();
                // An empty or missing output counts as a failure and returns 400 with no body.
                if (maybeThumbnail.length() != 0L) {
                  // Using thumbnail
                  thumbnail = maybeThumbnail;

                  // Delete old thumbnails if they exist
                  File old = Thumbnails.toThumbnailFile(uriId, mediatype, 0, false);
                  // Size 0 files from the same URI and media type are removed once a sized
                  // thumbnail exists, in both variants of the last flag.
                  if (old.exists()) {
                    old.delete();
                  }
                  old = Thumbnails.toThumbnailFile(uriId, mediatype, 0, true);
                  if (old.exists()) {
                    old.delete();
                  }
                } else {
                  res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                  return;
                }

              } else {
                // keep using original
                thumbnail = original;
              }
            }
          }
        } else {
          // A zero-length cached file comes from an earlier failed generation. The status is set
          // to 400, but the placeholder is still sent below.
          if (maybeThumbnail.length() > 0L) {
            thumbnail = maybeThumbnail;
            thumbnailGenerated = true;
          }
          else {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
          } // else, keep using the not an image thumbnail
        }
      } catch (IOException ex) {
        throw new ServletException("Unexpected error while fetching document.", ex);
      } finally {
        // Runs on every path, including early returns, so the fetcher is always released.
        fetcher.close();
      }
    }

    // Generated thumbnails are PNG or JPEG according to the file extension. Originals and the
    // placeholder keep the fetcher's type, or octet-stream when no file was fetched.
    String mime = thumbnailGenerated? (thumbnail.getName().endsWith(".png") ? "image/png" : "image/jpeg") : mediatype;
    FileEntityInfo info = new FileEntityInfo(thumbnail, mime);
    res.setContentType(info.getMimeType());
    res.setDateHeader("Last-Modified", info.getLastModified());
    res.setDateHeader("Expires", expires());
    // Caches may reuse the response for one hour, while Expires is set a year ahead;
    // must-revalidate makes the ETag and Last-Modified checks the deciding ones after max-age.
    res.setHeader("Cache-Control", "max-age=" + MAX_AGE + ", must-revalidate");
    res.setHeader("ETag", info.getETag());

    // Check etags and last modified header
    if (!HttpRequests.checkIfHeaders(req, res, info)) {
      return; // response already handled
    }
    HttpRequests.setContentLength(res, thumbnail.length());
    writeImage(thumbnail, res);

    // delete the file served for archived URIs
    if (archived) {
      // Thumbnails for archived URIs are not kept: the served file is deleted after writing. If
      // the original itself was served, it is passed to delete as well.
      Thumbnails.delete(thumbnail);
    }
  }

  /**
   * Writes the contents of the file to the response.
   *
   * @param thumbnail      the thumbnail file
   * @param response the HTTP response object.
   *
   * @throws IOException if an I/O related error occurred during the process
   */
  private void writeImage(File thumbnail, HttpServletResponse response) throws IOException {
    OutputStream out = response.getOutputStream();
    // Write to the channel
    int bufferSize = 8192;
    try (FileInputStream ins = new FileInputStream(thumbnail)) {
      byte[] buff = new byte[bufferSize];
      boolean reading = true;
      while (reading) {
        // A short read ends the loop, so this relies on a full buffer being returned until the
        // last chunk. Reading -1 on EOF also ends it, because -1 differs from bufferSize.
        int count = ins.read(buff, 0, bufferSize);
        if (count > 0) {
          out.write(buff, 0, count);
        }
        if (count != bufferSize) {
          reading = false;
        }
      }
    }
    out.flush();
  }

  /**
   * @return the expiry time is the current time plus 365 days.
   */
  private long expires() {
    // One year ahead, in epoch milliseconds as setDateHeader expects.
    return Instant.now().plus(365, ChronoUnit.DAYS).toEpochMilli();
  }

}
