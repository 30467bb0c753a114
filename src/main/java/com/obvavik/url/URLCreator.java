package com.obvavik.url;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.url.URLConfig;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Labels;
import com.obvavik.uri.URIErrorID;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates or updates an external URL using the information provided.
 *
 * <p>Typical usage:</p>
 *
 * <pre>
 *    URLCreator creator = new URLCreator(author, false);
 *    creator.setDetails(title, description, type, mediatype, size, labels);
 *    URI uri = creator.create(url, db, true);
 * </pre>
 *
 */
public final class URLCreator implements com.obvavik.base.url.URLCreator {

  /**
   * Simple logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(URLCreator.class);

  /**
   * The member creating a new URL or creating a new version of it.
   */
  private final Member author;

  /**
   * Whether the user has URI ownership for the URI(s).
   */
  private final boolean uriOwner;

  /**
   * The description of the URI or <code>null</code> if not set.
   */
  private String description = null;

  /**
   * The title of the URI or <code>null</code> if not set.
   *
   * <p>The URI title may need to be truncated.
   */
  private String title = null;

  /**
   * The type of the URL (e.g. <code>news</code>).
   */
  private String type = null;

  /**
   * The mediatype of the URL or <code>null</code> if not set.
   */
  private String mediatype = null;

  /**
   * The labels of the URI or <code>null</code> if not set.
   */
  private String[] labels = null;

  /**
   * The size of the URL content or <code>-1</code> if not set.
   */
  private long size = -1;

  /**
   * Indicates whether the URI should be overwritten.
   */
  private boolean overwrite = false;

  /**
   * Whether to overwrite the properties of the existing URI (description, title etc)
   */
  private boolean overwriteProperties = false;

  /**
   * Indicates whether the metadata comes from a file upload.
   *
   * <p>In that case, we ignore the description and title.
   */
  private boolean fromUpload = false;

  /**
   * The label to store with the URI creation event in the history.
   */
  private String[] historyEventLabels = null;

  /**
   * Indicates whether the requested URL corresponds to an existing URI
   */
  private boolean existingURI = false;

  /**
   * Indicates whether the properties used for indexing have changed and the PSML needs
   * to be reindexed
   */
  private boolean propertiesChanged = false;

  /**
   * Indicates whether the URI was unarchived during the URL creation
   */
  private boolean unarchived = false;

  /**
   * The timeout to use for URL connections
   */
  private int timeout = 45000;

  /**
   * Creates a new URL Creator.
   *
   * @param author   The member creating a new URL or creating a new version of it.
   * @param uriOwner Whether the user has URI ownership for the URI(s).
   */
  public URLCreator(Member author, boolean uriOwner) {
    this.author = author;
    this.uriOwner = uriOwner;
  }

  /**
   * Set URL details.
   *
   * <p>This does not update the database but only sets or updates the details based on
   * the metadata passed along. The rest of the information is extracted from the URL
   * itself.</p>
   *
   * @param title       The title of the external URL.
   * @param desc        The description of the external URL.
   * @param type        The URL type (e.g. <code>news</code>).
   * @param mediatype   The mediatype of the URL.
   * @param size        The size of the URL content, if applicable.
   * @param labels      The labels
   */
  public void setDetails(String title, String desc, String type, String mediatype, long size, String[] labels) {
    this.title = title;
    this.description = desc;
    this.mediatype = mediatype;
    this.type = type;
    this.size = size;
    this.labels = labels;
  }

  /**
   * Set whether the URI should be overwritten and the properties
   *
   * @param overw      <code>true</code> to overwrite the existing URI;
   *                   <code>false</code> to prevent overwriting URI
   * @param overProps  <code>true</code> to overwrite the existing properties of the URI;
   *                   <code>false></code> otherwise.
   */
  public void setOverwrite(boolean overw, boolean overProps) {
    this.overwrite = overw;
    this.overwriteProperties = overProps;
  }

  /**
   * Set metadata that should be used and indicates whether it
   * is coming from a file upload.
   *
   * @param upload      <code>true</code> if used with file upload;
   *                    <code>false</code> otherwise.
   * @param eventLabels The labels to use for the event labels
   */
  public void setFromUpload(boolean upload, String[] eventLabels) {
    this.fromUpload = upload;
    this.historyEventLabels = eventLabels;
  }

  /**
   * Set the URL timeout (in milliseconds) for URL connections.
   *
   * @param timeout The number of milliseconds to wait for.
   */
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  /**
   * @return Whether an existing URI for the same URL was found
   */
  public boolean wasExistingURI() {
    return this.existingURI;
  }

