/*
 * Fetches an http or https URL and turns the response into a URLMetadata result: a bare status
 * from checkStatus, or a status plus HTML metadata from the extract overloads. Both paths first
 * test the scheme, then call checkHost. checkHost rejects invalid host names, short-circuits
 * virtual and internal hosts found in the optional Database, and records the host's access time in
 * a shared Ehcache cache that delayHostRequest reads. A GET response goes through fetchMetadata,
 * which records the HTTP code, media type and length. For HTML, fetchMetadata streams the body
 * into a TagSoup SAX parser whose HtmlHandler fills the same map with title, language, meta and
 * link entries. Limits hit while parsing become warnings, and network, SSL, database and syntax
 * errors are caught and mapped to URLStatus values.
 */
package com.obvavik.url;

import com.obvavik.base.rule.HostRule;
import com.obvavik.common.net.URLs;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;
import com.obvavik.db.util.URIs;
import com.obvavik.url.URLMetadata.URLStatus;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility class to fetch the HTTP response code and HTML metadata from a URL.
 *
 */
public final class URLMetadataExtractor {

  /**
   * Logger
   */
  public final static Logger LOGGER = LoggerFactory.getLogger(URLMetadataExtractor.class);

  /**
   * Provides request timeout default value.
   */
  public final static int DEFAULT_TIMEOUT = 45000;

  /**
   * Shared by all callers; maps a lower-cased host name to the LocalDateTime of its last request,
   * written by checkHost and read by delayHostRequest.
   */
  private static Cache hostsCache;

  static {
    // Ehcache's getCache returns null when no cache named url-hosts is configured, and every later
    // put or get on hostsCache would then throw NullPointerException.
    CacheManager manager = CacheManager.getInstance();
    hostsCache = manager.getCache("url-hosts");
  }

  private URLMetadataExtractor() {
    // no instance
  }

  /**
   * Keys are lower-cased here and in delayHostRequest so "Example.COM" and "example.com" share one
   * entry; a later request replaces the earlier time.
   */
  private static void recordHostRequest(String host) {
    hostsCache.put(new Element(host.toLowerCase(), LocalDateTime.now()));
  }

  /**
   * Reports whether the host was requested within the last urlRequestDelay seconds. Example: with
   * a setting of 5 and an access 3 seconds ago, 3 <= 5 gives true. A host with no entry, a
   * recorded time in the future, or a non-numeric setting all give false.
   */
  public static boolean delayHostRequest(String host) {
    Element el = hostsCache.get(host.toLowerCase());
    if (el == null) return false;
    LocalDateTime accessed = (LocalDateTime)el.getObjectValue();
    try {
      long delay = Long.parseLong(GlobalSettings.get("urlRequestDelay"));
      LocalDateTime now = LocalDateTime.now();
      // Just in case the date/time is wrong
      if (now.isBefore(accessed)) return false;
      // SECONDS.between counts whole seconds only, so an access 5.9 seconds ago counts as 5 and
      // still asks for a delay when the setting is 5.
      return ChronoUnit.SECONDS.between(accessed, now) <= delay;
    } catch (NumberFormatException ex) {
      LOGGER.error("Global property urlRequestDelay must be a number");
      return false;
    }
  }

  /**
   * Retrieve the meta data for a given URL
   *
   * @param url The given URL
   * @return the metadata
   *
   * @deprecated Use {@link #extractNoHostCheck(String)}
   */
  @Deprecated
  public static URLMetadata extract(String url) {
    // Delegates exactly as extractNoHostCheck does.
    return extract(url, null);
  }

  /**
   * Retrieve the meta data for a given URL, without attempting to check if the host is valid.
   *
   * @param url The given URL
   * @return the metadata
   */
  public static URLMetadata extractNoHostCheck(String url) {
    // With a null Database, checkHost still validates the host name syntax; only the database
    // lookups for virtual and internal hosts are skipped.
    return extract(url, null);
  }

