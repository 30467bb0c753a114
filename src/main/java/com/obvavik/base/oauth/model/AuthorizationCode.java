package com.obvavik.base.oauth.model;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.db.oauth.Scope;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * An authorization code issued to a client for a member (RFC 6749 section 4.1.2), to exchange
 * for an access token at the same redirect URI before it expires, ten minutes after its issue.
 */
public final class AuthorizationCode implements Token, Serializable {

  private static final long serialVersionUID = 20250101L;

  /** The lifetime of a code: RFC 6749 recommends ten minutes at most. */
  private static final long MAX_AGE_MINUTES = 10;

  private static final DateTimeFormatter ISO8601_DATETIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss[xxx]");

  private final String code;

  private final String clientId;

  private final String redirectURI;

  private final long memberId;

  private final String scope;

  /**
   * Initialized before expires: field initializers run in text order, so swapping the two would
   * leave expires computed from null.
   */
  private final OffsetDateTime issuedAt = OffsetDateTime.now();

  /**
   * Ten minutes after issue: issued at 12:00:00 means it expires at 12:10:00.
   */
  private final OffsetDateTime expires = this.issuedAt.plusMinutes(MAX_AGE_MINUTES);

  /**
   * Issued now.
   *
   * @param code        The code.
   * @param clientId    The identifier of the client it is issued to.
   * @param redirectURI The URI the code was sent to.
   * @param memberId    The member who authorized the client.
   * @param scope       The scope granted, values separated by spaces.
   */
  AuthorizationCode(String code, String clientId, String redirectURI, long memberId, String scope) {
    // These values are set when the code is issued; deserialization restores them from the stream
    // without running the constructor or the field initializers, so issue and expiry times keep
    // their original values.
    this.code = code;
    this.clientId = clientId;
    this.redirectURI = redirectURI;
    this.memberId = memberId;
    this.scope = scope;
  }

  @Override
  public String token() {
    return this.code;
  }

  @Override
  public String getClientId() {
    return this.clientId;
  }

  @Override
  public long getMemberId() {
    return this.memberId;
  }

  @Override
  public String scope() {
    return this.scope;
  }

  /** @return The scopes granted. */
  public Set<Scope> getScopes() {
    return Scope.fromDelimitedString(this.scope);
  }

  @Override
  public OffsetDateTime issuedAt() {
    return this.issuedAt;
  }

  @Override
  public OffsetDateTime expires() {
    return this.expires;
  }

  /**
   * @param clientId    The client that presents the code.
   * @param redirectURI The redirect URI it gives.
   * @return Whether they are the client and the redirect URI the code was issued for.
   */
  public boolean match(String clientId, String redirectURI) {
    // Objects.equals lets a code issued without a redirect URI match a request that gives none.
    return this.clientId.equals(clientId) && Objects.equals(this.redirectURI, redirectURI);
  }

  /**
   * @param xml The XML writer to print to.
   */
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    // All fields are printed, the code included.
    out.startObject("authorization-code", OutputPrinter.ObjectOption.XML_EMPTY);
    out.field("code", this.code);
    out.field("client-id", this.clientId);
    out.field("member-id", Long.toString(this.memberId));
    out.field("redirect-uri", this.redirectURI);
    out.field("scope", this.scope);
    out.field("lifetime", Long.toString(maxAge(TimeUnit.SECONDS)));
    // The optional offset part always prints here, since an OffsetDateTime always has an offset,
    // e.g. "2030-01-01T12:00:00+10:00".
    out.field("issued", this.issuedAt.format(ISO8601_DATETIME));
    out.field("expires", this.expires.format(ISO8601_DATETIME));
    out.field("expired", Boolean.toString(hasExpired()));
    out.endObject();
  }

}
