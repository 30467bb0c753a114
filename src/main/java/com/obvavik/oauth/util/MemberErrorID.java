/*
 * Error identifiers for member lookups, each pairing a numeric id with a message text.
 */
package com.obvavik.oauth.util;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.util.PublicAPI;

/**
 * The possible error for generators in this package.
 *
 */
@PublicAPI
public enum MemberErrorID implements ErrorID {

  MEMBER_NOT_FOUND(4138, "Member not found.");

  private final int id;
  private final String message;

  MemberErrorID(int id, String message) {
    // A negative id throws during enum initialization, so the whole class would fail to load.
    if (id < 0) {
      throw new IndexOutOfBoundsException("Error ID must be >= 0");
    }
    this.id = id;
    this.message = message;
  }

  @Override
  public int id() {
    return this.id;
  }

  @Override
  public String message() {
    return this.message;
  }
}
