package com.obvavik.base.publication;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Finds, describes and updates publications: trees of documents under a root document, known on
 * a host by their publication ID.
 */
public final class Publications {

  /** The names a publication type may have (a folder name in the templates). */
  private static final Pattern TYPE = Pattern.compile("[a-zA-Z0-9_\\-]+");

  /** The type of publication of a document that is in none. */
  private static final String DEFAULT_TYPE = "default";

  private Publications() {
  }

  /**
   * @param name The name of a publication type.
   * @return <code>true</code> if it is made of letters, digits, '_' and '-' only.
   */
  public static boolean isValidPublicationType(String name) {
    // Also keeps the type usable as a folder name in a path: "book-v2" is valid, "../x" is not.
    return name != null && TYPE.matcher(name).matches();
  }

  /**
   * A publication of one document, as a document outside any publication is treated: not stored,
   * with no ID, of the "default" type.
   *
   * @param uri   The document, root of the publication.
   * @param group Its group.
   * @return The publication.
   */
  public static Publication blank(URI uri, Group group) {
    Publication pub = new Publication();
    pub.setRootURIId(uri.getId());
    pub.setDefaultGroupId(group.getId());
    pub.setHost(uri.getHost());
    pub.setTitle(uri.getDisplayTitle());
    pub.setType(DEFAULT_TYPE);
    pub.setRootModified(uri.getLastModified());
    return pub;
  }

  /**
   * @param db            The database.
   * @param publicationid The publication ID, on the host of the URI.
   * @param create        Whether to make the table of contents of the publication if it is not cached.
   * @param uri           A document.
   * @return The publication if the document is its root or in its table of contents, otherwise
   *         <code>null</code> (also when its TOC is not cached and not to be made).
   *
   * @throws DatabaseException If the database cannot be read.
   */
  public static Publication findValidURIPublication(Database db, String publicationid, boolean create, URI uri)
      throws DatabaseException {
    Publication pub = DatabaseQuery.getPublicationByPublicationIDHost(db, publicationid, uri.getHost());
    // The root is in its publication without looking at the TOC; any other document needs the TOC,
    // which may be made here if create is set.
    if (pub == null || uri.getId().equals(pub.getRootURIId())) return pub;
    NumberedTOC toc = PublicationManager.singleton().getNumberedTOC(db, pub, create);
    return toc != null && toc.getPublicationTree().containsTree(uri.getId()) ? pub : null;
  }

  /**
   * @param db            The database.
   * @param publicationid The publication ID.
   * @param group         The group.
   * @return The publication of that ID whose default group is the group, <code>null</code> if none.
   *
   * @throws QueryFailedException If the database cannot be read.
   */
  public static Publication getPublicationByPublicationIDGroup(Database db, String publicationid, Group group)
      throws QueryFailedException {
    // Matched on the publication ID string, within the publications of the group found by name.
    for (Publication pub : DatabaseQuery.getPublicationsByGroups(db, List.of(group.getName()), true, 1, -1)) {
      if (pub.getId() != null && pub.getId().equals(publicationid)) return pub;
    }
    return null;
  }

  /**
   * @param db      The database.
   * @param pub     The publication.
   * @param group   The group it is seen from.
   * @param version The release (its title) the metadata is for, <code>null</code> for the current content.
   * @return Its metadata: "id", "title", "type", "root" (URI id of its root document), "group" and
   *         "version" when given; values that are not set are left out.
   *
   * @throws DatabaseException If the database cannot be read.
   */
  public static Map<String, String> loadPublicationMetadata(Database db, Publication pub, Group group, String version)
      throws DatabaseException {
    Map<String, String> metadata = new LinkedHashMap<>();
    put(metadata, "id", pub.getId());
    put(metadata, "title", pub.getTitle());
    put(metadata, "type", pub.getType());
    URI root = DatabaseQuery.getURIById(db, pub.getRootURIId());
    // Taken from the URI read, so "root" is left out when the root document no longer exists, even
    // though the publication still holds its id.
    if (root != null) metadata.put("root", root.getId().toString());
    if (group != null) metadata.put("group", group.getName());
    put(metadata, "version", version);
    return metadata;
  }

  private static void put(Map<String, String> map, String name, String value) {
    if (value != null) map.put(name, value);
  }

  /**
   * @param db          The database.
   * @param uri         A document.
   * @param userdetails The member reading: only publications of the member's groups are returned
   *                    (all of them for an administrator).
   * @return The publications the document is the root of or in, by title.
   *
   * @throws QueryFailedException If the database cannot be read.
   */
  public static List<Publication> getAncestorPublications(Database db, URI uri, UserDetails userdetails)
      throws QueryFailedException {
    // For an administrator the group list is null; other members are limited to the group names
    // that are keys of their flags.
    List<String> groups = userdetails.isAdministrator() ? null : new ArrayList<>(userdetails.flags().keySet());
    return DatabaseQuery.getPublicationsByURIGroups(db, uri, groups);
  }

  /**
   * Prints a publication as the object "publication".
   *
   * @param pub The publication.
   * @param out Where it is printed.
   */
  public static void print(Publication pub, OutputPrinter out) {
    out.startObject("publication");
    out.optionalField("id", pub.getId());
    out.optionalField("title", pub.getTitle());
    out.optionalField("type", pub.getType());
    if (pub.getRootURIId() != null) out.field("rooturiid", pub.getRootURIId());
    if (pub.getDefaultGroupId() != null) out.field("defaultgroupid", pub.getDefaultGroupId());
    if (pub.getHost() != null) out.field("host", pub.getHost().getName());
    // Written as an ISO 8601 date and time.
    if (pub.getRootModified() != null) out.field("rootmodified", ISO8601.DATETIME.format(pub.getRootModified().getTime()));
    out.endObject();
  }

  /**
   * Has the publications the document is in brought up to date (their tables of contents and, for
   * its own publication, title and modified date) by the {@link UpdateThread}.
   *
   * @param uriid The id of the document that changed.
   */
  public static void updateURI(Long uriid) {
    // Only queued here: the publications are brought up to date later by the UpdateThread, not
    // before this returns.
    UpdateQueue.singleton().add(uriid);
  }

  /**
   * Has the publications the document is in brought up to date by the {@link UpdateThread}.
   *
   * @param uri The document that changed.
   */
  public static void updateURI(URI uri) {
    updateURI(uri.getId());
  }

}
