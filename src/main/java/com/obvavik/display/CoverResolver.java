package com.obvavik.display;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.rule.Thumbnails;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Resolves and caches the displayed cover metadata of URIs.
 *
 * <p>The cover image and background color are read from the properties of the default
 *    fragment of the PSML document in one SAX parse.
 *
 *  1. If this is a folder, return none
 *  2. If the cache contains an entry for the URI and the URI has not changed since, use it
 *  3. Otherwise parse the document for the cover image and background color and update the cache
 */
final class CoverResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(CoverResolver.class);
  private static final String COVER_IMAGE_PROPERTY = "cover_image";
  private static final String COVER_BACKGROUND_PROPERTY = "cover_background";
  private static final long NO_COVER = -1L;
  private static final Pattern HEX_RGB = Pattern.compile("#[0-9a-fA-F]{6}");

  private static final Cache<Long, CachedCover> CACHE = Caffeine.newBuilder()
      .maximumSize(10_000)
      .expireAfterWrite(1, TimeUnit.HOURS)
      .build();

  /**
   * Displayed cover data for a URI.
   *
   * @param image           URI of the image to display, or {@code null}.
   * @param backgroundColor no-cover background color, or {@code null}.
   */
  record Cover(@Nullable URI image, @Nullable String backgroundColor) {
    private static Cover none() {
      return new Cover(null, null);
    }
  }

  private CoverResolver() {}

  /**
   * Returns none for folders without touching the cache or the database. The cache is keyed by URI
   * ID and an entry is reused only while the URI's last-modified time is unchanged, so any edit to
   * the document forces a re-parse.
   */
  static Cover resolve(Database db, URI uri) throws DatabaseException {
    if (URIRule.isFolder(uri))
      return Cover.none();

    long sourceModified = uri.getLastModified().getTime();
    CachedCover cached = CACHE.getIfPresent(uri.getId());
    if (cached != null && cached.sourceModified() == sourceModified) {
      // The cover URI is looked up again on every call, even on a cache hit, so a cover that was
      // deleted, made external or changed to a type without thumbnails stops showing without
      // invalidating the cache.
      return toCover(db, cached);
    }

    // Failures and documents without a default group are cached as NO_COVER too, so they are not
    // re-parsed until the source changes or the entry expires after an hour.
    CachedCover resolved = resolveFromDocument(db, uri, sourceModified);
    CACHE.put(uri.getId(), resolved);
    return toCover(db, resolved);
  }

  private static Cover toCover(Database db, CachedCover cached) throws DatabaseException {
    long coverURIId = cached.coverURIId();
    if (coverURIId == NO_COVER) {
      return new Cover(null, cached.backgroundColor());
    }

    URI cover = DatabaseQuery.getURIById(db, coverURIId);
    // Falls back to the background color alone when the cover URI is gone, external or has no
    // thumbnail.
    if (cover == null || URIs.isExternal(cover) || !Thumbnails.hasThumbnail(cover.getType())) {
      return new Cover(null, cached.backgroundColor());
    }
    return new Cover(cover, cached.backgroundColor());
  }

  /**
   * Parses only the default fragment as PSML with fragment info. Never throws: parse failures are
   * logged and give NO_COVER with no background color.
   */
  private static CachedCover resolveFromDocument(Database db, URI uri, long sourceModified) {
    Group group = URIRule.getDefaultGroupForURI(uri);
    if (group == null) {
      return new CachedCover(NO_COVER, sourceModified, null);
    }

    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    resolver.setFragment("default");
    resolver.setFragmentInfo(true);
    resolver.setPSMLFormat(true);

    CoverImageHandler handler = new CoverImageHandler();
    try {
      XMLHelpers.parse(resolver.getContent(db), handler);
    } catch (FoundationException ex) {
      LOGGER.warn("Failed to resolve cover image for URI {}", uri.getId(), ex);
      return new CachedCover(NO_COVER, sourceModified, null);
    }

    // A document cannot be its own cover
    long coverURIId = handler.getURIId();
    // Negative IDs, including the handler's NO_COVER default, and self-references all map to
    // NO_COVER.
    if (coverURIId < 0 || coverURIId == uri.getId().longValue()) {
      coverURIId = NO_COVER;
    }
    return new CachedCover(coverURIId, sourceModified, handler.getBackgroundColor());
  }

  /**
   * Accepts only "#rrggbb" and lowercases it, e.g. "#A0B1C2" becomes "#a0b1c2". Empty, missing or
   * other forms such as "#abc" or "red" give null.
   */
  private static @Nullable String validateBackgroundColor(@Nullable String value) {
    if (value == null || value.isEmpty()) return null;
    if (HEX_RGB.matcher(value).matches()) {
      return value.toLowerCase();
    }
    LOGGER.warn("Ignoring invalid cover background color: {}", value);
    return null;
  }

  /**
   * Cache entry for a resolved cover image.
   *
   * @param coverURIId      Cover URI ID, or {@link CoverResolver#NO_COVER} when none is available.
   * @param sourceModified  Source URI last modified timestamp used to validate the cache.
   * @param backgroundColor No-cover background color to display, or {@code null}.
   */
  private record CachedCover(long coverURIId, long sourceModified, @Nullable String backgroundColor) {}

  /**
   * SAX handler for PSML cover image properties.
   */
  private static final class CoverImageHandler extends DefaultHandler {

    /**
     * Stays NO_COVER until a valid image xref is found. After that, later xrefs are ignored, so
     * the first valid one wins.
     */
    private long uriId = NO_COVER;
    private @Nullable String backgroundColor = null;
    private boolean inCoverImageProperty = false;

    private long getURIId() {
      return this.uriId;
    }

    private @Nullable String getBackgroundColor() {
      return this.backgroundColor;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      String element = elementName(localName, qName);
      if (!"property".equals(element)) {
        // Every element other than a property is checked as a possible xref inside the cover_image
        // property.
        readCoverImage(element, attributes);
        return;
      }

      String name = attributes.getValue("name");
      // Set on every property start, so a later property with another name clears the flag before
      // its xrefs are seen.
      this.inCoverImageProperty = COVER_IMAGE_PROPERTY.equals(name);
      if (COVER_BACKGROUND_PROPERTY.equals(name)) {
        // A later cover_background property overrides an earlier one, even when the later value is
        // invalid and gives null.
        this.backgroundColor = validateBackgroundColor(attributes.getValue("value"));
      }
    }

    private void readCoverImage(String element, Attributes attributes) {
      // Unresolved, archived and non-image xrefs are skipped with a warning, leaving uriId
      // unchanged so a later xref can still set it.
      if (this.uriId >= 0 || !this.inCoverImageProperty || !"xref".equals(element)) {
        return;
      }

      String mediatype = attributes.getValue("mediatype");
      if ("true".equals(attributes.getValue("unresolved"))) {
        LOGGER.warn("Cover xref points to unresolved URI: {}", attributes.getValue("href"));
      } else if ("true".equals(attributes.getValue("archived"))) {
        LOGGER.warn("Cover xref points to archived URI: {}", attributes.getValue("href"));
      } else if (mediatype != null && mediatype.startsWith("image/")) {
        setCoverImageURIID(attributes.getValue("uriid"));
      } else {
        LOGGER.warn("Cover xref points to non-image URI: {}", attributes.getValue("href"));
      }
    }

    /**
     * A missing or non-numeric uriid leaves the ID unchanged.
     */
    private void setCoverImageURIID(@Nullable String id) {
      if (id == null) {
        LOGGER.error("Cover xref is missing a URI ID");
        return;
      }
      try {
        this.uriId = Long.parseLong(id);
      } catch (NumberFormatException ex) {
        LOGGER.error("Invalid URI ID: {}", id);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      if ("property".equals(elementName(localName, qName))) {
        this.inCoverImageProperty = false;
      }
    }

    private static String elementName(String localName, String qName) {
      // Uses the qualified name when the parser is not namespace-aware and localName is empty.
      return Strings.isEmpty(localName) ? qName : localName;
    }
  }

}