  /**
   * Retrieve the status or metadata for a given URL
   *
   * @param url         The given URL
   * @param statusOnly  whether to return status only
   *
   * @return the metadata or status
   */
  public static URLMetadata extract(String url, Database db, boolean statusOnly) {
    // Status-only mode may end after a HEAD request and never reads a body; full mode uses the
    // default timeout and parses HTML.
    return statusOnly ? URLMetadata.status(url, checkStatus(url, db)) : extract(url, db);
  }

  /**
   * Retrieve the status for a given URL
   *
   * @param url The given URL
   * @param db  Database where to find the hosts (may be null)
   *
   * @return the status
   */
  public static URLStatus checkStatus(String url, Database db) {

    if (!url.startsWith("http://") && !url.startsWith("https://"))
      return URLStatus.UNSUPPORTED_SCHEME;

    try {
      // URI.create throws IllegalArgumentException on bad syntax, and toURL throws it for a
      // non-absolute URI or MalformedURLException otherwise; both reach the MALFORMED branch.
      URL instance = URI.create(url).toURL();

      // A non-null status means the URL is not to be contacted, so it is returned without any
      // request.
      URLStatus status = checkHost(instance, db);
      if (status != null) return status;

      HttpURLConnection connection = (HttpURLConnection) instance.openConnection();
      setConnectionDefaults(connection, DEFAULT_TIMEOUT);
      // Issue HEAD request
      connection.setRequestMethod("HEAD");
      int httpCode = connection.getResponseCode();

      // Any non-200 answer to HEAD, such as 405 from a server that refuses HEAD, is retried as a
      // GET on a fresh connection, and only the GET's code is classified.
      if (httpCode != HttpURLConnection.HTTP_OK) {
        // Attempt GET
        connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        setConnectionDefaults(connection, DEFAULT_TIMEOUT);
        connection.setRequestMethod("GET");
        httpCode = connection.getResponseCode();
      }
      try {
        // Redirects are followed by the connection, so REDIRECT appears only for ones
        // HttpURLConnection does not follow itself, such as a switch between http and https.
        if (httpCode == HttpURLConnection.HTTP_OK)
          return URLStatus.OK;
        else if (httpCode == HttpURLConnection.HTTP_NOT_FOUND)
          return URLStatus.NOT_FOUND;
        else if (httpCode == HttpURLConnection.HTTP_FORBIDDEN || httpCode == HttpURLConnection.HTTP_UNAUTHORIZED)
          return URLStatus.REQUIRES_AUTHENTICATION;
        // 3xx : Redirects
        else if (httpCode >= 300 && httpCode < 400)
          return URLStatus.REDIRECT;

        // Every other code, 204 or 500 for example, is HAS_ERROR.
        return URLStatus.HAS_ERROR;
      } finally {
        // Runs after the return value is chosen and disconnects whichever connection produced the
        // final code.
        connection.disconnect();
      }
    } catch (MalformedURLException | IllegalArgumentException ex) {
      return URLStatus.MALFORMED;
    } catch (SSLException ex) {
      return URLStatus.HAS_ERROR;
    } catch (DatabaseException ex) {
      LOGGER.error(ex.getMessage(), ex);
      return URLStatus.HAS_ERROR;
    } catch (IOException ex) {
      // Remaining I/O failures, such as an unknown host, a refused connection or a timeout, count
      // as UNREACHABLE.
      return URLStatus.UNREACHABLE;
    } catch (Exception ex) {
      return URLStatus.HAS_ERROR;
    }
  }

  /**
   * Retrieve the meta data for a given URL
   *
   * @param url The given URL
   * @param db  Database for host checks (can be null)
   * @return the metadata
   */
  public static URLMetadata extract(String url, Database db) {
    return extract(url, db, DEFAULT_TIMEOUT);
  }

