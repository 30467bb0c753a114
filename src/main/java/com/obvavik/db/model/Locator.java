package com.obvavik.db.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.Predicates.Predicate;

/**
 * A fragment of a URI that xlinks point to.
 */
public class Locator extends DBObject {

  private Long id;
  private String fragment;
  private String behavior;
  private URI uri;
  /**
   * Sets, so adding the same link or publication twice keeps a single entry.
   */
  private Collection<LocatorForXLink> xlinksForLocator = new HashSet<>();
  private Collection<XLink> publications = new HashSet<>();

  /**
   * @param db the database the locator will be inserted in
   * @return a new locator, not yet stored
   * @throws CreateFailedException if it cannot be made
   */
  public static Locator create(Database db) throws CreateFailedException {
    return create(db, Locator.class);
  }

  @Override
  public Locator insert(Database db) throws InsertFailedException {
    // Narrows the return type so callers get a Locator without a cast.
    return (Locator) super.insert(db);
  }

  @Override
  public Long getId() { return this.id; }

  /** @return the fragment ID */
  public String getFragment() { return this.fragment; }

  /** @param fragment the fragment ID */
  public void setFragment(String fragment) { this.fragment = fragment; }

  /** @return the behavior */
  public String getBehavior() { return this.behavior; }

  /** @param behavior the behavior */
  public void setBehavior(String behavior) { this.behavior = behavior; }

  /** @return the URI of this locator */
  public URI getURI() { return this.uri; }

  /**
   * Package-private; URI.addLocators calls it so the locator points at the URI whose set holds it.
   */
  void setURI(URI u) { this.uri = u; }

  /** @return the links of xlinks to this locator */
  public Iterator<LocatorForXLink> getXLinksForLocator() { return new ArrayList<>(this.xlinksForLocator).iterator(); }

  /**
   * @param predicate the filter and ordering
   * @return the links of xlinks to this locator that match the predicate
   */
  public Iterator<LocatorForXLink> getXLinksForLocator(Predicate predicate) {
    return getXLinksForLocatorCol(predicate).iterator();
  }

  /**
   * @param predicate the filter and ordering
   * @return the links of xlinks to this locator that match the predicate
   */
  public Collection<LocatorForXLink> getXLinksForLocatorCol(Predicate predicate) {
    // The predicate is given the locator's own set, not a copy.
    return predicate.select(LocatorForXLink.class, this.xlinksForLocator);
  }

  /** @param lfx a link of an xlink to add */
  public void addXLinksForLocator(LocatorForXLink lfx) {
    // The link is pointed at this locator even when it is already in the set. Its previous
    // locator, if any, keeps it in its own set.
    lfx.setLocator(this);
    if (!this.xlinksForLocator.contains(lfx)) this.xlinksForLocator.add(lfx);
  }

  /** @param lfx a link of an xlink to remove */
  public void removeXLinksForLocator(LocatorForXLink lfx) { this.xlinksForLocator.remove(lfx); }

  /** @param publication a publication xlink whose table of contents includes this locator */
  public void addPublications(XLink publication) { this.publications.add(publication); }

  /** @param publication a publication xlink to remove */
  public void removePublications(XLink publication) { this.publications.remove(publication); }
}
