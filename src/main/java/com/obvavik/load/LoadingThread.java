package com.obvavik.load;

import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.io.Files;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Labels;
import com.obvavik.psml.Structure;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Loads the files of a loading zone into a folder of its group: unzips the zip files, runs the
 * scripts, validates, copies each file to its document (new, or overwritten as the overwrite
 * behavior says), then adds the workflow, checks the Schematron rules and sends the notification.
 */
public class LoadingThread extends ProcessThread {

  /**
   * What to do when a document is already where a file is loaded.
   */
  public enum OverwriteBehavior {

    /** The load fails on the first document that exists. */
    FAIL,

    /** Existing documents are overwritten. */
    OVERWRITE,

    /** When documents exist, nothing is loaded and the load fails with the list of them. */
    SUMMARY_IF_NEEDED,

    /** Existing documents are overwritten, and the load ends with the list of what it did. */
    SUMMARY_ALWAYS
  }

  private final LoadingZone zone;

  /** Whether the member may add workflow. */
  private final boolean contributor;

  private final SendNotification notification = new SendNotification(this);

  private final List<AntScript> scripts = new ArrayList<>();

  private String groupowner;

  private URL destination;

  private boolean removeLoadingZone;

  private boolean malwareScan;

  private boolean syncFolder;

  private ValidatePSML validatePSML;

  private ValidateSchematron validateSchematron;

  private AddWorkflow workflow;

  private boolean createXRefs = true;

  private boolean index = true;

  private boolean createManifest = true;

  private boolean overwriteExistingProperties;

  private OverwriteBehavior overwrite = OverwriteBehavior.FAIL;

  private volatile boolean conflicts;

  /** The action running, for the progress. */
  private volatile LoadingThreadAction current;

  /** The files loaded, and the files in the zone. */
  private volatile int loaded, total;

  /** The files the load wrote, each with a copy of the file it replaced, <code>null</code> for a new one. */
  private final Map<File, File> replaced = new LinkedHashMap<>();

  /**
   * @param username    The member who loads
   * @param contributor Whether the member may add workflow
   * @param groupid     The ID of the group
   * @param groupname   The name of the group
   * @param zone        The loading zone
   */
  public LoadingThread(String username, boolean contributor, Long groupid, String groupname, LoadingZone zone) {
    super(username, "Loading files into group " + groupname, groupid, groupname);
    this.contributor = contributor;
    this.zone = zone;
  }

  // Settings -----------------------------------------------------------------------------------

  /** @param remove Whether to delete the loading zone once loaded */
  public void setRemoveLoadingZone(boolean remove) {
    this.removeLoadingZone = remove;
  }

  /** @param owner The owner directory of the group, which names its template */
  public void setGroupowner(String owner) {
    this.groupowner = owner;
  }

  /** @return The owner directory of the group, <code>null</code> if not known */
  public String getGroupOwner() {
    return this.groupowner;
  }

  /** @param url The folder the files are loaded into */
  public void setDestination(URL url) {
    this.destination = url;
  }

  /** @param scan Whether the files must be scanned for malware */
  public void setMalwareScan(boolean scan) {
    this.malwareScan = scan;
  }

  /** @param sync Whether the folders of the zone are all made in the destination, empty ones too */
  public void setSyncFolder(boolean sync) {
    this.syncFolder = sync;
  }

  /** @param validate Whether to validate PSML and XML files before loading them */
  public void setValidatePSML(boolean validate) {
    this.validatePSML = validate ? new ValidatePSML(this) : null;
  }

  /** @return The PSML validation, <code>null</code> if off */
  public ValidatePSML getValidatePSML() {
    return this.validatePSML;
  }

  /** @param validate Whether to check the group's Schematron rules on the loaded documents */
  public void setValidateSchematron(boolean validate) {
    this.validateSchematron = validate ? new ValidateSchematron(this) : null;
  }

  /** @param create Whether to resolve the cross-references of the PSML documents loaded */
  public void setCreateXRefs(boolean create) {
    this.createXRefs = create;
  }

  /** @param index Whether to report the loaded documents for indexing */
  public void setIndex(boolean index) {
    this.index = index;
  }

  /** @param manifest Whether the log lists each document loaded */
  public void setCreateManifest(boolean manifest) {
    this.createManifest = manifest;
  }

