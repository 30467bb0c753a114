package com.obvavik.base.rule;

import com.obvavik.base.web.UserDetails;

/**
 * The role the members of a subgroup get in the group it is a subgroup of, when the link does
 * not leave it to their role in the subgroup.
 */
public enum SubGroupRole {

  /** Reads and comments. */
  REVIEWER(""),

  /** Edits documents. */
  CONTRIBUTOR(String.valueOf(UserDetails.CONTRIBUTOR)),

  /** A contributor who approves documents. */
  APPROVER(String.valueOf(new char[] {UserDetails.CONTRIBUTOR, UserDetails.APPROVER})),

  /** A contributor who manages the group. */
  MANAGER(String.valueOf(new char[] {UserDetails.CONTRIBUTOR, UserDetails.MANAGER}));

  private final String flags;

  /**
   * Approver and manager flags also carry the contributor letter, so their members count as
   * contributors of the main group.
   */
  SubGroupRole(String flags) {
    this.flags = flags;
  }

  /**
   * @return The role letters stored on the subgroup link, as {@link UserDetails} reads them
   *         (empty for a reviewer).
   */
  public String groupForGroupFlags() {
    return this.flags;
  }

  /**
   * @param attribute A role name in lower case, for example "contributor".
   * @return The role, <code>null</code> if none matches.
   */
  public static SubGroupRole forAttribute(String attribute) {
    for (SubGroupRole role : values()) {
      // Only exact lower-case names match. "Contributor" and null both give null.
      if (role.name().toLowerCase().equals(attribute)) return role;
    }
    return null;
  }
}
