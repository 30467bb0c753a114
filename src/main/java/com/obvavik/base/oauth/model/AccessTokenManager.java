package com.obvavik.base.oauth.model;

import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.oauth.Client;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Manages access tokens.
 * <p>
 * This class keeps track of access tokens, and the clients and member
 * they are issued to.
 *
 */
public final class AccessTokenManager {

  /**
   * Use a very large number as the maximum capacity of the access token manager
   */
  protected static final int MAX_CAPACITY = 1_000_000;

  /**
   * The storage
   */
  private final MemoryTokenStorage<AccessToken> storage = new MemoryTokenStorage<>(MAX_CAPACITY, 30, TimeUnit.MINUTES);

  /**
   * Number of bytes used in the tokens.
   */
  private static final int ENTROPY_BYTES = 24;

  /**
   * The singleton for the access token manaager
   */
  private static final AccessTokenManager SINGLETON = new AccessTokenManager();

  /**
   * Constructor.
   *
   * @see #singleton()
   */
  private AccessTokenManager() {
  }

  /**
   * Returns the singleton.
   *
   * @return The singleton for the access token manager.
   */
  public static AccessTokenManager singleton() {
    return SINGLETON;
  }

  /**
   * Issues a new access token for the specified client and member
   * and store it.
   *
   * @param client   The requesting client.
   * @param memberId The member identifier.
   * @param scope    The scope the token is valid for
   *
   * @return the access token
   *
   * @throws OAuthException if the token could not be generated or stored
   */
  public AccessToken issue(Client client, long memberId, String scope) throws OAuthException {
    String clientId = client.getIdentifier();
    OffsetDateTime now = OffsetDateTime.now();
    // Lifetime comes from the client's configured maximum age in milliseconds. A zero age gives a
    // token that expires as soon as it is issued.
    OffsetDateTime expires = now.plus(client.getAccessTokenMaxAge(TimeUnit.MILLISECONDS), ChronoUnit.MILLIS);
    // 24 random bytes in URL-safe base64 give 32 characters, so the token can go in URLs and
    // headers without escaping.
    String code = Passwords.randomBytes(ENTROPY_BYTES, BinaryFormat.BASE_64_URL);
    AccessToken t = new AccessToken(code, now, expires, clientId, memberId, scope);
    // Store before updating the client, so a full storage throws without marking the client as
    // having a new token.
    this.storage.store(t);
    client.updateLastToken();
    return t;
  }

  /**
   * Issues a new internal access token for the specified client and member
   * and store it.
   *
   * @param clientId   The requesting client's ID.
   * @param memberId   The member identifier.
   * @param maxAgeHours  Maximum age, in hours, for this token
   *
   * @return the access token
   *
   * @throws OAuthException if the token could not be generated or stored
   */
  public AccessToken issueInternal(String clientId, long memberId, long maxAgeHours) throws OAuthException {
    OffsetDateTime now = OffsetDateTime.now();
    // Internal tokens skip the client record entirely. They always get the "all" scope and an
    // hour-based lifetime, and the client's last token is not updated.
    OffsetDateTime expires = now.plus(maxAgeHours, ChronoUnit.HOURS);
    String code = Passwords.randomBytes(ENTROPY_BYTES, BinaryFormat.BASE_64_URL);
    AccessToken t = new AccessToken(code, now, expires, clientId, memberId, "all");
    this.storage.store(t);
    return t;
  }

  /**
   * Returns the access token matching that token passed.
   *
   * @param token the token as provided by the client
   *
   * @return the access token or <code>null</code> if it does not exist.
   */
  public AccessToken get(String token) {
    // May return an expired token that has not yet been purged; use getIfMatch to reject expired
    // ones.
    return this.storage.get(token);
  }

