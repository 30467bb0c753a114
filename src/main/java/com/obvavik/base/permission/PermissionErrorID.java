package com.obvavik.base.permission;

import com.obvavik.base.generator.ErrorID;

/**
 * Errors of the permission manager.
 */
public enum PermissionErrorID implements ErrorID {

  /** The licence refuses the request: the product key is not valid. */
  PRODUCT_KEY_INVALID(0x0100, "The product key is invalid: this server has no valid licence.");

  /**
   * Only one constant, with id 0x0100 (256).
   */
  private final int id;

  private final String message;

  PermissionErrorID(int id, String message) {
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
