package com.obvavik.db.model;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.Predicates.Predicate;
import com.obvavik.db.util.GroupURIs;

/**
 * A document or folder on the server, or an external URL: scheme, host, port and path, with
 * its metadata and the locators (fragments) that xlinks point to.
 */
public class URI extends DBObject {

  private Long id;
  private String scheme;
  private Host host;
  private Integer port;
  private String path;
  private String type;
  private String behavior;
  private String docID;
  private String userTitle;
  private String description;
  private String labels;
  private Long size;
  private Date dateCreated;
  private Date lastModified;
  private Boolean external;
  private Boolean folder;
  private Boolean archived;
  private Date dateArchived;
  /**
   * A set, so a locator added twice is kept once; getLocatorsCol hands out this set itself.
   */
  private Collection<Locator> locators = new HashSet<>();

  @Override
  public URI insert(Database db) throws InsertFailedException {
    // Narrows the return type so callers get a URI without a cast.
    return (URI) super.insert(db);
  }

  @Override
  public Long getId() { return this.id; }

  /** @return the scheme, for example "https" */
  public String getScheme() { return this.scheme; }

  /** @param scheme the scheme */
  public void setScheme(String scheme) { this.scheme = scheme; }

  /** @return the host */
  public Host getHost() { return this.host; }

  /** @param host the host */
  public void setHost(Host host) { this.host = host; }

  /** @return the port */
  public Integer getPort() { return this.port; }

  /** @param port the port */
  public void setPort(Integer port) { this.port = port; }

  /** @return the path, URL-encoded */
  public String getPath() { return this.path; }

  /** @param path the path, URL-encoded */
  public void setPath(String path) { this.path = path; }

  /**
   * @return the path, URL-decoded
   */
  public String getDecodedPath() {
    // For example "a%20b+c" decodes to "a b+c", where decoding without the replace would give "a b
    // c".
    if (this.path == null) return null;
    // '+' is a literal in a path, only percent sequences are decoded
    return URLDecoder.decode(this.path.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  /** @return the media type, or "folder" */
  public String getType() { return this.type; }

  /** @param type the media type */
  public void setType(String type) { this.type = type; }

  /** @return the behavior, for example "url-website-" */
  public String getBehavior() { return this.behavior; }

  /** @param behavior the behavior */
  public void setBehavior(String behavior) { this.behavior = behavior; }

  /** @return the document ID */
  public String getDocID() { return this.docID; }

  /** @param docID the document ID */
  public void setDocID(String docID) { this.docID = docID; }

  /** @return the title given by a user */
  public String getUserTitle() { return this.userTitle; }

  /** @param title the title given by a user */
  public void setUserTitle(String title) { this.userTitle = title; }

  /**
   * @return the user title if there is one, otherwise the decoded file name
   */
  public String getDisplayTitle() {
    // A title of only spaces counts as no title and the path is used.
    if (this.userTitle != null && !this.userTitle.trim().isEmpty()) return this.userTitle;
    String decoded = getDecodedPath();
    // Without a path the title is empty, never null.
    if (decoded == null) return "";
    // A trailing slash is dropped first, so "/docs/guide/" shows "guide"; the length check keeps
    // "/" whole.
    String p = decoded.endsWith("/") && decoded.length() > 1 ? decoded.substring(0, decoded.length()-1) : decoded;
    // With no slash, lastIndexOf gives -1 and the whole string is kept.
    String name = p.substring(p.lastIndexOf('/')+1);
    // The root "/" leaves an empty name, so "/" itself is returned.
    return name.isEmpty() ? decoded : name;
  }

  /** @return the description */
  public String getDescription() { return this.description; }

  /** @param description the description */
  public void setDescription(String description) { this.description = description; }

  /** @return the labels, comma separated */
  public String getLabels() { return this.labels; }

  /** @param labels the labels, comma separated */
  public void setLabels(String labels) { this.labels = labels; }

  /** @return the size in bytes, if known */
  public Long getSize() { return this.size; }

  /** @param size the size in bytes */
  public void setSize(Long size) { this.size = size; }

  /** @return the creation date */
  public Date getDateCreated() { return this.dateCreated; }

  /** @param date the creation date */
  public void setDateCreated(Date date) { this.dateCreated = date; }

  /** @return the last modified date */
  public Date getLastModified() { return this.lastModified; }

  /** @param date the last modified date */
  public void setLastModified(Date date) { this.lastModified = date; }

  /** @return whether this is an external URL */
  public boolean getExternal() { return Boolean.TRUE.equals(this.external); }

  /** @param external whether this is an external URL */
  public void setExternal(Boolean external) { this.external = external; }

  /** @return whether this URL is marked as a folder */
  public boolean isFolder() { return Boolean.TRUE.equals(this.folder); }

  /** @param folder whether this URL is a folder, <code>null</code> for no */
  public void setFolder(Boolean folder) { this.folder = folder; }

  /** @return whether this URI is archived */
  public boolean isArchived() { return Boolean.TRUE.equals(this.archived); }

  /** @param archived whether this URI is archived */
  public void setArchived(Boolean archived) { this.archived = archived; }

  /** @return when this URI was archived */
  public Date getDateArchived() { return this.dateArchived; }

  /** @param date when this URI was archived */
  public void setDateArchived(Date date) { this.dateArchived = date; }

  /** @return the locators of this URI */
  public Collection<Locator> getLocatorsCol() { return this.locators; }

  /**
   * @param predicate the filter and ordering
   * @return the locators of this URI that match the predicate, in its order
   */
  public List<Locator> getLocatorsList(Predicate predicate) {
    return predicate.select(Locator.class, this.locators);
  }

  /**
   * @param predicate the filter and ordering
   * @return an iterator over the locators of this URI that match the predicate
   */
  public Iterator<Locator> getLocators(Predicate predicate) {
    return getLocatorsList(predicate).iterator();
  }

  /** @param locator a locator to add to this URI */
  public void addLocators(Locator locator) {
    // The locator is pointed at this URI before joining the set.
    locator.setURI(this);
    this.locators.add(locator);
  }

  /** @param locator a locator to remove from this URI */
  public void removeLocators(Locator locator) {
    // The locator still names this URI afterwards; only the set changes.
    this.locators.remove(locator);
  }

  /**
   * The group folders this URI is in: those on the same scheme, host and port whose folder (the
   * path without its final "/*") is the path of this URI or one of its ancestors.
   *
   * @return the group URIs
   */
  public Collection<GroupURI> getGroupURIsCol() {
    // A new list on every call, so callers may change it freely.
    List<GroupURI> guris = new ArrayList<>();
    // A URI not yet managed has no persistence manager and is in no folders; the same holds when
    // any part of the match is missing.
    PersistenceManager pm = JDOHelper.getPersistenceManager(this);
    if (pm == null || this.path == null || this.scheme == null || this.host == null || this.port == null) return guris;
    // Scheme, host and port are matched in the query; the path prefix is checked in the loop
    // below.
    Query<GroupURI> q = pm.newQuery(GroupURI.class, "scheme == :s && host == :h && port == :p");
    q.setNamedParameters(Map.of("s", this.scheme, "h", this.host, "p", this.port));
    for (GroupURI guri : q.executeList()) {
      // A folder that truncates to null is skipped.
      String folder = GroupURIs.truncatePath(guri.getPath());
      // The "/" guards the boundary: folder "/docs" holds "/docs" and "/docs/a" but not "/docs2".
      if (folder != null && (this.path.equals(folder) || this.path.startsWith(folder + "/"))) guris.add(guri);
    }
    return guris;
  }
}
