/*
 * Serves a thumbnail image for a stored URI, picked by numeric id, by a slash-prefixed path or by
 * a publication id, and also serves standalone color previews. doGet checks the parameters and
 * then resolves the target inside one database transaction. That step checks view permission and
 * picks the thumbnail source, giving a ThumbnailRequest. createThumbnail then chooses among a
 * cached thumbnail file, the original file, a newly generated thumbnail and a generated fallback
 * image, and the chosen ThumbnailResult is written with cache headers. All requests share the
 * configured size and threshold and a static cache of publication-to-URI ids. The fetcher opened
 * during resolution is closed once the thumbnail has been produced.
 */
package com.obvavik.display;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.HostRule;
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
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.FileEntityInfo;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThumbnailServlet extends HttpServlet {

  /** As per interface */
  private static final long serialVersionUID = 8209920607941857971L;

  private static final Logger LOGGER = LoggerFactory.getLogger(ThumbnailServlet.class);

  /**
   * Sentinel meaning an error response has already been sent; parsing a digit-only string never
   * yields it, because the result can't be negative.
   */
  private static final long INVALID_URI_ID = Long.MIN_VALUE;

  private static final int DEFAULT_SIZE = 400;
  private static final int MAX_AGE = 3600;
  /**
   * matches() needs the whole value, so "#1A2b3C" passes while "#abc" or "1A2b3C#" are rejected
   * with 400.
   */
  private static final Pattern HEX_RGB = Pattern.compile("#[0-9a-fA-F]{6}");
  /**
   * Static, so it is shared by all servlet instances. It maps a publication id to the root URI id,
   * dropping entries an hour after they are written or when more than 1000 are held. A hit still
   * loads the URI by id, so a URI deleted since then gives null and a 404.
   */
  private static final Cache<String, Long> PUBLICATION_URI_CACHE = Caffeine.newBuilder()
      .maximumSize(1000)
      .expireAfterWrite(1, TimeUnit.HOURS)
      .build();

  /**
   * The desired size of a thumbnail (maximum height or width). Default is {@value #DEFAULT_SIZE}.
   */
  private int size = DEFAULT_SIZE;
  /**
   * The threshold over which to create a thumbnail. Default is {@code 0}.
   */
  private int threshold = 0;

  /**
   * A missing init parameter keeps the default; a non-numeric one makes Integer.parseInt throw, so
   * init fails.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // Get parameters from web.xml
    String sizeParameter = config.getInitParameter("size");
    if (sizeParameter != null)
      this.size = Integer.parseInt(sizeParameter);
    String thresholdParameter = config.getInitParameter("threshold");
    if (thresholdParameter != null)
      this.threshold = Integer.parseInt(thresholdParameter);
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {

    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();

    // If the deprecated-servlet check has already answered the request, nothing else may write to
    // the response.
    if (WebUtilities.checkDeprecatedServlet(req, res, canonicalServletPath(req)))
      return;
    // Color previews need no database or URI, so they are handled before the uri and publicationid
    // parameters are checked.
    if (sendColorPreviewIfRequested(wr, req, res))
      return;

    String uriParameter = wr.getParameter("uri", "");
    String publicationId = wr.getParameter("publicationid", "");
    if (uriParameter.isEmpty() && publicationId.isEmpty()) {
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "uri or publicationid is required");
      return;
    }

    // Only the exact value "true" forces regeneration; "TRUE" or "1" do not.
    boolean reload = "true".equals(req.getParameter("reload"));
    // uriId is 0 when only publicationid was given, -1 for a path and positive for a numeric id.
    // These values choose the lookup in findURI.
    long uriId = uriParameter.isEmpty() ? 0L : parseURIParameter(uriParameter, wr);
    if (uriId == INVALID_URI_ID)
      return; // error message has been set

    ThumbnailRequest thumbnailRequest = openThumbnailRequest(wr, req, res, uriParameter, uriId,
        publicationId);
    if (thumbnailRequest == null)
      return;

    // The resolved id can be that of a cover image, not the one requested. Lookups by path or
    // publication, and legacy /servlet/ paths, get a Content-Location naming the canonical numeric
    // form. For example, /servlet/image?uri=42 on a URI with its own thumbnail gives the context
    // path + /image/resize?uri=42.
    if (uriId <= 0L || req.getServletPath().startsWith("/servlet/"))
      res.setHeader("Content-Location",
          req.getContextPath() + canonicalServletPath(req) + "?uri=" + thumbnailRequest.uriId());

    ThumbnailResult thumbnail = createThumbnail(wr, res, thumbnailRequest, reload);
    if (thumbnail == null)
      return; // error message has been set

    sendThumbnail(req, res, thumbnail);

    // Runs after the body is written. For an archived source the served file is handed to
    // Thumbnails.delete.
    if (thumbnailRequest.archived() && thumbnail.file() != null)
      Thumbnails.delete(thumbnail.file());
  }

  /**
   * Returns true when the response is fully handled, whether as a 400 or as the preview. An absent
   * title reaches the generator as an empty string.
   */
  private boolean sendColorPreviewIfRequested(WebRequest wr, HttpServletRequest req,
      HttpServletResponse res) {
    String color = wr.getParameter("color", "");
    String title = wr.getParameter("title", "");
    if (color.isEmpty())
      return false;

    if (!HEX_RGB.matcher(color).matches()) {
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "color parameter must be a hex RGB value");
      return true;
    }

    sendGeneratedThumbnail(req, res, FallbackThumbnail.get(FallbackThumbnail.Type.PSML_NO_COVER,
        color.toLowerCase(), title));
    return true;
  }

  /**
   * A digit string beyond the long range, such as twenty nines, fails parseLong and gets a 400. A
   * value starting with "/" returns -1, marking a path lookup.
   */
  private long parseURIParameter(String uriParameter, WebRequest wr) {
    if (Strings.isDigits(uriParameter)) {
      try {
        return Long.parseLong(uriParameter);
      } catch (NumberFormatException ex) {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST,
            "uri parameter must be a number or a valid path");
        return INVALID_URI_ID;
      }
    }

    if (uriParameter.startsWith("/"))
      return -1L;

    wr.sendError(HttpServletResponse.SC_BAD_REQUEST,
        "uri parameter must be a number or a valid path");
    return INVALID_URI_ID;
  }

  /**
   * The database is closed when this returns. The fetcher inside the returned request is used
   * after that, so it must not depend on this connection. Null means a response has already been
   * sent.
   */
  private @Nullable ThumbnailRequest openThumbnailRequest(WebRequest wr, HttpServletRequest req,
      HttpServletResponse res, String uriParameter, long uriId, String publicationId) {
    try (Database db = wr.getDatabase()) {
      if (db == null)
        return null; // error message has been set by wr.getDatabase()
      return resolveThumbnailRequest(db, wr, req, res, uriParameter, uriId, publicationId);
    }
  }

  /**
   * Every early return after begin() aborts the transaction. StartTransactionException does not
   * abort, because begin failed. If both parameters are given, publicationid wins over uri.
   */
  private @Nullable ThumbnailRequest resolveThumbnailRequest(Database db, WebRequest wr,
      HttpServletRequest req, HttpServletResponse res, String uriParameter, long uriId,
      String publicationId) {
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      URI uri;
      if (!publicationId.isEmpty())
        uri = findURIByPublicationId(db, publicationId);
      else
        uri = findURI(db, uriParameter, uriId);
      if (uri == null) {
        wr.sendError(HttpServletResponse.SC_NOT_FOUND, "URI could not be found on this web server");
        tr.abort();
        return null;
      }

      // The same Permissions object serves the check on the URI and any later check on its cover
      // image.
      Permissions perm = new Permissions();
      if (!checkViewPermission(req, db, res, perm, uri)) {
        tr.abort();
        return null;
      }

      String backgroundColor = null;
      String title = null;
      URIFetcher fetcher = null;
      URI thumbnailURI;
      FallbackThumbnail.Type fallbackType;

      // Types with their own thumbnails are read directly. Other URIs try a cover image first
      // (which must also be viewable), then a cover background color, then a PSML title card, and
      // last a generic fallback with no fetcher.
      if (Thumbnails.hasThumbnail(uri.getType())) {
        thumbnailURI = uri;
        fallbackType = FallbackThumbnail.Type.GENERIC;
        fetcher = openFetcher(uri, req);
      } else {
        CoverResolver.Cover cover = CoverResolver.resolve(db, uri);
        URI coverImage = cover.image();
        if (coverImage != null) {
          if (!checkViewPermission(req, db, res, perm, coverImage)) {
            tr.abort();
            return null;
          }
          thumbnailURI = coverImage;
          fallbackType = FallbackThumbnail.Type.GENERIC;
          fetcher = openFetcher(coverImage, req);
        } else if (cover.backgroundColor() != null) {
          thumbnailURI = uri;
          fallbackType = FallbackThumbnail.Type.PSML_NO_COVER;
          backgroundColor = cover.backgroundColor();
          title = toCoverTitle(uri);
        } else if (URIRule.isPSML(uri)) {
          thumbnailURI = uri;
          fallbackType = FallbackThumbnail.Type.PSML_NO_COVER;
          title = toCoverTitle(uri);
        } else {
          thumbnailURI = uri;
          fallbackType = FallbackThumbnail.Type.GENERIC;
        }
      }

      // The archived flag comes from the thumbnail source, so a cover image's status decides
      // whether its file is deleted after sending.
      ThumbnailRequest result = new ThumbnailRequest(thumbnailURI.getId(),
          URIRule.isArchived(thumbnailURI), fetcher, fallbackType, backgroundColor, title);
      tr.commit();
      return result;
    } catch (StartTransactionException ex) {
      wr.sendError(ex);
      return null;
    } catch (DatabaseException | URIException ex) {
      tr.abort();
      wr.sendError(ex);
      return null;
    }
  }

  private @Nullable URI findURI(Database db, String uriParameter, long uriId)
      throws DatabaseException {
    // Positive ids are looked up directly. Otherwise the path is URL-encoded and matched under the
    // document scheme and port.
    if (uriId > 0L)
      return DatabaseQuery.getURIById(db, uriId);
    return DatabaseQuery.getURIBySchemePortPath(db, Settings.getDocumentScheme(),
        Settings.getDocumentPort(), RuleUtils.urlEncodeFilepath(uriParameter));
  }

  private @Nullable URI findURIByPublicationId(Database db, String publicationId)
      throws DatabaseException {
    // A cache hit skips the host and publication lookups.
    Long cachedUriId = PUBLICATION_URI_CACHE.getIfPresent(publicationId);
    if (cachedUriId != null)
      return DatabaseQuery.getURIById(db, cachedUriId.longValue());

    Host host = HostRule.resolveHost(db, GlobalSettings.getWebsiteAddress());
    if (host == null)
      return null;
    Publication publication = DatabaseQuery.getPublicationByPublicationIDHost(db, publicationId,
        host);
    if (publication == null)
      return null;

    long uriId = publication.getRootURIId();
    // The root URI id is cached before the URI itself has been confirmed to exist.
    PUBLICATION_URI_CACHE.put(publicationId, Long.valueOf(uriId));
    return DatabaseQuery.getURIById(db, uriId);
  }

  /**
   * A non-blank user title is returned as it is, untrimmed. Otherwise ".psml" is dropped and
   * dashes and underscores become spaces, so "my-first_page.psml" becomes "my first page".
   */
  private static String toCoverTitle(URI uri) {
    String userTitle = uri.getUserTitle();
    if (userTitle != null && !userTitle.trim().isEmpty())
      return userTitle;
    String display = uri.getDisplayTitle();
    if (display.endsWith(".psml"))
      display = display.substring(0, display.length() - ".psml".length());
    return display.replace('-', ' ').replace('_', ' ');
  }

  private @Nullable URIFetcher openFetcher(URI uri, HttpServletRequest req) throws URIException {
    // External URIs get no fetcher, which later selects the fallback image.
    if (URIs.isExternal(uri))
      return null;
    return new InternalURIFetcher(uri, req);
  }

  /**
   * Sends the 403 itself. If sending fails, the error is logged and the method still returns
   * false, so callers stop.
   */
  private boolean checkViewPermission(HttpServletRequest req, Database db, HttpServletResponse res,
      Permissions perm, URI uri) {
    if (PermissionManager.check(req, db, perm, new ViewURICheck(uri)))
      return true;
    try {
      res.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden");
    } catch (IOException ex) {
      LOGGER.error("Failed to send forbidden response for URI {}", Long.valueOf(uri.getId()), ex);
    }
    return false;
  }

  private @Nullable ThumbnailResult createThumbnail(WebRequest wr, HttpServletResponse res,
      ThumbnailRequest thumbnailRequest, boolean reload) {
    URIFetcher fetcher = thumbnailRequest.fetcher();
    try {
      // No fetcher, or no local file behind it, means there is nothing to scale, so the fallback
      // image is used.
      if (fetcher == null || fetcher.getFile() == null)
        return ThumbnailResult.fallback(thumbnailRequest.fallbackType(),
            thumbnailRequest.backgroundColor(), thumbnailRequest.title());
      return createThumbnail(res, fetcher, thumbnailRequest.uriId(), reload,
          thumbnailRequest.fallbackType(), thumbnailRequest.backgroundColor(),
          thumbnailRequest.title());
    } catch (IOException ex) {
      wr.sendError(ex);
      return null;
    } finally {
      // The fetcher is closed on every path, including fallbacks and IOException.
      closeFetcher(fetcher);
    }
  }

  /**
   * The order matters. A current cached thumbnail is served before the fetcher status is examined.
   * Then come media types without thumbnails, which get the fallback, then originals sent as they
   * are, and last new generation. The thumbnail file name depends on uriId, media type and size.
   */
  private @Nullable ThumbnailResult createThumbnail(HttpServletResponse res, URIFetcher fetcher,
      long uriId, boolean reload, FallbackThumbnail.Type fallbackType,
      @Nullable String backgroundColor, @Nullable String title) throws IOException {
    String mediatype = fetcher.getContentType();
    File original = fetcher.getFile();
    assert original != null;

    File maybeThumbnail = Thumbnails.toThumbnailFile(uriId, mediatype, this.size, false);
    if (maybeThumbnail == null) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to create thumbnail file");
      return null;
    }

    if (isCurrentThumbnail(maybeThumbnail, fetcher, reload))
      return existingThumbnailResult(res, maybeThumbnail, mediatype, fallbackType, backgroundColor,
          title);

    if (!checkFetcherStatus(res, fetcher))
      return null;

    if (!Thumbnails.hasThumbnail(mediatype))
      return ThumbnailResult.fallback(fallbackType, backgroundColor, title);

    if (useOriginal(mediatype, original))
      return ThumbnailResult.file(original, false, mediatype);

    return generateThumbnail(res, fetcher, original, maybeThumbnail, mediatype, uriId);
  }

  private boolean isCurrentThumbnail(File maybeThumbnail, URIFetcher fetcher, boolean reload) {
    // The cached file must be strictly newer than the source, and reload always forces
    // regeneration.
    return maybeThumbnail.exists() && maybeThumbnail.lastModified() > fetcher.getLastModified()
        && !reload;
  }

  private ThumbnailResult existingThumbnailResult(HttpServletResponse res, File maybeThumbnail,
      String mediatype, FallbackThumbnail.Type fallbackType, @Nullable String backgroundColor,
      @Nullable String title) {
    // A zero-length cached file is left by an earlier failed generation. The response gets status
    // 400 but still carries the fallback image as its body.
    if (maybeThumbnail.length() > 0L)
      return ThumbnailResult.file(maybeThumbnail, true, mediatype);
    res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    return ThumbnailResult.fallback(fallbackType, backgroundColor, title);
  }

  private boolean checkFetcherStatus(HttpServletResponse res, URIFetcher fetcher)
      throws IOException {
    if (fetcher.getStatus() == URIFetcherStatus.SUCCESS)
      return true;
    // RESPONSE_RETURNED means the fetcher has already written a response, so no error is sent;
    // other failures are logged; NOT_FOUND turns into a 404 and the rest into a 500.
    if (fetcher.getStatus() != URIFetcherStatus.RESPONSE_RETURNED) {
      LOGGER.warn("URIFetcher Status: {} Message: {}", fetcher.getStatus(),
          fetcher.getStatusMessage());
      if (fetcher.getStatus() == URIFetcherStatus.NOT_FOUND)
        res.sendError(HttpServletResponse.SC_NOT_FOUND, fetcher.getStatusMessage());
      else
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, fetcher.getStatusMessage());
    }
    // A non-success status ends the request, whether or not this method sent the error.
    return false;
  }

  private boolean useOriginal(String mediatype, File original) {
    return "image/svg+xml".equals(mediatype) || "image/webp".equals(mediatype)
        || ("image/gif".equals(mediatype) || original.getName().endsWith(".apng"))
            && this.threshold > 0
        || (mediatype.startsWith("image") && original.length() < this.threshold);
  }

  private @Nullable ThumbnailResult generateThumbnail(HttpServletResponse res,
      URIFetcher fetcher, File original, File maybeThumbnail, String mediatype, long uriId)
      throws IOException {
    Thumbnail producer = newThumbnailProducer(mediatype, original);
    try (InputStream ins = fetcher.getContent()) {
      createThumbnail(producer, ins, maybeThumbnail, uriId);
    }
    // Generation errors are swallowed, and File.length returns 0 for a missing file too, so an
    // empty or absent file marks failure. The empty file left on disk is later picked up by
    // existingThumbnailResult.
    if (maybeThumbnail.length() == 0L) {
      res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      return null;
    }
    // Older thumbnails for this URI are removed only after a new one has succeeded.
    Thumbnails.deleteOldThumbnails(uriId, mediatype);
    return ThumbnailResult.file(maybeThumbnail, true, mediatype);
  }

  private com.obvavik.base.util.Thumbnail newThumbnailProducer(String mediatype,
      File original) {
    com.obvavik.base.util.Thumbnail producer;
    if (mediatype.startsWith("image"))
      producer = new ImageThumbnail();
    else
      producer = new PDFThumbnail();
    producer.setHeight(this.size);
    producer.setWidth(this.size);
    if (producer instanceof PDFThumbnail) {
      PDFThumbnail pdf = (PDFThumbnail) producer;
      pdf.setFilename(original.getName());
    }
    return producer;
  }

  /**
   * Catches every Exception, so a failed generation shows only as an empty or missing target file.
   */
  private void createThumbnail(com.obvavik.base.util.Thumbnail producer, InputStream ins,
      File maybeThumbnail, long uriId) {
    try {
      producer.createThumbnail(ins, maybeThumbnail);
    } catch (Exception ex) {
      LOGGER.error("Failed to generate thumbnail for URI {}", Long.valueOf(uriId), ex);
    }
  }

  private void closeFetcher(@Nullable URIFetcher fetcher) {
    if (fetcher == null)
      return;
    try {
      fetcher.close();
    } catch (IOException ex) {
      LOGGER.error("Unable to close URI fetcher", ex);
    }
  }

  private void sendThumbnail(HttpServletRequest req, HttpServletResponse res,
      ThumbnailResult thumbnail) {
    // Generated fallback images are sent from memory. Otherwise a file must be present, as the
    // ThumbnailResult factories guarantee.
    if (thumbnail.generatedImage() != null) {
      sendGeneratedThumbnail(req, res, thumbnail.generatedImage());
      return;
    }

    File file = thumbnail.file();
    assert file != null;

    FileEntityInfo info = new FileEntityInfo(file, responseMime(thumbnail));
    res.setContentType(info.mediaType());
    res.setDateHeader("Last-Modified", info.lastModified());
    res.setDateHeader("Expires", expires());
    res.setHeader("Cache-Control", "max-age=3600, must-revalidate");
    res.setHeader("ETag", info.eTag());
    // Headers are set before the conditional check, so a not-modified reply carries them too. When
    // the check returns false, no body is written.
    if (!HttpRequests.checkIfHeaders(req, res, info))
      return;
    HttpRequests.setContentLength(res, file.length());
    writeImage(file, res);
  }

  private void sendGeneratedThumbnail(HttpServletRequest req, HttpServletResponse res,
      FallbackThumbnail.GeneratedImage image) {
    setCacheHeaders(res, image);
    if (!HttpRequests.checkIfHeaders(req, res, image))
      return;
    HttpRequests.setContentLength(res, image.bytes().length);
    writeImage(image.bytes(), res);
  }

  private void setCacheHeaders(HttpServletResponse res, com.obvavik.common.http.EntityInfo info) {
    res.setContentType(info.mediaType());
    res.setDateHeader("Last-Modified", info.lastModified());
    res.setDateHeader("Expires", expires());
    res.setHeader("Cache-Control", "max-age=3600, must-revalidate");
    res.setHeader("ETag", info.eTag());
  }

  /**
   * Generated thumbnails get their type from the file extension: ".png" gives image/png and
   * anything else image/jpeg. Originals and cached files that were not generated keep the
   * fetcher's media type.
   */
  private String responseMime(ThumbnailResult thumbnail) {
    if (!thumbnail.generated())
      return thumbnail.mediatype();
    File file = thumbnail.file();
    if (file == null || !file.getName().endsWith(".png"))
      return "image/jpeg";
    return "image/png";
  }

  /**
   * doGet declares no checked exceptions, so I/O failures are rethrown unchecked. The response
   * stream is closed afterwards.
   */
  private void writeImage(File thumbnail, HttpServletResponse response) {
    try (OutputStream out = response.getOutputStream()) {
      Files.copy(thumbnail.toPath(), out);
      out.flush();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void writeImage(byte[] thumbnail, HttpServletResponse response) {
    try (OutputStream out = response.getOutputStream()) {
      out.write(thumbnail);
      out.flush();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Returns 365 days from now in epoch milliseconds.
   */
  private long expires() {
    return Instant.now().plus(365, ChronoUnit.DAYS).toEpochMilli();
  }

  private static String canonicalServletPath(HttpServletRequest req) {
    // The legacy and current resize paths both map to /image/resize; every other servlet path maps
    // to /image/thumbnail.
    return switch (req.getServletPath()) {
      case "/servlet/image", "/image/resize" -> "/image/resize";
      default -> "/image/thumbnail";
    };
  }

  /**
   * Carries what was resolved inside the transaction out to thumbnail creation. uriId is the
   * thumbnail source's id, which can be a cover image, and a null fetcher selects the fallback.
   */
  private record ThumbnailRequest(
      long uriId,
      boolean archived,
      @Nullable URIFetcher fetcher,
      FallbackThumbnail.Type fallbackType,
      @Nullable String backgroundColor,
      @Nullable String title) {
  }

  /**
   * The factories set exactly one of file and generatedImage. generated is true for thumbnails
   * produced here, new or cached, and false for originals and fallbacks.
   */
  private record ThumbnailResult(
      @Nullable File file,
      FallbackThumbnail.@Nullable GeneratedImage generatedImage,
      boolean generated,
      String mediatype) {

    private static ThumbnailResult file(File file, boolean generated, String mediatype) {
      return new ThumbnailResult(file, null, generated, mediatype);
    }

    private static ThumbnailResult fallback(FallbackThumbnail.Type type,
        @Nullable String backgroundColor, @Nullable String title) {
      // The SVG media type recorded here is not what sendThumbnail uses; fallbacks take their type
      // from the generated image.
      return new ThumbnailResult(null, FallbackThumbnail.get(type, backgroundColor, title), false,
          "image/svg+xml;charset=UTF-8");
    }
  }
}
