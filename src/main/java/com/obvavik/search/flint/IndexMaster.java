package com.obvavik.search.flint;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesListener;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;
import com.obvavik.search.GroupIndexingThread;
import com.obvavik.search.help.HelpIndexVersion;
import com.obvavik.search.utils.IndexingThreadBase.INDEXTYPE;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.indexing.IndexBatch;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.query.PredicateSearchQuery;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchResults;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The search indexes: one for each group, in <code>WEB-INF/state/index/[group id]</code>, holding
 * its documents, the external URLs its comments and xrefs point to, and its comments and tasks; and
 * the index of the built-in help, in <code>WEB-INF/state/index/help</code>.
 *
 * <p>Once {@link #initialise(File) initialised}, the index master receives the changes reported
 * to the {@link ChangesManager} and queues them: its thread indexes them one after the other, and
 * commits the indexes when the queue is empty. Searches see the changes as soon as they are made.
 *
 * <p>Each indexed object is a Lucene document with the fields {@value #ID}, {@value #TYPE}
 * (document, url, comment or task), {@value #TITLE}, {@value #LABEL} (spaces in labels become '_'),
 * {@value #MODIFIED} and {@value #CONTENT} (its text, not stored), and fields of its own kind
 * (psmediatype, psuri, psdocid, psproperty-[name] for PSML properties; psstatus, pspriority,
 * psauthor, pstaskdefinitionid for comments and tasks).
 */
public final class IndexMaster {

  private static final Logger LOGGER = LoggerFactory.getLogger(IndexMaster.class);

  /** The fields every indexed object has. */
  public static final String ID = "psid", TYPE = "pstype", TITLE = "pstitle", LABEL = "pslabel",
      MODIFIED = "psmodifieddate", CONTENT = "pscontent";

  /** The field identifying an indexed object in an index: "uri-[id]", "xlink-[id]" or "help-[path]". */
  private static final String KEY = "pskey";

  /** The ID of the help index. */
  private static final String HELP = "help";

  private static final XMLInputFactory XML = XMLInputFactory.newFactory();
  static {
    // DTDs are not processed, so a DOCTYPE in a PSML file is neither fetched nor expanded while
    // indexing.
    XML.setProperty(XMLInputFactory.SUPPORT_DTD, false);
  }

  private static IndexMaster instance;

  /** The folder of the indexes. */
  private final File root;

  /** The indexes opened, by ID. */
  private final Map<String, Index> indexes = new ConcurrentHashMap<>();

  /** The indexes changed since they were last committed. */
  private final Set<Index> changed = ConcurrentHashMap.newKeySet();

  /** The thread of the indexing queue. */
  private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue<>(), r -> {
        Thread t = new Thread(r, "IndexMaster");
        t.setDaemon(true);
        return t;
      });

  private final ChangesListener listener = new Listener();

  private IndexMaster(File root) {
    this.root = root;
  }

  /**
   * Starts the index master of a web application and makes it receive the changes.
   *
   * @param webapp The folder of the web application.
   */
  public static synchronized void initialise(File webapp) {
    // Initialising again first destroys the current master. That drains its queue, commits and
    // closes its indexes, and stops its listener.
    if (instance != null) instance.destroy();
    instance = new IndexMaster(new File(webapp, "WEB-INF/state/index"));
    ChangesManager.registerListener(instance.listener);
  }

  /**
   * @return The index master (of this web application's folder if not initialised).
   */
  public static synchronized IndexMaster getInstance() {
    // A master made here is not registered with ChangesManager, so no changes are queued until
    // initialise.
    if (instance == null) instance = new IndexMaster(new File(Settings.getContextPath(), "WEB-INF/state/index"));
    return instance;
  }

  /**
   * Stops receiving changes, waits for the queue to be indexed (30 seconds at most), then commits
   * and closes the indexes.
   */
  public void destroy() {
    // The listener goes first so that no new jobs arrive. shutdown still lets queued jobs run, and
    // shutdownNow interrupts what is left after 30 seconds.
    ChangesManager.deregisterListener(this.listener);
    this.worker.shutdown();
    try {
      if (!this.worker.awaitTermination(30, TimeUnit.SECONDS)) this.worker.shutdownNow();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    // Commits happen after the queue stops, so writes made by finished jobs are kept.
    commitChanged();
    for (Index index : this.indexes.values()) {
      try {
        index.close();
      } catch (RuntimeException ex) {
        // A failure to close one index is logged so the others are still closed.
        LOGGER.error("Unable to close index {}", index.getId(), ex);
      }
    }
    this.indexes.clear();
  }

  /**
   * @param db    The database.
   * @param group A group.
   * @return Whether the group has an index: any group but the admin and public groups and the
   *         archived groups.
   */
  public boolean isIndexable(Database db, Group group) {
    return group != null && !GroupRule.isAdminGroup(group.getName()) && !GroupRule.isPublicGroup(group.getName())
        && !GroupRule.isArchived(group);
  }

  /**
   * @param group A group.
   * @return The index of the group, analysed as its template says.
   */
  public Index getIndex(Group group) {
    // The analyzer is chosen when the index is first opened. A template change takes effect only
    // once updateIndex removes the open index.
    return this.indexes.computeIfAbsent(String.valueOf(group.getId()),
        id -> new Index(id, new File(this.root, id).toPath(), IndexAnalyzers.getAnalyzer(GroupRule.getTemplate(group))));
  }

  /**
   * @return The index of the built-in help.
   */
  public Index getHelpIndex() {
    return this.indexes.computeIfAbsent(HELP, id -> new Index(id, new File(this.root, id).toPath(), IndexAnalyzers.getAnalyzer(null)));
  }

  /**
   * @param db          The database.
   * @param group       The group.
   * @param query       The query.
   * @param hitsPerPage The number of results in a page.
   * @param page        The page, from 1.
   * @return The results in the index of the group, to terminate once read.
   * @throws IndexException If the index cannot be read.
   */
  public SearchResults search(Database db, Group group, PredicateSearchQuery query, int hitsPerPage, int page)
      throws IndexException {
    return LuceneIndexQueries.query(List.of(getIndex(group)), query, new SearchPaging(page, hitsPerPage));
  }

  /**
   * @param db          The database.
   * @param group       The group.
   * @param field       The field whose values are counted.
   * @param filterField The field that the objects counted must have...
   * @param filterValue ...with that value.
   * @param max         The number of values to return at most.
   * @return The values of the field in the index of the group and how many objects have each,
   *         most used first; none if the group has no index or it cannot be read.
   */
  public LinkedHashMap<String, Integer> getFieldValues(Database db, Group group, String field, String filterField,
      String filterValue, int max) {
    if (!isIndexable(db, group)) return new LinkedHashMap<>();
    try {
      return LuceneIndexQueries.countValues(List.of(getIndex(group)), a -> new TermQuery(new Term(filterField, filterValue)),
          List.of(field), max).get(field);
    } catch (IndexException ex) {
      LOGGER.error("Unable to read the values of {} in the index of group {}", field, group.getName(), ex);
      return new LinkedHashMap<>();
    }
  }

  /**
   * Deletes the index of a group.
   *
   * @param groupId The ID of the group.
   */
  public void removeIndex(Long groupId) {
    String id = String.valueOf(groupId);
    Index index = this.indexes.remove(id);
    // An index that is not open is built without an analyzer, only to delete its files.
    if (index == null) index = new Index(id, new File(this.root, id).toPath(), null);
    // It is dropped from changed so commitChanged does not commit a deleted index.
    this.changed.remove(index);
    try {
      index.delete();
    } catch (IndexException ex) {
      LOGGER.error("Unable to delete the index of group {}", groupId, ex);
    }
  }

  /**
   * Indexes again the groups using a template, after its index fields changed.
   *
   * @param owner The name of the template.
   * @param db    The database.
   */
  public void updateTemplateIndexes(String owner, Database db) {
    try {
      for (Group group : DatabaseQuery.getAllNonArchivedGroupsCol(db)) {
        // owner must not be null, because it is compared with each group's template.
        if (owner.equals(GroupRule.getTemplate(group))) updateIndex(group, db);
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to list the groups using template {}", owner, ex);
    }
  }

  /**
   * Indexes again a group, with the analyzer of its template, in a process thread.
   *
   * @param group The group.
   * @param db    The database.
   */
  public void updateIndex(Group group, Database db) {
    if (!isIndexable(db, group)) return;
    // Closing and forgetting the open index makes the indexing thread reopen it with the
    // template's current analyzer.
    Index index = this.indexes.remove(String.valueOf(group.getId()));
    if (index != null) {
      this.changed.remove(index);
      index.close();
    }
    GroupIndexingThread thread = GroupIndexingThread.newInstance(null, "Indexing group " + group.getName(), group);
    thread.addTypeToindex(INDEXTYPE.DOCUMENT);
    thread.addTypeToindex(INDEXTYPE.COMMENT);
    ProcessManager.getInstance().start(thread);
  }

  /**
   * Queues an external URL (or document) to index in the groups whose comments and xrefs point to
   * it (or whose folders hold it).
   *
   * @param id        The ID of the URI.
   * @param delete    Whether to remove it from the indexes rather than index it.
   * @param batch     The batch of the job, <code>null</code> for none.
   * @param requester What it is for.
   */
  public void indexURL(Long id, boolean delete, IndexBatch batch, PSRequester requester) {
    // The empty group list makes indexURI find the groups itself when the job runs.
    queue("URI " + id, batch, requester, true, db -> indexURI(db, id, List.of(), delete));
  }

  /**
   * Queues the removal of all the help from the help index.
   *
   * @param batch     The batch of the job.
   * @param requester What it is for.
   */
  public void clearHelpIndex(IndexBatch batch, PSRequester requester) {
    // No database is opened, so db is null in this job.
    queue("help", batch, requester, false, db -> {
      Index help = getHelpIndex();
      help.getWriter().deleteAll();
      // Marking the help index changed makes its next commit record a new help version.
      this.changed.add(help);
    });
  }

  /**
   * Queues a help file to index in the help index.
   *
   * @param path      The path of the file in {@link PSHelpContent#CONTENT_ROOT}.
   * @param batch     The batch of the job.
   * @param requester What it is for.
   * @return Whether it was queued: <code>false</code> if there is no such file.
   */
  public boolean indexHelpDocument(String path, IndexBatch batch, PSRequester requester) {
    File file = new File(PSHelpContent.CONTENT_ROOT, path);
    // The file is checked when queued but read only when the job runs.
    if (!file.isFile()) return false;
    queue("help " + path, batch, requester, false, db -> {
      Document doc = new Document();
      String title = psml(doc, file);
      // Help has no labels, and the file name stands in when the PSML has no title.
      base(doc, "help-" + path, path, "document", title != null ? title : file.getName(), new Date(file.lastModified()), new String[0]);
      doc.add(new StringField("psuri", path, Store.YES));
      update(getHelpIndex(), "help-" + path, doc);
    });
    return true;
  }

  /**
   * Indexes a document or external URL in an index now.
   *
   * @param index The index.
   * @param uri   The URI.
   * @throws IndexException If the index cannot be written.
   */
  public void index(Index index, URI uri) throws IndexException {
    boolean external = URIs.isExternal(uri);
    Document doc = new Document();
    // The date is the last modification, or the creation date when there is none.
    base(doc, "uri-" + uri.getId(), uri.getId().toString(), external ? "url" : "document", uri.getDisplayTitle(),
        uri.getLastModified() != null ? uri.getLastModified() : uri.getDateCreated(), Labels.toArray(uri.getLabels()));
    field(doc, "psmediatype", uri.getType());
    field(doc, "psuri", URIs.getURIString(uri));
    field(doc, "psdocid", uri.getDocID());
    if (uri.getDescription() != null) doc.add(new TextField(CONTENT, uri.getDescription(), Store.NO));
    // Only documents whose path matches the PSML source path have their file read for content and
    // properties.
    if (!external && URIs.matchesPSSourcePath(uri.getPath())) psml(doc, new File(URIRule.getRealPath(uri.getPath())));
    // Updating by key replaces the previous version, so indexing again never duplicates an object.
    update(index, "uri-" + uri.getId(), doc);
  }

  /**
   * Indexes a comment or task in an index now.
   *
   * @param index The index.
   * @param xl    The comment.
   * @throws IndexException If the index cannot be written.
   */
  public void index(Index index, XLink xl) throws IndexException {
    boolean task = XLinks.isWorkflow(xl);
    Document doc = new Document();
    base(doc, "xlink-" + xl.getId(), xl.getId().toString(), task ? "task" : "comment", xl.getContentTitle(),
        xl.getModifiedDate() != null ? xl.getModifiedDate() : xl.getDate(), Labels.toArray(xl.getLabels()));
    // A task records the ID of its thread root as its task definition.
    if (task) field(doc, "pstaskdefinitionid", XLinks.getThreadRoot(xl).getId().toString());
    field(doc, "psstatus", xl.getStatus());
    field(doc, "pspriority", xl.getPriority());
    field(doc, "psauthor", xl.getAuthorName());
    for (Content content : xl.getContentsCol()) {
      String data = content.getData();
      if (data == null) continue;
      String type = String.valueOf(content.getType());
      // Tags become spaces so words on either side stay apart. "<p>a</p><p>b</p>" becomes " a  b
      // ".
      if (type.contains("xml") || type.contains("html")) data = data.replaceAll("<[^>]*>", " ");
      doc.add(new TextField(CONTENT, data, Store.NO));
    }
    update(index, "xlink-" + xl.getId(), doc);
  }

  /**
   * Removes the objects of some types from an index now.
   *
   * @param index The index.
   * @param types The types (values of {@value #TYPE}).
   * @throws IndexException If the index cannot be written.
   */
  public void removeTypes(Index index, String... types) throws IndexException {
    try {
      // Deletes are pending until the index is committed. Marking it changed makes the next
      // commitChanged commit them.
      for (String type : types) index.getWriter().deleteDocuments(new Term(TYPE, type));
      this.changed.add(index);
    } catch (IOException ex) {
      throw new IndexException("Unable to remove from index " + index.getId(), ex);
    }
  }

  // Queue --------------------------------------------------------------------------------------

  /** A job of the queue. */
  @FunctionalInterface
  private interface Job {
    void run(Database db) throws Exception;
  }

  /**
   * Queues a job, run with a database of its own if it needs one.
   */
  private void queue(String what, IndexBatch batch, PSRequester requester, boolean database, Job job) {
    this.worker.execute(() -> {
      // A null resource is allowed in try-with-resources and is simply not closed.
      try (Database db = database ? Database.open() : null) {
        job.run(db);
      } catch (Exception ex) {
        LOGGER.error("Unable to index {} ({})", what, requester, ex);
      } finally {
        // The batch counts failed jobs too, so it still reaches completion.
        if (batch != null && batch.increaseCurrent()) LOGGER.info("Indexing batch {} complete", batch);
        // Commits wait until no job is waiting, so a burst of changes is committed once at its
        // end.
        if (this.worker.getQueue().isEmpty()) commitChanged();
      }
    });
  }

  /** Commits the indexes changed; the help index with its new version. */
  private void commitChanged() {
    // Each index is removed before its commit, so one changed again meanwhile stays in the set for
    // the next commit.
    for (Index index : List.copyOf(this.changed)) {
      this.changed.remove(index);
      try {
        // Only the help index is committed with user data: its version, the commit time.
        index.commit(HELP.equals(index.getId()) ? Map.of(HelpIndexVersion.VERSION, Instant.now().toString()) : null);
      } catch (IndexException | RuntimeException ex) {
        // A failed commit is logged and not retried until the index changes again.
        LOGGER.error("Unable to commit index {}", index.getId(), ex);
      }
    }
  }

  /**
   * Indexes a URI in the groups given or, if none, in the groups it belongs to; removes it if it is
   * gone, archived, a folder, or if asked.
   */
  private void indexURI(Database db, Long id, List<Long> groupIds, boolean remove) throws Exception {
    URI uri = DatabaseQuery.getURIById(db, id);
    Collection<Group> groups = groups(db, groupIds);
    // Groups are derived only when none were given. Documents are found through their folders, and
    // external URLs through the comments and reverse xrefs that point to them.
    if (groupIds.isEmpty() && uri != null) {
      if (!URIs.isExternal(uri)) groups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, id));
      else {
        List<LocatorForXLink> links = new ArrayList<>(DatabaseQuery.getLocatorForXLinksByURIDiscussion(db, uri));
        links.addAll(DatabaseQuery.getLocatorForXLinksByURIReverseXRef(db, uri));
        for (LocatorForXLink link : links) groups.addAll(link.getXLink().getGroupsCol());
      }
    }
    // A URI that no longer exists, is archived or is a folder is removed rather than indexed.
    boolean gone = remove || uri == null || uri.isArchived() || uri.isFolder();
    for (Group group : groups) {
      // Non-indexable groups are skipped, so no index is created for them.
      if (!isIndexable(db, group)) continue;
      if (gone) remove(getIndex(group), "uri-" + id);
      else index(getIndex(group), uri);
    }
  }

  /**
   * Indexes a comment in the groups given or, if none, in its groups; removes it if it is gone,
   * archived or not accepted.
   */
  private void indexXLink(Database db, Long id, List<Long> groupIds) throws Exception {
    XLink xl = DatabaseQuery.getXLinkById(db, id);
    Collection<Group> groups = groups(db, groupIds);
    if (groupIds.isEmpty() && xl != null) groups.addAll(xl.getGroupsCol());
    // An XLink that is not a comment, or is unaccepted or archived, is removed like a deleted one.
    boolean gone = xl == null || xl.isArchived() || !xl.getAccepted() || !XLinks.isComment(xl);
    for (Group group : groups) {
      if (!isIndexable(db, group)) continue;
      if (gone) remove(getIndex(group), "xlink-" + id);
      else index(getIndex(group), xl);
    }
  }

  /** Removes an object from the indexes of groups, by their IDs. */
  private void remove(Database db, String key, List<Long> groupIds) throws Exception {
    for (Group group : groups(db, groupIds)) remove(getIndex(group), key);
  }

  private void remove(Index index, String key) throws IndexException {
    try {
      // Objects are found by key because pskey is exact and never stored.
      index.getWriter().deleteDocuments(new Term(KEY, key));
      this.changed.add(index);
    } catch (IOException ex) {
      throw new IndexException("Unable to remove " + key + " from index " + index.getId(), ex);
    }
  }

  private void update(Index index, String key, Document doc) throws IndexException {
    try {
      index.getWriter().updateDocument(new Term(KEY, key), doc);
      this.changed.add(index);
    } catch (IOException ex) {
      throw new IndexException("Unable to index " + key + " in index " + index.getId(), ex);
    }
  }

  /**
   * The set drops duplicate IDs and skips groups that no longer exist.
   */
  private static Collection<Group> groups(Database db, List<Long> ids) throws QueryFailedException {
    Collection<Group> groups = new LinkedHashSet<>();
    for (Long id : ids) {
      Group group = DatabaseQuery.getGroupById(db, id);
      if (group != null) groups.add(group);
    }
    return groups;
  }

  private static List<Long> ids(Collection<Group> groups) {
    return groups.stream().map(Group::getId).toList();
  }

  // Documents ----------------------------------------------------------------------------------

  /** Adds the fields every object has: the title and date also sort. */
  private static void base(Document doc, String key, String id, String type, String title, Date modified, String[] labels) {
    String t = title != null ? title : "";
    // The ISO 8601 text sorts in date order as a string. Objects without a date get "", which
    // sorts first.
    String date = modified != null ? ISO8601.DATETIME.format(modified.getTime()) : "";
    doc.add(new StringField(KEY, key, Store.NO));
    doc.add(new StringField(ID, id, Store.YES));
    doc.add(new StringField(TYPE, type, Store.YES));
    doc.add(new TextField(TITLE, t, Store.YES));
    // The sort value is lowercased and cut to 200 characters, so title sorting ignores case and
    // any text past that point.
    doc.add(new SortedDocValuesField(TITLE, new BytesRef(t.toLowerCase(Locale.ROOT).substring(0, Math.min(t.length(), 200)))));
    doc.add(new StringField(MODIFIED, date, Store.YES));
    doc.add(new SortedDocValuesField(MODIFIED, new BytesRef(date)));
    // Each run of spaces becomes one '_', so "in  review" is stored as "in_review" and matched
    // whole.
    for (String label : labels) doc.add(new StringField(LABEL, label.replaceAll(" +", "_"), Store.YES));
  }

  private static void field(Document doc, String name, String value) {
    // Null or empty values add no field, so such objects never match a query on that field.
    if (value != null && !value.isEmpty()) doc.add(new StringField(name, value, Store.YES));
  }

  /**
   * Adds the text and properties of a PSML file.
   *
   * @return The title of its URI, <code>null</code> if it has none.
   */
  private static String psml(Document doc, File file) {
    if (!file.isFile()) return null;
    String title = null;
    StringBuilder text = new StringBuilder();
    try (InputStream in = new FileInputStream(file)) {
      XMLStreamReader xml = XML.createXMLStreamReader(in);
      while (xml.hasNext()) {
        int event = xml.next();
        if (event == XMLStreamReader.START_ELEMENT) {
          // A space at each element start keeps the text of adjacent elements from running
          // together.
          text.append(' ');
          String name = xml.getAttributeValue(null, "name");
          String value = xml.getAttributeValue(null, "value");
          if ("property".equals(xml.getLocalName()) && name != null && value != null) {
            // Property values are split into words and stored, one field per property name.
            doc.add(new TextField("psproperty-" + name, value, Store.YES));
          } else if ("uri".equals(xml.getLocalName()) && title == null) {
            // Only the first uri element gives the title.
            title = xml.getAttributeValue(null, "title");
          }
        } else if (event == XMLStreamReader.CHARACTERS || event == XMLStreamReader.CDATA) {
          text.append(xml.getText());
        }
      }
    } catch (IOException | XMLStreamException ex) {
      // On a parse error, the text read up to that point is still indexed as content.
      LOGGER.warn("Unable to read the content of {}", file, ex);
    }
    doc.add(new TextField(CONTENT, text.toString(), Store.NO));
    return title;
  }

  // Changes ------------------------------------------------------------------------------------

  /**
   * Queues the changes of documents, URLs and comments to index.
   */
  private final class Listener implements ChangesListener {

    private static PSRequester requester(ChangesBatch batch) {
      return new PSRequester(batch != null ? "Changes: " + batch : "Changes");
    }

    private void uri(ChangesBatch batch, URI uri, Collection<Group> groups, boolean remove) {
      Long id = uri.getId();
      List<Long> ids = ids(groups);
      // Only IDs are captured, and the job reloads the URI, so it indexes the state at run time,
      // not at the change.
      queue("URI " + id, null, requester(batch), true, db -> indexURI(db, id, ids, remove));
    }

    private void xlink(ChangesBatch batch, Long id, Collection<Group> groups) {
      List<Long> ids = ids(groups);
      queue("xlink " + id, null, requester(batch), true, db -> indexXLink(db, id, ids));
    }

    private void remove(ChangesBatch batch, String key, Collection<Group> groups) {
      List<Long> ids = ids(groups);
      queue(key, null, requester(batch), true, db -> IndexMaster.this.remove(db, key, ids));
    }

    @Override
    public void createURI(Database db, ChangesBatch batch, URI uri, Collection<Group> groups) {
      uri(batch, uri, groups, false);
    }

    @Override
    public void modifyURI(Database db, ChangesBatch batch, URI uri, Collection<Group> groups) {
      uri(batch, uri, groups, false);
    }

    @Override
    public void archiveURI(Database db, ChangesBatch batch, URI uri, Collection<Group> groups) {
      // Archiving removes the URI from the groups given.
      uri(batch, uri, groups, true);
    }

    @Override
    public void deleteDocument(Database db, ChangesBatch batch, Long uriid, String docid, String path, Collection<Group> groups) {
      // A deleted document is removed by key from the groups given only.
      remove(batch, "uri-" + uriid, groups);
    }

    @Override
    public void createComment(Database db, ChangesBatch batch, XLink comment, Collection<Group> groups) {
      xlink(batch, comment.getId(), groups);
    }

    @Override
    public void modifyComment(Database db, ChangesBatch batch, XLink comment, Collection<Group> groups) {
      xlink(batch, comment.getId(), groups);
    }

    @Override
    public void unarchiveComment(Database db, ChangesBatch batch, XLink comment, Collection<Group> groups) {
      xlink(batch, comment.getId(), groups);
    }

    @Override
    public void deleteComment(Database db, ChangesBatch batch, Long xlinkid, Collection<Group> groups) {
      remove(batch, "xlink-" + xlinkid, groups);
    }

    @Override
    public void createWorkflow(Database db, ChangesBatch batch, XLink workflow, Collection<Group> groups) {
      xlink(batch, workflow.getId(), groups);
    }

    @Override
    public void taskUpdated(Database db, ChangesBatch batch, Long xlinkid, Collection<Group> groups) {
      xlink(batch, xlinkid, groups);
    }

    @Override
    public void deleteGroup(Database db, ChangesBatch batch, Long groupid, String originalName) {
      // The deletion is queued so it runs after jobs already queued for the group. That way none
      // of them recreates the index afterwards.
      queue("group " + groupid, null, requester(batch), false, d -> removeIndex(groupid));
    }
  }

}
