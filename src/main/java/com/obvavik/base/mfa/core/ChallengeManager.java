package com.obvavik.base.mfa.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the challenges made to members, by id, until they expire; expired challenges are removed
 * whenever a new one is stored.
 */
public final class ChallengeManager {

  private static final ChallengeManager SINGLETON = new ChallengeManager();

  /**
   * Concurrent map, as challenges are stored by several requests at once.
   */
  private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();

  private ChallengeManager() {
  }

  /**
   * @return The manager
   */
  public static ChallengeManager singleton() {
    return SINGLETON;
  }

  /**
   * Keeps a new challenge, removing the expired ones.
   *
   * @param challenge The challenge
   */
  public void store(Challenge challenge) {
    // Expired challenges are purged only here, so they stay in memory until the next store.
    this.challenges.values().removeIf(Challenge::hasExpired);
    this.challenges.put(challenge.getId(), challenge);
  }

  /**
   * Forgets every challenge, when the application stops.
   */
  public void destroy() {
    this.challenges.clear();
  }
}
