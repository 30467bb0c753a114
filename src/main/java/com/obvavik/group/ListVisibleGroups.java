/*
 * Lists the groups the requesting member can see but has not joined. The member's registered group
 * names are collected first and are used twice. They act as extra control-group names, whose
 * groups become visible alongside those controlled by "public". They are also the exclusion list
 * applied afterwards. The remaining groups are sorted by name and written as a "groups"
 * collection.
 */
package com.obvavik.group;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Generator to outputs a list of group details for all public and project groups which the
 * member has not joined.
 */
@Requires(database=true, member=true)
@Output(types={OutputType.JSON, OutputType.XML})
public final class ListVisibleGroups implements Generator, SingleCheck {

  // Uses String.compareTo, so the ordering is case-sensitive and a group with a null name would
  // throw.
  private static final Comparator<Group> SORT_BY_GROUP_NAME = (g1, g2) -> g1.getName().compareTo(g2.getName());

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Member m = req.getMember();

    // Get list of registered groups
    List<String> registered = new ArrayList<>();
    Collection<MemberForGroup> mfgs = m.getGroupsForMemberCol(Predicates.predicateMemberForGroupRegistered(db, false));
    for (MemberForGroup mfg : mfgs) {
      registered.add(mfg.getGroup().getName());
    }

    // Get list of visible groups
    Collection<Group> visible = DatabaseQuery.getGroupsByControlGroupNameCol(db, "public", false);
    // Each registered group also acts as a control group, so joining a group widens what the
    // member can see.
    for (String group_name : registered) {
      visible.addAll(DatabaseQuery.getGroupsByControlGroupNameCol(db, group_name, false));
    }

    // Get unregistered groups
    List<Group> new_visible = new ArrayList<>();
    for (Group group : visible) {
      // Example: a member registered in "teamA" sees groups controlled by "public" or by "teamA";
      // if "teamA" itself is among them, it is dropped here because the member has already joined
      // it.
      if (!registered.contains(group.getName())) {
        new_visible.add(group);
      }
    }
    // Sort:
    new_visible.sort(SORT_BY_GROUP_NAME);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("groups");
    out.startCollection("groups", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Group group : new_visible) {
      out.writeGroup(group, true, true, true, true);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
