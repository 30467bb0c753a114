package com.obvavik.base.rule;

import com.github.benmanes.caffeine.cache.Cache;
import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.cache.CacheSpec;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, for each member, the groups the member belongs to and through which subgroups.
 *
 * <p>For each group, the cache holds the ids of the groups from that group down to one the member
 * has an own membership of (left or not deregistered), following the subgroup links. Whoever
 * changes memberships, subgroups or groups should {@link #remove(Long)} the member (or
 * {@link #removeAll()}); entries also expire after a few minutes.
 */
public final class MembershipCache {

  /** The group ids by group id, by member id. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final CacheSpec<Long, Map<Long, List<Long>>> CACHE_SPEC = CacheSpec.of("memberships", Long.class,
      (Class) Map.class, 10_000L, 0L).withTimeToLive(Duration.ofMinutes(10));

  /**
   * The cache is static and shared: remove or removeAll on any instance affects every caller.
   */
  private static final Cache<Long, Map<Long, List<Long>>> CACHE = CacheProvider.getOrCreateCache(CACHE_SPEC);

  /**
   * Forgets the memberships of a member, so that they are read again.
   *
   * @param memberId The id of the member.
   */
  public void remove(Long memberId) {
    if (memberId != null) CACHE.invalidate(memberId);
  }

  /**
   * Forgets the memberships of all members.
   */
  public void removeAll() {
    CACHE.invalidateAll();
  }

  /**
   * @return For each group the member belongs to, the ids of the groups from that group down to
   *         the one holding the member's own membership.
   */
  Map<Long, List<Long>> get(Database db, Member member) throws QueryFailedException {
    // Two threads missing at once may both load; the later put replaces the earlier map.
    Map<Long, List<Long>> paths = CACHE.getIfPresent(member.getId());
    if (paths == null) {
      paths = load(db, member);
      CACHE.put(member.getId(), paths);
    }
    return paths;
  }

  private static Map<Long, List<Long>> load(Database db, Member member) throws QueryFailedException {
    Map<Long, List<Long>> paths = new HashMap<>();
    Deque<Group> todo = new ArrayDeque<>();
    for (MemberForGroup mfg : member.getGroupsForMemberCol()) {
      Group group = mfg.getGroup();
      // Left memberships and those without a group start no path.
      if (group == null || MemberForGroupRule.isDeletedMember(mfg)) continue;
      paths.put(group.getId(), List.of(group.getId()));
      todo.add(group);
    }
    // Up from each group to the groups it is a subgroup of, nearest first
    while (!todo.isEmpty()) {
      Group sub = todo.poll();
      for (GroupForGroup link : DatabaseQuery.getGroupForGroupsBySubGroup(db, sub.getId())) {
        Group main = link.getGroup();
        if (main == null || paths.containsKey(main.getId())) continue;
        List<Long> path = new ArrayList<>();
        path.add(main.getId());
        // A main group's path is the group plus its subgroup's path. If the member is in 7, 7 is a
        // subgroup of 5, and 5 of 3, then 5 gives [5, 7] and 3 gives [3, 5, 7].
        path.addAll(paths.get(sub.getId()));
        paths.put(main.getId(), Collections.unmodifiableList(path));
        todo.add(main);
      }
    }
    // Unmodifiable, since the same map is handed to every caller through the cache.
    return Collections.unmodifiableMap(paths);
  }
}