  /**
   * @return Whether the URI properties for indexing such as title, description, media type, labels
   *         have changed so that the URI should be reindexed (if PSML).
   */
  public boolean propertiesChanged() {
    return this.propertiesChanged;
  }

  public boolean wasUnarchived() {
    return this.unarchived;
  }

  /**
   * Creates or updates an external URL using the information provided.
   *
   * @param urlString   The String representing the URL.
   * @param db          The database, required to retrieve/format metadata.
   * @param reset       Whether previous details should be reset to null.
   *
   * @return The external URL that was created (or updated).
   *
   * @throws URLException Should anything go wrong.
   */
  public URI create(String urlString, Database db, boolean reset) throws URLException {
    // Reset clears results left from a previous call, and the details once this call has used them,
    // so one creator can be reused across URLs; overwrite and upload flags are kept.
    if (reset) {
      this.existingURI = false;
      this.unarchived = false;
    }

    URL url;
    String originalPath = null;

    try {
      // Try to determine if the URL is valid
      url = RuleUtils.urlEncodeNormalize(urlString);
      // The path is normalized again without encoding to keep the path as submitted; it is only
      // recorded in history when it differs from the encoded form.
      originalPath = RuleUtils.urlEncodeNormalize(urlString, false).getFile();
      if (originalPath.equals(url.getFile())) {
        originalPath = null;
      }
    } catch (MalformedURLException ex) {
      LOGGER.error("Invalid url parameter '{}'", urlString);
      throw new URLException(URIErrorID.INVALID_URL, "Invalid url parameter. "+ex.getLocalizedMessage());
    }

    // Check if the URL already exists
    URI uri;
    try {
      uri = URIRule.getURIByURL(db, url);
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to query DB for existing URL " + urlString, ex);
      throw new URLException("Failed to check for existing URL: "+ex.getLocalizedMessage());
    }

    // An existing URI is an error unless overwriting was requested; nothing has been changed in
    // the database at this point.
    if (uri != null && !this.overwrite)
      throw new URLException(URIErrorID.EXISTING_URL,
          "There is already a URI with the URL "+urlString+" ("+uri.getId()+")");

    this.existingURI = (uri != null);

    // If making a new version of an existing URI, keep the old path to add it in the history
    String previousPath = this.existingURI? uri.getPath() : null;

    // Clear up data if the user doesn't have URI ownership.
    if (!this.uriOwner) {
      this.title = null;
      this.description = null;
      this.size = -1;
      this.mediatype = null;
    }

    // Fetch metadata from the URL to fill in any missing details
    URLMetadata metadata = null;
    // Fetching is skipped for uploads by an owner or a non-owner on an existing URI, and when all
    // four details are already known.
    if ((!this.fromUpload || (!this.uriOwner && !this.existingURI)) &&
        (this.title == null || this.size == -1 || this.mediatype == null || this.description == null)) {
      // Values are only filled where still unset, so explicit details win over what the URL
      // reports; a null result leaves the gaps as they are.
      metadata = URLMetadataExtractor.extract(urlString, db, timeout);
      if (metadata != null) {
        if (this.title == null)       this.title = metadata.getTitle();
        if (this.description == null) this.description = metadata.getDescription();
        if (this.size == -1)          this.size = metadata.getSize();
        if (this.mediatype == null)   this.mediatype = metadata.getMediatype();
      }
    }

    URLConfig config;
    try {
      // The config lookup uses the mediatype after metadata filling, and its URL type then
      // replaces the requested one.
      config = URLUtils.findURLConfig(url, this.type, this.mediatype);
    } catch (FoundationException ex) {
      throw new URLException(URIErrorID.INVALID_PSML_CONFIG_FILE,
          "Failed to load URL config file for type "+this.type);
    }
    if (config != null) {
      this.type = config.getURLType();
      List<String> domains = config.getDomains();
      // An empty domain or mediatype list means no restriction for that URL type.
      if (!domains.isEmpty() && !domains.contains(url.getHost()))
        throw new URLException(URIErrorID.INVALID_URL_DOMAIN,
            "Invalid domain "+url.getHost()+" for URL type "+this.type);
      List<String> mediatypes = config.getMediatypes();
      if (!mediatypes.isEmpty() && !mediatypes.contains(this.mediatype))
        throw new URLException(URIErrorID.INVALID_URL_MEDIATYPE,
            "Invalid mediatype "+this.mediatype+" for URL type "+this.type);
    }

    // Create the URL
    this.unarchived = false;
    boolean changed = false;
    // Only URI owners may revive an archived URI; others get the same error as for an existing
    // URL.
    if (this.existingURI && uri.isArchived()) {
      if (!this.uriOwner)
        throw new URLException(URIErrorID.EXISTING_URL,
            "There is already an archived URI with the URL "+urlString+" ("+uri.getId()+")");
      uri.setArchived(Boolean.FALSE);
      this.unarchived = true;
      changed = true;
    }
    if (uri == null) {
      try {
        // Created with only the URL set; the remaining properties are applied below.
        uri = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, null, url, null, null, null, null, null, true);
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to create URL with {} in DB", urlString, ex);
        throw new URLException("Failed to create URL: "+ex.getLocalizedMessage());
      }
      if (uri == null)
        throw new URLException("Failed to create External URI");
    }