  /**
   * Retrieve the meta data for a given URL
   *
   * @param url     The given URL
   * @param db      Database for host checks (can be null)
   * @param timeout The connect and read timeout in milliseconds
   * @return the metadata
   */
  public static URLMetadata extract(String url, Database db, int timeout) {

    if (!url.startsWith("http://") && !url.startsWith("https://"))
      return URLMetadata.unsupportedScheme(url);

    try {
      URL instance = URI.create(url).toURL();

      URLStatus status = checkHost(instance, db);
      if (status != null) return URLMetadata.status(url, status);

      // Unlike checkStatus, a single GET is issued and its body may be read, with the caller's
      // timeout in milliseconds for both connecting and reading.
      HttpURLConnection connection = (HttpURLConnection) instance.openConnection();
      setConnectionDefaults(connection, timeout);
      connection.setRequestMethod("GET");

      return fetchMetadata(connection);
    } catch (MalformedURLException | IllegalArgumentException ex) {
      return URLMetadata.malformed(url);
    } catch (UnknownHostException | SocketTimeoutException | SocketException ex) {
      // These IOException subclasses are listed ahead of SSLException and IOException to get the
      // dedicated unreachable result; other IOExceptions keep their message in an UNREACHABLE
      // status.
      return URLMetadata.unreachable(url);
    } catch (SSLException ex) {
      return URLMetadata.status(url, URLMetadata.URLStatus.HAS_ERROR, ex.getMessage());
    } catch (DatabaseException ex) {
      LOGGER.error(ex.getMessage(), ex);
      return URLMetadata.status(url, URLMetadata.URLStatus.HAS_ERROR, ex.getMessage());
    } catch (IOException ex) {
      return URLMetadata.status(url, URLMetadata.URLStatus.UNREACHABLE, ex.getMessage());
    } catch (Exception ex) {
      return URLMetadata.status(url, URLMetadata.URLStatus.HAS_ERROR, ex.getMessage());
    }
  }

  /**
   * Returns null when the URL may be fetched, otherwise the status to report instead. With a
   * database, a resolved Host that is virtual gives VIRTUAL, and a non-external Host whose path
   * starts with the site prefix gives PS_SOURCE or INTERNAL, all without any request.
   */
  private static URLStatus checkHost(URL url, Database db) throws QueryFailedException {
    // Is it a valid host name, if not no point contacting with it
    if (!Rules.isValidHost(url.getHost()))
      return URLStatus.INVALID_HOST;

    Host host = null;
    String hostname = url.getHost();
    if (db != null) {
      host = HostRule.resolveHost(db, hostname);
      if (host != null) {
        if (host.isVirtual()) {
          // No point in checking a virtual URL.
          return URLStatus.VIRTUAL;
        }

        // No point in checking the existing of an internal host.
        // FIXME should not assume site prefix
        if (!host.isExternal() && url.getPath().startsWith(GlobalSettings.getSitePrefix())) {
          if (URIs.matchesPSSourcePath(url.getPath()))
            return URLStatus.PS_SOURCE;

          return URLStatus.INTERNAL;
        }
      }
    }

    // Only URLs that will actually be requested are recorded, under the resolved Host's name when
    // the database returned one, otherwise under the URL's own host name.
    recordHostRequest(host != null? host.getName() : hostname);

    return null;
  }

  /**
   * Called on each connection before its request method is set and before it connects.
   */
  private static void setConnectionDefaults(HttpURLConnection connection, int timeout) {
    connection.setInstanceFollowRedirects(true);
    // setDefaultUseCaches changes the default for URLConnections created afterwards, not this
    // connection's own useCaches flag.
    connection.setDefaultUseCaches(false);
    connection.setConnectTimeout(timeout);
    connection.setReadTimeout(timeout);
    // The Accept header and the desktop browser User-Agent make the request resemble one from a
    // browser.
    connection.addRequestProperty("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");

    connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36");
    // The Referer is the root of this server's own site, built from its scheme, the webSiteAddress
    // setting and its port.
    connection.addRequestProperty("Referer", URLs.asString(Settings.getServerScheme(), GlobalSettings.get("webSiteAddress"), Settings.getServerPort(), "/"));
  }

