/*
 * Builds a small publication in the fixture's project once, then checks the following. It is found
 * by its root and by its id and group. Its numbered TOC follows embed and transclude links but not
 * the plain one. A change to the root, sent through the update queue, rewrites the title, the root
 * modified date and the document list. setUp records each URI and XLink id it creates, and
 * tearDown resets the PublicationManager and deletes those rows with plain SQL.
 */
package com.obvavik.base.publication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A publication in the fixture's project: root r embeds a and transcludes c, a embeds b, r links
 * to b (an xref the tree does not follow). Found for its root, its numbered TOC, the documents it
 * holds once brought up to date after a change.
 */
class PublicationsTest {

  private static TestDatabase fixture;

  /**
   * The random suffix keeps this publication's id and folder apart from those left by other runs
   * on the shared database.
   */
  private static final String PUBID = "pub-" + UUID.randomUUID().toString().substring(0, 8);

  /**
   * Ids of every URI setUp creates; tearDown deletes their locators and rows.
   */
  private static final List<Long> uris = new ArrayList<>();

  /**
   * Ids of the xref links and of the publication's own XLink, all deleted in tearDown.
   */
  private static final List<Long> xlinks = new ArrayList<>();

  /**
   * Kept as ids rather than objects so each test step can reload them from a fresh database.
   */
  private static Long r, a, b, c, pubXLink;

