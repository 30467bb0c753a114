/*
 * Holds what was learned about one URL: the raw name/value map, a status, the time the object was
 * built and an optional error text. The public constructor and warning take a caller's map; the
 * other factories use an empty or single-entry map, so their getters fall back to defaults. Each
 * getter tries a fixed list of keys in priority order and returns the first one present. The
 * output is a url-source-metadata object with the derived fields followed by every raw entry. The
 * url-type field is written only if guessUrlType has found a config before print is called.
 */
package com.obvavik.url;

import com.obvavik.base.FoundationException;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.url.URLConfig;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A bean to store metadata about a URL
 *
 * <p>Contains metadata extracted from the URL such as title, description, content-type and size.
 * It also contains the status (error or not) with error details provided if necessary.
 *
 */
public final class URLMetadata implements Serializable {

  /**
   * Formatter for dates.
   */
  private static final DateTimeFormatter ISO8601_DATETIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss[xxx]");

  /**
   * Java Serialization.
   */
  private static final long serialVersionUID = 20191002L;

  /**
   * The URL.
   */
  private final String _url;

  /**
   * Values for the relevant HTTP METADATA fields.
   */
  private final Map<String, String> _metadata;

  /**
   * Status of the URL.
   */
  private final URLStatus _status;

  /**
   * Date when the metadata was retrieved.
   */
  private final OffsetDateTime _retrieved;

  /**
   * Error message (nullable).
   */
  private final String _error;

  /**
   * Possible statuses for the URL.
   */
  public enum URLStatus {
    /**
     * INVALID_HOST has no dedicated factory and can only be built through status(...); print
     * writes the lower-cased constant name, for example requires_authentication.
     */
    HAS_ERROR, INTERNAL, INVALID_HOST, MALFORMED, NOT_FOUND, OK, PS_SOURCE,
    REDIRECT, REQUIRES_AUTHENTICATION, UNREACHABLE, UNSUPPORTED_SCHEME, VIRTUAL, WARNING
  }

  /**
   * URL Type for this URLMetadata
   */
  private String urlType = null;

  /**
   * Keeps the given map itself rather than a copy, so later changes by the caller show through
   * getData and every getter; the retrieved time is the moment of construction.
   */
  private URLMetadata(String url, Map<String, String> metadata, URLStatus status, @Nullable String error) {
    this._url = url;
    this._metadata = metadata;
    this._status = status;
    this._retrieved = OffsetDateTime.now();
    this._error = error;
  }

  public URLMetadata(String url, Map<String, String> metadata) {
    this(url, metadata, URLStatus.OK, null);
  }

  /**
   * A null error becomes "Unknown", so objects from this factory always print an error field,
   * while the two-argument overload leaves it null and prints none.
   */
  public static URLMetadata status(String url, URLStatus status, String error) {
    return new URLMetadata(url, Collections.emptyMap(), status, error == null ? "Unknown" : error);
  }

  public static URLMetadata status(String url, URLStatus status) {
    return new URLMetadata(url, Collections.emptyMap(), status, null);
  }

  public static URLMetadata internal(String url) {
    return new URLMetadata(url, Collections.emptyMap(), URLStatus.INTERNAL, null);
  }

  public static URLMetadata psSource(String url) {
    return new URLMetadata(url, Collections.emptyMap(), URLStatus.PS_SOURCE, null);
  }

  public static URLMetadata virtual(String url) {
    return new URLMetadata(url, Collections.emptyMap(), URLStatus.VIRTUAL, null);
  }

  public static URLMetadata unsupportedScheme(String url) {
    return new URLMetadata(url, Collections.emptyMap(), URLStatus.UNSUPPORTED_SCHEME, null);
  }

  public static URLMetadata malformed(String url) {
    return new URLMetadata(url, Collections.emptyMap(), URLStatus.MALFORMED, null);
  }

  public static URLMetadata notFound(String url) {
    return new URLMetadata(url, Collections.emptyMap(), URLStatus.NOT_FOUND, null);
  }

  public static URLMetadata hasError(String url) {
    return new URLMetadata(url, Collections.emptyMap(), URLStatus.HAS_ERROR, null);
  }

  public static URLMetadata requiresAuthentication(String url) {
    return new URLMetadata(url, Collections.emptyMap(), URLStatus.REQUIRES_AUTHENTICATION, null);
  }

  public static URLMetadata unreachable(String url) {
    return new URLMetadata(url, Collections.emptyMap(), URLStatus.UNREACHABLE, null);
  }

  public static URLMetadata redirect(String url, String target) {
    // The target is stored under the key location; a null target gives an empty map.
    Map<String, String> metadata = target != null ? Collections.singletonMap("location", target) : Collections.emptyMap();
    return new URLMetadata(url, metadata, URLStatus.REDIRECT, null);
  }

  public static URLMetadata warning(String url, Map<String, String> metadata, String error) {
    return new URLMetadata(url, metadata, URLStatus.WARNING, error);
  }

  public boolean isMalformed() {
    return this._status == URLStatus.MALFORMED;
  }

