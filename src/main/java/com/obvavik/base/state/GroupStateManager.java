package com.obvavik.base.state;

import com.github.benmanes.caffeine.cache.Cache;
import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.cache.CacheSpec;
import com.obvavik.db.model.Group;

import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * Keeps, for each group, when its comments were last modified (a comment added, deleted,
 * unarchived or relabelled), kept between runs in a cache of {@link CacheProvider}.
 */
public final class GroupStateManager {

  /** The time the comments of each group were last modified, by group id. */
  public static final CacheSpec<Long, Date> CACHE_SPEC = CacheSpec.of("group-states", Long.class, Date.class, 100_000L, 8L);

  private static @Nullable GroupStateManager singleton;

  /**
   * The times are held by the cache from CacheProvider, not by the manager object.
   */
  private final Cache<Long, Date> commentsModified = CacheProvider.getOrCreateCache(CACHE_SPEC);

  private GroupStateManager() {
  }

  /**
   * Starts the states of the groups, with those kept at the last shutdown.
   */
  public static synchronized void init() {
    singleton = new GroupStateManager();
  }

  /**
   * @return The states of the groups, started if they were not.
   */
  public static synchronized GroupStateManager singleton() {
    // Synchronized, so callers that race here create only one manager.
    if (singleton == null) init();
    return singleton;
  }

  /**
   * Records that the comments of a group were modified; an earlier time than the one recorded
   * (from a change that finished later) leaves the later one.
   *
   * @param group    The group.
   * @param modified When its comments were modified.
   */
  public void setCommentsModified(Group group, Date modified) {
    // merge runs atomically per group and keeps the later of the two times. If time 5 is recorded
    // and time 3 arrives, 5 stays; if the times are equal, the recorded one stays.
    this.commentsModified.asMap().merge(group.getId(), modified, (old, now) -> now.after(old) ? now : old);
  }

  /**
   * @param group The group.
   * @return When its comments were last modified, <code>null</code> if not known.
   */
  public @Nullable Date getCommentsModified(Group group) {
    // Null when the group was never recorded or its entry is no longer in the cache.
    return this.commentsModified.getIfPresent(group.getId());
  }

}
