package com.obvavik.host;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.util.PublicAPI;

/**
 * Error IDs relating to hosts and host aliases (0x5000 range).
 */
@PublicAPI
public enum HostErrorID implements ErrorID {

  /**
   * Each constant pairs a number in the 0x5000 range with its default message; ids here start at
   * 0x5001 and each constant has its own.
   */
  NAME_INVALID(0x5001, "The host name is not valid."),
  NAME_TOO_LONG(0x5002, "The host name is too long."),
  NAME_ALREADY_EXISTS(0x5003, "The host name is already in use.")
  ;

  /** The number of the error. */
  private final int id;

  /** The default message. */
  private final String message;

  HostErrorID(int id, String message) {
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
