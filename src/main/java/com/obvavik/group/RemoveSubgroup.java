/*
 * Detaches a subgroup from the request's group for callers who pass an EditGroupCheck on that
 * group. The subgroup parameter is resolved to an ID, and the link between the two groups is
 * looked up and deleted. The cached user details of the subgroup's members are then removed. An
 * empty "subgroup-removal" object signals success.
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
import java.util.Collection;

/**
 * Generator to remove a subgroup from a group
 */
@Requires(group=true, database=true, parameters="subgroup")
@Output(types={OutputType.JSON, OutputType.XML})
public final class RemoveSubgroup implements Generator, SingleCheck {

  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();

    // remove subgroup from db
    String subgroupIDorName = req.getParameter(StandardParameters.subgroup);
    Long subgroupID;
    try {
      // A purely numeric value is always taken as an ID, so passing "42" looks up ID 42 even if
      // some group is named "42".
      subgroupID = Long.parseLong(subgroupIDorName);

    } catch (NumberFormatException ex) {
      Group subgroup = DatabaseQuery.getGroupByName(req.getDatabase(), subgroupIDorName);
      if (subgroup == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_SUBGROUP_PARAMETER, "No group found with name or ID " + subgroupIDorName);
        return;

      } else {
        subgroupID = subgroup.getId();
      }
    }

    // Check that the subgroup id is a valid ID
    GroupForGroup subgroup = DatabaseQuery.getGroupForGroupByMainGroupSubGroup(req.getDatabase(), req.getGroup().getId(), subgroupID);
    if (subgroup == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_SUBGROUP_PARAMETER, "No subgroup found with group ID " + subgroupID);
      return;
    }

    // Removing the link from the parent's collection before deleting the row keeps the loaded
    // group from still listing it.
    subgroup.getGroup().removeGroupForGroup(subgroup);
    subgroup.delete(db);

    // clear the cached user details of the subgroup members
    Collection<Member> members = DatabaseQuery.getMembersByGroupIdNoSubgroups(db, subgroupID);
    UserDetailsManager details_manager = new UserDetailsManager();
    for (Member mem : members) {
      details_manager.remove(mem.getId());
    }


    // output success message
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("subgroup-removal");
    out.endObject();
    out.flush();
  }

}
