/*
 * Turns a failed request into an error response. handle first forwards non-API requests to a UI
 * error page picked by the guessed response type. For API paths, or when forwarding throws, it
 * logs the underlying exception and builds an ErrorData from the servlet error attributes. It then
 * writes that data as JSON, XML, HTML or text with no-cache headers. Path checks use the original
 * request path with the site prefix removed, and the build number is loaded once into a static
 * field that every formatter reads.
 */
package com.obvavik.error;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.obvavik.base.generator.GeneratorErrors;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles errors in the ObvaVik environment.
 */
public final class ErrorHandlerServlet extends HttpServlet {

  /**
   * As per Serializable.
   */
  private static final long serialVersionUID = 8538005834794095150L;

  private static final Logger LOGGER = LoggerFactory.getLogger(ErrorHandlerServlet.class);

  /**
   * AUTO means neither the path nor the Accept header matched; it is rendered as XML both in the
   * body choice and in the Content-Type switch.
   */
  private enum ResponseType {
    JSON, XML, HTML, TEXT, AUTO }

  // Build number (loaded once on init)
  private static volatile String buildNumber = null;

  /**
   * Loads the build number here so error bodies can include it without a settings lookup per
   * error.
   */
  @Override
  public void init(ServletConfig config) {
    loadBuildNumber();
  }

  /**
   * Synchronized with a null check so concurrent servlet inits fetch the version at most once,
   * while volatile makes the value visible to request threads; a null result is retried on the
   * next init.
   */
  private static synchronized void loadBuildNumber() {
    if (buildNumber == null) {
      buildNumber = Settings.getObvaVikVersion();
    }
  }

  /**
   * Every HTTP method delegates to handle, so an error forwarded from any of them gets the same
   * treatment.
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) {
    handle(request, response);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) {
    handle(request, response);
  }

  @Override
  protected void doPut(HttpServletRequest request, HttpServletResponse response) {
    handle(request, response);
  }

  @Override
  protected void doDelete(HttpServletRequest request, HttpServletResponse response) {
    handle(request, response);
  }

  private void handle(HttpServletRequest request, HttpServletResponse response) {
    // The type is worked out before dispatch because it also selects which UI error page to
    // forward to.
    ResponseType type = guessResponseType(request);

    // Attempt to dispatch to user interface errors
    if (!isAPIRequest(request)) {
      try {
        // Only XML forwards to error.xml; JSON, TEXT and AUTO all forward to error.html.
        String path = "/ui/error." + (type == ResponseType.XML ? "xml" : "html");
        request.getServletContext().getRequestDispatcher(path).forward(request, response);
        return;
      } catch (Exception ex) {
        // After a failed forward, control falls through so the built-in body below is still sent.
        LOGGER.error("Unable to dispatch to user interface error page.", ex);
      }
    }

    // try to find the actual cause of the error
    Throwable error = (Throwable)request.getAttribute("javax.servlet.error.exception");
    // The container's standard exception attribute wins; the application's own attribute is only a
    // fallback.
    if (error == null) {
      error = (Throwable)request.getAttribute("com.obvavik.error.exception");
    }
    if (error != null) {
      LoggerFactory.getLogger(ErrorHandlerServlet.class).error("Error caught by handler", error);
    }

    // attempt to write the response
    String content = getErrorResponseContent(request, type);
    byte[] bytes = content.getBytes(StandardCharsets.UTF_8);

    // Reset the response and set headers
    response.resetBuffer();
    // resetBuffer drops any body already buffered but keeps the status. The length is the UTF-8
    // byte count, not the character count, so a message containing "é" counts that character as
    // two bytes.
    response.setContentLength(bytes.length);
    response.setCharacterEncoding("utf-8");
    response.setHeader("Cache-Control", "no-cache");
    response.setHeader("Expires", "0");
    String contentType;
    switch (type) {
      case JSON:
        contentType = "application/json";
        break;
      case HTML:
        contentType = "text/html";
        break;
      case TEXT:
        contentType = "text/plain";
        break;
      // Covers both XML and AUTO, matching the XML body that getErrorResponseContent returns for
      // them.
      default:
        contentType = "application/xml";
        break;
    }
    response.setHeader("Content-Type", contentType);

    try {
      ServletOutputStream out = response.getOutputStream();
      out.write(bytes);
      out.flush();

    } catch (IOException ex) {
      // handle declares no checked exceptions, so a write failure is rethrown unchecked.
      throw new UncheckedIOException("Unable to write the response", ex);
    }
  }

  /**
   * @return <code>true</code> if the request is an API request or a request through a servlet;
   * <code>false</code> otherwise.
   */
  private static boolean isAPIRequest(HttpServletRequest req) {
    return isAPIRequest(toRequestPath(req));
  }

