/*
 * Applies a partial update to an external URI record from request parameters. An absent parameter
 * leaves its field alone and an empty one clears it. The permission check rejects targets that are
 * not external and new URLs that resolve to non-external addresses. process then validates the
 * URL, duplicate owners, type, domain and media type rules and size, mutating the URI as it goes.
 * Change flags gathered along the way decide whether a history link is added, dates are bumped and
 * a change batch is recorded after committing, and the updated URI is written inside a
 * "uri-modification" object.
 */
package com.obvavik.uri;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.url.URLConfig;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.comment.Comments;
import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;
import com.obvavik.psml.PSML;
import com.obvavik.url.URLUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator used to update external URIs.
 *
 * <ul class="column-list">
 *   <li><code class='attribute'>url</code> The url to set (optional)</li>
 *   <li><code class='attribute'>type</code> The url type to set (optional)</li>
 *   <li><code class='attribute'>title</code> The title to set (optional)</li>
 *   <li><code class='attribute'>description</code> The description to set (optional)</li>
 *   <li><code class='attribute'>size</code> The byte size to set (optional)</li>
 *   <li><code class='attribute'>mediatype</code> The media type/MIME type to set (optional)</li>
 *   <li><code class='attribute'>labels</code> The labels to set (optional)</li>
 * </ul>
 *
 * <p>If the given parameter is empty, the existing value (if any) will be deleted.</p>
 *
 */
