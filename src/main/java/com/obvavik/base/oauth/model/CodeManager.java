package com.obvavik.base.oauth.model;

import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Manages authorization codes.
 * <p>
 * The register keeps an internal list of the outstanding codes.
 * <p>
 * A scavenger removes the authorization codes from the set as the codes expire.
 *
 */
public final class CodeManager {

  /**
   * Single register.
   */
  private static final CodeManager SINGLETON = new CodeManager();

  /**
   * The maximum capacity of the code manager
   */
  protected static final int MAX_CAPACITY = 10_000;

  /**
   * The storage
   */
  private final MemoryTokenStorage<AuthorizationCode> storage = new MemoryTokenStorage<>(MAX_CAPACITY, 5, TimeUnit.MINUTES);

  /**
   * Private constructor for singleton.
   *
   * @see #singleton()
   */
  private CodeManager() {
  }

  /**
   * @return The singleton register.
   */
  public static CodeManager singleton() {
    return SINGLETON;
  }

  /**
   * Issues a new code for the specified client and returns its value.
   *
   * @param clientId    The identifier of the requesting client.
   * @param redirectURI The URI to redirect the client response to.
   * @param memberId    The authenticated member.
   * @param scope       The requested scope
   *
   * @return the authorization code
   *
   * @throws OAuthException if the code could not be generated
   */
  public String issue(String clientId, String redirectURI, long memberId, String scope) throws OAuthException {
    // 16 random bytes in hex give a 32-character code.
    String code = Passwords.randomBytes(16, BinaryFormat.HEX);
    // A null scope is stored as an empty string, so later scope handling never sees null.
    this.storage.store(new AuthorizationCode(code, clientId, redirectURI, memberId, scope != null ? scope : ""));
    return code;
  }

  /**
   * Returns the authorization code if it matches the one provided by the manager and it
   * is still valid.
   * <p>
   * This method consumes the authorization code when it matches or has expired, meaning
   * that it removes it from the manager.
   *
   * @param code        The code to match.
   * @param clientId    The identifier of the requesting client.
   * @param redirectURI The URI to redirect the client response to.
   *
   * @return the authorization code if valid or <code>null</code> if not
   */
  public AuthorizationCode consumeIfMatch(String code, String clientId, String redirectURI) {
    AuthorizationCode r = this.storage.get(code);
    if (r == null) return null;
    boolean match = r.match(clientId, redirectURI);
    boolean expired = r.hasExpired();
    // A code with a wrong client or redirect that has not expired is left in place, so one bad
    // guess does not destroy a legitimate code. A matching code is removed even if expired, so it
    // can only ever be used once.
    if (match || expired) {
      this.storage.remove(code);
    }
    // Returns the code only when it matches and has not expired; every other case gives null.
    return (!match || expired) ? null : r;
  }

  /**
   * Returns the associated authorization code.
   *
   * @param code The code ID to retrieve.
   *
   * @return the associated authorization code.
   */
  public AuthorizationCode get(String code) {
    // Does not consume or check expiry, unlike consumeIfMatch.
    return this.storage.get(code);
  }

  /**
   * @return the number of codes tracked by this register.
   */
  public int size() {
    return this.storage.size();
  }

  /**
   * @return the maximum number of codes that can be tracked by this register.
   */
  public static int getMaxCapacity() {
    // Reports the constant, which is the same for every instance.
    return CodeManager.MAX_CAPACITY;
  }

  /**
   * @return The list of authorization codes as an unmodifiable collection.
   */
  public Collection<AuthorizationCode> getCodes() {
    return Collections.unmodifiableCollection(this.storage.tokens());
  }

  /**
   * Removes expired authorization codes from the register.
   *
   * @return the number of expired codes removed.
   */
  public int purge() {
    return this.storage.purge();
  }

  /**
   * Removes all codes associated with a client.
   *
   * @param clientId The client ID.
   *
   * @return the number of codes removed.
   */
  public int revokeForClient(String clientId) {
    return this.storage.removeForClient(clientId);
  }

  /**
   * @return the time the storage was last purged
   */
  public OffsetDateTime getLastPurged() {
    return this.storage.getLastPurged();
  }

  /**
   * Clears all authorization codes from the register.
   *
   * @return the number of codes removed.
   */
  public int clear() {
    // Count and clear are two separate calls on the synchronized map, so a store in between can
    // make the returned count differ from what was removed.
    return this.storage.removeAll();
  }

  /**
   * Cleans up the resources allocated to this code manager.
   */
  public void destroy() {
    this.storage.destroy();
  }

}
