package com.obvavik.organization;

import com.obvavik.base.generator.Output;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.UIConfig;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.ResourceCompressor;
import com.obvavik.common.properties.GlobalSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet to display favicon, based on the UI theme set for the organization.
 *
 * Draws from the list of pre-existing coloured favicons that come bundled with the webapp,
 * by default. If there is an overriding favicon set by the organization's UI configuration,
 * the SVG is loaded and styled programmatically to match the desired colour scheme.
 */
@Output(types=OutputType.IMAGE)
@PublicAPI(PublicAPI.Support.UNSUPPORTED)
public final class OrganizationFaviconServlet extends HttpServlet {

  private static final Logger LOGGER = LoggerFactory.getLogger(OrganizationFaviconServlet.class);

  /**
   * Cached version of the custom styled favicon.
   */
  private Favicon cache = null;

  /**
   * Cache control header, 7 days.
   */
  private static final String CACHE_CONTROL = "public max-age=604800";

  /**
   * Get the static file.
   *
   * @param req  the HTTP Servlet request.
   * @param res  the HTTP Servlet response.
   *
   * @throws ServletException If the request could not be handled
   * @throws IOException      If an I/O error occurs while the servlet is handling the HTTP request
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Allow reload if there's a forced reload
    boolean reload = "no-cache".equals(req.getHeader("Cache-Control"));

    // The default redirect target is the same blue bundled icon served when the theme is ANY, so
    // failures look like an unconfigured organization.
    Favicon favicon;
    try {
      favicon = getFavicon(req.getServletContext(), reload);
    } catch (Exception ex) {
      // Log an error and just return the default styled icon
      LOGGER.error("Unable to load favicon!", ex);
      res.sendRedirect("/weborganic/ui/favicons/blue/favicon.svg");
      return;
    }

    // Check caching (HTTP dates only have second precision)
    long since = req.getDateHeader("If-Modified-Since");
    // HTTP dates carry whole seconds, so the millisecond timestamp is truncated before comparing;
    // for example 1700000000123 becomes 1700000000000. A missing header gives -1 and never
    // matches.
    if (since > 0 && since == favicon.getLastModified() / 1000 * 1000) {
        res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        res.setDateHeader("Last-Modified", favicon.lastModified);
        res.setHeader("Cache-Control", CACHE_CONTROL);
        return;

    }

    // The response is only built when the client copy is missing or stale; the 304 branch above
    // writes no body.
    byte[] bytes = favicon.getBytes();

    res.setCharacterEncoding("utf-8");
    res.setContentType("image/svg+xml");
    res.setHeader("Vary", "Accept-Encoding");
    res.setDateHeader("Last-Modified", favicon.lastModified);
    res.setHeader("Cache-Control", CACHE_CONTROL);
    // Compression happens after the headers are set but before anything is written, so
    // Content-Encoding can still be added; Vary above keeps shared caches from mixing gzip and
    // plain copies.
    if (HttpRequests.acceptsGZipCompression(req)) {
      bytes = ResourceCompressor.compress(favicon.getBytes());
      res.setHeader("Content-Encoding", "gzip");
    }
    OutputStream out = res.getOutputStream();
    out.write(bytes);
    // The length must be that of the bytes actually sent, compressed or not.
    res.setContentLength(bytes.length);
    res.flushBuffer();
  }

  /**
   * Returns the latest favicon, either from cache or the updated bytes from the file.
   *
   * See {@link #loadFavicon(ServletContext)}
   *
   * @return The latest favicon
   */
  private Favicon getFavicon(ServletContext context, boolean reload) throws IOException {
    // The field is read once into a local, so a concurrent request replacing the cache cannot
    // change which icon this call sees.
    Favicon favicon = this.cache;
    // Without a forced reload the first loaded icon is served for the life of the servlet; later
    // configuration changes need a no-cache request.
    if (favicon == null || reload) {
      Favicon latest = loadFavicon(context);
      // An unchanged icon keeps the old instance and its timestamp, so If-Modified-Since checks
      // keep returning 304 after a reload that found nothing new.
      if (favicon == null || !favicon.equals(latest)) {
        LOGGER.info("Updating favicon cache");
        this.cache = latest;
        return latest;
      }
    }
    return favicon;
  }

  /**
   * To select a favicon, first check if custom icons have been enabled in the default
   * global template. If so, check if the organization has defined a favicon SVG in its
   * configured template and then style it according to the defined colour scheme.
   *
   * If no favicon is found, then simply display the default styled favicon from the
   * bundled library.
   *
   * @return The latest favicon
   */
  private static Favicon loadFavicon(ServletContext context) throws IOException {
    // Default theme (any colour) and icon
    String globalTemplate = GlobalSettings.getGlobalTemplate("");
    byte[] bytes = null;
    UIConfig.Theme theme = UIConfig.Theme.ANY;

    // An empty global template disables custom icons entirely and the theme stays ANY, which
    // selects the blue default.
    if (!globalTemplate.isEmpty()) {
      OrganizationManager orgManager = OrganizationManager.instance();
      // When the organization manager has errors, the bundled blue default is used rather than a
      // partial configuration.
      if (!orgManager.hasError()) {
        UIConfig config = orgManager.getUIConfig();
        theme = config.getTheme();
        bytes = getCustomFavicon(context, globalTemplate, config);
      }
    }

    // A null here means no custom icon was configured, the file was missing, or styling failed;
    // all fall back to the theme's bundled icon.
    if (bytes == null) {
      bytes = getDefaultFavicon(context, theme);
    }

    return new Favicon(bytes);
  }

