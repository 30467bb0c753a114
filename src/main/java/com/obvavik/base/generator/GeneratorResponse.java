package com.obvavik.base.generator;

import com.obvavik.base.serial.UniversalPrinter;

import java.io.PrintWriter;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * What a generator writes to: its output, in the type the dispatcher chose, and its status.
 *
 * <p>A generator uses one writer only. When the status set is an error, the dispatcher sends the
 * error instead of the output.
 */
public interface GeneratorResponse {

  /**
   * @return The printer writing XML or JSON, as the request asked.
   */
  UniversalPrinter getUniversalWriter();

  /**
   * @return A writer for XML output.
   */
  XMLWriter getXMLWriter();

  /**
   * @return A writer for text output.
   */
  PrintWriter getPrinter();

  /**
   * @param status The status of the response (OK unless set).
   */
  void setStatus(GeneratorStatus status);

  /**
   * Reports an error without an error ID.
   *
   * @param status  The error status.
   * @param message The message for the client.
   */
  void setError(GeneratorStatus status, String message);

  /**
   * Reports an error with the message of its ID.
   *
   * @param status The error status.
   * @param id     The ID of the error.
   */
  void setError(GeneratorStatus status, ErrorID id);

  /**
   * Reports an error.
   *
   * @param status  The error status.
   * @param id      The ID of the error.
   * @param message The message for the client.
   */
  void setError(GeneratorStatus status, ErrorID id, String message);

  /**
   * @return The status of the response.
   */
  GeneratorStatus getStatus();

  /**
   * @return The ID of the error reported, or <code>null</code>.
   */
  ErrorID getErrorID();

  /**
   * @return The message of the error reported, or <code>null</code>.
   */
  String getMessage();

}
