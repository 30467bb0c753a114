package com.obvavik.db.oauth;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Member;

/**
 * An OAuth client (application) registered on the server.
 *
 * <p>The client secret is stored hashed: it can be checked but not read back.
 */
public class Client extends DBObject {

  /** Default lifetime of access tokens: one hour. */
  public static final long DEFAULT_ACCESS_TOKEN_MAX_AGE_SECONDS = 60 * 60;

  /** Default lifetime of refresh tokens: thirty days. */
  public static final long DEFAULT_REFRESH_TOKEN_MAX_AGE_SECONDS = 30 * 24 * 60 * 60;

  private Long id;
  private String identifier;
  private String name;
  private String description;
  private String appName;
  /**
   * Holds only the hash from Passwords.hash; setActualSecret is the only writer here, so the plain
   * secret is never kept.
   */
  private String secret;
  private String redirectURI;
  private String clientURI;
  /**
   * Kept as the enum constant's name. getGrantType uses valueOf, which throws
   * IllegalArgumentException for a name that is not a constant and NullPointerException for null.
   */
  private String grantType = GrantType.authorization_code.name();
  private String scope;
  /**
   * Both lifetimes are kept in seconds. The setters truncate with toSeconds, so 1,500 ms stores 1
   * s and 999 ms stores 0. The default refresh lifetime is 30 days, 2,592,000 s.
   */
  private long accessTokenMaxAge = DEFAULT_ACCESS_TOKEN_MAX_AGE_SECONDS;
  /**
   * 0 means no refresh tokens. A token issued with 0 expires at the instant it is created.
   */
  private long refreshTokenMaxAge = DEFAULT_REFRESH_TOKEN_MAX_AGE_SECONDS;
  private boolean confidential;
  private boolean requiresConsent;
  /**
   * Unlike the client secret, the webhook secret is stored as given, since it must be read back to
   * sign.
   */
  private String webhookSecret;
  private Member member;
  private Date dateCreated;
  private Date dateModified;
  private Date lastToken;

  /**
   * @param db the database the client will be inserted in
   * @return a new client with a new random identifier, not yet stored
   */
  public static Client create(Database db) {
    // The database is not used. Nothing is stored until insert is called.
    Client client = new Client();
    // 8 random bytes give 16 hex digits, the form isValidIdentifier accepts.
    client.identifier = Passwords.randomBytes(8, BinaryFormat.HEX);
    // Set only here; there is no setter for the creation date.
    client.dateCreated = new Date();
    return client;
  }

  @Override
  public Client insert(Database db) throws InsertFailedException {
    return (Client) super.insert(db);
  }

  /**
   * @param identifier a client identifier
   * @return whether it is a 16 digit hexadecimal number
   */
  public static boolean isValidIdentifier(String identifier) {
    // matches needs the whole string to fit, so exactly 16 hex digits in either case. null gives
    // false.
    return identifier != null && identifier.matches("[0-9a-fA-F]{16}");
  }

  @Override
  public Long getId() { return this.id; }

  /** @return the public identifier of the client (client_id) */
  public String getIdentifier() { return this.identifier; }

  /** @param identifier the public identifier */
  public void setIdentifier(String identifier) { this.identifier = identifier; }

  /** @return the unique name */
  public String getName() { return this.name; }

  /** @param name the unique name */
  public void setName(String name) { this.name = name; }

  /** @return the description */
  public String getDescription() { return this.description; }

  /** @param description the description */
  public void setDescription(String description) { this.description = description; }

  /** @return the name of the application */
  public String getAppName() { return this.appName; }

  /** @param name the name of the application */
  public void setAppName(String name) { this.appName = name; }

  /** @param secret the client secret, stored hashed */
  public void setActualSecret(String secret) { this.secret = Passwords.hash(secret); }

  /**
   * @param secret a secret given by a client
   * @return whether it is the secret of this client
   */
  public boolean isClientSecret(String secret) { return Passwords.verify(secret, this.secret); }

  /** @return the redirect URI registered */
  public String getRedirectURI() { return this.redirectURI; }

  /** @param uri the redirect URI */
  public void setRedirectURI(String uri) { this.redirectURI = uri; }

  /**
   * @param uri a redirect URI given in a request
   * @return whether it is the one registered
   */
  public boolean isValidRedirectURI(String uri) { return uri != null && uri.equals(this.redirectURI); }

  /** @return the home URL of the client */
  public String getClientURI() { return this.clientURI; }

  /** @param uri the home URL of the client */
  public void setClientURI(String uri) { this.clientURI = uri; }

  /** @return the grant type the client uses */
  public GrantType getGrantType() { return GrantType.valueOf(this.grantType); }

  /** @param grant the grant type the client uses */
  public void setGrant(GrantType grant) { this.grantType = grant.name(); }

  /** @return the scope values granted to the client */
  public String getScope() { return this.scope; }

  /** @param scope the scope values granted to the client */
  public void setScope(String scope) { this.scope = scope; }

  /** @return the scopes granted to the client */
  public Set<Scope> getScopes() { return Scope.fromDelimitedString(this.scope); }

  /**
   * @param requested the scopes requested
   * @return the requested scopes granted to the client
   */
  public Set<Scope> filterScopes(Set<Scope> requested) { return Scope.filterScopes(requested, getScopes()); }

  /**
   * @param unit the unit wanted
   * @return the lifetime of access tokens
   */
  public long getAccessTokenMaxAge(TimeUnit unit) { return unit.convert(this.accessTokenMaxAge, TimeUnit.SECONDS); }

  /**
   * @param age  the lifetime of access tokens
   * @param unit its unit
   */
  public void setAccessTokenMaxAge(long age, TimeUnit unit) { this.accessTokenMaxAge = unit.toSeconds(age); }

  /**
   * @param unit the unit wanted
   * @return the lifetime of refresh tokens, 0 when none are issued
   */
  public long getRefreshTokenMaxAge(TimeUnit unit) { return unit.convert(this.refreshTokenMaxAge, TimeUnit.SECONDS); }

  /**
   * @param age  the lifetime of refresh tokens, 0 for none
   * @param unit its unit
   */
  public void setRefreshTokenMaxAge(long age, TimeUnit unit) { this.refreshTokenMaxAge = unit.toSeconds(age); }

  /** @return whether the client can keep its secret (uses HTTPS) */
  public boolean isConfidential() { return this.confidential; }

  /** @param confidential whether the client can keep its secret */
  public void setConfidential(boolean confidential) { this.confidential = confidential; }

  /** @return whether members must consent before access is granted */
  public boolean isRequiresConsent() { return this.requiresConsent; }

  /** @param requires whether members must consent */
  public void setRequiresConsent(boolean requires) { this.requiresConsent = requires; }

  /** @return the secret used to sign webhooks */
  public String getWebhookSecret() { return this.webhookSecret; }

  /** @param secret the secret used to sign webhooks */
  public void setWebhookSecret(String secret) { this.webhookSecret = secret; }

  /** @return the member owning the client */
  public Member getMember() { return this.member; }

  /** @param member the member owning the client */
  public void setMember(Member member) { this.member = member; }

  /** @return when the client was created */
  public Date getDateCreated() { return this.dateCreated; }

  /** @return when the client was last modified */
  public Date getDateModified() { return this.dateModified; }

  /** @param date when the client was last modified */
  public void setDateModified(Date date) { this.dateModified = date; }

  /** @return when a token or code was last issued to the client */
  public Date getLastToken() { return this.lastToken; }

  /** Records that a token or code was issued to the client now. */
  public void updateLastToken() { this.lastToken = new Date(); }
}
