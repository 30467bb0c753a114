package com.obvavik.base.rule;

/**
 * How the members of a group are told about a change made to documents (a new version, a
 * workflow, an upload), as asked by the <code>notify</code> parameters.
 */
public enum Notify {

  /** Nobody is told. */
  SILENT,

  /** Only those directly concerned (such as the assignee) are told. */
  MINIMAL,

  /** The members are told as their notification settings say. */
  NORMAL,

  /** Every member is told, whatever their notification settings. */
  ANNOUNCE,

  /** The value asked for is not one of the others. */
  UNKNOWN;

  /**
   * @param value A value such as "silent" or "announce", in any case.
   * @return The matching value; {@link #UNKNOWN} if none matches or the value is <code>null</code>.
   */
  public static Notify fromString(String value) {
    // Null falls through to UNKNOWN.
    if (value != null) {
      for (Notify notify : values()) {
        // Trimmed and case-insensitive: " Announce " gives ANNOUNCE. Asking for "unknown" still
        // ends in UNKNOWN below.
        if (notify != UNKNOWN && notify.name().equalsIgnoreCase(value.trim())) return notify;
      }
    }
    return UNKNOWN;
  }
}
