package com.obvavik.lifecycle;

import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.logback.LogSummaryCache;
import com.obvavik.base.logback.XLogConfigurator;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.member.ProfilePictureServlet;
import com.obvavik.uri.FetchExternalURIMetadata;
import com.obvavik.url.ExternalFaviconServlet;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinates cache lifecycle operations with the existing life cycle manager.
 */
public final class CacheModule implements LifeCycleTask {

  /** Reuse the shared logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(CacheModule.class);

  public CacheModule() {
  }

  @Override
  public String name() {
    return "cache";
  }

  @Override
  public void init(ServletContext context) {
    // Logging is reloaded first so every later step, including the legacy file cleanup, logs under
    // the configured setup.
    XLogConfigurator.reload("logback-obvavik.xml");
    // Legacy files are removed before the cache manager is created, so the manager never starts
    // against a folder that still holds them.
    deleteLegacyEhCacheFiles();
    LOGGER.info("Initializing cache");
    CacheProvider.manager();
    CacheProvider.getMaxCacheDiskSizeMB();

    List<CacheSpec<?, ?>> specs = List.of(
        FetchExternalURIMetadata.CACHE_SPEC,
        ExternalFaviconServlet.CACHE_SPEC,
        ProfilePictureServlet.CACHE_SPEC,
        DocumentContentResolver.CACHE_SPEC,
        UserDetailsManager.CACHE_SPEC,
        MembershipCache.CACHE_SPEC,
        LogSummaryCache.CACHE_SPEC);
    // Every listed spec is created up front; modules initialized below can then assume these
    // caches exist.
    for (CacheSpec<?, ?> spec : specs) {
      CacheProvider.getOrCreateCache(spec);
    }
    AccountLockout.init();
    GroupStateManager.init();
    PublicationManager.init();
  }

  @Override
  public void stop(ServletContext context) {
    LOGGER.info("Flushing cache to disk");
    // Shutdown is what writes cached entries to disk, so the closing log line is only reached once
    // it returns.
    CacheProvider.shutdown();
    LOGGER.info("Completed flushing cache to disk");
  }

  /**
   * Remove legacy EHCache 2 files (*.data, *.index) from the persistence directory,
   * and the directory itself if nothing else is left in it.
   */
  private static void deleteLegacyEhCacheFiles() {
    // Get persistence directory
    Path root = CacheProvider.getPersistenceDirectory();
    // A missing or unset persistence directory means there is nothing to clean up, which is not an
    // error.
    if (root == null || !Files.exists(root)) {
      return;
    }

    // Find legacy files
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(root, "*.{data,index}")) {
      boolean found = false;
      for (Path file : stream) {
        found = true;
        tryDelete(file);
      }
      // Delete folder if that was the only files it contains
      if (found) {
        // list() returns null when the listing fails; in that case the folder is kept rather than
        // deleted blindly.
        String[] files = root.toFile().list();
        if (files != null && files.length == 0) {
          // The folder is only removed if the glob matched at least one file and nothing at all
          // remains afterwards.
          Files.delete(root);
          LOGGER.info("Deleted legacy EHCache 2 folder");
        }
      }
    } catch (java.io.IOException ex) {
      // Cleanup failures are logged and swallowed so that cache startup still goes ahead.
      LOGGER.warn("Error checking for legacy EHCache 2 files", ex);
    }
  }

  /**
   * Try to delete the given file, logging errors if deletion fails.
   *
   * @param file The file to delete
   */
  private static void tryDelete(Path file) {
    try {
      Files.delete(file);
      LOGGER.info("Deleted legacy EHCache 2 file: {}", file.getFileName());
    } catch (IOException ex) {
      // A file that cannot be deleted is logged and skipped, and the remaining matches are still
      // tried.
      LOGGER.warn("Failed to delete legacy EHCache 2 file: {}", file.getFileName(), ex);
    }
  }
}