  /**
   * Builds the result from a GET response: http-code is always stored, media-type and size only
   * when the headers give them, and HTML bodies of 200 responses are parsed into the map. Non-200
   * codes map like checkStatus, except a 3xx keeps the Location header.
   */
  private static URLMetadata fetchMetadata(HttpURLConnection connection) throws IOException {
    Map<String, String> metadata = new HashMap<String, String>();
    String url = connection.getURL().toString();
    // getResponseCode sends the request if it has not been sent yet; the header reads after it use
    // the same response.
    int httpCode = connection.getResponseCode();
    String contentType = connection.getContentType();
    LOGGER.debug("Fetching metadata for {} - {}", url, httpCode);

    metadata.put("http-code", Integer.toString(httpCode));

    // For "text/html; charset=ISO-8859-1" this gives media type "text/html" and charset
    // "ISO-8859-1"; without a charset parameter the charset is "utf-8".
    String mediaType = toMediaType(contentType);
    String charset = toCharset(contentType);
    if (mediaType != null) {
      metadata.put("media-type", mediaType);
    }

    // Retrieve content length
    int size = connection.getContentLength();
    // getContentLength returns -1 when the length is unknown or too large for an int, so size and
    // content-length, which always hold the same value, are then left out.
    if (size >= 0) {
      metadata.put("size", String.valueOf(size));
      metadata.put("content-length", String.valueOf(size));
    }

    // Parse warnings are joined with commas into one warning result; an empty list gives a plain
    // URLMetadata.
    List<String> warnings = Collections.emptyList();

    if (httpCode == HttpURLConnection.HTTP_OK) {
      // Retrieve metadata for HTML
      if (isHtml(contentType)) {
        // charset is non-null here because isHtml already rejected a null content type. An unknown
        // charset name, a read error or a parse error becomes the only warning, and entries added
        // before the failure stay in the map.
        try (Reader in = new InputStreamReader(connection.getInputStream(), charset)) {
          warnings = parseHtmlContent(in, metadata, url);
        } catch (Exception ex) {
          warnings = Collections.singletonList(ex.getMessage());
        }
      }
      connection.disconnect();
      return !warnings.isEmpty() ? URLMetadata.warning(url, metadata, String.join(",", warnings)) : new URLMetadata(url, metadata);
    } else if (httpCode == HttpURLConnection.HTTP_NOT_FOUND) {
      return URLMetadata.notFound(url);
    } else if (httpCode == HttpURLConnection.HTTP_FORBIDDEN || httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
      return URLMetadata.requiresAuthentication(url);
    } else if (httpCode >= 300 && httpCode < 400) {
      String location = connection.getHeaderField("Location");
      return URLMetadata.redirect(url, location);
    }

    // Other errors
    return URLMetadata.status(url, URLMetadata.URLStatus.HAS_ERROR, "HTTP code: " + httpCode);
  }

  /**
   * The prefix match is case-sensitive and ignores parameters, so "text/html;charset=utf-8" counts
   * as HTML but "Text/HTML" does not.
   */
  private static boolean isHtml( String contentType) {
    if (contentType == null) return false;
    return contentType.startsWith("text/html") || contentType.startsWith("application/xhtml+xml");
  }

  /**
   * TagSoup turns possibly malformed HTML into SAX events, and ignoreBogonsFeature drops elements
   * unknown to HTMLSchema. The handler writes straight into the caller's map, and only its warning
   * list is returned.
   */
  private static List<String> parseHtmlContent(Reader reader, Map<String, String> metadata, String url) throws SAXException, IOException {

    Parser parser = new Parser();
    HTMLSchema schema = new HTMLSchema();
    HtmlHandler handler = new HtmlHandler(url, metadata);

    parser.setProperty(Parser.schemaProperty, schema);
    parser.setFeature(Parser.ignoreBogonsFeature, true);
    parser.setContentHandler(handler);

    parser.parse(new InputSource(reader));
    return handler._warnings;
  }

  /**
   * A Parser to handle HTML
   *
   */
  private static class HtmlHandler extends DefaultHandler {

    /**
     * The page URL, used by fixHref to make link hrefs absolute.
     */
    private final String _url;
    private final Map<String, String> _metadata;
    /**
     * Non-null only between the start and end of the captured title element, while characters
     * collects its text.
     */
    private StringBuilder title = null;
    private final List<String> _warnings = new ArrayList<String>();

    /**
     * One limit used for the lang length (exclusive), title and value length, key length, and the
     * entry count after which putOrMerge stops adding.
     */
    private final static int MAX_LENGTH = 1024;

