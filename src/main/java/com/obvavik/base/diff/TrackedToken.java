package com.obvavik.base.diff;

import java.util.Objects;

import org.obvavik.diffx.xml.XMLToken;

/**
 * A token of XML content with the version it comes from (its origin).
 *
 * <p>Tokens are equal when their XML tokens are, whatever their origin, so that a diff matches
 * the same content in two versions.
 *
 * @param <T> The type of the origin
 */
public final class TrackedToken<T> {

  private final XMLToken token;

  private final T origin;

  /**
   * @param token  The XML token
   * @param origin Where it comes from, <code>null</code> if unknown
   */
  public TrackedToken(XMLToken token, T origin) {
    this.token = token;
    this.origin = origin;
  }

  /**
   * @return The XML token
   */
  public XMLToken getToken() {
    return this.token;
  }

  /**
   * @return Where it comes from, <code>null</code> if unknown
   */
  public T getOrigin() {
    return this.origin;
  }

  @Override
  public boolean equals(Object o) {
    // Origin is ignored, so the same XML token from two versions compares equal. Tokens used as
    // map or set keys do not keep different origins apart.
    return o instanceof TrackedToken<?> other && this.token.equals(other.token);
  }

  @Override
  public int hashCode() {
    // Only the token is hashed, which keeps the hash consistent with equals.
    return Objects.hashCode(this.token);
  }

}
