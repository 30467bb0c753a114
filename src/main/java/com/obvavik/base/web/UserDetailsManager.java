package com.obvavik.base.web;

import com.github.benmanes.caffeine.cache.Cache;
import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.cache.CacheSpec;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the user details of members from their memberships and keeps them in a cache.
 *
 * <p>A member belongs to the groups of the memberships that are not deregistered, and through
 * subgroup links to the main groups of those groups, with the role letters of the link or, when it
 * has none, those inherited from the subgroup. Archived groups are left out unless asked for.
 * Whoever changes memberships or groups must {@link #remove(Long)} the member (or
 * {@link #removeAll()}) so that the details are read again.
 */
public final class UserDetailsManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(UserDetailsManager.class);

  /** The details by member id and whether archived groups are included ("12:" or "12:a"). */
  public static final CacheSpec<String, UserDetails> CACHE_SPEC = CacheSpec.of("user-details", String.class,
      UserDetails.class, 10_000L, 0L).withTimeToLive(Duration.ofMinutes(30));

  /**
   * Static, so every manager shares one cache, and remove on any instance clears the details for
   * all.
   */
  private static final Cache<String, UserDetails> CACHE = CacheProvider.getOrCreateCache(CACHE_SPEC);

  /**
   * Returns the details of a member, without the archived groups.
   *
   * @param db       The database.
   * @param memberId The id of the member.
   * @return The details; empty if there is no such member or the database fails.
   */
  public UserDetails get(Database db, Long memberId) {
    return get(db, memberId, false);
  }

  /**
   * Returns the details of a member.
   *
   * @param db       The database.
   * @param memberId The id of the member.
   * @param archived Whether to include the archived groups.
   * @return The details; empty (and not kept) if there is no such member or the database fails,
   *         so that a failure grants nothing.
   */
  public UserDetails get(Database db, Long memberId, boolean archived) {
    if (memberId == null) return new UserDetails.Builder().build();
    // Member 12 is kept as "12:" without and "12:a" with archived groups; remove must clear both
    // keys.
    String key = memberId + (archived ? ":a" : ":");
    UserDetails details = CACHE.getIfPresent(key);
    if (details != null) return details;
    try {
      Member member = DatabaseQuery.getMemberById(db, memberId);
      // An unknown member is not cached, so a member created later is found on the next call.
      if (member == null) return new UserDetails.Builder().build();
      details = load(db, member, archived);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to read the memberships of member {}", memberId, ex);
      // Not cached either, so the next call tries the database again instead of keeping empty
      // details for the whole time to live.
      return new UserDetails.Builder().build();
    }
    CACHE.put(key, details);
    return details;
  }

  /**
   * Forgets the details of a member, so that they are read again.
   *
   * @param memberId The id of the member.
   */
  public void remove(Long memberId) {
    CACHE.invalidate(memberId + ":");
    CACHE.invalidate(memberId + ":a");
  }

  /**
   * Forgets the details of all members.
   */
  public void removeAll() {
    CACHE.invalidateAll();
  }

  private static UserDetails load(Database db, Member member, boolean archived) throws DatabaseException {
    Map<String, String> groups = new LinkedHashMap<>();
    Deque<Group> todo = new ArrayDeque<>();
    for (MemberForGroup mfg : member.getGroupsForMemberCol()) {
      Group group = mfg.getGroup();
      String editor = mfg.getEditorFlags() == null ? "" : mfg.getEditorFlags();
      // Skip a membership with a 'd' in its editor flags (deregistered) and, unless archived
      // groups are asked for, a group flagged 'd'.
      if (group == null || editor.indexOf('d') >= 0 || (!archived && group.hasFlag('d'))) continue;
      StringBuilder roles = new StringBuilder();
      // Letters are always added in the order c, a, m, o: an editor with flags "am" and a
      // moderator setting gives "camo".
      if (Boolean.TRUE.equals(mfg.getEditor())) roles.append(UserDetails.CONTRIBUTOR);
      if (editor.indexOf('a') >= 0) roles.append(UserDetails.APPROVER);
      if (editor.indexOf('m') >= 0) roles.append(UserDetails.MANAGER);
      if (mfg.getModerator() != null) roles.append(UserDetails.MODERATOR);
      groups.put(group.getName(), roles.toString());
      // Queued so that the main groups reached through this group's subgroup links are added too.
      todo.add(group);
    }
    // The members of a subgroup are members of its main groups
    while (!todo.isEmpty()) {
      Group sub = todo.poll();
      String inherited = groups.get(sub.getName());
      for (GroupForGroup link : DatabaseQuery.getGroupForGroupsBySubGroup(db, sub.getId())) {
        Group main = link.getGroup();
        // containsKey keeps the first letters found, so a direct membership wins over an inherited
        // one, and a cycle of links ends. A skipped archived main group is not followed, so groups
        // reached only through it are left out.
        if (main == null || groups.containsKey(main.getName()) || (!archived && main.hasFlag('d'))) continue;
        // Link letters, even "", replace the subgroup's; only null inherits. Member of B with "c",
        // B linked to A with null letters: A gets "c"; with "m": A gets "m".
        groups.put(main.getName(), link.getRoleFlags() != null ? link.getRoleFlags() : inherited);
        todo.add(main);
      }
    }
    UserDetails.Builder builder = new UserDetails.Builder();
    // The builder keeps the map's order: direct groups first, then inherited ones as they were
    // found.
    groups.forEach(builder::setFlags);
    return builder.build();
  }

}
