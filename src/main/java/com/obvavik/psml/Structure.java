package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * The structure of a PSML document (its sections and their fragments), stored for a group as an
 * xlink with the content role "Structure" on the locator of the fragment "default", whose content
 * is the structure as XML (<code>&lt;structure&gt;&lt;section id="..."&gt;&lt;fragment id="..."/&gt;</code>).
 */
public final class Structure {

  /** The content role of structure xlinks. */
  private static final String ROLE = "Structure";

  /** The content type of the structure. */
  private static final String TYPE = "application/xml";

  private Structure() {
  }

  /**
   * Stores the structure of a document.
   *
   * @param xml    The structure as XML
   * @param uri    The document
   * @param group  The group
   * @param author Who stores it
   * @param date   When
   * @param title  The title of the xlink ("Document Create"...)
   * @param db     The database
   * @throws DatabaseException If it cannot be stored
   */
  public static void createStructureXLink(String xml, URI uri, Group group, Member author, Date date, String title,
      Database db) throws DatabaseException {
    XLink xl = XLink.create(db);
    xl.setContentRole(ROLE);
    xl.setContentTitle(title);
    xl.setDate(date);
    xl.setMember(author);
    xl.addGroups(group);
    Content c = Content.create(db);
    c.setType(TYPE);
    c.setData(xml);
    xl.addContents(c);
    // The xlink is inserted first, so it already exists in the database when it is linked to the
    // "default" fragment of the document.
    xl.insert(db);
    LocatorRule.addXLinkToLocator(db, xl, uri, "default");
  }

  /**
   * Removes a fragment from the latest structure of a document for a group, if there is one.
   *
   * @param fragment The fragment
   * @param uri      The document
   * @param group    The group
   * @param author   Who removes it
   * @param db       The database
   * @throws DatabaseException   If it cannot be loaded or changed
   * @throws FoundationException If the document has no "default" fragment to hold its structure
   */
  public static void removeFragmentFromStructureXLink(String fragment, URI uri, Group group, Member author, Database db)
      throws DatabaseException, FoundationException {
    Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, "default");
    if (loc == null) throw new FoundationException("No default fragment in " + uri.getPath());
    // The latest structure is the matching xlink with the highest ID. Xlinks of another role or
    // group, and entries with no xlink, are skipped.
    XLink latest = null;
    for (Iterator<LocatorForXLink> it = loc.getXLinksForLocator(); it.hasNext();) {
      XLink xl = it.next().getXLink();
      if (xl != null && ROLE.equals(xl.getContentRole()) && xl.getGroupsCol().contains(group)
          && (latest == null || xl.getId() > latest.getId())) latest = xl;
    }
    // If the group has no structure, nothing changes and no exception is thrown.
    if (latest == null) return;
    // Pattern.quote makes any regex characters in the fragment ID literal. Only self-closing
    // fragment elements with exactly this id are matched, with optional whitespace before "/>",
    // and every occurrence is removed.
    Pattern frag = Pattern.compile("<fragment id=\"" + Pattern.quote(fragment) + "\"\\s*/>");
    for (Content c : latest.getContentsCol()) {
      // Contents with null data are left as they are.
      if (c.getData() != null) c.setData(frag.matcher(c.getData()).replaceAll(""));
    }
    // The change is stamped with the current time, not a date passed in.
    latest.setModifiedBy(author);
    latest.setModifiedDate(new Date());
  }
}
