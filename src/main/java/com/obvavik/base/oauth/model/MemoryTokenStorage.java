package com.obvavik.base.oauth.model;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Generic in-memory storage for tokens.
 *
 * @param <T> the kind of token stored
 */
final class MemoryTokenStorage<T extends Token> {

  /**
   * The tokens stored, indexed by their value
   */
  private final Map<String, T> _tokens;

  /**
   * The maximum capacity for this storage
   */
  private final int _maxCapacity;

  /**
   * The service that initiates the scavenger thread.
   */
  private final ScheduledExecutorService _scheduler;

  /**
   * Holds the last time that the tokens were purged
   */
  private OffsetDateTime lastPurged = null;

  /**
   * Protected constructor
   */
  protected MemoryTokenStorage(int maxCapacity, long purgeFrequency, TimeUnit purgeUnit) {
    // One thread per storage; each manager singleton therefore owns its own scavenger thread until
    // destroy is called.
    this._scheduler = Executors.newScheduledThreadPool(1);
    // Linked map keeps insertion order for positional listing. The synchronized wrapper makes
    // single calls atomic, but not iteration.
    this._tokens = Collections.synchronizedMap(new LinkedHashMap<>());
    this._maxCapacity = maxCapacity;

    // First purge runs after twice the period, then every period. For example 30 minutes gives
    // purges at 60, 90, 120 minutes and so on.
    this._scheduler.scheduleAtFixedRate(
        new Scavenger(this),
        purgeFrequency * 2,
        purgeFrequency,
        purgeUnit
    );
  }

  /**
   * Stores the token under its value
   *
   * @param token Token to store
   *
   * @throws OAuthException if the maximum capacity has already been reached
   */
  public void store(T token) throws OAuthException {
    // Check and put are separate steps, so concurrent stores can push the size slightly past the
    // limit. Expired tokens count toward capacity until purged.
    if (this._tokens.size() >= this._maxCapacity)
      throw OAuthException.error(OAuthErrorType.temporarily_unavailable, "Unable to store additional tokens");
    // A token with the same value replaces the existing one without changing the size.
    this._tokens.put(token.token(), token);
  }

  /**
   * Returns the token matching the given token.
   * <p>
   * Expired tokens are returned as well until they are purged. It is up to the caller
   * to check whether the token has expired.
   *
   * @param token Token to retrieve.
   *
   * @return the token or <code>null</code> if no token exists.
   */
  public T get(String token) {
    return this._tokens.get(token);
  }

  /**
   * Removes the token matching the given value.
   *
   * @param token Token to remove.
   *
   * @return the code removed or <code>null</code> if it did not exist.
   */
  public T remove(String token) {
    return this._tokens.remove(token);
  }

  /**
   * @return the number of tokens tracked by this storage
   */
  public int size() {
    return this._tokens.size();
  }

  /**
   * @return the live collection of tokens held by this storage.
   */
  public Collection<T> tokens() {
    return this._tokens.values();
  }

  /**
   * Lists the tokens between those positions.
   * <p>
   * If the number of the tokens is greater than the offset and less than
   * the maximum specified this method will return the remaining tokens.
   * <p>
   * For example to return the last 5 tokens, use:
   * <pre>
   * int startIndex = this._tokens.size()-5;
   * List last5 = manager.list(startIndex, this._tokens.size());
   * </pre>
   *
   * @param from   position of the first code in the list.
   * @param to     position of the last code in the list.
   *
   * @return A list of codes in no guaranteed order between the specified positions.
   *
   * @throws IllegalArgumentException if from &gt; to.
   */
  public List<T> tokens(int from, int to) {
    int i = 0;
    // A negative span (from greater than to) makes ArrayList throw IllegalArgumentException, which
    // is the documented exception. The list is sized for the whole span even when fewer tokens
    // remain.
    List<T> sublist = new ArrayList<>(to - from);
    synchronized (this._tokens) {
      for (T t : this._tokens.values()) {
        // Walks every entry even after reaching to, so the cost grows with the full size, not with
        // the page size.
        if (i >= from && i < to) {
          sublist.add(t);
        }
        i++;
      }
    }
    return sublist;
  }

  /**
   * Removes all the associated tokens with a client ID.
   * <p>
   * Use this method when revoking a client.
   *
   * @param clientId The client ID.
   *
   * @return the number of codes removed.
   */
  public int removeForClient(String clientId) {
    T t = null;
    int count = 0;
    // Removes through the iterator, so entries can be deleted while looping without
    // ConcurrentModificationException from this loop.
    synchronized (this._tokens) {
      for (Iterator<T> i = this._tokens.values().iterator(); i.hasNext();) {
        t = i.next();
        // A null clientId argument throws NullPointerException here.
        if (clientId.equals(t.getClientId())) {
          i.remove();
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Removes all the associated tokens with a member ID
   * <p>
   * Use this method when revoking a membership
   *
   * @param memberId The member ID.
   *
   * @return the number of codes removed.
   */
  public int removeForMember(long memberId) {
    T t = null;
    int count = 0;
    synchronized (this._tokens) {
      for (Iterator<T> i = this._tokens.values().iterator(); i.hasNext();) {
        t = i.next();
        if (memberId == t.getMemberId()) {
          i.remove();
          count++;
        }
      }
    }
    return count;
  }

  /**
   * @return the maximum number of tokens that can be tracked by this storage
   */
  public int getMaxCapacity() {
    return this._maxCapacity;
  }

  /**
   * Removes expired tokens from the store.
   *
   * @return the number of expired codes removed.
   */
  public int purge() {
    int count = 0;
    // A single timestamp is used for the whole pass, so all tokens are judged against the same
    // instant.
    OffsetDateTime now = OffsetDateTime.now();
    // Called from the scavenger thread; iteration holds the map's lock, which single calls on the
    // synchronized map also take.
    synchronized (this._tokens) {
      for (Iterator<Map.Entry<String, T>> i = this._tokens.entrySet().iterator(); i.hasNext();) {
        Map.Entry<String, T> e = i.next();
        if (e.getValue().hasExpiredAt(now)) {
          i.remove();
          count++;
        }
      }
    }
    // Set even when nothing was removed. Stays null until the first purge, which for the managers
    // is two periods after startup.
    this.lastPurged = now;
    return count;
  }

  /**
   * @return the time the storage was last purged
   */
  public OffsetDateTime getLastPurged() {
    return this.lastPurged;
  }

  /**
   * Removes all data from the storage
   *
   * @return the total number of tokens removed.
   */
  public int removeAll() {
    int count = this._tokens.size();
    this._tokens.clear();
    return count;
  }

  /**
   * Cleans up the resources allocated to this storage.
   */
  public void destroy() {
    // shutdown lets a purge already running finish and cancels later runs. The storage cannot be
    // restarted afterwards.
    this._scheduler.shutdown();
  }

  /**
   * Automatically purges the expired tokens from time to time
   */
  private class Scavenger implements Runnable {

    /**
     * The storage to purge
     */
    private final MemoryTokenStorage<T> _manager;

    /**
     * Constructor.
     * @param manager The storage to purge.
     */
    Scavenger(MemoryTokenStorage<T> manager) {
      this._manager = manager;
    }

    @Override
    public void run() {
      // An exception thrown here would cancel all later scheduled runs for this storage.
      this._manager.purge();
    }

  }

}