    HtmlHandler(String url, Map<String, String> metadata) {
      _url = url;
      _metadata = metadata;
    }

    @Override
    public void startElement (String uri, String localName, String qName, org.xml.sax.Attributes atts) throws SAXException {
      // Values like "en-GB" or "en, fr" pass; "en_GB" fails the character class and only adds a
      // warning.
      if ("html".equalsIgnoreCase(localName)) {
        if (atts.getValue("lang") != null) {
          String lang = atts.getValue("lang");
          if (lang.matches("^([a-zA-Z0-9\\s,-])*$") && lang.length() < MAX_LENGTH) {
            _metadata.put("content-language", atts.getValue("lang"));
          } else {
            _warnings.add("Ignored invalid lang value");
          }
        }
      } else if ("title".equalsIgnoreCase(localName) && _metadata.get("title") == null) {
        // Only the first title element is captured, because later ones find title already in the
        // map.
        title = new StringBuilder();
      } else if ("meta".equalsIgnoreCase(localName)) {
        String value = atts.getValue("content");
        if (value != null && value.length() > 0) {
          // A meta with both name and property stores the same trimmed content under each
          // lower-cased key; empty or missing content skips both.
          String name = atts.getValue("name");
          if (acceptMeta(name)) {
            // Merge with existing metadata
            putOrMerge(name.toLowerCase(), value.trim());
          }
          String property = atts.getValue("property");
          if (acceptMeta(property)) {
            // Merge with existing metadata
            putOrMerge(property.toLowerCase(), value.trim());
          }
        }

      } else if ("link".equalsIgnoreCase(localName)) {
        String rel = atts.getValue("rel");
        String href = atts.getValue("href");
        String sizes = atts.getValue("sizes");
        // Example: rel="icon" sizes="32x32 16x16" stores icon-32x32 and icon-16x16, and plain icon
        // only if no earlier link set it. A link without sizes always overwrites the plain key.
        if (acceptLink(rel) && href != null && href.length() > 0) {
          try {
            href = fixHref(href, this._url);
            if (sizes != null && sizes.length() > 0) {
              // Each size is attached as <rel>-<size>
              for (String size : sizes.toLowerCase().split("\\s+")) {
                _metadata.put(rel.toLowerCase() + "-" + size, href);
              }
              if (!_metadata.containsKey(rel.toLowerCase())) {
                _metadata.put(rel.toLowerCase(), href);
              }
            } else {
              _metadata.put(rel.toLowerCase(), href);
            }
          } catch (IllegalArgumentException ex) {
            // Just report the error
            _warnings.add("Ignoring invalid href '"+href+"' in link metadata.");
          }
        }
      }
    }

    @Override
    public void endElement (String uri, String localName, String qName) throws SAXException {
      // Whitespace runs collapse to one space, so "  My\n  Page " becomes "My Page"; longer than
      // 1024 characters, it is cut with a warning.
      if ("title".equalsIgnoreCase(localName) && title != null) {
        String actualTitle = title.toString().trim().replaceAll("\\s+", " ");
        if (actualTitle.length() > MAX_LENGTH) {
          _warnings.add("The title was truncated");
          _metadata.put("title", actualTitle.substring(0, MAX_LENGTH));
        } else {
          _metadata.put("title", actualTitle);
        }
        title = null;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      // SAX may split one text node across several calls, so the text is appended rather than
      // assigned.
      if (title != null) {
        title.append(ch, start, length);
      }
    }

    /**
     * The entry-count check applies only to meta entries added here: once the map holds more than
     * 1024 entries, new ones are dropped. Overlong keys are dropped and overlong values cut to
     * 1024. A repeated key joins old and new values with a comma; a 600-character value plus a
     * 500-character one gives 1101 > 1024, so the joined text is cut to 1024 and the warning is
     * added once.
     */
    private void putOrMerge(String key, String value) {
      // Check max size
      if (_metadata.size() > MAX_LENGTH) {
        _warnings.add("Ignored additional metadata, reached max allowed keys");
      } else {
        // Check key
        if (key.length() > MAX_LENGTH) {
          _warnings.add("Ignored metadata key (too long)");
        } else {
          // Check value
          String val = value;
          if (value.length() > MAX_LENGTH) {
            val = value.substring(0, MAX_LENGTH);
            _warnings.add("Value for '" + key + "' was truncated.");
          }
          _metadata.merge(key, val, (a, b) -> {
            if (a.length() + b.length() + 1 > MAX_LENGTH) {
              String warning = "Value for '" + key + "' was truncated.";
              if (!_warnings.contains(warning))
                _warnings.add(warning);
              return (a + "," + b).substring(0, MAX_LENGTH);
            } else {
              return a + "," + b;
            }
          });
        }
      }
    }
  } // End of HtmlHandler class

