package com.obvavik.db.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;

/**
 * A folder of groups: the scheme, host, port and path under which their documents sit.
 */
public class GroupURI extends DBObject {

  private Long id;
  private String scheme;
  private Host host;
  /**
   * Boxed, so a folder may have no port; URI.getGroupURIsCol matches on scheme, host and port
   * together.
   */
  private Integer port;
  private String path;
  /**
   * getGroupsCol hands out this set itself, so changes made through it change this folder's
   * groups.
   */
  private Set<Group> groups = new HashSet<>();

  @Override
  public GroupURI insert(Database db) throws InsertFailedException {
    // Narrows the return type so callers get a GroupURI without a cast.
    return (GroupURI) super.insert(db);
  }

  @Override
  public Long getId() { return this.id; }

  /** @return the scheme */
  public String getScheme() { return this.scheme; }

  /** @param scheme the scheme */
  public void setScheme(String scheme) { this.scheme = scheme; }

  /** @return the host */
  public Host getHost() { return this.host; }

  /** @param host the host */
  public void setHost(Host host) { this.host = host; }

  /** @return the port */
  public Integer getPort() { return this.port; }

  /** @param port the port */
  public void setPort(Integer port) { this.port = port; }

  /** @return the path of the folder */
  public String getPath() { return this.path; }

  /** @param path the path of the folder */
  public void setPath(String path) { this.path = path; }

  /** @return the groups using this folder */
  public Collection<Group> getGroupsCol() { return this.groups; }
}
