package com.obvavik.base.oauth.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * An OAuth 2 response: parameters sent back to the client, as a redirection with a query
 * (RFC 6749 section 4.1.2) or as a JSON body (section 5.1), never cached.
 */
public abstract class OAuthResponse {

  /**
   * ObjectMapper is thread-safe once configured, so one instance serves every response.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  /** The parameters of the response, in the order of {@link OAuthParameter}. */
  protected final Map<OAuthParameter, String> parameters = new EnumMap<>(OAuthParameter.class);

  /** Where to redirect to, <code>null</code> if not a redirection. */
  protected String location;

  private final int status;

  /**
   * @param status The HTTP status.
   */
  protected OAuthResponse(int status) {
    this.status = status;
  }

  /**
   * @param scope The scope granted, values separated by spaces.
   * @return This response.
   */
  public OAuthResponse setScope(String scope) {
    this.parameters.put(OAuthParameter.scope, scope);
    return this;
  }

  /**
   * @param location The URI to redirect to.
   * @return This response.
   */
  public OAuthResponse location(String location) {
    this.location = location;
    return this;
  }

  /**
   * Redirects to the location with the parameters added to its query. The status is this
   * response's if it is a redirection (3xx), 302 otherwise: an error such as
   * <code>server_error</code> reaches the client in the query, not as a status.
   *
   * @param res The servlet response.
   * @throws IOException Not thrown here; kept for the callers.
   * @throws IllegalStateException If there is no location.
   */
  public void toQueryMessage(HttpServletResponse res) throws IOException {
    if (this.location == null) throw new IllegalStateException("No location to redirect to");
    StringBuilder url = new StringBuilder(this.location);
    // A location with its own query gets the parameters after "&", e.g. "cb?x=1&code=…".
    char sep = this.location.indexOf('?') < 0 ? '?' : '&';
    for (Map.Entry<OAuthParameter, String> p : this.parameters.entrySet()) {
      // Form encoding writes spaces as "+", which a query reads as a space.
      url.append(sep).append(p.getKey().name()).append('=').append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
      sep = '&';
    }
    // A 400 becomes 302 here, so the redirect works and the error travels in the query.
    headers(res, this.status / 100 == 3 ? this.status : 302);
    // Set after headers so the status is already a redirection.
    res.setHeader("Location", url.toString());
  }

  /**
   * Writes the parameters as a JSON object; <code>expires_in</code> as a number.
   *
   * @param res The servlet response.
   * @throws IOException If thrown while writing.
   */
  public void toJSONMessage(HttpServletResponse res) throws IOException {
    ObjectNode json = JSON.createObjectNode();
    for (Map.Entry<OAuthParameter, String> p : this.parameters.entrySet()) {
      // expires_in must hold digits; anything else throws NumberFormatException before any output.
      if (p.getKey() == OAuthParameter.expires_in) json.put(p.getKey().name(), Long.parseLong(p.getValue()));
      else json.put(p.getKey().name(), p.getValue());
    }
    // The status and headers are set before the body, since they cannot change once it is written.
    headers(res, this.status);
    res.setContentType("application/json;charset=UTF-8");
    res.getWriter().write(JSON.writeValueAsString(json));
  }

  /**
   * Writes the parameters as the elements of an <code>oauth</code> element.
   *
   * @param res The servlet response.
   * @throws IOException If thrown while writing.
   */
  public void toXMLMessage(HttpServletResponse res) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("oauth", true);
    for (Map.Entry<OAuthParameter, String> p : this.parameters.entrySet()) {
      xml.element(p.getKey().name(), p.getValue());
    }
    xml.closeElement();
    headers(res, this.status);
    res.setContentType("application/xml;charset=UTF-8");
    res.getWriter().write(xml.toString());
  }

  /**
   * Sets the status and the headers that keep the response out of caches.
   *
   * @param res    The servlet response.
   * @param status The HTTP status.
   */
  protected void headers(HttpServletResponse res, int status) {
    res.setStatus(status);
    // RFC 6749 section 5.1 requires no-store on token responses.
    res.setHeader("Cache-Control", "no-store");
    // For HTTP/1.0 caches, which do not read Cache-Control.
    res.setHeader("Pragma", "no-cache");
  }

}
