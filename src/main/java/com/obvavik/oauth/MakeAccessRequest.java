/*
 * Sends an outgoing HTTP request to a URL chosen by the caller, with the given token as a bearer
 * credential, and reports both the request and what came back as XML. Only callers that pass the
 * OAuth-management check reach it. Processing first validates the url parameter and the method,
 * then writes a request element. getResource then opens the connection, optionally posts a body,
 * and fills a Response holder that writes itself as a response element. I/O failures do not abort
 * the generator: they are captured in the Response and written as its content.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

@Requires(parameters={"token"})
public class MakeAccessRequest implements Generator, SingleCheck {

  // The method is upper-cased before it is matched, so "get" and "Get" are accepted. Anything else
  // is rejected before any connection is opened.
  private static final List<String> ALLOWED_METHODS = Arrays.asList("GET", "PUT", "POST", "DELETE");
  
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String token  = req.getParameter(StandardParameters.token);
    // The method defaults to GET when the parameter is absent.
    String method = req.getParameter(StandardParameters.method, "GET").toUpperCase();
    // A missing url parameter becomes an empty string. That string has no protocol, so the URL
    // constructor throws and getURLParameter returns null.
    URL  url      = getURLParameter(req, "url");
    // The body may be null; it is only sent for POST.
    String body   = req.getParameter(StandardParameters.body);

    if (url == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid URL");
      return;
    }
    if (!ALLOWED_METHODS.contains(method)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Method not allowed");
      return;
    }

    XMLWriter xml = res.getXMLWriter();
    xml.openElement("oauth-access");

    // Write what was asked
    xml.openElement("request");
    xml.attribute("url", url.toString());
    xml.attribute("method", method);
    xml.attribute("bearer", token);
    xml.closeElement();

    // What was fetched
    Response response = getResource(url, token, method, body);
    // getResource catches I/O failures itself, so a failed fetch still yields a response element
    // inside oauth-access.
    response.toXML(xml);

    xml.closeElement();
  }

  private Response getResource(URL url, String token, String method, String body) {

    Response response = new Response();

    URLConnection c = null;
    try {
      c = url.openConnection();
      // Non-HTTP connections, such as a file: URL, are skipped. The Response then keeps its
      // defaults: code 0, an empty message, no headers and an empty body.
      if (c instanceof HttpURLConnection) {
        HttpURLConnection connection = (HttpURLConnection)c;
        // Request properties and the method must be set before the connection is opened; once
        // connected, HttpURLConnection refuses further changes.
        connection.addRequestProperty("Authorization", "Bearer "+token);
        connection.setRequestMethod(method);

        // A body is written only for POST; for PUT or DELETE a supplied body is ignored.
        if (method.equals("POST") && body != null) {
          byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
          // Content-Length counts UTF-8 bytes, not characters. For example, "a=é" is 3 characters
          // but 4 bytes.
          connection.setRequestProperty("Content-Length", Integer.toString(bodyBytes.length));
          connection.setDoOutput(true);

          // Getting the output stream already opens the connection, so the later connect call has
          // no further effect in this branch.
          OutputStream ost = connection.getOutputStream();
          ost.write(bodyBytes);
          ost.flush();
          ost.close();
        }
        connection.connect();
        response.fetch(connection);
      }
    } catch (IOException ex) {
      response.grab(ex);
    }

    return response;
  }

  // Holds the outcome of a single fetch. Its defaults stand for a request that produced nothing.
  private static class Response implements XMLWritable {
    private int code = 0;
    private String message = "";
    private Map<String, List<String>> headers = Collections.emptyMap();
    private String body = "";

    void fetch(HttpURLConnection connection) throws IOException {
      code = connection.getResponseCode();
      message = connection.getResponseMessage();
      headers = connection.getHeaderFields();

      // getInputStream throws for error statuses, so codes 400 and above read the error stream
      // instead. That stream can be null when no body came back, which is why the null case falls
      // back to an empty string.
      InputStream inputStream = code >= 400? connection.getErrorStream() : connection.getInputStream();
      body = inputStream != null ? IOUtils.toString(inputStream, StandardCharsets.UTF_8) : "";
    }

    void grab(Exception ex) {
      // -1 marks a local failure, which keeps it apart from any HTTP status and from the default 0
      // used for a non-HTTP URL.
      code = -1;
      message = ex.getMessage();
      StringWriter out = new StringWriter();
      PrintWriter w = new PrintWriter(out);
      // The full stack trace becomes the body, so the failure details appear in the XML output.
      ex.printStackTrace(w);
      w.flush();
      body = out.toString();
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("response");
      xml.attribute("http-code", code);
      xml.attribute("message", message);
      xml.openElement("headers");
      // Each header value becomes its own element, so a header with two values produces two header
      // elements with the same name.
      for (Map.Entry<String, List<String>> h : headers.entrySet()) {
        for (String v: h.getValue()) {
          xml.openElement("header");
          xml.attribute("name", h.getKey());
          xml.attribute("value", v);
          xml.closeElement();
        }
      }
      xml.closeElement();
      // The body text follows the headers element, inside the response element.
      xml.writeText(body);
      xml.closeElement();
    }
  }

  // Returns null instead of throwing for a missing or malformed value, which lets process answer
  // with a bad request.
  private @Nullable URL getURLParameter(GeneratorRequest req, String name) {
    try {
      return new URL(req.getParameter(name, ""));
    } catch (MalformedURLException ex) {
      return null;
    }
  }

}