@Requires(database=true, member=true, uri=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class EditExternalURI implements Generator, SingleCheck {

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EditExternalURI.class);

  // Returns a forbidding check when the target or the new URL is not external; otherwise the
  // caller must pass the member view check combined with the edit-all-URLs check.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    if (!URIs.isExternal(req.getURI())) return new ForbiddenCheck();
    String url = req.getParameter(StandardParameters.url);
    try {
      if (url != null && !URIRule.isExternal(RuleUtils.urlEncodeNormalize(url), req.getDatabase()))
        return new ForbiddenCheck();
    } catch (MalformedURLException ex) {
      // A malformed url needs no permission check here because process rejects it with INVALID_URL
      // before changing the URI.
      return new NoCheck(); // this is dealt with later
    }
    return new ViewMemberCheck(req.getMember(), new EditAllURLsCheck());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String urlString = req.getParameter(StandardParameters.url, null);
    String title = req.getParameter(StandardParameters.title);
    String type = req.getParameter(StandardParameters.type, null);
    String description = req.getParameter(StandardParameters.description);
    String sizeString = req.getParameter(StandardParameters.size);
    String mediatype = req.getParameter(StandardParameters.mediatype);
    String folder = req.getParameter(StandardParameters.folder);
    String labelsString = req.getParameter(StandardParameters.labels);
    // When checkLabels returns false, process stops at once without reading or changing the URI.
    if (!URIUtils.checkLabels(res, labelsString)) return;

    // Get target URI
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Member author = req.getMember();

    // An invalid type is rejected before any field of the URI is changed.
    if (type != null && !URIRule.isValidDocumentType(type)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The URL type is not valid");
      return;
    }
    String originalPath = null;
    boolean somethingChanged = false;
    String previousPath = null;
    URLConfig config = null;
    if (urlString != null) {
      for ( ; urlString.endsWith("/"); urlString = urlString.substring(0, urlString.length() - 1));

      URL url;
      try {
        url = RuleUtils.urlEncodeNormalize(urlString);
        // The path from the normalization called with false is kept only when it differs from the
        // path of the normalized URL; a kept value counts as a metadata change and is passed to
        // the history link.
        originalPath = RuleUtils.urlEncodeNormalize(urlString, false).getFile();
        if (originalPath.equals(url.getFile())) originalPath = null;
      } catch (MalformedURLException ex) {
        LOGGER.error("Invalid url parameter {}", urlString);
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL);
        return;
      }
      URI otheruri = URIRule.getURIByURL(db, url);
      // Another URI already owning this URL blocks the edit, but finding this same URI, as when
      // its own URL is sent again, is allowed.
      if (otheruri != null && !otheruri.getId().equals(uri.getId())) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EXISTING_URL,
            "There is already a URI with the URL "+urlString);
        return;
      }

      // Check that external URI URL are allowed
      try {
        // The config is chosen from the URL, type and media type; a null result means no domain or
        // media type rules apply below.
        config = URLUtils.findURLConfig(url, type, mediatype);
      } catch (FoundationException e) {
        res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE,
                     "Failed to load URL config file for type "+type);
        return;
      }
      if (config != null) {
        List<String> domains = config.getDomains();
        // An empty domain list allows any host; otherwise the host must match an entry exactly.
        if (!domains.isEmpty() && !domains.contains(url.getHost())) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL_DOMAIN);
          return;
        }
        List<String> mediatypes = config.getMediatypes();
        // When the list is not empty, a request without a mediatype parameter fails too, because
        // contains(null) is false.
        if (!mediatypes.isEmpty() && !mediatypes.contains(mediatype)) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL_MEDIATYPE);
          return;
        }
      }

      // Find or create the host of the new URL
      int len = uri.getPath().length();
      String uriHost = url.getHost();
      // The host is looked up by name and created when absent, so the URI is given a stored host
      // record.
      Host host = DatabaseQuery.getHostByName(db, uriHost);
      if (host == null)
        host = HostRule.createHost(db, uriHost, true);
      // previousPath keeps the old path for the history link before setPath overwrites it.
      previousPath = uri.getPath();
      uri.setScheme(url.getProtocol());
      uri.setPort(url.getPort() == -1? Rules.getDefaultPort(url.getProtocol()) : url.getPort());
      uri.setPath(url.getFile() == null || url.getFile().isEmpty()? "/" : url.getFile());
      uri.setHost(host);
      somethingChanged = true;
    }
    // Taken before the type, media type and size steps, so those three never create a history link
    // on their own.
    boolean uriMetadataChanged = originalPath != null || somethingChanged;

    long size = -1L;
    if (sizeString != null) {
      try {
        // Non-numeric text becomes -1 and fails the check below just like a negative value; "0" is
        // accepted.
        size = Long.valueOf(sizeString).longValue();
      } catch (NumberFormatException ex) {
        size = -1L;
      }
      if (size < 0L) {
        LOGGER.error("Invalid size for URL: {}", sizeString);
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_SIZE);
        return;
      }
    }

    // The behavior is recomputed when a type is given, or when a URL or media type came and a
    // config was found, in which case the config supplies the type.
    if (type != null || ((urlString != null || mediatype != null) && config != null)) {
      if (type == null) type = config.getURLType();
      // A type of "pdf" gives the behavior "url-pdf-", while an empty type or "default" gives
      // null, clearing the behavior.
      String behavior = (!type.isEmpty() && !("default".equals(type))? "url-" + type + '-' : null);
      if (areDifferent(behavior, uri.getBehavior())) {
        uri.setBehavior(behavior);
        somethingChanged = true;
      }
    }

    if (mediatype != null) {
      // An empty mediatype clears the stored type.
      mediatype = mediatype.isEmpty()? null : mediatype;
      if (areDifferent(mediatype, uri.getType())) {
        uri.setType(mediatype);
        somethingChanged = true;
      }
    }

    // size is still -1 when no size parameter came, so the size is written only when given and
    // different from the stored value, including a stored null.
    if (size >= 0L && (uri.getSize() == null || size != uri.getSize().longValue())) {
      uri.setSize(size);
      somethingChanged = true;
    }

    // Index 0 is any common field changed, 1 is title, description or labels changed, 2 is title
    // changed.
    boolean []changed = setCommonFields(uri, db, author, title, description, labelsString, folder);
    somethingChanged = somethingChanged || changed[0];
    // One history link covers the URL and metadata edits of this request; previousPath and
    // originalPath are null when the URL was not edited.
    if (uriMetadataChanged || changed[1]) {
      URIRule.addURIHistoryXLink(uri, author, null, originalPath, null, null,
                                 previousPath, null, db);
    }

    // A request that changes nothing leaves the modified date, incoming links and change log
    // untouched.
    if (somethingChanged) {
      // Update URI last modified date
      Date now = new Date();
      uri.setLastModified(now);
    }

    boolean emailFailed = false, emailDelayed = false;

    if (somethingChanged) {
      // Update incoming links LastModified date
      URIRule.updateLastModifedForXRefs(uri, new Date(), db);

      // The edits are committed and a new transaction begun before the change batch is recorded.
      req.getTransaction().commitAndStart();

      // Record the changes in a batch
      ChangesManager manager = ChangesManager.getInstance();
      ChangesBatch batch = new ChangesBatch("Modifying properties of external URI "+uri.getId());
      manager.startBatch(db, batch);
      ChangesManager.getInstance().modifyURI(db, batch, uri, Collections.emptyList());
      // Comments, tasks and workflows are re-indexed only when the title changed.
      if (changed[2]) Comments.indexCommentsTasksWorkflows(db, uri, manager, batch);
      PSML.indexXRefSourceTargetURIsWithBatch(db, uri, batch);
      manager.completeBatch(db, batch);
    }

    // Generate output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("uri-modification");
    if (emailFailed) out.field("notification-email-failed", true);
    if (emailDelayed) out.field("notification-email-delayed", true);
    // The URI is written whether or not anything changed, with its current field values.
    out.writeExternalURI(uri);
    out.endObject();
    out.flush();
  }

  /**
   * Updates attributes common to external and live URI.
   *
   * @param uri the URI to update
   * @param db the database to use
   *
   * @return an array of 3 booleans: of whether something changed, whether metadata changed
   *         and whether the title changed.
   */
  private boolean [] setCommonFields(URI uri, Database db, Member author,
                        String title, String description,
                        String labelsString, String folder) {
    // Each flag starts false and turns true only when a new value differs from the stored one.
    boolean somethingChanged = false, metadataChanged = false, titleUpdated = false;

    if (title != null) {
      // An empty title clears the user title.
      String thetitle = title.isEmpty()? null : title;
      if (areDifferent(thetitle, uri.getUserTitle())) {
        uri.setUserTitle(thetitle);
        somethingChanged = true;
        metadataChanged = true;
        titleUpdated = true;
      }
    }

    if (description != null) {
      String thedescription = description.isEmpty()? null : description;
      if (areDifferent(thedescription, uri.getDescription())) {
        uri.setDescription(thedescription);
        somethingChanged = true;
        metadataChanged = true;
      }
    }
    // Labels are split on commas; an empty string yields null and clears all labels, while a null
    // labelsString leaves them untouched.
    String [] labels = labelsString != null && !(labelsString.isEmpty())?
                                                    labelsString.split(",") : null;
    if (labelsString != null && Labels.labelsAreDifferent(labels, Labels.getLabels(uri))) {
      Labels.setLabels(uri, labels);
      somethingChanged = true;
      metadataChanged = true;
    }

    // Any folder value other than "true", in any case, means not a folder, which is stored as null
    // rather than false.
    if (folder != null && uri.isFolder() != Boolean.parseBoolean(folder)) {
      uri.setFolder(Boolean.parseBoolean(folder) ? Boolean.TRUE : null);
      somethingChanged = true;
    }

    return new boolean []{somethingChanged, metadataChanged, titleUpdated};
  }


  // Null-safe comparison: two nulls count as equal, while null against "a" counts as different.
  private boolean areDifferent(String first, String second) {
    return (first == null && second != null) || (first != null && !first.equals(second));
  }
}
