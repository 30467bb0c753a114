package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.util.Iterator;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business rules that apply when using Locator.
 *
 */
public final class LocatorRule {

  /**
   * Logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(LocatorRule.class);

  /**
   * Private constructor, only used internally.
   */
  private LocatorRule() {
  }

  /**
   * This is a convenience method to add an Xref to a URI, at the location
   * specified by the fragment, using the default behavior.
   *
   * @param db The database to use
   * @param xl The XLink (xref)
   * @param uri The URI we are adding the xref to
   * @param frag The fragment in the URI we are adding the xref to
   * @return The locator/fragment
   * @throws DatabaseException Should there be a problem with the database
   */
  public static Locator addXLinkToLocator(Database db, XLink xl, URI uri, String frag) throws DatabaseException {
    Locator loc = getLocatorByURIFragment(db, uri, frag);
    // Uses the two-way variant, which sets no role or title. It also adds the locator back
    // to the XLink.
    addXLinkToLocator(db, xl, loc);
    return loc;
  }

  /**
   * This is a convenience method to add an Xref to a URI, at the location
   * specified by the fragment, using the specified behavior, role and title.
   *
   * @param db The database to use
   * @param xl The XLink (xref)
   * @param uri The URI we are adding the xref to
   * @param frag The fragment in the URI we are adding the xref to
   * @param behavior The behavior to set on a newly created locator
   * @param role The role of the XLink to the Locator
   * @param title The title of the XLink to the Locator
   * @return The locator/fragment
   * @throws DatabaseException Should there be a problem with the database
   */
  public static Locator addXLinkToLocator(Database db, XLink xl, URI uri, String frag, String behavior, String role,
                                          @Nullable String title)
      throws DatabaseException {
    Locator loc = getLocatorByURIFragment(db, uri, frag, behavior);
    addXLinkToLocator(db, xl, loc, role, title, null);
    return loc;
  }

  /**
   * Adds an Xref to a location.
   *
   * @param db The database to use.
   * @param xl The xref
   * @param loc The location to link the Xref to
   * @throws DatabaseException Should there be a problem with the database
   */
  public static void addXLinkToLocator(Database db, XLink xl, Locator loc) throws DatabaseException {
    LocatorForXLink lxl = LocatorForXLink.create(db);
    lxl.setXLink(xl);
    loc.addXLinksForLocator(lxl);
    // Adds the XLink to its own replies, as removeAllXLinkLocators expects when it removes that
    // self-reply.
    xl.addReplies(xl);
    // Links both sides so that getLocatorsForXLink can find this locator from the XLink later.
    xl.addLocatorsForXLink(lxl);
  }

  /**
   * Adds an Xref to a location.
   *
   * @param db The database to use.
   * @param xl The xref
   * @param loc The location to link the Xref to
   * @param role The role of the XLink to the Locator
   * @param title The title of the XLink to the Locator
   * @param label The label of the XLink to the Locator
   * @throws DatabaseException Should there be a problem with the database
   */
  public static void addXLinkToLocator(Database db, XLink xl, Locator loc, @Nullable String role, @Nullable String title,
                                       @Nullable String label) throws DatabaseException {
    LocatorForXLink lxl = LocatorForXLink.create(db);
    lxl.setRole(role);
    lxl.setTitle(title);
    lxl.setXLink(xl);
    lxl.setLabel(label);

    loc.addXLinksForLocator(lxl);
    // Only a null role or an xref-source role marks the source end of the link, which is the only
    // case that gets the self-reply.
    if (role == null || role.startsWith("xref-source")) {
      xl.addReplies(xl);
    }
    // Links both sides so that getLocatorsForXLink can find this locator from the XLink later.
    xl.addLocatorsForXLink(lxl);
  }

  /**
   * Checks if the fragment ID is valid.
   *
   * @param fragment The fragment ID to check.
   *
   * @return <code>true</code> if the fragment ID is valid.
   */
  public static boolean isValidFragmentID(@Nullable String fragment) {
    // Only letters, digits and _ = , & - . are allowed. An empty string fails because of the +.
    return (fragment != null && fragment.matches("^[a-zA-Z0-9_=,&\\-\\.]+$"));
  }

  /**
   * Remove all locators for a given xlink.
   *
   * @param db The database to use
   * @param xlink The xlink that we want to remove all locators for
   *
   * @throws DatabaseException Should there be a problem with the database
   */
  public static void removeAllXLinkLocators(Database db, XLink xlink) throws DatabaseException {
    Iterator<LocatorForXLink> loci = xlink.getLocatorsForXLink();
    while (loci.hasNext()) {
      LocatorForXLink locfxl = loci.next();
      Locator loc = locfxl.getLocator();
      // Unlinks both sides before deleting the join row, so neither object keeps a reference to a
      // deleted record.
      xlink.removeLocatorsForXLink(locfxl);
      loc.removeXLinksForLocator(locfxl);
      locfxl.delete(db);
    }
    // Also remove the xlink from its own replies
    xlink.removeReplies(xlink);
  }