  /**
   * True only for UNREACHABLE, not for NOT_FOUND or INVALID_HOST.
   */
  public boolean isUnresolved() {
    return this._status == URLStatus.UNREACHABLE;
  }

  public boolean hasUnsupportedScheme() {
    return this._status == URLStatus.UNSUPPORTED_SCHEME;
  }

  public OffsetDateTime getRetrieved() {
    return this._retrieved;
  }

  /**
   * Falls back to the host of the stored URL string; a string that fails URI syntax gives "",
   * while one that parses but has no host, such as a relative path, gives null.
   */
  public String getSiteName() {
    String siteName = this._metadata.get("og:site_name");
    if (siteName == null) {
      // gets the host from the URI
      try {
        siteName = URI.create(this._url).getHost();
      } catch (IllegalArgumentException ex) {
        return "";
      }
    }
    return siteName;
  }

  /**
   * Returns "" rather than null when no key is present, so URLCreator, which only fills in a null
   * title, ends up with an empty title that its later isEmpty check skips.
   */
  public String getTitle() {
    String title = this._metadata.get("twitter:title");
    if (title == null) title = this._metadata.get("og:title");
    if (title == null) title = this._metadata.get("dc.title");
    if (title == null) title = this._metadata.get("title");
    return Objects.toString(title, "");
  }

  public String getDescription() {
    String description = this._metadata.get("twitter:description");
    if (description == null) description = this._metadata.get("og:description");
    if (description == null) description = this._metadata.get("dc.description");
    if (description == null) description = this._metadata.get("dc.description.abstract");
    if (description == null) description = this._metadata.get("description");
    return Objects.toString(description, "");
  }

  public String getCanonical() {
    String canonical = this._metadata.get("canonical");
    if (canonical == null) canonical = this._metadata.get("twitter:url");
    if (canonical == null) canonical = this._metadata.get("og:url");
    return Objects.toString(canonical, "");
  }

  /**
   * Unlike the other getters this returns null when the key is absent, which leaves URLCreator's
   * null media type unset.
   */
  public String getMediatype() {
    return this._metadata.get("media-type");
  }

  /**
   * The -1 result matches the "not set" size in URLCreator, so a missing or unparseable size keeps
   * that field unset.
   */
  public int getSize() {
    String size = this._metadata.get("size");
    // Only plain digit strings are parsed, so signs, units or blanks give -1; a value beyond the
    // int range also gives -1.
    if (size == null || !size.matches("^\\d+$")) return -1;
    try {
      return Integer.parseInt(size);
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

  public URLStatus getStatus() {
    return this._status;
  }

  public String getImageURL() {
    String image = this._metadata.get("twitter:image");
    if (image == null) image = this._metadata.get("twitter:image:src");
    if (image == null) {
      image =  this._metadata.get("og:image");
      if (image != null) {
        // keep only the first image when several are listed
        int endOfFirstImage = image.indexOf(",http");
        if (endOfFirstImage > 0) {
          image = image.substring(0, endOfFirstImage);
        }
      }
    }
    return Objects.toString(image, "");
  }

  public String getIconURL() {
    String icon = this._metadata.get("shortcut icon");
    if (icon == null) icon = this._metadata.get("icon");
    if (icon == null) icon = this._metadata.get("apple-touch-icon");
    if (icon == null) icon = this._metadata.get("msapplication-tileimage");
    return Objects.toString(icon, "");
  }

  public Map<String, String> getData() {
    return this._metadata;
  }

  /**
   * Passes no type, so only the URL and media type select the config; on a malformed URL or a
   * config failure urlType keeps its previous value.
   */
  public void guessUrlType() {
    try {
      URL url = new URL(this._url);
      URLConfig config = URLUtils.findURLConfig(url, null, getMediatype());
      if (config != null) {
        this.urlType = config.getURLType();
      }
    } catch (FoundationException | MalformedURLException ex) {
      // do nothing
    }
  }

  public void print(UniversalPrinter out) {
    out.startObject("url-source-metadata");
    out.field("url", this._url);
    out.field("status", this._status.toString().toLowerCase());
    // Seconds precision, with the offset written in the optional +hh:mm section.
    out.field("retrieved", getRetrieved().format(ISO8601_DATETIME));
    out.field("title", getTitle());
    out.field("description", getDescription());
    out.field("image", getImageURL());
    out.field("icon", getIconURL());
    out.field("site-name", getSiteName());
    out.field("canonical", getCanonical());
    // Present only after guessUrlType found a matching config.
    if (this.urlType != null) {
      out.field("url-type", this.urlType);
    }
    if (this._error != null) {
      out.field("error", this._error);
    }
    out.startCollection("meta", OutputPrinter.CollectionOption.JSON_ONLY);
    List<Map.Entry<String, String>> entries = new ArrayList<>();
    entries.addAll(this._metadata.entrySet());
    // Sorting by key makes the meta entries come out in the same order whatever the iteration
    // order of the map.
    entries.sort(Comparator.comparing(Map.Entry::getKey));
    for (Map.Entry<String, String> entry : entries) {
      out.startObject("meta");
      out.field("name", entry.getKey());
      out.field("value", entry.getValue());
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }
}