  /**
   * Fetches the preset default favicon from the bundled resources.
   */
  private static byte[] getDefaultFavicon(ServletContext context, UIConfig.Theme theme) throws IOException {
    // Theme names map directly to folder names under the bundled favicons, for example RED to
    // "red"; ANY has no folder of its own.
    String themeColor = theme == UIConfig.Theme.ANY ? "blue" : theme.name().toLowerCase();
    String path = "/weborganic/ui/favicons/" + themeColor + "/favicon.svg";
    LOGGER.info("Loading default favicon from {}", path);

    // getRealPath returns null when the webapp is not expanded on disk; the resulting failure
    // propagates to doGet, which redirects.
    File iconFile = new File(context.getRealPath(path));
    return Files.readAllBytes(iconFile.toPath());
  }

  /**
   * Loading and styling a custom icon.
   */
  private static byte[] getCustomFavicon(ServletContext context, String globalTemplate, UIConfig config) {
    String iconFilename = config.getIcon();
    // Pick up the organization's own favicon
    if (iconFilename != null && !iconFilename.isEmpty()) {
      // The icon name comes from the organization configuration and is joined to the path as
      // given.
      String path = "/WEB-INF/config/template/" + globalTemplate + "/organization/style/" + iconFilename;
      LOGGER.info("Loading custom favicon from {}", path);
      File iconFile = new File(context.getRealPath(path));
      // A missing file is not an error here; returning null lets the caller use the default.
      if (iconFile.exists()) {
        return processFavicon(iconFile, config.getTheme());
      }
    }

    return null;
  }

  /**
   * Transforms the selected favicon using an XSLT stylesheet.
   *
   * @param iconFile  the raw favicon SVG
   * @param theme     the organization theme colour
   *
   * @return The newly styled favicon, or null if there's an error
   */
  private static byte[] processFavicon(File iconFile, UIConfig.Theme theme) {
    try {
      String background = getBackground(theme);
      Transformer transformer = getFaviconTransformer();
      transformer.setParameter("background-color", background);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      // The SVG is passed through the stylesheet with the theme colour as the "background-color"
      // parameter.
      transformer.transform(new StreamSource(iconFile), new StreamResult(buffer));
      return buffer.toByteArray();
    } catch (TransformerException ex) {
      LOGGER.error("Unable to generate custom favicon due to {}", ex.getMessage());
    }
    return null;
  }

  /**
   * Picks the appropriate background colour for the favicon based on the theme.
   *
   * @param theme  The organization's configured theme
   *
   * @return The background colour (HSL representation)
   */
  private static String getBackground(UIConfig.Theme theme) {
    switch (theme) {
      case RED: return "hsl(10, 100%, 35.9%)";
      case GREEN: return "hsl(152, 73.9%, 31.6%)";
      case STEEL: return "hsl(211, 28%, 37.1%)";
      case PURPLE: return "hsl(273, 45%, 40%)";
      case TEAL: return "hsl(180, 50%, 32%)";
      case YELLOW: return "hsl(45, 85%, 35%)";
      case CONTRAST: return "hsl(211, 25%, 16.7%)";
      // ANY and any theme not listed use this blue, matching the blue default icon folder.
      default: return "hsl(205, 98.9%, 37.1%)";
    }
  }

  /**
   * Retrieves the templates stylesheet from the servlet classpath and wraps it
   * in a Transformer for safe use (otherwise returns an untouched Transformer).
   *
   * @return  the transformer used to style the favicon.
   */
  private static Transformer getFaviconTransformer() throws TransformerException {
    String filepath = "/com/obvavik/organization/favicon.xsl";
    TransformerFactory factory = XMLHelpers.safeTransformerFactory();
    // Try loading the transformer for the styling
    try (InputStream is = OrganizationFaviconServlet.class.getResourceAsStream(filepath)) {
      // If the stylesheet resource is absent the stream is null and creating templates throws
      // TransformerException, which processFavicon handles.
      return factory.newTemplates(new StreamSource(is)).newTransformer();
    } catch (IOException ex) {
      // The identity transformer copies the SVG unchanged, so an unreadable stylesheet still
      // yields the raw custom icon.
      return factory.newTransformer();
    }
  }

  /**
   * Immutable entity to store the bytes and last modified date for caching.
   */
  private static final class Favicon {
    private final byte[] bytes;
    private final long lastModified;

    /**
     * The timestamp is the load time, not the file's modification time, so it only moves when the
     * cache is replaced.
     */
    Favicon(byte[] favicon) {
      this.bytes = favicon;
      this.lastModified = System.currentTimeMillis();
    }

    public byte[] getBytes() {
      return bytes;
    }

    public long getLastModified() {
      return lastModified;
    }

    /**
     * Equality is by content only, so reloading identical bytes keeps the existing entry and
     * timestamp.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Favicon favicon = (Favicon) o;
      return Arrays.equals(getBytes(), favicon.getBytes());
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(getBytes());
    }
  }

  // Leaving the PUT/POST/DELETE interface blank, inherits the 405 Method not
  // allowed response from the HttpServlet abstract class.

}