  /**
   * Deletes a locator
   *
   * @param db The database to use
   * @param uri The URI we are deleteing a locator for
   * @param loc The locator (fragment) we are deleting
   *
   * @throws DatabaseException Should there be a problem with the database
   */
  public static void deleteLocator(Database db, URI uri, Locator loc) throws DatabaseException {

    // Fetches a fresh iterator after each pass, because the body deletes the current link and the
    // old iterator would be stale. The loop ends only when no links remain.
    for (Iterator<LocatorForXLink> lfxi = loc.getXLinksForLocator(); lfxi.hasNext(); lfxi = loc.getXLinksForLocator()) {
      LocatorForXLink lfx = lfxi.next();
      XLink xl = lfx.getXLink();
      if (xl == null) {
        LOGGER.warn("Found a LocatorForXLink with a null XLink on URI {} and fragment {}", uri.getPath(), loc.getFragment());
      } else if (lfx.getRole() == null || !XLinks.isComment(xl)) {
        XLinkRule.deleteXLink(db, xl);
      }
      lfx.delete(db);
    }
    // Detach from the URI before deleting, so the URI does not point to a deleted locator.
    uri.removeLocators(loc);
    loc.delete(db);
  }

  /**
   * Extract the locator from the xref
   *
   * @param db The database to use
   * @param xl The Xref we want to extract the locator from
   * @return The locator for the document/xref
   */
  public static Locator getLocatorByXLink(Database db, XLink xl) {
    LocatorForXLink lfx = getLocatorForXLinkByXLink(xl);
    return lfx != null ? lfx.getLocator() : null;
  }

  /**
   * Extract the locator from the xref
   *
   * @param xl The Xref we want to extract the locator from
   * @return The locator for the document/xref
   *
   */
  public static Locator getLocatorByXLink(XLink xl) {
    LocatorForXLink lfx = getLocatorForXLinkByXLink(xl);
    return lfx != null ? lfx.getLocator() : null;
  }

  /**
   * Extract the locatorForXLink from the xref
   * @param xl The Xref
   * @return the locatorForXLink
   */
  public static @Nullable LocatorForXLink getLocatorForXLinkByXLink(XLink xl) {
    // retrieve the root xl
    XLink threadRoot = XLinks.getThreadRoot(xl);

    // find the xref-source locator
    Iterator<LocatorForXLink> loci = threadRoot.getLocatorsForXLink();
    LocatorForXLink lfx = null;
    while (loci.hasNext()) {
      lfx = loci.next();
      String role = lfx.getRole();
      // Stops at the first source locator. If none matches, the last locator seen is returned, or
      // null when there is none.
      if (role == null || role.startsWith("xref-source")) {
        break;
      }
    }
    return lfx;
  }

  /**
   * Gets the fragment id associated with the url.
   *
   * @param db The database to query on
   * @param uri The URI to which we are looking for the fragment
   * @param frag The fragment we are looking for
   *
   * @return the locator that corresponds to the URI and fragment. If it does not exist it will be created first.
   *
   * @throws DatabaseException Should there be a problem with the database
   */
  public static Locator getLocatorByURIFragment(Database db, URI uri, String frag) throws DatabaseException {
    return getLocatorByURIFragment(db, uri, frag, null);
  }

  /**
   * Gets (or create if necessary) the fragment id associated with the url.
   * If a new locator is created and a behavior is specified, the behavior is set on it.
   *
   * @param db The database to use
   * @param uri The URI to which we are looking for the fragment
   * @param frag The fragment we are looking for
   * @param behavior The behaviour to set on a newly created locator, may be <code>null</code>
   * @return the locator that corresponds to the URI and fragment. If it does not exist it will first be created.
   * @throws DatabaseException Should there be a problem with the database
   */
  public static Locator getLocatorByURIFragment(Database db, URI uri, String frag, @Nullable String behavior)
      throws DatabaseException {

    // transform fragment "default" into usual default
    if ("default".equalsIgnoreCase(frag)) {
      // Any casing of "default" is normalised to lower case, so it shares one locator.
      frag = "default";
    }
    Locator loc = null;
    Iterator<Locator> i = uri.getLocators(Predicates.predicateLocatorFragment(db, frag));
    while (i.hasNext()) {
      Locator aloc = i.next();
      // The predicate may match fragments that are not exactly equal, for example in another case.
      // Such a clash throws rather than making a near-duplicate locator.
      if (!aloc.getFragment().equals(frag)) {
        throw new DatabaseException("Cannot create locator fragment " + frag + " because " + aloc.getFragment() + " already exists");
      }
      loc = aloc;
    }

    // Create the locator if it does not exist
    if (loc == null) {
      // Only checked when no locator was found, so a null fragment fails here and not earlier.
      if (frag == null) {
        throw new DatabaseException("Locator fragment can not be null");
      }
      loc = Locator.create(db);
      loc.setFragment(frag);
      if (behavior != null) {
        loc.setBehavior(behavior);
      }
      // Use the instance returned by insert, which is the stored record, before attaching it to
      // the URI.
      loc = loc.insert(db);
      uri.addLocators(loc);
    }
    return loc;
  }
}
