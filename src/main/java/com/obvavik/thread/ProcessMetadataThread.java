package com.obvavik.thread;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.document.PSMLMetadata;
import com.obvavik.base.document.URIException;
import com.obvavik.base.inspect.PSMLFileInspector;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.Strings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Labels;
import com.obvavik.load.edits.Fragment;
import com.obvavik.load.edits.PSMLFragmentMediatorHandler;
import com.obvavik.psml.DocumentTemplateHandler;
import com.obvavik.psml.FragmentEditor;
import com.obvavik.psml.PropertiesFragmentHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.template.Processor;
import org.obvavik.psml.template.TemplateException;
import org.xml.sax.SAXException;

/**
 * A thread used to process document metadata.
 */
public class ProcessMetadataThread extends ProcessThread {

  /**
   * The name of the metadata fragment
   */
  private static final String METADATA_FRAGMENT = "default";

  /**
   * The mime-type for uris to process.
   */
  private final String mediaType;

  /**
   * The document type for uris to process.
   */
  private final @Nullable String documentType;

  /**
   * Whether all metadata should be replaced (if true), or just new metadata added (if false).
   */
  private final boolean overwriteAll;

  /**
   * The total number of files to process.
   */
  private int totalFiles = -1;

  /**
   * Index of file currently being processed (from 0 to totalFiles - 1).
   */
  private int currentProgress = -1;

  /**
   * Creates the job for one group and one file extension. The media type is looked up from the
   * extension here, so an unknown extension only fails later, when process() runs.
   */
  public ProcessMetadataThread(final String author,
                               final Group group,
                               final String extension,
                               final boolean overwrite,
                               final @Nullable String doctype) {
    super(author, "Processing metadata for "+extension, group);
    this.mediaType = Settings.get(SettingsFile.MIME, extension);
    this.overwriteAll = overwrite;
    this.documentType = doctype;
  }

