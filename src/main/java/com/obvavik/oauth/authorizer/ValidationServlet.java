package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.berlioz.json.Json;
import org.obvavik.berlioz.json.JsonWriter;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Used to validate the existence and expiration of an Obvavik access token.
 *
 */
public final class ValidationServlet extends HttpServlet {

  private static final String XML_MEDIATYPE = "application/xml";
  private static final String JSON_MEDIATYPE = "application/json";

  /**
   * Serializable
   */
  private static final long serialVersionUID = 20231102L;

  /**
   * Any failure while validating is answered with 503 rather than an error body.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    try {
      validate(req, res);
    } catch (IOException | RuntimeException ex) {
      res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    }
  }

  private void validate(HttpServletRequest req, HttpServletResponse res) throws IOException {

    // Get the access token from the form field
    String token = req.getParameter("access_token");

    AccessTokenManager tokens = AccessTokenManager.singleton();
    // A null result, including for a missing access_token field, yields the invalid-token
    // response.
    AccessToken verified = tokens.get(token);

    // Get the required mediatype, JSON unless XML is accepted
    String accept = req.getHeader("Accept");
    // JSON is the default; XML is chosen only when the Accept header mentions application/xml.
    boolean isJSON = accept == null || !accept.contains(XML_MEDIATYPE);

    // Set mimetype
    res.setContentType(isJSON? JSON_MEDIATYPE : XML_MEDIATYPE);
    // Token details must not be cached.
    res.setHeader("Cache-Control", "no-store");

    PrintWriter pw = res.getWriter();
    if (verified != null) {
      res.setStatus(HttpServletResponse.SC_OK);
      pw.print(isJSON? toJSON(verified) : toXML(verified));
    } else {
      res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      pw.print(isJSON? "{\"invalid-token\":true}" : "<invalid-token/>");
    }
    pw.flush();
    pw.close();
  }

  /**
   * @param token the token
   *
   * @return the JSON representation of the given authorized token.
   */
  public static String toJSON(AccessToken token) {
    StringWriter w = new StringWriter();
    // The username field carries the member ID as text, not a login name.
    String username = Long.toString(token.getMemberId());
    try (JsonWriter json = Json.newWriter(w)) {
      json.startObject();
      // Add token details
      json.field("audience", token.getClientId());
      json.field("username", username);
      json.field("scope", token.scope());
      // Expiry is given in epoch seconds in both formats.
      json.field("expires", token.expires().toEpochSecond());
      json.endObject();
    }
    return w.toString();
  }

  /**
   * Returns the XML representation of the given token.
   *
   * @param token the token
   *
   * @return the XML representation of the given token
   */
  public static String toXML(AccessToken token) {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("verified-token");
    xml.attribute("audience", token.getClientId());
    xml.attribute("username", Long.toString(token.getMemberId()));
    xml.attribute("scope", token.scope());
    xml.attribute("expires", Long.toString(token.expires().toEpochSecond()));
    xml.closeElement();
    xml.flush();
    return xml.toString();
  }

}
