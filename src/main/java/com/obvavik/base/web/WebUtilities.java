package com.obvavik.base.web;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.serial.JSONOutputPrinter;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for servlets: the output type a request asks for, printers, the access log and
 * deprecated servlets.
 */
public final class WebUtilities {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebUtilities.class);

  /** The access log. */
  private static final Logger ACCESS = LoggerFactory.getLogger("com.obvavik.access");

  /** The request parameter naming the output type: "json" or "xml". */
  public static final String FORMAT_PARAMETER = "format";

  private WebUtilities() {
  }

  /**
   * Returns the output type a request asks for: the "format" parameter ("json" or "xml") if given,
   * else the first of JSON and XML named by the Accept header.
   *
   * @param req The request.
   * @param def The type when the request names neither.
   * @return JSON, XML or the default.
   */
  public static OutputType getOutputType(HttpServletRequest req, OutputType def) {
    // The parameter wins over the Accept header; values other than "json" or "xml" are ignored.
    String format = req.getParameter(FORMAT_PARAMETER);
    if ("json".equalsIgnoreCase(format)) return OutputType.JSON;
    if ("xml".equalsIgnoreCase(format)) return OutputType.XML;
    String accept = req.getHeader("Accept");
    if (accept == null) return def;
    int json = accept.indexOf("json");
    int xml = accept.indexOf("xml");
    // The first match in the header wins, ignoring q values: "application/json, text/xml" gives
    // JSON, "application/xml;q=0.1, application/json" gives XML. Any type containing the text
    // counts, so "application/vnd.x+json" is JSON.
    if (json >= 0 && (xml < 0 || json < xml)) return OutputType.JSON;
    return xml >= 0 ? OutputType.XML : def;
  }

  /**
   * Returns a printer writing XML or JSON to the response, as the request asks (XML by default),
   * and sets the content type. Flushing it when no object or collection is open completes the
   * output (the enclosing JSON object is ended).
   *
   * @param req The request.
   * @param res The response.
   * @return The printer.
   * @throws IOException If the writer of the response cannot be had.
   */
  public static UniversalPrinter getUniversalPrinter(HttpServletRequest req, HttpServletResponse res) throws IOException {
    OutputType type = getOutputType(req, OutputType.XML);
    // Set before getWriter() below, as the writer's encoding is fixed once it is taken.
    res.setContentType(type.mediaType());
    res.setCharacterEncoding("UTF-8");
    OutputPrinter printer = type == OutputType.JSON ? new JSONOutputPrinter(res.getWriter())
        : new XMLOutputPrinter(new XMLWriterImpl(res.getWriter()));
    // An array so the handler can change the count; each printer has its own.
    int[] depth = {0};
    OutputPrinter completing = (OutputPrinter) Proxy.newProxyInstance(OutputPrinter.class.getClassLoader(),
        new Class<?>[] {OutputPrinter.class}, (_, method, args) -> {
          String name = method.getName();
          // Methods are matched by name prefix: every start... opens a level, every end... closes
          // one. A flush at depth 0 becomes close, which ends the output; a flush inside a level
          // only flushes.
          if (name.startsWith("start")) depth[0]++;
          else if (name.startsWith("end")) depth[0]--;
          else if (name.equals("flush") && depth[0] == 0) name = "close";
          try {
            // Looked up on the interface by name, so the swapped name calls close on the printer;
            // close must take the same parameters as flush.
            return OutputPrinter.class.getMethod(name, method.getParameterTypes()).invoke(printer, args);
          } catch (InvocationTargetException ex) {
            // Rethrows the printer's own exception instead of the reflection wrapper.
            throw ex.getCause();
          }
        });
    return new UniversalPrinter(completing);
  }

  /**
   * Writes an access to the access log.
   *
   * @param req        The request.
   * @param status     The HTTP status answered.
   * @param name       The name of what was accessed.
   * @param start      When the request started, in milliseconds since the epoch.
   * @param permission The permission the access needs.
   */
  public static void logAccess(HttpServletRequest req, int status, String name, long start, AccessEvent.Permission permission) {
    logAccess(req, status, name, start, permission, null, null);
  }

  /**
   * Writes an access to a group to the access log.
   *
   * @param req        The request.
   * @param status     The HTTP status answered.
   * @param name       The name of what was accessed.
   * @param start      When the request started, in milliseconds since the epoch.
   * @param permission The permission the access needs.
   * @param groupId    The ID of the group, or <code>null</code>.
   * @param groupName  The name of the group, or <code>null</code>.
   */
  public static void logAccess(HttpServletRequest req, int status, String name, long start,
      AccessEvent.Permission permission, Long groupId, String groupName) {
    AccessEvent event = new AccessEvent(req.getMethod(), req.getRequestURI(), status, name,
        System.currentTimeMillis() - start, permission, groupId, groupName, req.getRemoteAddr());
    ACCESS.info("{}", event);
  }

  /**
   * Checks whether the servlet was reached through a path other than its current one, which is
   * deprecated; then does as {@link #deprecatedError(HttpServletRequest, HttpServletResponse, String)}.
   *
   * @param req     The request.
   * @param res     The response.
   * @param current The servlet path to use instead, for example "/api/upload".
   * @return <code>true</code> if the request was answered with an error and the servlet must stop.
   */
  public static boolean checkDeprecatedServlet(HttpServletRequest req, HttpServletResponse res, String current) {
    // deprecatedError runs only when the path differs; the current path returns false with no
    // headers and no log.
    return !current.equals(req.getServletPath()) && deprecatedError(req, res, current);
  }

  /**
   * Handles a request to a deprecated servlet. The response says it is deprecated (headers
   * <code>Deprecation</code> and, with a successor, <code>Link</code>) and a warning is logged; when
   * the global setting <code>deprecatedServlets</code> is "false", the request is refused with
   * 410 Gone.
   *
   * @param req       The request.
   * @param res       The response.
   * @param successor The path to use instead, empty if there is none.
   * @return <code>true</code> if the request was answered with an error and the servlet must stop.
   */
  public static boolean deprecatedError(HttpServletRequest req, HttpServletResponse res, String successor) {
    // The successor must not be null: "/api/upload" gives ", use /api/upload instead".
    String instead = successor.isEmpty() ? "" : ", use " + successor + " instead";
    // The setting defaults to true, so only an explicit false refuses the request.
    if (!GlobalSettings.getBoolean("deprecatedServlets", true)) {
      WebRequest.sendError(req, res, HttpServletResponse.SC_GONE, null, req.getServletPath() + " is no longer available" + instead);
      return true;
    }
    LOGGER.warn("Deprecated servlet {} called{}", req.getServletPath(), instead);
    res.setHeader("Deprecation", "true");
    // The context path is put in front: context "/ps" and "/api/upload" give "</ps/api/upload>;
    // rel=\"successor-version\"".
    if (!successor.isEmpty()) res.setHeader("Link", "<" + req.getContextPath() + successor + ">; rel=\"successor-version\"");
    return false;
  }

}
