package com.obvavik.base.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * The token of an unsubscribe link: it names the email of the member and the group, and is
 * signed by this server so that only the links it sent work.
 *
 * <p>A token is <code>payload.signature</code>: the payload is "email, group id and expiry time
 * (milliseconds), one a line" in URL-safe base 64, the signature is {@link SecurityUtils#sign(String)}
 * of the payload.
 */
public final class UnsubscribeToken {

  private final String email;

  private final long expires;

  private UnsubscribeToken(String email, long expires) {
    this.email = email;
    this.expires = expires;
  }

  /**
   * @param token   The token of the link.
   * @param groupId The id of the group the link is for.
   * @return The token, or <code>null</code> if it is not a token signed here for that group.
   */
  public static UnsubscribeToken parse(String token, Long groupId) {
    int dot = token == null ? -1 : token.indexOf('.');
    if (dot < 0 || groupId == null) return null;
    String payload = token.substring(0, dot);
    // The signature is checked before the payload is decoded, so a payload this server did not
    // sign is never read. MessageDigest.isEqual takes the same time wherever the bytes first
    // differ.
    if (!MessageDigest.isEqual(SecurityUtils.sign(payload).getBytes(StandardCharsets.UTF_8),
        token.substring(dot + 1).getBytes(StandardCharsets.UTF_8))) return null;
    try {
      String[] parts = new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8).split("\n");
      // An email holding a line break splits into more than three parts and is rejected. The group
      // must equal the decimal form of the id given.
      if (parts.length != 3 || !parts[1].equals(groupId.toString())) return null;
      return new UnsubscribeToken(parts[0], Long.parseLong(parts[2]));
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /**
   * @return The email of the member.
   */
  public String email() {
    return this.email;
  }

  /**
   * @return Whether the link has expired.
   */
  public boolean hasExpired() {
    // The expiry is inclusive: the token still works in its expiry millisecond.
    return System.currentTimeMillis() > this.expires;
  }

}
