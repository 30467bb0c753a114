/*
 * Reprocesses the stored metadata of external URLs of one URL type as a background job. process
 * opens a database and a transaction, then selects URLs either by stored type or, when the type is
 * being updated, by the domains and media types in that type's config. For each URL it may
 * reassign the behavior, runs one shared URLResolver over it, reports the resolver's warnings,
 * commits and records a change. Properties added through addPropertiesToUpdate are handed to the
 * resolver when process creates it. totalURLs and currentProgress are shared with
 * writeThreadElements to report progress.
 */
package com.obvavik.thread;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.url.URLConfig;
import com.obvavik.base.url.URLFiles;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.url.URLResolver;
import com.obvavik.url.URLUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A thread used to process URL metadata.
 */
public class ProcessURLMetadataThread extends ProcessThread {

  /**
   * The URL type being processed.
   */
  private final String _urltype;

  /**
   * Whether all metadata should be replaced (if true), or just new metadata added (if false).
   */
  private final boolean _overwriteUrlProperties;

  /**
   * Whether the uri's type should be updated.
   */
  private final boolean _updateType;

  /**
   * Properties to update.
   */
  private final List<String> propertiesToUpdate = new ArrayList<>();

  /**
   * The total number of URLs to process.
   */
  private int totalURLs = -1;

  /**
   * Index of URL currently being processed (from 0 to totalURLs - 1).
   */
  private int currentProgress = -1;

  /**
   * The group passed up is null, so the job belongs to no group; a null type makes process fail at
   * once.
   */
  public ProcessURLMetadataThread(String author, String type, boolean updateType, boolean overwriteURLProps) {
    super(author, "Processing metadata for URLs of type "+type, null);
    this._urltype = type;
    this._updateType = updateType;
    this._overwriteUrlProperties = overwriteURLProps;
  }

  /**
   * Add properties to update.
   *
   * @param props Properties to update.
   */
  public void addPropertiesToUpdate(String[] props) {
    // Empty strings are dropped and duplicates kept in order, so {"title", "", "title"} adds two
    // entries.
    for (String prop : props) {
      if (!prop.isEmpty()) {
        this.propertiesToUpdate.add(prop);
      }
    }
  }

  @Override
  public void writeThreadElements(final OutputPrinter out) {
    // Both values stay -1 until process has counted the URLs.
    out.startObject("progress");
    out.field("total", this.totalURLs);
    out.field("current", this.currentProgress);
    out.endObject();
  }

  @Override
  public void process() {
    Database db;
    Transaction tr;

    // This return comes before the try block, so neither the finally cleanup nor complete runs on
    // this path.
    if (this._urltype == null) {
      updateStatus(ProcessStage.Status.FAILED, "No URL type specified");
      return;
    }

    // Open database
    try {
      db = Database.open();
      tr = new Transaction(db);
    } catch (OpenDatabaseException e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to open database");
      return;
    }

    try {
      tr.begin();
      Member mem = DatabaseQuery.getMemberByUsername(db, getUsername());

      // Fetch all URLs to process.
      Collection<URI> urls;
      // With type updating, candidates come from the config's domains and media types rather than
      // the stored type, and the loop then checks each one against the config found for its actual
      // URL.
      if (this._updateType) {
        URLConfig config = URLFiles.loadURLConfig(this._urltype, null);
        if (config == null) {
          fail("Failed to load config for URL type "+this._urltype);
          return;
        }
        urls = DatabaseQuery.getExternalURIsByHostsMediatypes(db, config.getDomains(), config.getMediatypes());
      } else {
        urls = DatabaseQuery.getExternalURIsByType(db, this._urltype);
      }
      this.totalURLs = urls.size();
      this.currentProgress = 0;

      // One resolver serves every URL; its warnings are cleared after each resolve so they are not
      // reported again for the next URL.
      URLResolver resolver = new URLResolver(this._overwriteUrlProperties, true, propertiesToUpdate);

      // Go through all the URLs, and process them.
      for (URI uri : urls) {

        if (this._updateType) {
          try {
            URLConfig config = URLUtils.findURLConfig(new URL(URIRule.getURIString(uri)), null, uri.getType());
            // For the "default" type, a URL with no config or a default config has its behavior
            // cleared. A URL whose config names another type, or has no config under a non-default
            // type, is skipped and taken off the total. Otherwise the behavior becomes "url-" +
            // type + "-", e.g. "url-video-" for type "video".
            if ("default".equals(this._urltype) && (config == null || "default".equals(config.getURLType()))) {
              uri.setBehavior(null);
              uri.setLastModified(new Date());
            } else if (config == null || !this._urltype.equals(config.getURLType())) {
              this.totalURLs--;
              continue;
            } else {
              uri.setBehavior("url-"+this._urltype+"-");
              uri.setLastModified(new Date());
            }
          } catch (MalformedURLException ex) {
            // Only a warning is given here; the behavior stays unchanged and the URL is still
            // resolved below.
            updateStatus(ProcessStage.Status.WARNING,
                "Failed to compute URL for " + uri.getId() + ": " + ex.getMessage());
          }
        }

        // Cancellation is checked before resolving and again before committing, so a cancel
        // discards the current URL's uncommitted changes while earlier URLs stay committed.
        if (wasCancelled()) {
          // Check for abort
          tr.abort();
          return;
        }

        try {
          boolean updated = resolver.resolve(uri, mem, db);
          List<String> warnings = resolver.getWarnings();
          if (warnings.isEmpty()) {
            updateStatus(ProcessStage.Status.INPROGRESS,
                (updated ? "Metadata updated" : "No new metadata") + " for URI "+uri.getId());
          } else {
            for (String warning : warnings) {
              updateStatus(ProcessStage.Status.WARNING, warning);
            }
          }
        } catch(FoundationException ex ) {
          updateStatus(ProcessStage.Status.WARNING, ex.getMessage());
        } finally {
          resolver.clearWarnings();
        }

        if (wasCancelled()) {
          // Check for abort
          tr.abort();
          return;
        }

        // Create a new transaction
        tr.commitAndStart();

        // Record the change
        ChangesManager.getInstance().modifyURI(db,
            new ChangesBatch("Reprocessing metadata for " + this._urltype),
            uri, Collections.emptyList());

        // This is reached only after a commit, so skipped URLs never advance it, just as they are
        // taken off totalURLs.
        this.currentProgress ++;
      }

      // Save changes
      tr.commit();
    } catch (StartTransactionException ex) {
      // Each failure aborts only the current URL's uncommitted work, since every earlier URL was
      // committed by commitAndStart.
      fail("Failed to start transaction");
      tr.abort();
    } catch (CommitTransactionException ex) {
      fail("Failed to commit transaction");
      tr.abort();
    } catch (DatabaseException ex) {
      fail("Failed to run database query: "+ex.getMessage());
      tr.abort();
    } catch (FoundationException ex) {
      fail("Failed to load config for URL type "+this._urltype+": "+ex.getLocalizedMessage());
      tr.abort();
    } catch (Exception ex) {
      fail("Failed unexpectedly: "+ex.getMessage());
      tr.abort();
    } finally {
      // Runs on every path; a failed job ends on its failure. The reported total excludes skipped
      // URLs.
      db.close();
      // Uses the adjusted total: for example, 10 URLs fetched with 3 skipped reports "Successfully
      // processed 7 URLs", and exactly one gives the singular "URL".
      complete(wasCancelled() ? "URL metadata processing was cancelled"
          : "Successfully processed "+this.totalURLs+" URL"+(this.totalURLs == 1 ? "" : "s"));
    }
  }

}
