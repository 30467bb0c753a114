/*
 * Writes each group that contains the request's group as a subgroup, as a "supergroups" collection
 * inside a "supergroups" object, once a ViewMembersCheck on that group has passed. Unlike the
 * subgroup listing, the links are fetched from the database by the group's ID. A DatabaseException
 * can therefore end processing after the object has already been opened.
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
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.GroupForGroup;

import java.io.IOException;

/**
 * Generator lists supergroups of the current team (if the group is not a
 * sub-group, the output is minimal).
 */
@Requires(group=true)
@Output(types={OutputType.JSON, OutputType.XML})
public final class ListSupergroups implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewMembersCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMembersCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("supergroups");
    out.startCollection("supergroups", OutputPrinter.CollectionOption.JSON_ONLY);
    // The query keys on the current group as the subgroup side of each link, so each returned
    // GroupForGroup names one parent; when there are none the collection is empty.
    for (GroupForGroup supergroup : DatabaseQuery.getGroupForGroupsBySubGroup(req.getDatabase(), req.getGroup().getId())) {
      out.writeSupergroup(supergroup);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
