package com.obvavik.base.web;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a member is in each group: the groups the member belongs to, each with the letters of the
 * member's role in it. It is read once from the memberships (see {@link UserDetailsManager}) and
 * used by the permission checks.
 *
 * <p>A group missing from the map is a group the member does not belong to; a member of the group
 * "admin" is an administrator. The role letters are:
 * <ul>
 *   <li><code>c</code> contributor: edits documents (the membership is an editor);</li>
 *   <li><code>a</code> approver;</li>
 *   <li><code>m</code> manager;</li>
 *   <li><code>o</code> moderator of the group's incoming messages.</li>
 * </ul>
 * Empty letters make a reviewer.
 */
public final class UserDetails {

  /** The name of the group of the administrators. */
  public static final String ADMIN_GROUP = "admin";

  /** Role letter of a contributor. */
  public static final char CONTRIBUTOR = 'c';

  /** Role letter of an approver. */
  public static final char APPROVER = 'a';

  /** Role letter of a manager. */
  public static final char MANAGER = 'm';

  /** Role letter of a moderator. */
  public static final char MODERATOR = 'o';

  /** Role letters by group name. */
  private final Map<String, String> flags;

  private UserDetails(Map<String, String> flags) {
    // The map is copied, so later setFlags calls on the builder never reach details already built,
    // and it is wrapped so the details cannot change. The group order of the builder is kept.
    this.flags = Collections.unmodifiableMap(new LinkedHashMap<>(flags));
  }

  /**
   * @return The role letters of the member by group name, for each group the member belongs to.
   */
  public Map<String, String> flags() {
    return this.flags;
  }

  /**
   * @param group The name of a group.
   * @return The role letters of the member in that group, <code>null</code> if not a member.
   */
  public String getFlags(String group) {
    return this.flags.get(group);
  }

  /**
   * @param group The name of a group.
   * @param role  A role letter, such as {@link #MANAGER}.
   * @return Whether the member belongs to the group with that role.
   */
  public boolean hasRole(String group, char role) {
    String f = this.flags.get(group);
    // A non-member (null) and a reviewer ("") both have no role; a letter anywhere in the string
    // counts, whatever the order.
    return f != null && f.indexOf(role) >= 0;
  }

  /**
   * @return Whether the member is an administrator (belongs to the group "admin").
   */
  public boolean isAdministrator() {
    // Only belonging counts here: the admin membership makes an administrator whatever its
    // letters, even "".
    return this.flags.containsKey(ADMIN_GROUP);
  }

  /**
   * Builds user details, empty or from others.
   */
  public static final class Builder {

    private final Map<String, String> flags = new LinkedHashMap<>();

    /** Details with no group. */
    public Builder() {
    }

    /**
     * @param details The details to start from.
     */
    public Builder(UserDetails details) {
      // The entries are copied, so this builder never changes the details it started from.
      this.flags.putAll(details.flags);
    }

    /**
     * @param group The name of a group.
     * @param flags The role letters of the member in it ("" for a reviewer).
     * @return This builder.
     */
    public Builder setFlags(String group, String flags) {
      // Null letters are stored as "", so the group still counts as joined and getFlags returns ""
      // rather than null. Setting a group again replaces its letters.
      this.flags.put(group, flags == null ? "" : flags);
      return this;
    }

    /**
     * @return The user details.
     */
    public UserDetails build() {
      return new UserDetails(this.flags);
    }
  }

}