    // Set the behavior from the URL type (if appropriate)
    if (!this.existingURI || this.overwriteProperties) {
      // The default type gets no behavior; another type such as news yields the behavior
      // "url-news-".
      if (!Strings.isEmpty(this.type) && !"default".equals(this.type)) {
        String behavior = "url-"+this.type+"-";
        if (!behavior.equals(uri.getBehavior())) {
          uri.setBehavior(behavior);
          changed = true;
        }
      }
    }

    // Resolve the URL metadata for the URI
    if ((!this.fromUpload && !this.existingURI) ||
        (this.fromUpload  && !this.uriOwner)) {
      try {
        new URLResolver(this.uriOwner, false, null).resolve(uri, metadata, this.author, db);
      } catch (FoundationException ex) {
        throw new URLException("Failed to create URL metadata: "+ex.getLocalizedMessage());
      }
    }

    // Store whether we need to reindex the properties of the URI if PSML
    // (size, title, description, labels)
    if (!this.existingURI || this.overwriteProperties) {

      // Store parameters
      if (uri.getSize() == null || (this.size != -1 && this.size != uri.getSize().longValue())) {
        uri.setSize(this.size);
        changed = true;
      }
      if (this.mediatype != null && !this.mediatype.equals(uri.getType())) {
        uri.setType(this.mediatype);
        changed = true;
        // Reindexing is flagged only for existing URIs, since new ones have not been indexed yet;
        // later assignments overwrite earlier ones.
        this.propertiesChanged = this.existingURI;
      }
      if (!Strings.isEmpty(this.title)) {
        // Titles longer than 250 characters become the first 247 plus "...", exactly 250
        // characters.
        if (this.title.length() > 250)
          this.title = this.title.substring(0, 247)+"...";
        if (!this.title.equals(uri.getUserTitle())) {
          uri.setUserTitle(this.title);
          changed = true;
          this.propertiesChanged = this.existingURI;
        }
      }
      if (!Strings.isEmpty(this.description) && !this.description.equals(uri.getDescription())) {
        uri.setDescription(this.description);
        changed = true;
      }
      String[] existingLabels = Labels.getLabels(uri);
      if (this.uriOwner && this.labels != null && Labels.labelsAreDifferent(existingLabels, this.labels)) {
        Labels.setLabels(uri, this.labels);
        changed = true;
        this.propertiesChanged  = this.existingURI;
      }
    }

    // Update the path when it only differs from the URL path by case
    if (this.uriOwner && this.existingURI && this.overwriteProperties &&
        url.getFile().equalsIgnoreCase(uri.getPath()) && !url.getFile().equals(uri.getPath())) {
      uri.setPath(url.getFile());
      this.propertiesChanged = true;
      changed = true;
    }

    // Update the last modified date if something in the URI has changed
    if (changed) {
      uri.setLastModified(new Date());
    }

    // Add the history event that the URI was created
    try {
      // The history event records the path as submitted and, for an existing URI, its previous
      // path.
      URIRule.addURIHistoryXLink(uri, this.author, uri.getDateCreated(), originalPath,
          this.fromUpload? "upload" : "creation", this.historyEventLabels,
          previousPath, null, db);
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to add history link to URI", ex);
      throw new URLException("Failed to add history link to URI: "+ex.getLocalizedMessage());
    }

    if (reset) {
      this.title = null;
      this.description = null;
      this.mediatype = null;
      this.type = null;
      this.size = -1;
      this.labels = null;
    }

    return uri;
  } // end of create

}
