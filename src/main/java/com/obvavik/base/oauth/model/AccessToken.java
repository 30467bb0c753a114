package com.obvavik.base.oauth.model;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Represents an access token issued to a client.
 *
 */
public final class AccessToken implements Token, Serializable {

  private static final long serialVersionUID = 20160405L;

  /**
   * Format of the date times for XML output
   */
  private static final DateTimeFormatter ISO8601_DATETIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss[xxx]");

  /**
   * Token - must be unique.
   */
  private final String _token;

  /**
   * Date and time the token was issued.
   */
  private final OffsetDateTime _issuedAt;

  /**
   * Date and time the token expire.
   */
  private final OffsetDateTime _expires;

  /**
   * Client ID the token was issued to.
   */
  private final String _clientId;

  /**
   * Which member this token was issued for
   */
  private final long _memberId;

  /**
   * Scope this token is for
   */
  private final String _scope;

  /**
   * Constructor.
   *
   * @param token    The token
   * @param issued   The date the token was issued
   * @param expires  The date and time the token expires
   * @param clientId The client ID the token was issued to
   * @param memberId The member ID the token was issued for
   * @param scope    The scope this token is valid for
   */
  protected AccessToken(String token, OffsetDateTime issued, OffsetDateTime expires,
                        String clientId, long memberId, String scope) {
    this._token = token;
    this._issuedAt = issued;
    this._expires = expires;
    this._clientId = clientId;
    this._memberId = memberId;
    this._scope = scope;
  }

  @Override
  public String getClientId()  {
    return this._clientId;
  }

  @Override
  public long getMemberId() {
    return this._memberId;
  }

  @Override
  public String token() {
    return this._token;
  }

  @Override
  public OffsetDateTime issuedAt() {
    return this._issuedAt;
  }

  @Override
  public long maxAge(TimeUnit unit) {
    // Lifetime is the span from issue to expiry, not the time left, so it stays fixed as the token
    // ages. A token issued for one hour gives 3600000 ms, which is 3600 when asked in seconds.
    long maxAgeMillis = this._expires.toInstant().toEpochMilli() - this._issuedAt.toInstant().toEpochMilli();
    // TimeUnit.convert truncates toward zero, so asking in hours for a 90 minute token gives 1.
    return unit.convert(maxAgeMillis, TimeUnit.MILLISECONDS);
  }

  @Override
  public OffsetDateTime expires() {
    return this._expires;
  }

  @Override
  public boolean hasExpired() {
    // Uses isBefore, so a token is still valid at the exact instant it expires; it becomes expired
    // one tick after.
    return this._expires.isBefore(OffsetDateTime.now());
  }

  @Override
  public boolean hasExpiredAt(OffsetDateTime time) {
    return this._expires.isBefore(time);
  }

  @Override
  public String scope() {
    return this._scope;
  }

  /**
   * Replaced by {@link #print(OutputPrinter)}
   * @param xml To XML Writer
   */
  @Deprecated
  public void toXML(XMLWriter xml) {
    // Adapter kept so that XMLWriter callers get the same output as print.
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    // Fields are written in a fixed order. The expired flag is computed at print time, so printing
    // the same token twice can differ.
    out.startObject("access-token", OutputPrinter.ObjectOption.XML_EMPTY);
    out.field("token",  this._token);
    out.field("client-id", this._clientId);
    out.field("member-id", Long.toString(this._memberId));
    out.field("scope", this._scope);
    out.field("lifetime", Long.toString(maxAge(TimeUnit.SECONDS)));
    // The optional offset section prints as +hh:mm, e.g. 2024-01-01T10:00:00+10:00. Fractional
    // seconds are dropped.
    out.field("issued", this._issuedAt.format(ISO8601_DATETIME));
    out.field("expires", this._expires.format(ISO8601_DATETIME));
    out.field("expired", Boolean.toString(hasExpired()));
    out.endObject();
  }

}
