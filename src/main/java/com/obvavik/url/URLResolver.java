package com.obvavik.url;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.url.URLConfig;
import com.obvavik.db.Database;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Sets the properties of an external URI (title, description, media type, size, behavior) from
 * the metadata of its URL.
 */
public final class URLResolver {

  private final boolean overwrite;

  private final boolean touch;

  private final List<String> properties;

  private final List<String> warnings = new ArrayList<>();

  /**
   * @param overwrite  Whether to replace the values the URI has (else only empty ones are set)
   * @param touch      Whether to update the last modified date of a URI that changes
   * @param properties The properties to update ("title", "description", "mediatype", "size",
   *                   "behavior"), <code>null</code> or empty for all
   */
  public URLResolver(boolean overwrite, boolean touch, List<String> properties) {
    this.overwrite = overwrite;
    this.touch = touch;
    // A null list becomes an empty one, which wants() reads as all properties.
    this.properties = properties != null ? properties : List.of();
  }

  /**
   * Fetches the metadata of the URL of the URI and sets its properties from it.
   *
   * @param uri    The external URI
   * @param author The member the update is made for
   * @param db     The database, for host checks
   * @return whether the URI changed
   * @throws FoundationException If the URL configurations cannot be read
   */
  public boolean resolve(URI uri, Member author, Database db) throws FoundationException {
    return resolve(uri, URLMetadataExtractor.extract(URIRule.getURIString(uri), db), author, db);
  }

  /**
   * Sets the properties of the URI from the metadata of its URL; problems with the URL are
   * added to the warnings.
   *
   * @param uri      The external URI
   * @param metadata The metadata of its URL, <code>null</code> if none
   * @param author   The member the update is made for
   * @param db       The database
   * @return whether the URI changed
   * @throws FoundationException If the URL configurations cannot be read
   */
  public boolean resolve(URI uri, URLMetadata metadata, Member author, Database db) throws FoundationException {
    // With no metadata nothing changes and no warning is recorded.
    if (metadata == null) return false;
    URLMetadata.URLStatus status = metadata.getStatus();
    // Only OK and WARNING metadata is used. Any other status adds a warning such as "No metadata
    // for URI 12: not_found".
    if (status != URLMetadata.URLStatus.OK && status != URLMetadata.URLStatus.WARNING) {
      this.warnings.add("No metadata for URI " + uri.getId() + ": " + status.name().toLowerCase());
      return false;
    }
    boolean changed = false;
    String title = metadata.getTitle();
    if (wants("title") && set(uri.getUserTitle(), title)) {
      // The stored title is cut to its first 250 characters.
      uri.setUserTitle(title.length() > 250 ? title.substring(0, 250) : title);
      changed = true;
    }
    if (wants("description") && set(uri.getDescription(), metadata.getDescription())) {
      uri.setDescription(metadata.getDescription());
      changed = true;
    }
    String mediatype = metadata.getMediatype();
    if (wants("mediatype") && set(uri.getType(), mediatype)) {
      uri.setType(mediatype);
      changed = true;
    }
    long size = metadata.getSize();
    // A size of -1 means unknown and is never stored. An existing size is replaced only when
    // overwriting and when it differs.
    if (wants("size") && size >= 0 && (uri.getSize() == null || this.overwrite && uri.getSize() != size)) {
      uri.setSize(size);
      changed = true;
    }
    if (wants("behavior")) {
      try {
        // This uses the URI's type, which may just have been set from the media type above, so
        // that step must come first.
        URLConfig config = URLUtils.findURLConfig(new URL(URIRule.getURIString(uri)), null, uri.getType());
        // No behavior comes from the "default" type or from no match; a "video" type would give
        // "url-video-". An existing behavior is never cleared here.
        String behavior = config == null || "default".equals(config.getURLType()) ? null : "url-" + config.getURLType() + "-";
        if (behavior != null && set(uri.getBehavior(), behavior)) {
          uri.setBehavior(behavior);
          changed = true;
        }
      } catch (MalformedURLException ex) {
        this.warnings.add("Failed to compute URL for " + uri.getId() + ": " + ex.getMessage());
      }
    }
    // The date is touched only when some property actually changed.
    if (changed && this.touch) uri.setLastModified(new Date());
    return changed;
  }

  /**
   * Forgets the warnings recorded.
   */
  public void clearWarnings() {
    this.warnings.clear();
  }

  /**
   * @return The warnings of the URIs resolved since the last {@link #clearWarnings()}
   */
  public List<String> getWarnings() {
    // This is the live list, so it grows with later calls until it is cleared.
    return this.warnings;
  }

  private boolean wants(String property) {
    return this.properties.isEmpty() || this.properties.contains(property);
  }

  /** Whether to set a value: a new non-empty value, over an empty one or when overwriting. */
  private boolean set(String current, String value) {
    // An empty or missing new value never clears a current one.
    return value != null && !value.isEmpty() && !Objects.equals(current, value)
        && (this.overwrite || current == null || current.isEmpty());
  }

}
