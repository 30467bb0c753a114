package com.obvavik.base.rule;

import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Rules about members and their roles.
 *
 * <p>The roles come as the role letters by group name of {@link UserDetails}: a member of the
 * group "admin" is an administrator; 'c' contributor, 'a' approver, 'm' manager. Approvers and
 * managers are contributors too. A member whose preferences hold the flag 'd' is disabled.
 */
public final class MemberRule {

  /** The email of members who have none. */
  private static final String NO_EMAIL = "No Email";

  /** The longest first name or surname. */
  private static final int MAX_NAME_LENGTH = 50;

  private MemberRule() {
  }

  /**
   * @param db        The database.
   * @param idOrName  The id of a member (digits only) or the username.
   * @return The member, <code>null</code> if there is none.
   * @throws QueryFailedException If the database fails.
   */
  public static Member getMember(Database db, String idOrName) throws QueryFailedException {
    if (idOrName == null || idOrName.isEmpty()) return null;
    // Usernames cannot be made of digits only
    if (idOrName.length() < 19 && idOrName.chars().allMatch(Character::isDigit))
      return DatabaseQuery.getMemberById(db, Long.valueOf(idOrName));
    return DatabaseQuery.getMemberByUsername(db, idOrName);
  }

  /**
   * @param member A member.
   * @return The first name and surname.
   */
  public static String getFullName(Member member) {
    String first = member.getFirstName() == null ? "" : member.getFirstName();
    String surname = member.getSurname() == null ? "" : member.getSurname();
    // Trimming drops the space when one part is missing. No first name and no surname gives "".
    return (first + " " + surname).trim();
  }

  /**
   * @param member A member.
   * @return Whether the member has an email address.
   */
  public static boolean hasEmail(Member member) {
    String email = member.getEmail();
    // The placeholder "No Email" counts as no address, as do null and blank values.
    return email != null && !email.isBlank() && !NO_EMAIL.equals(email);
  }

  /**
   * @param name A first name or surname.
   * @return Whether the name is not too long; <code>null</code> (not given) passes.
   */
  public static boolean isNameValid(String name) {
    return name == null || name.length() <= MAX_NAME_LENGTH;
  }

  /**
   * @param member A member.
   * @return Whether the account has been activated.
   */
  public static boolean isMemberActivated(Member member) {
    // Only whether a value is set counts, not what it holds.
    return member.getActivated() != null;
  }

  /**
   * @param member A member, may be <code>null</code>.
   * @return Whether the account is disabled; <code>false</code> for no member.
   */
  public static boolean isMemberDisabled(Member member) {
    // A null member or null preferences count as enabled.
    return member != null && member.getSubmitPref() != null && member.getSubmitPref().indexOf('d') >= 0;
  }

  /**
   * @param flags The role letters by group name of a member.
   * @return Whether the member is an administrator.
   */
  public static boolean isAdministrator(Map<String, String> flags) {
    // Only the presence of the admin group counts. Its role letters, even empty ones, do not
    // matter.
    return flags.containsKey(UserDetails.ADMIN_GROUP);
  }

  /**
   * @param db     The database.
   * @param member A member, may be <code>null</code>.
   * @return Whether the member is an administrator.
   */
  public static boolean isAdministrator(Database db, Member member) {
    return member != null && new UserDetailsManager().get(db, member.getId()).isAdministrator();
  }

  /**
   * @param flags The role letters by group name of a member.
   * @return Whether the member manages a group.
   */
  public static boolean isManager(Map<String, String> flags) {
    // One group with the manager letter is enough.
    return flags.values().stream().anyMatch(f -> f.indexOf(UserDetails.MANAGER) >= 0);
  }

  /**
   * @param project The name of a project.
   * @param flags   The role letters by group name of a member.
   * @return Whether the member manages the project.
   */
  public static boolean isProjectManager(String project, Map<String, String> flags) {
    // A null project is never looked up and gives false.
    String f = project == null ? null : flags.get(project);
    return f != null && f.indexOf(UserDetails.MANAGER) >= 0;
  }

  /**
   * @param flags   The role letters by group name of a member.
   * @param project The name of a project (such as a template's).
   * @return Whether the member manages the project.
   */
  public static boolean isManagerForProject(Map<String, String> flags, String project) {
    // Same as isProjectManager, with the arguments the other way round.
    return isProjectManager(project, flags);
  }

  /**
   * @param details The details of a member.
   * @param group   The name of a group.
   * @return Whether the member manages the group.
   */
  public static boolean isManagerForGroup(UserDetails details, String group) {
    return details.hasRole(group, UserDetails.MANAGER);
  }

  /**
   * @param details The details of a member.
   * @param group   The name of a group.
   * @return Whether the member approves in the group.
   */
  public static boolean isApproverForGroup(UserDetails details, String group) {
    return details.hasRole(group, UserDetails.APPROVER);
  }

  /**
   * @param details The details of a member.
   * @param group   The name of a group.
   * @return Whether the member is a contributor of the group (approvers and managers are).
   */
  public static boolean isContributorForGroup(UserDetails details, String group) {
    return isContributor(details.getFlags(group));
  }

  /** Whether role letters are those of a contributor, approver or manager. */
  private static boolean isContributor(String letters) {
    if (letters == null) return false;
    // Null letters mean no membership. Approver and manager letters count as contributor even
    // without 'c'.
    return letters.indexOf(UserDetails.CONTRIBUTOR) >= 0 || letters.indexOf(UserDetails.APPROVER) >= 0
        || letters.indexOf(UserDetails.MANAGER) >= 0;
  }

  /**
   * @param details The details of a member.
   * @return The names of the groups the member belongs to.
   */
  public static List<String> getGroupnames(UserDetails details) {
    // A copy, so changing the list leaves the details alone.
    return new ArrayList<>(details.flags().keySet());
  }

  /**
   * @param details The details of a member.
   * @return The names of the groups the member manages.
   */
  public static List<String> getManagerGroupnames(UserDetails details) {
    List<String> names = new ArrayList<>();
    details.flags().forEach((name, f) -> { if (f.indexOf(UserDetails.MANAGER) >= 0) names.add(name); });
    return names;
  }

  /**
   * @param groups Groups.
   * @param flags  The role letters by group name of a member.
   * @return The groups the member belongs to, in the same order.
   */
  public static List<Group> removeNonMemberGroups(Collection<Group> groups, Map<String, String> flags) {
    // Groups are matched by name only.
    return groups.stream().filter(g -> flags.containsKey(g.getName())).toList();
  }

  /**
   * Keeps the groups in which the member may comment, as the group's commenting says: anybody
   * when public, contributors when for contributors, otherwise members. Administrators may
   * comment in every group; nobody in archived groups.
   *
   * @param groups Groups.
   * @param flags  The role letters by group name of a member.
   * @return The groups the member may comment in, in the same order.
   */
  public static List<Group> removeNonCommentGroups(Collection<Group> groups, Map<String, String> flags) {
    List<Group> kept = new ArrayList<>();
    for (Group g : groups) {
      // Archived groups are skipped before the administrator check, so administrators cannot
      // comment there either.
      if (GroupRule.isArchived(g)) continue;
      boolean ok = switch (GroupRule.getCommenting(g)) {
        case GroupRule.PUBLIC -> true;
        // For a non-member the letters are null, which gives false.
        case GroupRule.CONTRIBUTOR -> isContributor(flags.get(g.getName()));
        default -> flags.containsKey(g.getName());
      };
      // Being an administrator overrides the group's commenting setting but not archiving.
      if (ok || isAdministrator(flags)) kept.add(g);
    }
    return kept;
  }
}
