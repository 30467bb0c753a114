package com.obvavik.db.util;

/**
 * Flags: strings in which each letter is a flag that is set.
 */
public final class Flags {

  private Flags() {
  }

  /**
   * @param flags the flags, may be <code>null</code>
   * @param flag  the flag to set
   * @return the flags with that flag set
   */
  public static String add(String flags, char flag) {
    if (flags == null) return String.valueOf(flag);
    // Never adds a repeat: adding 'a' to "ab" gives "ab".
    return flags.indexOf(flag) >= 0 ? flags : flags + flag;
  }

  /**
   * @param flags the flags, may be <code>null</code>
   * @param flag  the flag to clear
   * @return the flags without that flag
   */
  public static String remove(String flags, char flag) {
    // Every occurrence is removed; clearing the last flag leaves an empty string, not null.
    return flags == null ? null : flags.replace(String.valueOf(flag), "");
  }
}