  /**
   * @return <code>true</code> if the request is an API request or a request through a servlet;
   * <code>false</code> otherwise.
   */
  private static boolean isAPIRequest(String path) {
    // Matching is by prefix and case-sensitive, on the path with the site prefix already removed.
    return path.startsWith("/api/")
        || path.startsWith("/ui/api/")
        || path.startsWith("/servlet/")
        || path.startsWith("/uri/")
        || path.startsWith("/docid/")
        || path.startsWith("/publish/")
        || path.startsWith("/member-resource/")
        || path.startsWith("/validation-report/")
        || path.startsWith("/publish-file/")
        || path.startsWith("/oauth/");
  }

  /**
   * @return The request path with no query string.
   */
  private static String toRequestPath(HttpServletRequest req) {
    // The error request URI attribute holds the path that failed; getRequestURI is only used when
    // that attribute is absent.
    String path = Objects.toString(getErrorRequestUri(req), req.getRequestURI());
    String prefix = GlobalSettings.getSitePrefix();
    // For example, with site prefix "/ps", "/ps/api/groups" becomes "/api/groups" and then counts
    // as an API request.
    if (path.startsWith(prefix)) {
      path = path.substring(prefix.length());
    }
    return path;
  }

  private String getErrorResponseContent(HttpServletRequest req, ResponseType type) {
    // get the content
    ErrorData data = getErrorData(req);
    if (type == ResponseType.JSON) {
      return data.toJson();
    } else if (type == ResponseType.TEXT) {
      return data.toText();
    } else if (type == ResponseType.HTML) {
      return data.toHtml();
    }
    return data.toXml();
  }

