package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.url.URLMetadata;
import com.obvavik.url.URLMetadataExtractor;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.slf4j.LoggerFactory;

/**
 * Fetches metadata from remote URL
 * This does not check any permission (only authenticated members)
 *
 * <ul class="column-list">
 *   <li><code class='attribute'>reload</code> Force loading (and skip cache)</li>
 *   <li><code class='attribute'>method</code> HTTP method to use</li>
 * </ul>
 *
 */
@Requires(database=true, uri=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class FetchExternalURIMetadata implements Generator, SingleCheck {

  // Any other method is refused with a bad request before anything is fetched or cached.
  private static final List<String> ALLOWED_METHODS = Arrays.asList("GET", "HEAD");

  /** The cache of the metadata as ehcache.xml defines it, for the lifecycle modules. */
  public static final com.obvavik.base.cache.CacheSpec<String, URLMetadata> CACHE_SPEC = com.obvavik.base.cache.CacheSpec
      .of("url-metadata", String.class, URLMetadata.class, 2000L, 20L).withTimeToLive(java.time.Duration.ofDays(7));

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Any authenticated member may fetch; no check is made on the URI itself.
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // Get target URI
    URI uri = req.getURI();
    Database db = req.getDatabase();

    // Get URL to fetch
    String url = URIs.getURIString(uri);

    boolean reload = "true".equals(req.getParameter(StandardParameters.reload));

    // GET is the default, and the value is upper-cased first, so "head" counts as "HEAD".
    String method = req.getParameter(StandardParameters.method, "GET").toUpperCase();
    if (!ALLOWED_METHODS.contains(method)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Method not allowed");
      return;
    }

    // Fetch metadata
    URLMetadata metadata = getMetadata(url, reload, method, db);

    // Auto-detect URL type
    metadata.guessUrlType();

    // Generate output
    UniversalPrinter out = res.getUniversalWriter();
    metadata.print(out);
    out.flush();
  }

  /**
   * Gets the metadata either from cache or all from extracting.
   *
   * @param url    The URL to test
   * @param reload If {@code true} skip the value in the cache
   *               (if any)
   * @param method The HTTP method ("GET" or "HEAD")
   * @param db     The database to use
   *
   * @return The metadata for the given URL.
   */
  private URLMetadata getMetadata(String url, boolean reload, String method, Database db) {
    // This is the same cache name as CACHE_SPEC.
    Cache cache = CacheManager.getInstance().getCache("url-metadata");
    // HEAD only checks the status and never stores its result. It only drops a cached entry whose
    // status differs, so the next GET extracts the metadata again.
    if ("HEAD".equals(method)) {
      // if the status in meta is different from what is stored in cache, we clear the cached entry
      URLMetadata meta = URLMetadata.status(url, URLMetadataExtractor.checkStatus(url, db));
      try {
        Element entry = cache.get(url);
        if (entry != null) {
          URLMetadata metac = (URLMetadata)entry.getObjectValue();
          // A cached entry with no metadata or no status counts as differing.
          if (metac == null || metac.getStatus() == null || !metac.getStatus().equals(meta.getStatus())) {
            clearEntry(cache, url);
          }
        }
      } catch(Exception ex) {
        // An entry that cannot be read is dropped as well.
        clearEntry(cache, url);
      }
      return meta;
    }
    // With reload, the cache is not read, but the fresh extraction below still replaces the cached
    // entry.
    if (!reload) {
      try {
        Element entry = cache.get(url);
        if (entry != null) {
          return (URLMetadata)entry.getObjectValue();
        }
      } catch(Exception ex) {
        // After an unreadable entry is dropped, the metadata is extracted again below.
        clearEntry(cache, url);
      }
    }
    URLMetadata metadata = URLMetadataExtractor.extract(url, db);
    cache.put(new Element(url, metadata));
    return metadata;
  }

  // The entry is overwritten and then removed. The removal is in finally, so it happens even when
  // the overwrite throws.
  private static void clearEntry(Cache cache, String url) {
    LoggerFactory.getLogger(FetchExternalURIMetadata.class).info("Ignore deserialization error for "+url);
    try {
      cache.putQuiet(new Element(url, URLMetadata.unreachable(url)));
    } catch(Exception ex) {
      return;
    } finally {
      // always remove the entry
      cache.removeQuiet(url);
    }
  }
}
