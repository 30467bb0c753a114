/*
 * Generator that links an existing group, given by name or id in the subgroup parameter, as a
 * subgroup of the request's group. The permission checks require edit rights on both groups, but
 * fall back to no check when the subgroup cannot be found, so process can report the bad parameter
 * itself. process rejects a missing group, a self-link and an existing link, then parses the
 * optional role, notification and listed settings. It inserts the link, clears cached user details
 * for the subgroup's direct members and writes the new link out.
 */
package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.SubGroupRole;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This generator adds a subgroup to a group.
 */
@Requires(group=true, database=true, parameters={"subgroup"})
@Output(types={OutputType.JSON, OutputType.XML})
public final class AddSubgroup implements Generator, MultipleCheck {

  /**
   * inherit constant
   */
  private static final String INHERIT = "inherit";

  /**
   * Requires permission to edit both the group and the subgroup.
   */
  @Override
  @ContentPermission(EditGroupCheck.class)
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException {
    List<PermissionCheck> checks = new ArrayList<>();

    // Get the subgroup we want to add
    Group childGroup = GroupRule.getGroup(req.getDatabase(), req.getParameter(StandardParameters.subgroup));
    // If we don't have a group, continue so it returns a good error
    if (childGroup == null) {
      // NoCheck lets the request reach process, which answers an unknown subgroup with
      // INVALID_GROUP_PARAMETER instead of a permission error.
      checks.add(new NoCheck());
    } else {
      checks.add(new EditGroupCheck(req.getGroup()));
      checks.add(new EditGroupCheck(childGroup));
    }
    return checks;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {
    String childGroupNameOrID = req.getParameter(StandardParameters.subgroup);
    // Each optional setting defaults to "inherit", which the code below turns into null, so the
    // link stores no override for that setting.
    String roleParam          = req.getParameter(StandardParameters.role, INHERIT);
    String notificationParam  = req.getParameter(StandardParameters.notification, INHERIT);
    String listedParam        = req.getParameter(StandardParameters.listed, INHERIT);
    Database db               = req.getDatabase();

    Group childGroup = GroupRule.getGroup(db, childGroupNameOrID);
    // Missing parameter, could not find group
    if (childGroup == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
      return;
    }

    // Ids are compared rather than objects, which catches the same group whether it was given by
    // name or by id.
    if (childGroup.getId().equals(req.getGroup().getId())) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER, "A group cannot be a subgroup of itself.");
      return;
    }

    // A second link for the same parent and child pair is refused with SUBGROUP_ALREADY_EXISTS
    // rather than updated.
    GroupForGroup existing = DatabaseQuery.getGroupForGroupByMainGroupSubGroup(db, req.getGroup().getId(),
        childGroup.getId());
    if (existing != null) {
      // Already in, give error
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.SUBGROUP_ALREADY_EXISTS);
      return;
    }

    SubGroupRole role;
    if (INHERIT.equals(roleParam)) {
      role = null;
    } else {
      // An unknown role name gives null from forAttribute and ends in BAD_REQUEST; only a known
      // role sets flags on the link.
      role = SubGroupRole.forAttribute(roleParam);
      if (role == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_ROLE_PARAMETER);
        return;
      }
    }

    // Check Notification
    Notification notification;
    if (INHERIT.equals(notificationParam)) {
      notification = null;
    } else {
      notification = Notification.forType(notificationParam);
      if (notification == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_NOTIFICATION_PARAMETER);
        return;
      }
    }

    // Listed check
    Boolean listed;
    if (INHERIT.equals(listedParam)) {
      listed = null;
    } else {
      // parseBoolean never fails: "true" in any letter case gives true and every other value, such
      // as "yes", gives false.
      listed = Boolean.parseBoolean(listedParam);
    }

    // Add subgroup by creating group for group
    GroupForGroup subgroup = GroupForGroup.create(db);
    subgroup.setGroup(req.getGroup());
    subgroup.setMemberGroup(childGroup);
    subgroup.setListed(listed);
    // The notification is stored as its lower-cased type string and is left unset when inherited.
    if (notification != null)
      subgroup.setNotification(notification.type().toLowerCase());
    if (role != null) {
      subgroup.setRoleFlags(role.groupForGroupFlags());
    }
    subgroup.insert(db);
    // The request's group object is updated too, so it reflects the new row as well as the
    // database does.
    req.getGroup().addGroupForGroup(subgroup);

    // ensure UserDetails are reset
    Collection<Member> members = DatabaseQuery.getMembersByGroupIdNoSubgroups(db, childGroup.getId());
    // Only the child group's own members are fetched, not those of its subgroups, and their cached
    // details are dropped so the next lookup does not return details from before the link existed.
    UserDetailsManager details_manager = new UserDetailsManager();
    for (Member mem : members)
      details_manager.remove(mem.getId());

    // Return the new subgroup
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("subgroup-addition");
    out.writeSubgroup(subgroup);
    out.endObject();
    out.flush();
  }

}
