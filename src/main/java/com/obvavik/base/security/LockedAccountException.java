package com.obvavik.base.security;

/**
 * Thrown when someone tries to log in to an account locked after too many failed attempts.
 *
 * @see AccountLockout
 */
public final class LockedAccountException extends Exception {

  /**
   * The version is fixed so that serialized forms stay compatible.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param login The username or email used.
   */
  public LockedAccountException(String login) {
    super("Account locked after repeated failed logins: " + login);
  }

}
