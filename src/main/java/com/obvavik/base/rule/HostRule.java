package com.obvavik.base.rule;

import java.util.Locale;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;

/**
 * Rules of hosts: their names, in lower case, and their aliases.
 */
public final class HostRule {

  private HostRule() {
  }

  /**
   * @param db   The database
   * @param name A host name or an alias of a host
   * @return The host of that name or alias, <code>null</code> if none
   * @throws QueryFailedException If the database cannot be queried
   */
  public static Host resolveHost(Database db, String name) throws QueryFailedException {
    if (name == null) return null;
    // Locale.ROOT keeps the lower-casing independent of the default locale, as with the dotted and
    // dotless i of Turkish.
    String n = name.toLowerCase(Locale.ROOT);
    Host host = DatabaseQuery.getHostByName(db, n);
    // A real host name takes precedence over an alias spelled the same.
    if (host != null) return host;
    HostAlias alias = DatabaseQuery.getHostAliasByName(db, n);
    return alias == null ? null : alias.getHost();
  }

  /**
   * @param db   The database
   * @param name A host name, which may be an alias
   * @return The name of the host the alias names, otherwise the name itself (in lower case)
   * @throws QueryFailedException If the database cannot be queried
   */
  public static String resolveAlias(Database db, String name) throws QueryFailedException {
    if (name == null) return null;
    String n = name.toLowerCase(Locale.ROOT);
    HostAlias alias = DatabaseQuery.getHostAliasByName(db, n);
    // An alias whose host is missing falls back to the lower-cased name itself.
    return alias != null && alias.getHost() != null ? alias.getHost().getName() : n;
  }

  /**
   * Stores a new host.
   *
   * @param db       The database
   * @param name     The host name
   * @param external Whether it is an external site rather than a host of this server
   * @return The stored host
   * @throws DatabaseException If it cannot be stored
   */
  public static Host createHost(Database db, String name, boolean external) throws DatabaseException {
    Host host = Host.create(db);
    // Names are stored in lower case so that the lower-case lookups of resolveHost find them.
    host.setName(name.toLowerCase(Locale.ROOT));
    host.setExternal(external);
    return host.insert(db);
  }

}
