/*
 * Writes the personal group of the member the request acts for, found through GroupRule, or an
 * empty placeholder object when that member has none.
 */
package com.obvavik.member;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

import java.io.IOException;

/**
 * Gets the personal group of the logged-in member
 */
@Requires(member= true, database=true)
@Output(types={OutputType.JSON, OutputType.XML})
public final class GetPersonalGroup implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The returned check gates the request, while ViewGroupCheck is declared separately as the
    // content permission.
    return new ManageAccountCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {

    // Find the person's personal group
    Group grp = GroupRule.getMemberPersonalGroup(req.getDatabase(), req.getMember());

    // Get writer
    UniversalPrinter out = res.getUniversalWriter();
    // An empty no-group object is written instead of nothing, so the response always holds exactly
    // one object, either the group or the placeholder.
    if (grp != null)
      out.writeGroup(grp);
    else {
      out.startObject("no-group");
      out.endObject();
    }

    out.flush();
  }

}
