package com.obvavik.db.oauth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Member;

/**
 * A token kept in the database: an OAuth refresh token, or a token sent by email to reset a
 * password or activate a member.
 *
 * <p>Only a SHA-256 hash of the token is stored; the token itself is known only to the object
 * returned when it is issued.
 */
public class PersistentToken extends DBObject {

  /**
   * What a token can be used for.
   */
  public enum Purpose {

    /** Getting new OAuth access tokens. */
    refresh_token,

    /** Resetting the password of a member. */
    reset_password,

    /** Activating a new member. */
    activate_member
  }

  private Long id;
  private String token;
  private String purpose;
  private Member member;
  private Client client;
  private String scope;
  private Date created;
  private Date expires;
  /**
   * transient keeps the plain token out of the database. It is set only on the object issue
   * returns, and is null on any token loaded by a query.
   */
  private transient String actualToken;

  /**
   * Issues a refresh token that lives as long as the client allows.
   *
   * @param db     the database
   * @param client the client the token is for
   * @param member the member the token acts for
   * @param scope  the scope values granted
   * @return the token stored, with its actual token
   * @throws InsertFailedException if it cannot be stored
   */
  public static PersistentToken issueRefreshToken(Database db, Client client, Member member, String scope)
      throws InsertFailedException {
    // The client's lifetime is converted to milliseconds. A lifetime of 0 gives a token that has
    // already expired when issued.
    return issue(db, client, member, Purpose.refresh_token, scope, client.getRefreshTokenMaxAge(TimeUnit.MILLISECONDS));
  }

  /**
   * Issues a new random token and stores it.
   *
   * @param db      the database
   * @param client  the client the token is for, if any
   * @param member  the member the token is for
   * @param purpose what the token can be used for
   * @param scope   the scope values granted, if any
   * @param maxAge  how long the token lives, in milliseconds
   * @return the token stored, with its actual token
   * @throws InsertFailedException if it cannot be stored
   */
  public static PersistentToken issue(Database db, Client client, Member member, Purpose purpose, String scope, long maxAge)
      throws InsertFailedException {
    PersistentToken t = new PersistentToken();
    String actual = Passwords.randomBytes(32, BinaryFormat.BASE_64_URL);
    // Only the hash is stored; lookups in OAuthQuery hash the given token the same way.
    t.token = hash(actual);
    t.purpose = purpose.name();
    t.client = client;
    t.member = member;
    t.scope = scope;
    t.created = new Date();
    // Example: a maxAge of 3,600,000 ms expires one hour after creation. A negative maxAge gives
    // an expiry in the past.
    t.expires = new Date(t.created.getTime() + maxAge);
    PersistentToken stored = (PersistentToken) t.insert(db);
    // Set on the object insert returns, not on t, since that is the object handed back to the
    // caller.
    stored.actualToken = actual;
    return stored;
  }

  /**
   * @param token a token as given to its holder
   * @return the hash stored for it
   */
  static String hash(String token) {
    try {
      // UTF-8 bytes are hashed, and the 32-byte digest is written as 64 lowercase hex digits.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(digest);
    } catch (NoSuchAlgorithmException ex) {
      // Every Java platform must provide SHA-256, so this is not expected to happen.
      throw new IllegalStateException("SHA-256 is required of every Java platform", ex);
    }
  }

  @Override
  public Long getId() { return this.id; }

  /** @return the token, only known when just issued, otherwise <code>null</code> */
  public String getActualToken() { return this.actualToken; }

  /** @return what the token can be used for */
  public Purpose getPurpose() { return Purpose.valueOf(this.purpose); }

  /**
   * @param p a purpose
   * @return whether the token is for that purpose
   */
  public boolean hasPurpose(Purpose p) { return p.name().equals(this.purpose); }

  /** @return the member the token is for */
  public Member getMember() { return this.member; }

  /** @return the ID of the member the token is for */
  public long getMemberId() { return this.member.getId().longValue(); }

  /** @return the client the token is for, if any */
  public Client getClient() { return this.client; }

  /** @return the scope values granted */
  public String getScope() { return this.scope; }

  /** @return when the token was issued */
  public Date getCreated() { return this.created; }

  /** @return when the token expires */
  public Date getExpires() { return this.expires; }

  /** @return whether the token has expired */
  public boolean hasExpired() { return hasExpiredAt(new Date()); }

  /**
   * @param date a date
   * @return whether the token has expired by that date
   */
  public boolean hasExpiredAt(Date date) { return !this.expires.after(date); }
}