  /**
   * Rejects verification tokens and the viewport, referrer and robots names, ignoring case; the
   * csrf- and msapplication- prefix checks are case-sensitive, so "MSApplication-TileColor" is
   * accepted.
   */
  private static boolean acceptMeta(String name) {
	 if (name == null) {
	   return false;
	 } else if ("google-site-verification".equalsIgnoreCase(name)) {
	    return false;
	  } else if ("baidu-site-verification".equalsIgnoreCase(name)) {
	    return false;
	  } else if ("msvalidate.01".equalsIgnoreCase(name)) {
	    return false;
	  } else if ("p:domain_verify".equalsIgnoreCase(name)) {
	    return false;
	  } else if ("viewport".equalsIgnoreCase(name)) {
	    return false;
	  } else if ("referrer".equalsIgnoreCase(name)) {
	    return false;
	  } else if ("robots".equalsIgnoreCase(name)) {
	    return false;
	  } else {
	    if (name.startsWith("csrf-")) {
	      return false;
	    }
	    if (name.startsWith("msapplication-")) {
	      return false;
	    }
	  }
	  return true;
	}

  /**
   * The whole rel value must equal one of these, ignoring case; a multi-token value such as
   * "alternate icon" matches none.
   */
  private static boolean acceptLink(String rel) {
    return "apple-touch-icon".equalsIgnoreCase(rel)
        ||"icon".equalsIgnoreCase(rel)
        ||"shortcut icon".equalsIgnoreCase(rel)
        ||"fluid-icon".equalsIgnoreCase(rel)
        ||"shortlink".equalsIgnoreCase(rel)
        ||"canonical".equalsIgnoreCase(rel)
        ||"license".equalsIgnoreCase(rel)
        ;
  }

  /**
   * Make the href absolute: add the scheme to protocol-relative links and resolve relative ones against the URL.
   *
   * Notes: This is one case where URI can throw IllegalArgumentException
   *
   * @param href The href of the link
   * @param url  The URL of the page
   * @return the absolute href
   */
  private static String fixHref(String href, String url) {
    if (href.startsWith("http://") || href.startsWith("https://")) {
      return href;
    } else if (href.startsWith("//")) {
      String scheme = url.substring(0, url.indexOf(':')+1);
      return scheme + href;
    } else {
      return URI.create(url).resolve(href).toString();
    }
  }


  /**
   * Returns the text before the first ';', untrimmed, or the whole value, or null, unchanged.
   */
  private static String toMediaType(String contentType) {
    // TODO Extract type from meta if present
    // <meta http-equiv="content-type" content="text/html; charset=UTF-8"/>
    if (contentType != null && contentType.indexOf(';') != -1)
      return contentType.substring(0, contentType.indexOf(';'));
    return contentType;
  }

  private static String toCharset(String contentType) {
    if (contentType == null) return null;
    // TODO Extract charset from meta if present
    Matcher matcher = Pattern.compile("charset=(([^()<>@,;:\"/\\[\\]?.=\\s]+)|(\"[^()<>@,;:\"/\\[\\]?.=\\s]+\"))", Pattern.CASE_INSENSITIVE).matcher(contentType);
    if (matcher.find())
      return matcher.group(1).replaceAll("\"", "");
    // A non-null content type without a charset parameter falls back to utf-8, which fetchMetadata
    // then uses to decode HTML.
    return "utf-8"; // Defaults
  }

}
