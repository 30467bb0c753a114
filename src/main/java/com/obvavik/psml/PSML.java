package com.obvavik.psml;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * Utilities for PSML documents: their extension, edit clashes, and the changes to record after an
 * edit so that the documents linked to and from them are indexed again.
 */
public final class PSML {

  private PSML() {
  }

  /**
   * @param uri A URI
   * @return The extension of its file, lower case ("psml"...)
   */
  public static String getFileExtension(URI uri) {
    return URIRule.getFileExtension(uri);
  }

  /**
   * Checks whether a fragment was edited since the member loaded it, and says so on the response.
   *
   * @param loc          The locator of the fragment, <code>null</code> if never edited
   * @param group        The group
   * @param lastmodified When the member loaded it (ISO 8601), <code>null</code> if not said
   * @param db           The database
   * @param res          The response, given the error on a clash
   * @return <code>true</code> on a clash
   * @throws DatabaseException If the edits cannot be loaded
   */
  public static boolean editClash(Locator loc, Group group, String lastmodified, Database db, GeneratorResponse res)
      throws DatabaseException {
    if (loc == null || lastmodified == null || lastmodified.isEmpty()) return false;
    Date loaded;
    try {
      loaded = ISO8601.parseAuto(lastmodified);
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid last modified date: " + lastmodified);
      return true;
    }
    List<XLink> edits = DatabaseQuery.getXLinksByURIGroupEditsFragment(db, loc.getURI(), group, loc.getFragment(), false);
    if (edits.isEmpty()) return false;
    XLink last = edits.get(edits.size() - 1);
    Date date = last.getModifiedDate() != null ? last.getModifiedDate() : last.getDate();
    // Compared to the second, the precision of the date the member was given
    if (date != null && date.getTime() / 1000 > loaded.getTime() / 1000) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Fragment " + loc.getFragment() + " was modified since it was loaded"
          + (last.getMember() != null ? " by " + last.getMember().getUsername() : ""));
      return true;
    }
    return false;
  }

  /**
   * Records as changed the documents linking to a URI and those it links to (their xrefs show it).
   *
   * @param db    The database
   * @param uri   The URI
   * @param title The name of the batch of changes
   * @throws DatabaseException If they cannot be loaded
   */
  public static void indexXRefSourceTargetURIs(Database db, URI uri, String title) throws DatabaseException {
    ChangesManager changes = ChangesManager.getInstance();
    ChangesBatch batch = new ChangesBatch(title);
    changes.startBatch(db, batch);
    indexXRefSourceTargetURIsWithBatch(db, uri, batch);
    changes.completeBatch(db, batch);
  }

  /**
   * Records as changed, in a batch, the documents linking to a URI and those it links to.
   *
   * @param db    The database
   * @param uri   The URI
   * @param batch The batch of changes
   * @throws DatabaseException If they cannot be loaded
   */
  public static void indexXRefSourceTargetURIsWithBatch(Database db, URI uri, ChangesBatch batch) throws DatabaseException {
    ChangesManager changes = ChangesManager.getInstance();
    for (boolean forward : new boolean[] {true, false}) {
      for (URI u : DatabaseQuery.getURIsByURIXRefsAllGroups(db, uri, forward)) {
        if (!u.equals(uri)) changes.modifyURI(db, batch, u, DatabaseQuery.getGroupsByURIIdCol(db, u.getId()));
      }
    }
  }

  /**
   * Records as changed the URIs a document links to with xrefs made since a date.
   *
   * @param db     The database
   * @param uriid  The document
   * @param since  The date
   * @param batch  The batch of changes
   * @throws DatabaseException If they cannot be loaded
   */
  public static void indexTargetURIs(Database db, Long uriid, Date since, ChangesBatch batch) throws DatabaseException {
    URI uri = DatabaseQuery.getURIById(db, uriid);
    if (uri == null) return;
    for (Group group : DatabaseQuery.getGroupsByURIIdCol(db, uriid)) {
      indexTargets(db, DatabaseQuery.getXRefsForwardURIGroupFragment(db, uri, group, null), uri, since, batch);
    }
  }

  /**
   * After an edit, records as changed the document and the URIs its fragment links to with xrefs made
   * since the previous modification.
   *
   * @param db       The database
   * @param uri      The document
   * @param editor   The editor of the fragment
   * @param loc      The locator of the fragment
   * @param previous The last modification of the document before the edit, <code>null</code> if none
   * @param title    The name of the batch of changes
   * @throws DatabaseException If they cannot be loaded
   */
  public static void indexFragmentAndTargetURIs(Database db, URI uri, FragmentEditor editor, Locator loc, Date previous,
      String title) throws DatabaseException {
    ChangesManager changes = ChangesManager.getInstance();
    ChangesBatch batch = new ChangesBatch(title);
    changes.startBatch(db, batch);
    List<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
    changes.modifyURI(db, batch, uri, groups);
    if (editor.getEdit() != null) {
      for (Group group : editor.getEdit().getGroupsCol()) {
        indexTargets(db, DatabaseQuery.getXRefsForwardURIGroupFragment(db, uri, group, loc.getFragment()), uri,
            previous != null ? previous : new Date(0), batch);
      }
    }
    changes.completeBatch(db, batch);
  }

  private static void indexTargets(Database db, List<XLink> xrefs, URI source, Date since, ChangesBatch batch)
      throws DatabaseException {
    ChangesManager changes = ChangesManager.getInstance();
    for (XLink xl : xrefs) {
      if (xl.getDate() == null || xl.getDate().before(since)) continue;
      URI target = new XRef(xl).getTargetURI();
      if (target != null && !target.equals(source)) {
        changes.modifyURI(db, batch, target, DatabaseQuery.getGroupsByURIIdCol(db, target.getId()));
      }
    }
  }
}
