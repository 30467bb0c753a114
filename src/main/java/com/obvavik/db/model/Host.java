package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

/**
 * A host name known to the server: one of its own (internal) or an external site.
 */
public class Host extends DBObject {

  private Long id;
  private String name;
  private Boolean external;
  private Boolean virtual;
  private Set<HostAlias> hostAliases = new HashSet<>();

  /**
   * @param db the database
   * @return a new host, not yet stored
   * @throws CreateFailedException if it cannot be made
   */
  public static Host create(Database db) throws CreateFailedException {
    return create(db, Host.class);
  }

  @Override
  public Host insert(Database db) throws InsertFailedException {
    return (Host) super.insert(db);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  /** @return the host name, in lower case */
  public String getName() {
    return this.name;
  }

  /** @param name the host name */
  public void setName(String name) {
    this.name = name;
  }

  /** @return whether the host is an external site */
  public boolean isExternal() {
    // A flag never set counts as internal, because null is not Boolean.TRUE.
    return Boolean.TRUE.equals(this.external);
  }

  /** @param external whether the host is an external site */
  public void setExternal(Boolean external) {
    this.external = external;
  }

  /** @return whether the host is virtual (an external host served by this server) */
  public boolean isVirtual() {
    return Boolean.TRUE.equals(this.virtual);
  }

  /** @param virtual whether the host is virtual */
  public void setVirtual(Boolean virtual) {
    this.virtual = virtual;
  }

  /** @return a copy of the aliases of this host */
  public Collection<HostAlias> getHostAliasesCol() {
    // A copy, so callers can walk it while aliases are added or removed; changes to the copy do
    // not reach this host.
    return new ArrayList<>(this.hostAliases);
  }

  /**
   * Adds an alias to this host; when the host is stored, the alias is stored too and has its id.
   *
   * @param alias the alias
   */
  public void addHostAliases(HostAlias alias) {
    // setHost first drops the alias from any previous host's set, so an alias sits under one host
    // at a time.
    alias.setHost(this);
    this.hostAliases.add(alias);
    // A host not yet managed has no persistence manager; then the alias stays transient until the
    // host is stored.
    PersistenceManager pm = JDOHelper.getPersistenceManager(this);
    if (pm != null) pm.makePersistent(alias);
  }

  /** Forgets an alias that no longer names this host. */
  void unlinkAlias(HostAlias alias) {
    // Package-private; called by HostAlias.setHost when the alias moves to another host.
    this.hostAliases.remove(alias);
  }

  @Override
  public String toString() {
    return "Host["+this.id+", "+this.name+"]";
  }
}
