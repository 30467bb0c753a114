package com.obvavik.validation;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.xml.Schematron;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.SchematronResult;
import org.obvavik.schematron.Validator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * A class to validate URIs in ObvaVik. It manages the validation and cache results
 *
 */
public class SchematronValidationManager {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SchematronValidationManager.class);

  /**
   * Handy to know what files are "included" to trigger cache update
   */
  private static final Pattern INCLUDES = Pattern.compile("include\\s+href=\"([^\"]+)\"");

  /**
   * Lazily created without synchronisation; concurrent first calls may build more than one
   * manager.
   */
  private static SchematronValidationManager INSTANCE;

  /**
   * Cache for the Schematron validators
   */
  private final Map<String, Validator> validators = new HashMap<>();

  /**
   * The validation EHCache cache
   */
  private final Cache validationCache;

  /**
   * Singleton
   */
  private SchematronValidationManager() {
    this.validationCache = CacheManager.getInstance().getCache("validation-results");
  }

  public static SchematronValidationManager getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new SchematronValidationManager();
    }
    return INSTANCE;
  }

  /**
   * Obtains the validation results for the specified URI. If the results are in the cache, and it hasn't expired,
   *  the results from the cache will be returned.
   *
   * @param group     the group that is checked
   * @param uri       the URI to validate
   * @param member    the member performing the validation
   * @param db        a database connection
   * @param cache     the temporary runtime cache
   *
   * @return the validation results. There is no certainty that the returned value will be the resulting validation
   *          or the one from the cache.
   */
  public ValidationResults getValidationResults(Group group, URI uri, Member member, Database db, Map<String, String> cache) {
    // Default schematron
    File schematron = Validators.findDefaultSchema(group, uri); // can be null
    // A missing schema is reported as a cacheable result rather than an error.
    if (schematron == null) {
      LOGGER.debug("Default schematron not found for URI {} in group {}", uri.getPath(), group.getName());
      return new ValidationResults("Default schematron not found", true);
    }

    // What's in the cache
    String key = buildCacheKey(group, uri);
    // The version combines the URI modification time and the schema hash, so editing either the
    // document or the schema or its includes invalidates the entry.
    long version = buildCacheVersion(uri, schematron);
    Element cached = this.validationCache.get(key);
    if (cached != null) {
      // A stale entry is removed before revalidating so a non-cacheable new result does not leave
      // the old one behind.
      if (cached.getVersion() == version) {
        // From cache
        return new ValidationResults((CachedResults)cached.getObjectValue(), true, false);
      } else {
        this.validationCache.remove(key);
      }
    }

    // Validate
    ValidationResults results = validate(group, uri, schematron, member, db, cache);

    // Add to cache if cacheable
    if (results != null && results.areCacheable()) {
      // The version is stored with the element so the next lookup can compare it.
      this.validationCache.put(new Element(key, results.getCachedResults(), version));
    }
    return results;
  }

  /**
   * Validates a URI using the specified Schema.
   *
   * @param group     the group that is checked
   * @param uri       the URI to validate
   * @param schematron the schematron file to use to perform validation
   * @param member    the member performing the validation
   * @param db        a database connection
   * @param cache     the temporary runtime cache
   *
   * @return the validation results.
   */
  public ValidationResults validate(Group group, URI uri, File schematron, Member member, Database db,  Map<String, String> cache) {
    // Default schematron
    if (schematron == null) {
      LOGGER.debug("Default schematron not found for URI {} in group {}", uri.getPath(), group.getName());
      return new ValidationResults("Default schematron not found", true);
    }

    LOGGER.debug("Validating {} with schema {} in {}",
        new Object[] { uri.getUserTitle(), schematron, group.getName() });
    Validator validator;
    try {
      validator = getValidator(schematron);
    } catch (SchematronException ex) {
      LOGGER.error("Failed to validate URI {} in {}", new Object[] { uri.getId(), group.getName(), ex });
      String msg = ex.getMessage();
      // The library's generic message is replaced by the cause's message when there is one, which
      // is more useful to users.
      if (msg != null && msg.startsWith("Unable to generate new Validator")) {
        Throwable cause = ex.getCause();
        msg = "Unable to generate schematron validator"+ (cause != null && cause.getMessage() != null? ": "+cause.getMessage() : "");
      } else if (msg == null) {
        msg = "Unable to create schematron validator";
      }
      return new ValidationResults("Failed to validate: "+ msg, false);
    }

    // Validate
    try {
      // Resolver
      SchematronURIResolver uriresolver = new SchematronURIResolver(group, uri, member, db);
      uriresolver.setServerFromURI(uri);
      uriresolver.setResponseCache(cache);

      // Create source for URI
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      resolver.setPSMLFormat(true);
      try (InputStream content = resolver.getContent(db)) {
        // Validate the URI
        Source source = new StreamSource(content);
        source.setSystemId(URIRule.getURIString(uri));
        // The resolver is attached for this validation so ps: lookups and included documents go
        // through the member's permissions.
        SchematronResult result = validator.resolver(uriresolver).validate(source);

        // Cache results
        boolean cacheable = !uriresolver.wasUsed(); // Do not cache if URIs were resolved
        return new ValidationResults(new CachedResults(result), cacheable, uriresolver.urlMetadataRequested());
      }
    } catch (SchematronException ex) {
      LOGGER.error("Failed to validate URI {} in {}", new Object[] { uri.getId(), group.getName(), ex });
      return new ValidationResults("Failed to validate: "+ ex.getMessage(), false);
    } catch (URIException | IOException ex) {
      LOGGER.error("Failed to load content for validation of URI {} in {}", new Object[] { uri.getId(), group.getName(), ex });
      return new ValidationResults("Failed to load content: "+ ex.getMessage(), false);
    }
  }

  /**
   * Creates the cache key for the specified URI.
   *
   * @param group the destination group
   * @param uri   the URI to validate
   *
   * @return the cache key
   */
  private String buildCacheKey(Group group, URI uri) {
    // Keyed by group name as well, because the same URI may be checked against a different schema
    // in another group.
    return group.getName()+"-"+uri.getId();
  }

  /**
   * Builds the version of the cache entry based on the validated URI and the schematron.
   *
   * @param uri the URI
   * @param schematron the default schematron for the validated URI
   *
   * @return the cache version
   */
  private long buildCacheVersion(URI uri, File schematron) {
    return uri.getLastModified().getTime()+ schematronHash(schematron);
  }

  private synchronized Validator getValidator(File schematron) throws SchematronException {
    // The key includes the hash, so a changed schema or include produces a new key and a fresh
    // compile.
    String key = schematron.getAbsolutePath()+"-"+ schematronHash(schematron);
    Validator validator = this.validators.get(key);
    if (validator == null) {
      // Remove validator for older..
      this.validators.entrySet().removeIf(existing -> existing.getKey().startsWith(schematron.getAbsolutePath()+"-"));
      validator = Schematron.newValidator(new StreamSource(schematron));
      this.validators.put(key, validator);
    }
    return validator;
  }

  /**
   * Builds an "hash code" for the schematron.
   * Adds the hash for included file if found
   *
   * @param schematron the default schematron for the validated URI
   *
   * @return hash code based on last modify+ included files modified date
   */
  private int schematronHash(File schematron) {
    List<Long> modifieds = new ArrayList<>();
    modifieds.add(schematron.lastModified());
    try {
      // Included files are found by a simple pattern on href attributes of include elements and
      // resolved against the schema's folder; a missing include contributes 0.
      String content = Files.readString(schematron.toPath());
      Matcher matcher = INCLUDES.matcher(content);
      while (matcher.find()) {
        String path = matcher.group(1);
        File file = new File(schematron.getParent(), path);
        modifieds.add(file.lastModified());
      }
    } catch (IOException ex) {
      LOGGER.error("Failed to read schematron: " + schematron.getName(), ex);
    }
    // The list hash changes when any modification time changes, though different sets of times can
    // collide.
    return Arrays.hashCode(modifieds.toArray());
  }

}