  /**
   * Returns the access token if the client and the token match
   * and if the token has not expired <code>null</code> otherwise.
   *
   * @param token    the token
   * @param clientId the client to which the token was provided
   *
   * @return <code>null</code> if the client identifier does not match, if the access token has expired
   *         or if it does not exist.
   */
  public AccessToken getIfMatch(String token, String clientId) {
    AccessToken t = get(token);
    // Expiry is checked before the client, so an expired token gives null even for the right
    // client. It is not removed here; the scavenger removes it later.
    if (t == null || t.hasExpired()) return null;
    // A null clientId never matches, even if the token itself was stored with a null client.
    return (clientId == null || !clientId.equals(t.getClientId())) ? null : t;
  }

  /**
   * Lists the tokens between those positions.
   * <p>
   * If the number of the tokens is greater than the offset and less than
   * the maximum specified this method will return the remaining tokens.
   * <p>
   * For example to return the last 5 tokens, use:
   * <pre>
   * int count = tokens.count();
   * List last5 = tokens.list(count-5, count);
   * </pre>
   *
   * @param from   position of the first token in the list.
   * @param to     position of the last token in the list.
   *
   * @return A list of tokens in no guaranteed order between the specified positions.
   *
   * @throws IllegalArgumentException if from &gt; to.
   */
  public List<AccessToken> listTokens(int from, int to) {
    // Indices are 0-based; from is inclusive and to is exclusive, following insertion order.
    return this.storage.tokens(from, to);
  }

  /**
   * Lists all the tokens managed by this manager.
   *
   * @return The collection of tokens held by this manager.
   */
  public Collection<AccessToken> listTokens() {
    // The wrapper blocks changes but still reflects the storage, so iterating while tokens are
    // issued or purged must be synchronized on the storage map.
    return Collections.unmodifiableCollection(this.storage.tokens());
  }

  /**
   * Revokes the specified token.
   *
   * @param token The token to revoke.
   *
   * @return the token revoked or <code>null</code> if it did not exist.
   */
  public AccessToken revoke(String token) {
    return this.storage.remove(token);
  }

  /**
   * Removes expired tokens from this token manager.
   *
   * @return the number of tokens purged.
   */
  public int purge() {
    return this.storage.purge();
  }

  /**
   * Revokes all tokens associated with a client.
   *
   * @param clientId The client ID.
   *
   * @return the number of tokens revoked.
   */
  public int revokeForClient(String clientId) {
    return this.storage.removeForClient(clientId);
  }

  /**
   * Removes all the tokens issued to this member, typically
   * when revoking a membership
   *
   * @param memberId  The member whose tokens will be deleted
   *
   * @return the number of tokens removed
   */
  public int revokeForMember(long memberId) {
    return this.storage.removeForMember(memberId);
  }

  /**
   * Lists all tokens associated with a client.
   *
   * @param clientId The client ID.
   *
   * @return The list of tokens
   */
  public List<AccessToken> listTokensByClient(String clientId) {
    List<AccessToken> tokens = new ArrayList<>();
    // Iterates the synchronized map's live values without holding its lock, so a concurrent store
    // or purge can cause ConcurrentModificationException.
    for (AccessToken t : this.storage.tokens()) {
      // Assumes every stored token has a non-null client ID, otherwise this throws
      // NullPointerException. A null clientId argument simply matches nothing.
      if (t.getClientId().equals(clientId)) {
        tokens.add(t);
      }
    }
    return tokens;
  }

  /**
   * Lists all tokens associated with a member.
   *
   * @param memberId The member ID
   *
   * @return The list of tokens
   */
  public List<AccessToken> listTokensByMember(long memberId) {
    List<AccessToken> tokens = new ArrayList<>();
    for (AccessToken t : this.storage.tokens()) {
      if (memberId == t.getMemberId()) {
        tokens.add(t);
      }
    }
    return tokens;
  }

  /**
   * Cleans up the resources allocated to this token manager.
   */
  public void destroy() {
    // Only stops the scavenger; stored tokens stay and can still be read.
    this.storage.destroy();
  }

}
