/*
 * Framework error constants, each holding a fixed number and a default message that the ErrorID
 * accessors return unchanged.
 */
package com.obvavik.base.generator;

/**
 * Errors reported by the service framework itself rather than by a generator.
 */
public enum FrameworkErrorID implements ErrorID {

  /**
   * The numbers run from 0x0000 to 0x0007, one per constant, so GeneratorErrors.format shows the 3
   * of DATABASE_ERROR as "0x0003".
   */
  UNSPECIFIED(0x0000, "Unspecified error."),
  SERVICE_NOT_FOUND(0x0001, "No service matches the request."),
  FAILED_PERMISSION_CHECK(0x0002, "The permission check failed."),
  DATABASE_ERROR(0x0003, "Database error."),
  MISSING_PARAMETER(0x0004, "A required parameter is missing."),
  GROUP_REQUIRED(0x0005, "A group is required."),
  URI_REQUIRED(0x0006, "A URI is required."),
  MEMBER_REQUIRED(0x0007, "A member is required.");

  private final int id;

  private final String message;

  FrameworkErrorID(int id, String message) {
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
