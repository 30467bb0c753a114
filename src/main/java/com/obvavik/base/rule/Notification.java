package com.obvavik.base.rule;

/**
 * When a member is sent the comments of a group.
 *
 * <p>Memberships store the type as it is ("Daily"); subgroup links store it in lower case.
 */
public enum Notification {

  /** Each comment as it comes. */
  IMMEDIATE("Immediate"),

  /** A digest of the day's comments. */
  DAILY("Daily"),

  /** A digest of the week's comments. */
  WEEKLY("Weekly"),

  /** No comment is sent. */
  NONE("None");

  private final String type;

  Notification(String type) {
    this.type = type;
  }

  /** @return The type as stored on memberships, for example "Daily". */
  public String type() {
    return this.type;
  }

  /**
   * @param type A notification type in any case, for example "daily" or "Daily".
   * @return The notification, <code>null</code> if none matches.
   */
  public static Notification forType(String type) {
    // Null stays null rather than matching nothing.
    if (type == null) return null;
    for (Notification n : values()) {
      // The match is trimmed and ignores case, so " daily" from a link and "Daily" from a
      // membership both give DAILY.
      if (n.type.equalsIgnoreCase(type.trim())) return n;
    }
    return null;
  }
}
