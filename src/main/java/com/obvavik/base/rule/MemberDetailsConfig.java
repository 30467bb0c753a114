package com.obvavik.base.rule;

/**
 * The configuration of the details shown about members.
 */
public final class MemberDetailsConfig {

  /**
   * Who looks at the details of a member, which decides what is shown.
   */
  public enum Visibility {

    /** The member themself: everything, the email address included. */
    MEMBER,

    /** Anybody else: no email address. */
    OTHER
  }

  /**
   * The class is never instantiated. It only holds the Visibility enum.
   */
  private MemberDetailsConfig() {
  }
}