  /**
   * This method generally checks for API, servlet or others. This is to make a "best guess" as to what we want as the
   * response content type.
   * @return The response content type we determined.
   */
  private static ResponseType guessResponseType(HttpServletRequest req) {
    // Lowercased so ".JSON" or ".Xml" match the extension checks, unlike the case-sensitive
    // isAPIRequest.
    String path = toRequestPath(req).toLowerCase();

    // The "/oauth/" check comes first, so OAuth paths get JSON even if they end in ".xml" or
    // ".html".
    if (path.startsWith("/oauth/"))
      return ResponseType.JSON;
    else if (path.endsWith(".json"))
      return ResponseType.JSON;
    else if (path.endsWith(".xml"))
      return ResponseType.XML;
    else if (path.endsWith(".html"))
      return ResponseType.HTML;
    else if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".webp"))
      return ResponseType.TEXT;
    else {
      // Use the Accept header
      String accept = req.getHeader("Accept");
      // The Accept header must equal the media type exactly; a list such as "application/json,
      // text/plain" falls through to AUTO.
      if ("application/xml".equals(accept)) {
        return ResponseType.XML;
      } else if ("application/json".equals(accept)) {
        return ResponseType.JSON;
      } else {
        return ResponseType.AUTO;
      }
    }
  }

  /**
   * @return The error request URI, {@code null} if not found
   */
  private static String getErrorRequestUri(HttpServletRequest request) {
    return (String)request.getAttribute("javax.servlet.error.request_uri");
  }

  /**
   * @return The data (status code, id, message) about the error.
   */
  private static ErrorData getErrorData(HttpServletRequest request) {
    Object status = request.getAttribute("javax.servlet.error.status_code");
    Object id = request.getAttribute("com.obvavik.error.id");
    // Without a status attribute the code defaults to 200, which toText then treats as "no code to
    // show".
    int statusCode = status instanceof Integer ? (Integer)status : HttpServletResponse.SC_OK;
    // -1 marks a missing error ID; every formatter omits the ID when it is negative.
    int errorId = id instanceof Integer ? (Integer) id : -1;
    String message = Objects.toString(request.getAttribute("javax.servlet.error.message"), "No information");
    // Same fallback as toRequestPath, but without stripping the site prefix, so the full path is
    // reported.
    String requestUri = Objects.toString(request.getAttribute("javax.servlet.error.request_uri"), request.getRequestURI());
    return new ErrorData(statusCode, errorId, message, requestUri);
  }

  /**
   * Simple utility to provide error information in different formats.
   */
  private static class ErrorData {

    private final int statusCode;
    private final int errorId;
    private final String message;
    private final String datetime;
    private final String requestUri;

    ErrorData(int statusCode, int errorId, String message, String requestUri) {
      this.statusCode = statusCode;
      this.errorId = errorId;
      this.message = message;
      // The timestamp records when the error body was built, not when the original failure
      // happened.
      this.datetime = ISO8601.now();
      this.requestUri = requestUri;
    }

    String toJson() {
      StringWriter out = new StringWriter();
      JsonFactory factory = new JsonFactory();
      try (JsonGenerator json = factory.createGenerator(out)){
        json.writeStartObject();
        if (this.errorId >= 0) {
          json.writeStringField("id", GeneratorErrors.format(this.errorId));
        }
        json.writeNumberField("httpCode", this.statusCode);
        json.writeStringField("request", this.requestUri);
        json.writeStringField("message",  this.message);
        json.writeStringField("datetime", this.datetime);
        json.writeStringField("build", ErrorHandlerServlet.buildNumber);
        json.writeEndObject();
        json.flush();
      } catch (IOException ex) {
        // On failure the error is logged and whatever was already written to the buffer is
        // returned, possibly an incomplete object.
        LOGGER.error("Failed to writing json", ex);
      }
      return out.toString();
    }

    String toXml() {
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No, true);
      xml.xmlDecl();
      xml.openElement("error", true);
      if (this.errorId >= 0) {
        xml.attribute("id", GeneratorErrors.format(this.errorId));
      }
      // Unlike the JSON output, the status code is written as element text rather than a number.
      xml.element("http-code", Integer.toString(this.statusCode));
      xml.element("request", this.requestUri);
      xml.element("message", this.message);
      xml.element("datetime", this.datetime);
      xml.element("build", ErrorHandlerServlet.buildNumber);
      xml.closeElement();
      return xml.toString();
    }

    String toText() {
      // we try not to override the message
      return this.statusCode != HttpServletResponse.SC_OK ?
          this.statusCode+" - "+this.message : this.message;
    }

    String toHtml() {
      StringBuilder html = new StringBuilder();

      html.append("<!DOCTYPE html>");
      html.append("<html lang=\"en\">");
      html.append("<head>");
      // The message and request URI are escaped with makeXMLSafe before going into the page; the
      // timestamp, status code and build number are appended unescaped.
      html.append("  <title>").append(RuleUtils.makeXMLSafe(this.message)).append("</title>");
      html.append("  <meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\" />");
      html.append("</head>");
      html.append("<body>");
      html.append("  <h1>").append(RuleUtils.makeXMLSafe(this.message)).append("</h1>\n");
      html.append("  <p>Please copy the contents of this page and send it to the system administrator");
      html.append(" of this web site, together with a description of what you where doing including");
      html.append(" anything unusual which may have caused the error.</b></p> <p><b>Thank you.</b></p>\n");
      if (this.errorId >= 0) {
        html.append("  <p><b>Error ID</b>: ").append(GeneratorErrors.format(this.errorId)).append("</p>\n");
      }
      html.append("  <p><b>HTTP Code</b>: ").append(this.statusCode).append("</p>\n");
      html.append("  <p><b>Request URI</b>: ").append(RuleUtils.makeXMLSafe(this.requestUri)).append("</p>\n");
      html.append("  <p><b>Date</b>: ").append(this.datetime).append("</p>\n");
      html.append("  <p><b>Build</b>: ").append(ErrorHandlerServlet.buildNumber).append("</p>\n");
      html.append("</body>\n");
      html.append("</html>\n");
      return html.toString();
    }

  }

}
