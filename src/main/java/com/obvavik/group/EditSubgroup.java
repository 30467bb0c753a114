/*
 * Changes how a subgroup is attached to the request's group: its role, notification setting and
 * listed flag, each given as a value or as "inherit" to clear it. The subgroup parameter is read
 * as a numeric ID first and otherwise looked up by name, and the link between main group and
 * subgroup must exist. When the role changes, cached user details of the subgroup's direct members
 * are dropped; the modified link is then printed.
 */
package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.SubGroupRole;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Collection;

@Requires(group=true, database=true, parameters="subgroup")
@Output(types = {OutputType.JSON, OutputType.XML})
public final class EditSubgroup implements Generator, SingleCheck {

  /**
   * The "inherit" parameter value.
   */
  private static final String INHERIT = "inherit";

  /** {@inheritDoc} */
  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new EditGroupCheck(req.getGroup());
  }

  /** {@inheritDoc} */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    String subgroupIDorName = req.getParameter(StandardParameters.subgroup);
    String roleParam = req.getParameter(StandardParameters.role);
    String notificationParam = req.getParameter(StandardParameters.notification);
    String listedParam = req.getParameter(StandardParameters.listed);

    Long subgroupID;
    try {
      // A purely numeric value such as "42" is taken as an ID without checking that the group
      // exists; a name such as "team-a" fails to parse and falls through to a name lookup.
      subgroupID = Long.parseLong(subgroupIDorName);
    } catch (NumberFormatException ex) {
      Group subgroup = DatabaseQuery.getGroupByName(req.getDatabase(), subgroupIDorName);
      if (subgroup == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_SUBGROUP_PARAMETER, "No group found with name or ID "+subgroupIDorName);
        return;
      }
      subgroupID = subgroup.getId();
    }

    // The link lookup checks both that the ID names a group and that it is attached to this main
    // group, so a real group that is not a subgroup here still gets a 400.
    GroupForGroup subgroup = DatabaseQuery.getGroupForGroupByMainGroupSubGroup(req.getDatabase(), req.getGroup().getId(), subgroupID);
    if (subgroup == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_SUBGROUP_PARAMETER, "No subgroup found with group ID "+subgroupID);
      return;
    }

    if (roleParam != null) {
      if (INHERIT.equals(roleParam)) {
        // "inherit" stores null role flags on the link instead of a role's flags.
        subgroup.setRoleFlags(null);
      } else {
        SubGroupRole role = SubGroupRole.forAttribute(roleParam);
        // An unrecognised role name ends the request with a 400 before the notification and listed
        // values are looked at.
        if (role == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_ROLE_PARAMETER);
          return;
        }
        subgroup.setRoleFlags(role.groupForGroupFlags());
      }
    }

    if (notificationParam != null) {
      if (INHERIT.equals(notificationParam)) {
        subgroup.setNotification(null);
      } else {
        Notification notification = Notification.forType(notificationParam);
        if (notification == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_NOTIFICATION_PARAMETER);
          return;
        }
        // The notification is stored as the lower-cased type name of the resolved value.
        subgroup.setNotification(notification.type().toLowerCase());
      }
    }

    if (listedParam != null) {
      // Any value other than "inherit" goes through Boolean.parseBoolean, so only "true" in any
      // letter case gives true; "yes" or "1" store false.
      subgroup.setListed(INHERIT.equals(listedParam) ? null : Boolean.valueOf(Boolean.parseBoolean(listedParam)));
    }

    // Flush the group cache for users listed as members of this group.
    if (roleParam != null) {
      // Only role changes flush caches, and only for the subgroup's direct members, not members of
      // its own subgroups.
      Collection<Member> members = DatabaseQuery.getMembersByGroupIdNoSubgroups(req.getDatabase(), subgroupID);
      UserDetailsManager details_manager = new UserDetailsManager();
      for (Member mem : members) {
        details_manager.remove(mem.getId());
      }
    }

    // output
    UniversalPrinter out = res.getUniversalWriter();

    out.startObject("subgroup-modification");
    out.writeSubgroup(subgroup);
    out.endObject();

    out.flush();
  }

}
