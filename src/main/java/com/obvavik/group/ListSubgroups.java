/*
 * Writes each group that the request's group holds as a member group, as a "subgroups" collection
 * inside a "subgroups" object, once a ViewMembersCheck on that group has passed.
 */
package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.model.GroupForGroup;

import java.io.IOException;

/**
 * Generator lists subgroups of the current team (if the group is not a
 * super-group, the output is minimal).
 */
@Requires(group=true)
@Output(types={OutputType.JSON, OutputType.XML})
public final class ListSubgroups implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewMembersCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMembersCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("subgroups");
    out.startCollection("subgroups", OutputPrinter.CollectionOption.JSON_ONLY);
    // Reads the links already loaded on the group instead of querying, so no database is required;
    // a group without member groups yields an empty collection.
    for (GroupForGroup subgroup : req.getGroup().getMemberGroups()) {
      out.writeSubgroup(subgroup);
    }
    // The collection and the object are closed in the reverse order they were opened, and only
    // then is the output flushed.
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