  /** @param overwrite What to do with documents that exist */
  public void setOverwrite(OverwriteBehavior overwrite) {
    this.overwrite = overwrite;
  }

  /** @param overwrite Whether an overwritten document takes the title, description, labels and document ID of the file */
  public void setOverwriteExistingProperties(boolean overwrite) {
    this.overwriteExistingProperties = overwrite;
  }

  /** @param workflow The workflow to add to the PSML documents loaded, <code>null</code> for none */
  public void setWorkflow(AddWorkflow workflow) {
    this.workflow = workflow;
  }

  /** @return The notification sent once loaded */
  public SendNotification getNotificationSender() {
    return this.notification;
  }

  /** @param script A script to run on a file of the zone before loading */
  public void addScript(AntScript script) {
    this.scripts.add(script);
  }

  /** @return Whether documents were already where files were loaded */
  public boolean hadConflicts() {
    return this.conflicts;
  }

  // Work ---------------------------------------------------------------------------------------

  @Override
  public void process() {
    if (this.destination == null) {
      fail("No destination");
      return;
    }
    if (this.zone.isEmpty()) this.zone.loadExistingFiles();
    if (!unzip() || !runScripts()) return;
    List<IncomingFile> files = new ArrayList<>();
    for (IncomingFile file : this.zone.getIncomingFiles()) {
      file.resolve();
      if (file.exists() && file.getFile().isFile() && !file.isMetadataPSML()) files.add(file);
    }
    this.total = files.size();
    if (this.validatePSML != null && !runAction(this.validatePSML, () -> this.validatePSML.run(this.zone.getIncomingFiles()))) return;
    if (this.malwareScan) updateStatus(ProcessStage.Status.WARNING, "No malware scanner is set up: the files were not scanned");
    List<IncomingFile> psml = new ArrayList<>();
    Index indexer = new Index();
    String summary = null;
    boolean ok = true;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        summary = load(db, files, psml, indexer);
        if (summary == null) {
          tr.abort();
          restore(true);
          return;
        }
        tr.commit();
        restore(false);
      } catch (DatabaseException | IOException ex) {
        tr.abort();
        restore(true);
        fail("Failed to load the files: " + ex.getMessage());
        return;
      }
      if (this.workflow != null && !psml.isEmpty()) {
        if (this.contributor) {
          ok = runAction(this.workflow, () -> this.workflow.addWorkflow(psml, indexer));
        } else {
          updateStatus(ProcessStage.Status.WARNING, "No workflow was added: only contributors can add workflow");
        }
      }
      if (ok && this.validateSchematron != null) ok = runAction(this.validateSchematron, () -> this.validateSchematron.run(files));
      if (ok && !files.isEmpty()) ok = runAction(this.notification, () -> this.notification.send(files));
      if (this.index) indexer.report(db, "Loading zone of " + getUsername());
    } catch (OpenDatabaseException ex) {
      fail("Failed to open the database: " + ex.getMessage());
      return;
    } catch (DatabaseException ex) {
      updateStatus(ProcessStage.Status.WARNING, "The loaded documents could not be indexed: " + ex.getMessage());
    }
    if (this.removeLoadingZone) {
      try {
        this.zone.clear();
      } catch (IOException ex) {
        updateStatus(ProcessStage.Status.WARNING, "The loading zone could not be removed: " + ex.getMessage());
      }
    }
    if (ok) complete(summary);
  }

  /**
   * Unzips the zip files of the zone in it, each in a sub-thread run here, then deletes them.
   *
   * @return Whether it succeeded
   */
  private boolean unzip() {
    List<IncomingFile> zips = new ArrayList<>();
    for (IncomingFile file : this.zone.getIncomingFiles()) {
      if ("zip".equalsIgnoreCase(file.getExtension()) && file.exists()) zips.add(file);
    }
    if (zips.isEmpty()) return true;
    Group group;
    boolean admin;
    try (Database db = Database.open()) {
      group = DatabaseQuery.getGroupById(db, getGroupID());
      Member member = DatabaseQuery.getMemberByUsername(db, getUsername());
      admin = member != null && MemberRule.isAdministrator(db, member);
    } catch (DatabaseException ex) {
      fail("Failed to open the database: " + ex.getMessage());
      return false;
    }
    for (IncomingFile zip : zips) {
      this.zone.getIncomingFiles().remove(zip);
      UnzipThread unzip = UnzipThread.newInstance(getUsername(), group, zip.getFile(), this.zone, admin);
      unzip.setDeleteOriginal(true);
      unzip.run();
      if (unzip.getFailMessage() != null) {
        fail(unzip.getFailMessage());
        return false;
      }
      updateStatus(ProcessStage.Status.INPROGRESS, unzip.getCurrentStatus().getMessage());
    }
    return true;
  }

  /**
   * @return Whether the scripts ran without failing the load
   */
  private boolean runScripts() {
    for (AntScript script : this.scripts) {
      if (!runAction(script, script::run)) return false;
    }
    return true;
  }

  /**
   * Runs an action as the current one.
   *
   * @return Whether the load goes on: it was not cancelled or failed
   */
  boolean runAction(LoadingThreadAction action, Runnable run) {
    this.current = action;
    try {
      run.run();
    } finally {
      this.current = null;
    }
    return !wasCancelled() && getFailMessage() == null;
  }

  /**
   * Copies the files to their documents.
   *
   * @return The message the load completes with, <code>null</code> if it failed
   */
  private String load(Database db, List<IncomingFile> files, List<IncomingFile> psml, Index indexer)
      throws DatabaseException, IOException {
    Group group = DatabaseQuery.getGroupById(db, getGroupID());
    Member author = DatabaseQuery.getMemberByUsername(db, getUsername());
    GroupURI guri = group == null ? null : GroupURIRule.getDefaultGroupURI(group);
    if (guri == null || author == null) {
      fail("The group has no folder or the member is unknown");
      return null;
    }
    String scheme = this.destination.getProtocol(), host = this.destination.getHost();
    Integer port = this.destination.getPort() == -1 ? guri.getPort() : Integer.valueOf(this.destination.getPort());
    String folder = this.destination.getPath();
    // The documents that exist where the files go
    Map<IncomingFile, URI> existing = new LinkedHashMap<>();
    for (IncomingFile file : files) {
      URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, path(folder, file.getPath()));
      if (uri != null) existing.put(file, uri);
    }
    if (!existing.isEmpty()) {
      this.conflicts = true;
      if (this.overwrite == OverwriteBehavior.FAIL) {
        fail("Document " + existing.values().iterator().next().getPath() + " already exists and overwrite is off");
        return null;
      }
      if (this.overwrite == OverwriteBehavior.SUMMARY_IF_NEEDED) {
        fail(summary("conflicts", existing.keySet(), existing));
        return null;
      }
    }
    if (this.syncFolder) {
      for (File dir : FileUtils.listFilesAndDirs(this.zone.baseDirectory(), FalseFileFilter.INSTANCE, TrueFileFilter.INSTANCE)) {
        URIRule.folderURI(db, guri, path(folder, Files.path(this.zone.baseDirectory(), dir)), author);
      }
    }
    Date now = new Date();
    for (IncomingFile file : files) {
      if (wasCancelled()) return null;
      String path = path(folder, file.getPath());
      String parent = path.substring(0, path.lastIndexOf('/'));
      if (URIRule.folderURI(db, guri, parent, author) == null) {
        fail("Unable to create the folder " + parent);
        return null;
      }
      File target = new File(URIRule.getRealPath(path));
      File backup = target.exists() ? File.createTempFile("load", null) : null;
      if (backup != null) Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING);
      this.replaced.put(target, backup);
      Files.copy(file.getFile(), target, StandardCopyOption.REPLACE_EXISTING);
      URI uri = existing.get(file);
      boolean created = uri == null;
      if (created) {
        uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, scheme, host, port, path,
            file.getBehavior(), file.getDescription(), file.getUsertitle(), file.getMediatype(), false);
        if (uri == null) {
          fail("Unable to create the document " + path);
          return null;
        }
        URIRule.addURIHistoryXLink(uri, author, now, "creation", null, db);
      } else {
        uri.setLastModified(now);
        if (this.overwriteExistingProperties) {
          uri.setUserTitle(file.getUsertitle());
          uri.setDescription(file.getDescription());
        }
        URIRule.addURIHistoryXLink(uri, author, now, "modification", null, db);
      }
      if (created || this.overwriteExistingProperties) {
        setDocumentID(db, uri, file.getDocumentid());
        if (file.getLabels() != null) uri.setLabels(Labels.labelsToCommaSeparated(file.getLabels()));
      }
      uri.setSize(target.length());
      file.setUriID(uri.getId());
      indexer.add(uri.getId(), created);
      if (URIRule.isPSML(uri)) {
        psml.add(file);
        if (this.createXRefs) mediate(db, group, uri, author, now, created);
      }
      this.loaded++;
      if (this.createManifest) updateStatus(ProcessStage.Status.INPROGRESS, (created ? "Loaded " : "Overwrote ") + path);
    }
    if (this.overwrite == OverwriteBehavior.SUMMARY_ALWAYS) return summary("loaded", files, existing);
    return "Loaded " + files.size() + " file" + (files.size() == 1 ? "" : "s") + " into " + folder;
  }

  /**
   * Drops the copies kept of the files the load replaced.
   *
   * @param undo Whether the load's database changes were rolled back: the replaced files are then
   *             put back first, and the files it added deleted.
   */
  private void restore(boolean undo) {
    for (Map.Entry<File, File> e : this.replaced.entrySet()) {
      try {
        if (undo && e.getValue() == null) FileUtils.deleteQuietly(e.getKey());
        else if (undo) Files.copy(e.getValue(), e.getKey(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException ex) {
        updateStatus(ProcessStage.Status.WARNING, "Unable to put back " + e.getKey().getName() + ": " + ex.getMessage());
      }
      FileUtils.deleteQuietly(e.getValue());
    }
    this.replaced.clear();
  }

  /** Sets the document ID unless another document of the host has it. */
  private void setDocumentID(Database db, URI uri, String docid) throws DatabaseException {
    if (docid == null || docid.equals(uri.getDocID())) return;
    URI other = DatabaseQuery.getUriByHostDocumentID(db, uri.getHost().getName(), docid);
    if (!URIRule.isValidDocumentID(docid) || other != null && !other.getId().equals(uri.getId())) {
      updateStatus(ProcessStage.Status.WARNING, "Document ID " + docid + " is invalid or taken: not set on " + uri.getPath());
    } else {
      uri.setDocID(docid);
    }
  }

  /** Resolves the cross-references of a PSML document and stores its structure. */
  private void mediate(Database db, Group group, URI uri, Member author, Date date, boolean created) throws DatabaseException {
    XRefMediator mediator = new XRefMediator(group, uri, author, date, db);
    mediator.setCreateEdit(true);
    mediator.setFailOnFirstError(false);
    mediator.setBuildStructure(true);
    try (URIFetcher fetcher = new InternalURIFetcher(uri, null)) {
      mediator.mediateNewDocument(fetcher.getContent());
    } catch (IOException | XRefException | URIException ex) {
      updateStatus(ProcessStage.Status.WARNING, "Unable to resolve the cross-references of " + uri.getPath() + ": " + ex.getMessage());
      return;
    }
    for (String warning : mediator.getWarnings()) updateStatus(ProcessStage.Status.WARNING, warning);
    Structure.createStructureXLink(mediator.getStructureXML(), uri, group, author, date,
        created ? "Document Create" : "Document Update", db);
  }

  /** @return The path of a file of the zone in the destination folder, URL-encoded */
  private static String path(String folder, String path) {
    return folder + '/' + RuleUtils.urlEncodeFilepath(path);
  }

  /** @return The XML list of the files, and whether each overwrites a document */
  private static String summary(String name, Iterable<IncomingFile> files, Map<IncomingFile, URI> existing) {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement(name, true);
    for (IncomingFile file : files) {
      xml.openElement("file");
      xml.attribute("path", file.getPath());
      xml.attribute("exists", Boolean.toString(existing.containsKey(file)));
      xml.closeElement();
    }
    xml.closeElement();
    return xml.toString();
  }

  @Override
  public void cancel() {
    LoadingThreadAction action = this.current;
    if (action != null) action.cancel();
    super.cancel();
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    LoadingThreadAction action = this.current;
    if (action != null) {
      action.print(out);
    } else if (this.total > 0) {
      out.startObject("action");
      out.field("current", this.loaded);
      out.field("total", this.total);
      out.field("name", "Load", OutputPrinter.FieldOption.XML_TEXT);
      out.endObject();
    }
  }

}
