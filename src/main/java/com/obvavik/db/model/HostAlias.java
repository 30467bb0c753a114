package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;

/**
 * Another name of a host.
 */
public class HostAlias extends DBObject {

  private Long id;
  private String name;
  private Host host;

  /**
   * @param db the database
   * @return a new alias, stored when added to its host
   * @throws CreateFailedException if it cannot be made
   */
  public static HostAlias create(Database db) throws CreateFailedException {
    return create(db, HostAlias.class);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  /** @return the alias name, in lower case */
  public String getName() {
    return this.name;
  }

  /** @param name the alias name */
  public void setName(String name) {
    this.name = name;
  }

  /** @return the host this alias names */
  public Host getHost() {
    return this.host;
  }

  /** @param host the host this alias names */
  public void setHost(Host host) {
    // Leaves the old host's set before switching, so a moved alias is not listed under both hosts;
    // setting the same host again keeps it. Host.addHostAliases adds it to the new host.
    if (this.host != null && this.host != host) this.host.unlinkAlias(this);
    this.host = host;
  }
}