  /**
   * Reports progress as total and current. Both stay at -1 until the list of URIs has been loaded.
   */
  @Override
  public void writeThreadElements(final OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.totalFiles);
    out.field("current", this.currentProgress);
    out.endObject();
  }

  /**
   * Runs the whole job. Each URI that changes is committed in its own transaction, so work already
   * done is kept if a later URI fails or the job is cancelled.
   */
  @Override
  public void process() {
    // A null media type means the extension had no entry in the MIME settings, so nothing can be
    // matched.
    if (this.mediaType == null) {
      // not a known extension
      updateStatus(ProcessStage.Status.FAILED, "This extension is not supported");
      return;
    }

    // Open database
    Database db;
    Transaction tr;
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
      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      GroupURI defg = GroupURIRule.getDefaultGroupURI(group);

      // Find template if necessary
      byte[] template = null;
      // Only PSML documents are rebuilt from their document template. Every other media type is
      // regenerated from its real file, with a null template.
      if ("application/vnd.obvavik.psml+xml".equals(this.mediaType)) {
        File tfile = PSMLFiles.findDocumentTemplate(group.getOwnerDirectory(), this.documentType);
        if (tfile == null) {
          updateStatus(ProcessStage.Status.FAILED, "No template found for document type "+this.documentType);
          return;
        }
        try {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          Processor processor = new Processor(StandardCharsets.UTF_8);
          // With fail on error set, a broken template ends the job here instead of yielding
          // partial output for every URI.
          processor.setFailOnError(true);
          processor.process(new FileReader(tfile, StandardCharsets.UTF_8),
              new OutputStreamWriter(baos, StandardCharsets.UTF_8), new HashMap<String, String>());
          template = baos.toByteArray();
        } catch (TemplateException | IOException e) {
          updateStatus(ProcessStage.Status.FAILED, "Unable to parse template for document type "+this.documentType+": "+e.getMessage());
          return;
        }
      }

      // Get all the files to process
      Collection<URI> uris = DatabaseQuery.getURIsBySchemeHostPortSubpathMediaDocumentType(db, defg
          .getScheme(), defg.getHost().getName(), defg.getPort(), GroupURIs.truncatePath(defg.getPath()),
          this.mediaType, this.documentType);
      // Set only after the query succeeds, so a failure before this point reports a total of -1.
      this.totalFiles = uris.size();
      this.currentProgress = 0;

      // Go through each file, and process the metadata
      for (URI uri : uris) {

        // Create a new transaction if previous URI was processed
        if (processURI(db, uri, group, mem, template)) {
          // Commits this URI's edits and opens the next transaction before recording the change.
          // The change batch therefore follows the saved state.
          tr.commitAndStart();
          ChangesManager.getInstance().modifyURI(db, new ChangesBatch("Reprocessing metadata for "+(this.documentType != null ? this.documentType : this.mediaType)), uri, group);
        }

        // Counts every URI, including ones skipped or left unchanged, so current reaches total at
        // the end.
        this.currentProgress ++;

        // Check for abort
        if (wasCancelled()) {
          // Cancelling discards only the edits made since the last commit. URIs committed earlier
          // keep their changes.
          tr.abort();
          return;
        }
      }

      // Save all the changes
      tr.commit();
    } catch (StartTransactionException ex) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to start transaction");
      tr.abort();
      return;
    } catch (CommitTransactionException ex) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to commit transaction");
      tr.abort();
      return;
    } catch (DatabaseException ex) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to run database query: "+ex.getMessage());
      tr.abort();
      return;
    } finally {
      // This runs on every path; a failed job ends on its failure, a cancelled one says so.
      db.close();
      db = null;
      complete(wasCancelled() ? "Metadata processing was cancelled"
          : "Successfully processed "+this.totalFiles+" file"+(this.totalFiles == 1 ? "" : "s"));
    }
  }

  /**
   * Process a single URI
   *
   * <p>Real paths or templates will be used depending on the <var>template</var> parameter.
   *
   * @param db       The database to use.
   * @param uri      The URI to process.
   * @param group    The uri's group.
   * @param mem      The account requested this operation.
   * @param template Document template to use.
   *
   * @return {@code true} if the metadata update for this uri succeeded,
   *         {@code false} otherwise
   */
  private boolean processURI(Database db, URI uri, Group group, Member mem, byte[] template) {

    // Set up template or file to load.
    byte[] processedTemplate;
    // With a template, every URI receives the same bytes and no file on disk is read.
    if (template != null) {

      processedTemplate = template;

      // We update the user on progress
      updateStatus(ProcessStage.Status.INPROGRESS,
          "Processing URI " + uri.getId() + " (" + uri.getPath() + ")");

    } else {

      // Without a template, the metadata is regenerated from the document's real file.
      File f = new File(URIRule.getRealPath(uri.getPath()));
      if (!f.exists()) {
        updateStatus(ProcessStage.Status.WARNING,
            "Ignoring URI " + uri.getId() + " (" + uri.getPath() + ") as file cannot be found");
        return false;
      }

      // We update the user on progress
      updateStatus(ProcessStage.Status.INPROGRESS,
          "Processing URI " + uri.getId() + " (" + uri.getPath() + ")");

      ByteArrayOutputStream metadata = new ByteArrayOutputStream();
      boolean generated;
      try {
        generated = PSMLMetadata.generateMetadataFile(f, group.getOwnerDirectory(), group.getName(), metadata);
      } finally {
        try {
          metadata.close();
        } catch (IOException ignore) {
          // Do nothing as it won't happen
        }
      }
      // A false result from generation means there was nothing to write, so the URI is skipped
      // without a warning.
      if (!generated) {
        updateStatus(ProcessStage.Status.INPROGRESS,
            "No metadata to generate for URI " + uri.getId());
        return false;
      }

      processedTemplate = metadata.toByteArray();
    }

    // Update uri properties
    boolean uriPropertiesUpdated = template == null // don't set properties from templates
        && this.overwriteAll
        && editURIProperties(uri, mem, processedTemplate, db);

    // Update metadata fragment
    String newContent;
    // In overwrite mode, the first metadata element is copied exactly as it appears in the source.
    // For example, "<metadata>x</metadata>" gives a start of 0 and an end of 11, and end+11 takes
    // in the 11-character closing tag.
    if (this.overwriteAll) {
      String t = new String(processedTemplate, StandardCharsets.UTF_8);
      int start = t.indexOf("<metadata>");
      int end = t.indexOf("</metadata>", start);
      if (start == -1 || end == -1) {
        updateStatus(ProcessStage.Status.WARNING,
            "No metadata found from template for URI " + uri.getId());
        return false;
      }
      newContent = t.substring(start, end+11).trim();
    } else {
      // Without overwrite, the existing fragment's properties are merged with those taken from the
      // template or file. A null result means a warning has already been reported.
      newContent = generateMetadataFragment(db, uri, group, processedTemplate);
    }

    // Save changes, make sure some actually exist.
    if (newContent == null || newContent.isEmpty()) return false;
    boolean metadataUpdated = editMetadata(uri, group, mem, newContent, db);

    // Provide update to user on result of metadata editing
    if (!uriPropertiesUpdated && !metadataUpdated) {
      updateStatus(ProcessStage.Status.INPROGRESS, "No new metadata for URI " + uri.getId());
      return false;
    } else if (uriPropertiesUpdated && metadataUpdated) {
      updateStatus(ProcessStage.Status.INPROGRESS,
          "Metadata and URI properties updated for URI " + uri.getId());
    } else if (uriPropertiesUpdated) {
      updateStatus(ProcessStage.Status.INPROGRESS, "URI properties updated for URI " + uri.getId());
    } else {
      updateStatus(ProcessStage.Status.INPROGRESS, "Metadata updated for URI " + uri.getId());
    }
    // Updates the last-modified time only when the URI really changed.
    uri.setLastModified(new Date());
    return true;
  }

  /**
   * Generate the updated metadata fragment based on the document.
   *
   * @param db                 The database.
   * @param uri                The URI to process.
   * @param group              The URI's group.
   * @param processedTemplate  Either the file to re-process or the template.
   *
   * @return The updated metadata as a PSML String.
   */
  private String generateMetadataFragment(Database db, URI uri, Group group, byte[] processedTemplate) {
    // Reads the existing metadata fragment in PSML form with its fragment info, so its element,
    // type and property names can be reused.
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    resolver.setFragment(METADATA_FRAGMENT);
    resolver.setFragmentInfo(true);
    resolver.setPSMLFormat(true);
    PropertiesFragmentHandler handler = new PropertiesFragmentHandler();
    try {
      XMLHelpers.parse(resolver.getContent(db), handler);
    } catch (FoundationException ex) {
      updateStatus(ProcessStage.Status.WARNING,
          "Failed to load existing metadata for URI " + uri.getId() + ": "
              + ex.getLocalizedMessage());
      return null;
    }
    String start = handler.getBeforeXML().trim();
    String end = handler.getAfterXML().trim();
    try (ByteArrayInputStream in = new ByteArrayInputStream(processedTemplate)) {
      DocumentTemplateHandler templateHandler =
          new DocumentTemplateHandler(handler.getFragmentElement(), handler.getFragmentType(),
              handler.getPropertyNames(), true);
      XMLHelpers.parse(in, templateHandler);
      // Puts the surrounding XML from the existing fragment back around the newly built
      // properties.
      return start + templateHandler.getPropertyXML() + end;
    } catch (FoundationException | IOException ex) {
      updateStatus(ProcessStage.Status.WARNING,
          "Failed to create new metadata for URI " + uri.getId() + ": "
              + ex.getLocalizedMessage());
      return null;
    }
  }

  /**
   * Edit the metadata for this uri if required.
   *
   * @param uri        The URI to process.
   * @param group      The uri's group.
   * @param author     The user who's requested the uri processing.
   * @param newContent The property fragment content as recovered from the uri.
   * @param db         The database to use to view/edit the fragment.
   *
   * @return If the uri's metadata was modified, including if it changed from some
   *         metadata to none.
   */
  private boolean editMetadata(URI uri, Group group, Member author,
                               String newContent, Database db) {

    // What's the existing metadata?
    PSMLFragmentMediatorHandler existingContentHandler;
    try {
      existingContentHandler = new PSMLFragmentMediatorHandler(uri, db, null, null);
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      resolver.setFragment(METADATA_FRAGMENT);
      resolver.setFragmentInfo(true);
      resolver.setPSMLFormat(true);
      existingContentHandler.parse(resolver.getContent(db));
    } catch (SAXException | IOException | URIException ex) {
      updateStatus(ProcessStage.Status.WARNING,
          "Failed to read the existing metadata for URI " + uri.getId());
      return false;
    }

    // What's the new metadata?
    PSMLFragmentMediatorHandler newContentHandler;
    try {
      newContentHandler = new PSMLFragmentMediatorHandler(uri, db, null, null);
      newContentHandler.parse(new ByteArrayInputStream(newContent.getBytes(StandardCharsets.UTF_8)));
    } catch (SAXException | IOException ex) {
      updateStatus(ProcessStage.Status.WARNING,
          "Failed to read the existing metadata for URI " + uri.getId());
      return false;
    }

    // A missing or deleted fragment is treated as having no metadata, and so is one with no
    // comparison contents.
    Fragment newOne = newContentHandler.getFragment(METADATA_FRAGMENT);
    Fragment oldOne = existingContentHandler.getFragment(METADATA_FRAGMENT);
    String oldComparison =
        oldOne != null && !oldOne.isDeleted() && oldOne.getComparisonContents() != null ? oldOne
            .getComparisonContents()
            .toString()
            .trim() : null;
    String newComparison =
        newOne != null && !newOne.isDeleted() && newOne.getComparisonContents() != null ? newOne
            .getComparisonContents()
            .toString()
            .trim() : null;

    // None of this nonsense when there's no metadata to begin with.
    if (newComparison == null && oldComparison == null) return false;

    // Save if different, note the length is a quick shortcut for comparison
    if (newComparison == null || oldComparison == null
        || newComparison.length() != oldComparison.length()
        || !oldComparison.equals(newComparison)) {
      FragmentEditor editor;
      try {
        editor = new FragmentEditor(uri, METADATA_FRAGMENT, author, group);
        // Without a new metadata fragment the content is empty, which the editor refuses with a
        // warning below.
        editor.edit(db, newOne != null ? newOne.getContents().toString() : "", "application/vnd.obvavik.psml+xml",
            "properties-fragment", null, false);
      } catch (DatabaseException | IOException ex) {
        updateStatus(ProcessStage.Status.WARNING,
            "Failed to edit metadata fragment for URI " + uri.getId() + ": "
                + ex.getLocalizedMessage());
        return false;
      }
      FragmentEditor.Status status = editor.getStatus();
      // NOT_MODIFIED counts as unchanged but gives no warning. Any other status that is not OK
      // does give one.
      boolean updated = status == FragmentEditor.Status.OK;
      if (!updated && status != FragmentEditor.Status.NOT_MODIFIED) {
        updateStatus(ProcessStage.Status.WARNING,
            "Failed to edit metadata fragment for URI " + uri.getId() + ", status was "
                + status.name());
      }
      return updated;
    }

    return false;
  }

  /**
   * Edit the uri properties (labels, title, description, docid), this merely adds a history event
   * if there is data to update, otherwise assumes it's already done.
   *
   * @param uri                The URI to process.
   * @param author             The user who's requested the uri processing.
   * @param processedTemplate  The raw data used to source the uri properties.
   * @param db                 The database to use to view/edit the fragment.
   *
   * @return If the uri's properties were modified.
   */
  private boolean editURIProperties(URI uri, Member author, byte[] processedTemplate, Database db) {
    Map<String, String> attributes = null;
    try (ByteArrayInputStream in = new ByteArrayInputStream(processedTemplate)) {
      attributes = PSMLFileInspector.inspect(in);
    } catch (IOException ex) {
      updateStatus(ProcessStage.Status.WARNING,
          "Failed to load new metadata for URI " + uri.getId() + ": " + ex.getLocalizedMessage());
      return false;
    }

    boolean changedURIMetadata = false;

    // Update labels
    String labels = attributes.get("labels");
    // An absent labels attribute leaves the labels as they are. An empty value clears them.
    if (labels != null) {
      String[] existingLabels = Labels.getLabels(uri);
      String[] newLabels = labels.isEmpty() ? null : Labels.toArray(labels);
      if ((newLabels == null && existingLabels != null)
          || (newLabels != null && existingLabels == null)
          || (newLabels != null && existingLabels != null
              && (newLabels.length != existingLabels.length
                  || Labels.labelsAreDifferent(existingLabels, newLabels)))) {
        Labels.setLabels(uri, newLabels);
        changedURIMetadata = true;
      }
    }

    // Update title.
    String newTitle = attributes.get("title");
    // An empty title replaces an existing one. Two empty titles are treated as equal, so they
    // cause no update.
    if (newTitle != null) {
      boolean oldTitleSpecified = !Strings.isEmpty(uri.getUserTitle());
      boolean newTitleSpecified = !Strings.isEmpty(newTitle);
      if ((newTitleSpecified && !oldTitleSpecified)
          || (!newTitleSpecified && oldTitleSpecified)
          || (newTitleSpecified && !newTitle.equals(uri.getUserTitle()))) {
        uri.setUserTitle(newTitle);
        changedURIMetadata = true;
      }
    }

    // Update description
    String newDescription = attributes.get("description");
    if (newDescription != null) {
      boolean oldDescriptionSpecified = !Strings.isEmpty(uri.getDescription());
      boolean newDescriptionSpecified = !Strings.isEmpty(newDescription);
      if ((newDescriptionSpecified && !oldDescriptionSpecified)
          || (!newDescriptionSpecified && oldDescriptionSpecified)
          || (newDescriptionSpecified && !newDescription.equals(uri.getDescription()))) {
        uri.setDescription(newDescription);
        changedURIMetadata = true;
      }
    }

    // Update document ID
    String docid = attributes.get("docid");
    if (docid != null) {
      // An invalid document ID produces a warning and is ignored. The other properties are still
      // applied.
      if (!URIRule.isValidDocumentID(docid)) {
        updateStatus(ProcessStage.Status.WARNING,
            "Ignoring invalid document ID \"" + docid + "\"");
      } else {
        String oldDocID = uri.getDocID();
        if (oldDocID == null || !oldDocID.equals(docid)) {
          // Ensure unique document ID
          try {
            URI otherURI = docid == null ? null
                : DatabaseQuery.getUriByHostDocumentID(db, uri.getHost().getName(), docid);
            // Document IDs must be unique within the host, so an ID already held by another URI is
            // skipped.
            if (otherURI != null) {
              updateStatus(ProcessStage.Status.WARNING, "Ignoring document ID \""
                  + docid + "\" as another URI ("
                  + otherURI.getId()
                  + ") already has it.");
            } else {
              uri.setDocID(docid);
              changedURIMetadata = true;
            }
          } catch (QueryFailedException ex) {
            updateStatus(ProcessStage.Status.WARNING,
                "Failed to load documents with document ID \"" + docid + "\": " + ex.getLocalizedMessage());
          }
        }
      }
    }

    // Add metadata change to history
    if (changedURIMetadata) {
      try {
        // A failure to write history is reported as a warning only. The property changes are still
        // reported as done.
        URIRule.addURIHistoryXLink(uri, author, uri.getDateCreated(), null, null, db);
      } catch (DatabaseException ex) {
        updateStatus(ProcessStage.Status.WARNING,
            "Failed to add an history event: " + ex.getLocalizedMessage());
      }
    }

    return changedURIMetadata;
  }

}
