package com.obvavik.base.web;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.GeneratorErrors;
import com.obvavik.base.serial.OutputType;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.OpenDatabaseException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the request and response of a servlet: reads parameters, opens the database and answers
 * with errors.
 *
 * <p>Methods that find a problem answer the request with an error themselves and return
 * <code>null</code>, so the servlet only has to return. Errors are sent as XML or JSON, as the
 * request asks (see {@link WebUtilities#getOutputType(HttpServletRequest, OutputType)}), with the
 * HTTP status, error ID, request, message, time and build.
 */
public final class WebRequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebRequest.class);

  private static final JsonFactory JSON = new JsonFactory();

  private final HttpServletRequest req;

  private final HttpServletResponse res;

  /** The status of the error sent, 0 if none was. */
  private int error;

  /**
   * @param req The HTTP request.
   * @param res The HTTP response.
   */
  public WebRequest(HttpServletRequest req, HttpServletResponse res) {
    this.req = req;
    this.res = res;
  }

  /**
   * Reads the request as UTF-8 when it names no character encoding.
   */
  public void ensureUtf8Request() {
    // An encoding the client named is kept. With the servlet API this only has effect before the
    // first parameter or the body is read, so call it first.
    if (this.req.getCharacterEncoding() != null) return;
    try {
      this.req.setCharacterEncoding("UTF-8");
    } catch (UnsupportedEncodingException ex) {
      // Every Java platform supports UTF-8, so this is not expected.
      throw new IllegalStateException(ex);
    }
  }

  /**
   * @param name The name of the parameter.
   * @return The value, or <code>null</code> if it is missing.
   */
  public String getParameter(String name) {
    return this.req.getParameter(name);
  }

  /**
   * @param name The name of the parameter.
   * @param def  The value if the parameter is missing or empty.
   * @return The value or the default.
   */
  public String getParameter(String name, String def) {
    String value = this.req.getParameter(name);
    // An empty value counts as missing.
    return value == null || value.isEmpty() ? def : value;
  }

  /**
   * @param name     The name of the parameter.
   * @param required Whether the parameter must be given and not empty.
   * @return The value, or <code>null</code> if it is missing; when it is required, a 400 error
   *         has then been sent.
   */
  public String getParameter(String name, boolean required) {
    String value = this.req.getParameter(name);
    if (required && (value == null || value.isEmpty())) {
      // The static sendError does not record the status, hence the assignment below, which makes
      // hasError() true.
      sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, FrameworkErrorID.MISSING_PARAMETER,
          "The parameter '" + name + "' is required");
      this.error = HttpServletResponse.SC_BAD_REQUEST;
      return null;
    }
    return value;
  }

  /**
   * @param name The name of the parameter.
   * @param def  The value unless the parameter is "true" or "false".
   * @return The value as a boolean, or the default.
   */
  public boolean getBooleanParameter(String name, boolean def) {
    String value = this.req.getParameter(name);
    // Case is ignored; any other value, such as "1" or "yes", gives the default.
    if ("true".equalsIgnoreCase(value)) return true;
    if ("false".equalsIgnoreCase(value)) return false;
    return def;
  }

  /**
   * @param name     The name of the parameter.
   * @param required Whether the parameter must be a number.
   * @param def      The value if the parameter is not required and missing or not a number.
   * @return The value as a number or the default; <code>null</code> after sending a 400 error when
   *         a required parameter is missing or not a number.
   */
  public Long getLongParameter(String name, boolean required, Long def) {
    String value = this.req.getParameter(name);
    try {
      // The value is trimmed, so " 42 " is 42. Blanks only, text or a number outside the long
      // range throw and are then treated as missing.
      if (value != null && !value.isEmpty()) return Long.valueOf(value.trim());
    } catch (NumberFormatException ex) {
      // handled below as a missing value
    }
    // A value that is not a number gives the default without any error when not required.
    if (!required) return def;
    sendError(HttpServletResponse.SC_BAD_REQUEST, "The parameter '" + name + "' must be a number");
    return null;
  }

  /**
   * Opens the database.
   *
   * @return The database, to close after use, or <code>null</code> after sending an error.
   */
  public Database getDatabase() {
    Database db = getDatabase(this.req, this.res);
    // The static method has already sent the 503; this only records it for hasError() and
    // getStatus().
    if (db == null) this.error = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
    return db;
  }

  /**
   * @return <code>true</code> if an error was sent.
   */
  public boolean hasError() {
    return this.error != 0;
  }

  /**
   * @return The status of the error sent, or else the status of the response.
   */
  public int getStatus() {
    return this.error != 0 ? this.error : this.res.getStatus();
  }

  /**
   * Sends an error without an error ID.
   *
   * @param status  The HTTP status.
   * @param message The message for the client.
   */
  public void sendError(int status, String message) {
    // Recorded before sending, so hasError() is true even when the response was already committed
    // and only a warning was logged.
    this.error = status;
    sendError(this.req, this.res, status, null, message);
  }

  /**
   * Sends a server error (500) for an exception.
   *
   * @param ex The exception.
   */
  public void sendError(Exception ex) {
    sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
  }

  /**
   * Sends an error for an exception and logs it.
   *
   * @param status The HTTP status.
   * @param ex     The exception.
   */
  public void sendError(int status, Exception ex) {
    LOGGER.error("Error answering {}", this.req.getRequestURI(), ex);
    sendError(status, ex.getMessage());
  }

  /**
   * Opens the database; when it cannot, answers with a 503 error.
   *
   * @param res The response the error is sent to.
   * @return The database, to close after use, or <code>null</code> after sending an error.
   */
  public static Database getDatabase(HttpServletResponse res) {
    // Without a request the error is always XML and has no request element.
    return getDatabase(null, res);
  }

  private static Database getDatabase(HttpServletRequest req, HttpServletResponse res) {
    try {
      // The caller owns the database and must close it.
      return Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open the database", ex);
      sendError(req, res, HttpServletResponse.SC_SERVICE_UNAVAILABLE, FrameworkErrorID.DATABASE_ERROR, ex.getMessage());
      return null;
    }
  }

  /**
   * Sends a server error (500) for an exception and logs it.
   *
   * @param req The request.
   * @param res The response.
   * @param ex  The exception.
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res, Exception ex) {
    LOGGER.error("Error answering {}", req.getRequestURI(), ex);
    sendError(req, res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, ex.getMessage());
  }

  /**
   * Sends a server error (500) for an exception and logs it with the name of the servlet.
   *
   * @param req    The request.
   * @param res    The response.
   * @param ex     The exception.
   * @param config The configuration of the servlet that failed.
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res, Exception ex, ServletConfig config) {
    LOGGER.error("Error in servlet {} answering {}", config.getServletName(), req.getRequestURI(), ex);
    sendError(req, res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, ex.getMessage());
  }

  /**
   * Sends an error with the message of its ID.
   *
   * @param req    The request.
   * @param res    The response.
   * @param status The HTTP status.
   * @param id     The ID of the error.
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res, int status, ErrorID id) {
    sendError(req, res, status, id, id.message());
  }

  /**
   * Sends an error, unless the response was already committed (then it is only logged).
   *
   * @param req     The request, <code>null</code> if unknown (the error is then XML).
   * @param res     The response.
   * @param status  The HTTP status.
   * @param id      The ID of the error, <code>null</code> for none.
   * @param message The message for the client.
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res, int status, ErrorID id, String message) {
    // A committed response cannot change status or headers, so the error is only logged.
    if (res.isCommitted()) {
      LOGGER.warn("Response already sent, unable to send error {}: {}", status, message);
      return;
    }
    OutputType type = req != null ? WebUtilities.getOutputType(req, OutputType.XML) : OutputType.XML;
    String request = req != null ? req.getRequestURI() : null;
    String body = type == OutputType.JSON ? json(status, id, request, message) : xml(status, id, request, message);
    // Drops any body written so far but keeps headers the servlet already set; status and type are
    // set again below.
    res.resetBuffer();
    res.setStatus(status);
    res.setContentType(type.mediaType());
    // Must come before getWriter() in the fallback below, as a writer keeps the encoding set when
    // it was taken.
    res.setCharacterEncoding("UTF-8");
    res.setHeader("Cache-Control", "no-cache");
    try {
      try {
        res.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
      } catch (IllegalStateException ex) {
        // getOutputStream() throws IllegalStateException when the servlet already took the writer;
        // the body then goes through the writer.
        res.getWriter().write(body);
      }
      // Commits the response, so the servlet must write nothing more.
      res.flushBuffer();
    } catch (IOException ex) {
      LOGGER.warn("Unable to send error {}: {}", status, message, ex);
    }
  }

  private static String xml(int status, ErrorID id, String request, String message) {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.xmlDecl();
    xml.openElement("error", true);
    // The attribute must come before any child element, while the start tag is still open.
    if (id != null) xml.attribute("id", GeneratorErrors.format(id.id()));
    xml.element("http-code", Integer.toString(status));
    if (request != null) xml.element("request", request);
    xml.element("message", message);
    xml.element("datetime", ISO8601.now());
    xml.element("build", Settings.getObvaVikVersion());
    xml.closeElement();
    return xml.toString();
  }

  private static String json(int status, ErrorID id, String request, String message) {
    StringWriter out = new StringWriter();
    // Closing the generator at the end of the try flushes it into the StringWriter before
    // toString() reads it.
    try (JsonGenerator json = JSON.createGenerator(out)) {
      json.writeStartObject();
      if (id != null) json.writeStringField("id", GeneratorErrors.format(id.id()));
      json.writeNumberField("httpCode", status);
      if (request != null) json.writeStringField("request", request);
      json.writeStringField("message", message);
      json.writeStringField("datetime", ISO8601.now());
      json.writeStringField("build", Settings.getObvaVikVersion());
      json.writeEndObject();
    } catch (IOException ex) {
      // A StringWriter does no real I/O, so this is not expected.
      throw new UncheckedIOException(ex);
    }
    return out.toString();
  }

}
