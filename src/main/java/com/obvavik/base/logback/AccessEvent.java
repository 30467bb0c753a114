package com.obvavik.base.logback;

/**
 * One access to a servlet or service, as written to the access log.
 *
 * @param method     The HTTP method.
 * @param path       The path requested.
 * @param status     The HTTP status answered.
 * @param name       The name of what was accessed, for example "upload".
 * @param millis     How long it took, in milliseconds.
 * @param permission The level of permission the access needs.
 * @param groupId    The ID of the group accessed, or <code>null</code>.
 * @param groupName  The name of the group accessed, or <code>null</code>.
 * @param address    The address of the client.
 */
public record AccessEvent(String method, String path, int status, String name, long millis,
    Permission permission, Long groupId, String groupName, String address) {

  /** The level of permission an access needs. */
  public enum Permission {

    /** Any logged-in member. */
    MEMBER,

    /** A manager of the project. */
    PROJECT_MANAGER,

    /** An administrator of the server. */
    ADMINISTRATOR
  }

  /**
   * @return The event as one line of the log.
   */
  @Override
  public String toString() {
    // Fields are separated by single spaces, and the time ends in "ms", for example "GET /a 200
    // upload 12ms MEMBER". The group part is added only when a group name is set; its ID prints
    // after '#'.
    return this.method + ' ' + this.path + ' ' + this.status + ' ' + this.name + ' ' + this.millis + "ms "
        + this.permission + (this.groupName != null ? " group=" + this.groupName + '#' + this.groupId : "")
        + " from " + this.address;
  }
}