  @BeforeAll
  static void setUp() throws Exception {
    fixture = TestDatabase.get();
    String folder = TestDatabase.FOLDER + "/" + PUBID;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group project = DatabaseQuery.getGroupById(db, fixture.projectId);
      URI root = uri(db, folder + "/r.psml", "Root");
      URI ua = uri(db, folder + "/a.psml", "A");
      URI ub = uri(db, folder + "/b.psml", "B");
      URI uc = uri(db, folder + "/c.psml", "C");
      // Only embed and transclude links enter the tree. The "none" link from r to b must be
      // ignored, so b is reached only through a.
      xref(db, project, root, ua, "embed");
      xref(db, project, root, ub, "none");
      xref(db, project, root, uc, "transclude");
      xref(db, project, ua, ub, "embed");
      // The publication hangs on an XLink of its own, whose id later lists the publication's
      // documents.
      XLink px = XLink.create(db);
      px.setType("publication");
      px = px.insert(db);
      xlinks.add(px.getId());
      Publication pub = new Publication();
      pub.setXLinkId(px.getId());
      pub.setId(PUBID);
      pub.setHost(root.getHost());
      pub.setRootURIId(root.getId());
      pub.setDefaultGroupId(project.getId());
      pub.setTitle("Old title");
      pub.setType("book");
      // Persisted before the commit, so the links and the publication are saved in one
      // transaction.
      db.getPersistenceManager().makePersistent(pub);
      tr.commit();
      r = root.getId();
      a = ua.getId();
      b = ub.getId();
      c = uc.getId();
      pubXLink = px.getId();
    }
  }

  @AfterAll
  static void tearDown() throws Exception {
    PublicationManager.init();
    try (Connection con = fixture.connect(); Statement s = con.createStatement()) {
      // XLinks go first. Each URI's locators are found through LOCATOR_FOR_URI and removed before
      // the URI row.
      for (Long id : xlinks) s.executeUpdate("DELETE FROM XLINK WHERE XLinkID = " + id);
      for (Long id : uris) {
        s.executeUpdate("DELETE FROM LOCATOR WHERE LocatorID IN (SELECT LocatorID FROM LOCATOR_FOR_URI WHERE URIID = " + id + ")");
        s.executeUpdate("DELETE FROM URI WHERE URIID = " + id);
      }
    }
  }

  @Test
  void publicationTreeAndUpdates() throws Exception {
    PublicationManager.init();
    try (Database db = Database.open()) {
      URI root = DatabaseQuery.getURIById(db, r);
      Publication pub = DatabaseQuery.getPublicationByRootURI(db, root, false);
      assertEquals(PUBID, pub.getId());
      Group project = DatabaseQuery.getGroupById(db, fixture.projectId);
      assertEquals(PUBID, Publications.getPublicationByPublicationIDGroup(db, PUBID, project).getId());

      // The numbered TOC: embeds and transclusions, in order, numbered by place; the plain link is not followed
      PublicationManager manager = PublicationManager.singleton();
      // With false no TOC is built and null is returned. Passing true builds one, and the later
      // call with false returns that same instance.
      assertNull(manager.getNumberedTOC(db, pub, false));
      NumberedTOC toc = manager.getNumberedTOC(db, pub, true);
      assertSame(toc, manager.getNumberedTOC(db, pub, false));
      // b is in the tree through a's embed, while the fixture's own document is not.
      assertTrue(toc.getPublicationTree().containsTree(b));
      assertFalse(toc.getPublicationTree().containsTree(fixture.documentId));
      // The root takes no number. a is 1, b under a is 1.1 and c is 2, so the ignored link to b
      // takes no place in the numbering.
      assertNull(toc.getNumber(r));
      assertEquals("1", toc.getNumber(a));
      assertEquals("1.1", toc.getNumber(b));
      assertEquals("2", toc.getNumber(c));

      // A document in the tree has the publication; one outside has not
      assertEquals(PUBID, Publications.findValidURIPublication(db, PUBID, true, DatabaseQuery.getURIById(db, b)).getId());
      // A document outside the tree yields null rather than the publication.
      assertNull(Publications.findValidURIPublication(db, PUBID, true, DatabaseQuery.getURIById(db, fixture.documentId)));
    }

    // A change to the root brings the publication up to date: title, modified date, its documents
    Date modified = new Date(1_700_000_000_000L);
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI root = DatabaseQuery.getURIById(db, r);
      root.setUserTitle("New title");
      root.setLastModified(modified);
      tr.commit();
      // The change is queued after the commit and also passed straight to Publications.updateURI.
      UpdateQueue.singleton().modifyURI(db, null, root, List.of());
      Publications.updateURI(root);
    }
    // The queued update is taken and applied on this thread, so the reads below see its results.
    UpdateThread.update(UpdateQueue.singleton().take(1000));
    try (Database db = Database.open()) {
      Publication pub = DatabaseQuery.getPublicationByRootURI(db, DatabaseQuery.getURIById(db, r), false);
      assertEquals("New title", pub.getTitle());
      assertEquals(modified.getTime(), pub.getRootModified().getTime());
      XLink px = DatabaseQuery.getXLinkById(db, pubXLink);
      // All four documents are listed, with the root last.
      assertEquals(List.of(a, b, c, r), DatabaseQuery.getURIsForPublication(db, px).stream().map(URI::getId).toList());
      UserDetails jsmith = new UserDetailsManager().get(db, fixture.memberId, false);
      URI ub = DatabaseQuery.getURIById(db, b);
      // Seen by the member, b has this publication as an ancestor; the document outside the tree
      // has none.
      assertEquals(List.of(PUBID), Publications.getAncestorPublications(db, ub, jsmith).stream().map(Publication::getId).toList());
      assertTrue(Publications.getAncestorPublications(db, DatabaseQuery.getURIById(db, fixture.documentId), jsmith).isEmpty());
      // The TOC still reaches b after the update.
      assertTrue(PublicationManager.singleton().getNumberedTOC(db, pub, false).getPublicationTree().containsTree(b));
    }
  }

  private static URI uri(Database db, String path, String title) throws Exception {
    // Registers the id for tearDown before the caller links the URI.
    URI u = TestDatabase.document(db, path);
    u.setUserTitle(title);
    uris.add(u.getId());
    return u;
  }

  private static void xref(Database db, Group group, URI from, URI to, String type) throws Exception {
    // Makes a link of the given type in the group, with an xref-source end on from and an
    // xref-target end on to.
    XLink x = XLink.create(db);
    x.setType(type);
    x.addGroups(group);
    x = x.insert(db);
    end(db, x, from, "xref-source");
    end(db, x, to, "xref-target");
    xlinks.add(x.getId());
  }

  private static void end(Database db, XLink x, URI uri, String role) throws Exception {
    LocatorForXLink lfx = LocatorForXLink.create(db);
    lfx.setRole(role);
    lfx.setXLink(x);
    // Attaches the end to the URI's first locator; a URI with no locator makes next() throw
    // NoSuchElementException.
    uri.getLocatorsCol().iterator().next().addXLinksForLocator(lfx);
    x.addLocatorsForXLink(lfx);
  }
}
