package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;

/**
 * The link of an xlink to a locator, with the role, title and label of that end of the link.
 */
public class LocatorForXLink extends DBObject {

  private Long id;
  /**
   * These setters do not touch the other side; Locator.addXLinksForLocator sets the locator and
   * adds the link to its set.
   */
  private Locator locator;
  private XLink xlink;
  /**
   * The role names what this end of the xlink is.
   */
  private String role;
  private String title;
  private String label;

  /**
   * @param db the database the link will be inserted in
   * @return a new link, not yet stored
   * @throws CreateFailedException if it cannot be made
   */
  public static LocatorForXLink create(Database db) throws CreateFailedException {
    // Not stored by this call.
    return create(db, LocatorForXLink.class);
  }

  @Override
  public Long getId() { return this.id; }

  /** @return the locator */
  public Locator getLocator() { return this.locator; }

  /** @param locator the locator */
  public void setLocator(Locator locator) { this.locator = locator; }

  /** @return the xlink */
  public XLink getXLink() { return this.xlink; }

  /** @param xl the xlink */
  public void setXLink(XLink xl) { this.xlink = xl; }

  /** @return the role, for example "xref-source" */
  public String getRole() { return this.role; }

  /** @param role the role */
  public void setRole(String role) { this.role = role; }

  /** @return the title */
  public String getTitle() { return this.title; }

  /** @param title the title */
  public void setTitle(String title) { this.title = title; }

  /** @return the label */
  public String getLabel() { return this.label; }

  /** @param label the label */
  public void setLabel(String label) { this.label = label; }
}
