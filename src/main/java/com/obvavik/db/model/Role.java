package com.obvavik.db.model;

/**
 * The role of a member in a group, from the lowest to the highest.
 *
 * <p>A role is stored on the membership as the editor switch and the editor flags.
 */
public enum Role {

  /** Reads and comments. */
  REVIEWER("Reviewer", false, null),

  /** A reviewer who moderates the group's incoming messages. */
  MODERATOR("Moderator", false, null),

  /** Edits documents. */
  CONTRIBUTOR("Contributor", true, null),

  /** A contributor who manages the group. */
  MANAGER("Manager", true, "m"),

  /** A contributor who approves documents. */
  APPROVER("Approver", true, "a"),

  /** An approver who also moderates. */
  MODERATOR_AND_APPROVER("Moderator and approver", true, "a");

  /**
   * The constants are declared from lowest to highest, so ordinal order follows rank; adding a
   * role means placing it by rank.
   */
  private final String title;
  private final boolean editor;
  private final String flags;

  Role(String title, boolean editor, String flags) {
    this.title = title;
    this.editor = editor;
    this.flags = flags;
  }

  /** @return the name used in attributes and parameters, for example "moderator_and_approver" */
  public String attribute() {
    // For example MANAGER gives "manager"; forAttribute relies on this form.
    return name().toLowerCase();
  }

  /** @return the title shown to people, for example "Moderator and approver" */
  public String title() {
    return this.title;
  }

  /** @return whether members in this role can edit */
  public Boolean isEditor() {
    // Boxed to fit the editor switch stored on the membership.
    return Boolean.valueOf(this.editor);
  }

  /** @return the editor flags stored on the membership, <code>null</code> for none */
  public String getFlags() {
    return this.flags;
  }

  /**
   * @param attribute a role attribute, for example "contributor"
   * @return the role, <code>null</code> if none matches
   */
  public static Role forAttribute(String attribute) {
    // Null gives null rather than throwing.
    if (attribute == null) return null;
    for (Role role : values()) {
      // Exact and case-sensitive: "Contributor" matches nothing and gives null.
      if (role.attribute().equals(attribute)) return role;
    }
    return null;
  }

  /**
   * @param title a role title, in any case, for example "Moderator and Approver"
   * @return the role, <code>null</code> if none matches
   */
  public static Role forTitle(String title) {
    if (title == null) return null;
    for (Role role : values()) {
      // Only the argument is trimmed; " manager " finds MANAGER. Titles differ from one another,
      // so at most one role matches.
      if (role.title.equalsIgnoreCase(title.trim())) return role;
    }
    return null;
  }
}
