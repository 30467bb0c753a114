package com.obvavik.base.security;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.obvavik.common.properties.GlobalSettings;

import java.time.Duration;
import java.util.Locale;

/**
 * Locks accounts after repeated failures: failed logins and failed password resets are counted by
 * username or email; once a count reaches the limit the account is locked until the lockout time
 * has passed since the last failure, or until it is unlocked.
 *
 * <p>Settings (global): <code>accountLockoutAttempts</code> (failures before the lock, 5 by
 * default) and <code>accountLockoutMinutes</code> (15 by default).
 */
public final class AccountLockout {

  /** How many failures lock the account. */
  private static volatile int attempts;

  /** Failed logins by username or email, forgotten after the lockout time. */
  private static volatile Cache<String, Integer> logins;

  /** Failed password resets by username or email, forgotten after the lockout time. */
  private static volatile Cache<String, Integer> resets;

  static {
    // The settings are read once when the class loads, so the caches exist before any method uses
    // them.
    retrieveSettings();
  }

  private AccountLockout() {
  }

  /**
   * Starts the lockout with the current settings, forgetting the failures counted so far.
   */
  public static void init() {
    retrieveSettings();
  }

  /**
   * Reads the settings again; the failures counted so far are forgotten.
   */
  public static synchronized void retrieveSettings() {
    // At least one. A setting of zero or less therefore locks after the first failure.
    attempts = Math.max(1, GlobalSettings.getInt("accountLockoutAttempts", 5));
    // Expiry is counted from the last write, and every failure writes. The lock therefore lasts
    // this long after the last failure, not after the first.
    Duration time = Duration.ofMinutes(Math.max(1, GlobalSettings.getInt("accountLockoutMinutes", 15)));
    // New caches replace the old ones, which is how the counts are forgotten. Past 100,000 names,
    // entries are evicted and their counts are lost.
    logins = Caffeine.newBuilder().expireAfterWrite(time).maximumSize(100_000).build();
    resets = Caffeine.newBuilder().expireAfterWrite(time).maximumSize(100_000).build();
  }

  /**
   * @param login A username or email.
   * @return Whether logins with it are locked.
   */
  public static boolean isLoginLocked(String login) {
    return isLocked(logins, login);
  }

  /**
   * Counts a failed login.
   *
   * @param login The username or email used.
   */
  public static void badLogin(String login) {
    fail(logins, login);
  }

  /**
   * Forgets the failed logins, unlocking logins.
   *
   * @param login A username or email.
   */
  public static void unlockLogin(String login) {
    if (login != null) logins.invalidate(key(login));
  }

  /**
   * @param login A username or email.
   * @return Whether password resets for it are locked.
   */
  public static boolean isResetPasswordLocked(String login) {
    return isLocked(resets, login);
  }

  /**
   * Counts a failed password reset (an unknown token, for example).
   *
   * @param login The username or email.
   */
  public static void badResetPassword(String login) {
    fail(resets, login);
  }

  /**
   * Forgets the failed password resets, unlocking them.
   *
   * @param login A username or email.
   */
  public static void unlockResetPassword(String login) {
    if (login != null) resets.invalidate(key(login));
  }

  private static boolean isLocked(Cache<String, Integer> failures, String login) {
    // A null name is never locked and never counted.
    if (login == null) return false;
    Integer count = failures.getIfPresent(key(login));
    return count != null && count >= attempts;
  }

  private static void fail(Cache<String, Integer> failures, String login) {
    // The merge is atomic for each key, so concurrent failures each add one. The first failure
    // stores 1.
    if (login != null) failures.asMap().merge(key(login), 1, Integer::sum);
  }

  private static String key(String login) {
    return login.trim().toLowerCase(Locale.ROOT);
  }

}
