package com.obvavik.base.generator;

/**
 * Identifies an error a service reports, with its default message.
 *
 * <p>Implemented by the error enums of each area (members, groups, URIs...).
 */
public interface ErrorID {

  /**
   * @return The number of the error.
   */
  int id();

  /**
   * @return The default message for the error.
   */
  String message();

}
