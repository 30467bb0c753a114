package com.obvavik.db.model;

import java.util.Date;

/**
 * A publication: a tree of documents under a root URI, defined by a publication xlink and
 * known on a host by its publication ID.
 */
public class Publication {

  /**
   * Not a DBObject: the xlink, root URI and default group are held by ID, so reading them needs a
   * lookup; only the host is held as an object.
   */
  private Long xlinkId;
  /**
   * The publication ID is unique only together with the host, and differs from the xlink ID above.
   */
  private String id;
  private Host host;
  private Long rootURIId;
  private Long defaultGroupId;
  private String title;
  private String type;
  /**
   * Taken from the root document, not from the xlink.
   */
  private Date rootModified;

  /** @return the ID of the xlink defining the publication */
  public Long getXLinkId() { return this.xlinkId; }

  /** @param id the ID of the xlink defining the publication */
  public void setXLinkId(Long id) { this.xlinkId = id; }

  /** @return the publication ID */
  public String getId() { return this.id; }

  /** @param id the publication ID */
  public void setId(String id) { this.id = id; }

  /** @return the host the publication ID is unique on */
  public Host getHost() { return this.host; }

  /** @param host the host */
  public void setHost(Host host) { this.host = host; }

  /** @return the ID of the root URI */
  public Long getRootURIId() { return this.rootURIId; }

  /** @param id the ID of the root URI */
  public void setRootURIId(Long id) { this.rootURIId = id; }

  /** @return the ID of the default group */
  public Long getDefaultGroupId() { return this.defaultGroupId; }

  /** @param id the ID of the default group */
  public void setDefaultGroupId(Long id) { this.defaultGroupId = id; }

  /** @return the title */
  public String getTitle() { return this.title; }

  /** @param title the title */
  public void setTitle(String title) { this.title = title; }

  /** @return the publication type */
  public String getType() { return this.type; }

  /** @param type the publication type */
  public void setType(String type) { this.type = type; }

  /** @return when the root document was last modified */
  public Date getRootModified() { return this.rootModified; }

  /** @param date when the root document was last modified */
  public void setRootModified(Date date) { this.rootModified = date; }
}
